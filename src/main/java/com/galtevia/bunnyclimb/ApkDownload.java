/*
 * Downloads a URL into a file, resuming a partial file when the meta file still holds a validator
 * and full size. fetch reads the meta record, decides whether the partial file can be continued,
 * and sends Range and If-Range requests. A 206 reply is appended after the resume offset, while a
 * 200 reply restarts the file and rewrites meta. The cancel callback is polled once per buffer,
 * and progress is reported only when the percentage changes.
 */
package com.galtevia.bunnyclimb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class ApkDownload {
    enum Result { DONE, CANCELLED }
    interface Progress { void update(int pct); }
    interface Cancelled { boolean get(); }

    static Result fetch(String url, File file, File meta, Cancelled stop, Progress progress)
            throws Exception {
        // meta holds the validator (ETag or Last-Modified) and the full size of a partial download
        String etag = null;
        long remoteSize = -1;
        String record = read(meta);
        if (record != null) {
            String[] lines = record.split("\n");
            if (lines.length == 2) {
                etag = lines[0];
                try { remoteSize = Long.parseLong(lines[1]); }
                catch (NumberFormatException e) { remoteSize = -1; }
            }
        }
        long resume = file.isFile() ? file.length() : 0;
        // Resume only when all checks pass; e.g. 500 of 1000 bytes resumes at 500, but 1000 of
        // 1000 or an empty file starts over.
        if (etag == null || etag.isEmpty() || remoteSize <= 0 || resume <= 0
                || resume >= remoteSize) {
            file.delete();
            meta.delete();
            resume = 0;
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            conn.setUseCaches(false);
            if (resume > 0) {
                conn.setRequestProperty("Range", "bytes=" + resume + "-");
                // With If-Range, a server whose validator changed answers 200 with the whole body,
                // which the else branch treats as a fresh download.
                conn.setRequestProperty("If-Range", etag);
            }
            int code = conn.getResponseCode();
            boolean append = code == HttpURLConnection.HTTP_PARTIAL && resume > 0;
            if (append) {
                String range = conn.getHeaderField("Content-Range");
                // For resume 500 and size 1000, the header must look like "bytes 500-999/1000";
                // any other range would corrupt the appended file.
                if (range == null || !range.startsWith("bytes " + resume + "-")
                        || !range.endsWith("/" + remoteSize)) {
                    throw new IOException("Range mismatch");
                }
            } else {
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
                remoteSize = conn.getContentLengthLong();
                etag = conn.getHeaderField("ETag");
                // Weak ETags cannot be used in If-Range, so Last-Modified is used instead.
                if (etag == null || etag.startsWith("W/")) {
                    etag = conn.getHeaderField("Last-Modified");
                }
                resume = 0;
                file.delete();
                // Without a validator or a positive length, meta is removed so the next call
                // cannot resume.
                if (etag != null && remoteSize > 0) write(meta, etag + "\n" + remoteSize);
                else meta.delete();
            }
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(file, append)) {
                byte[] buf = new byte[65536];
                long done = resume;
                int n, last = -1;
                while ((n = in.read(buf)) > 0) {
                    if (stop.get()) {
                        out.close();
                        file.delete();
                        meta.delete();
                        return Result.CANCELLED;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    // Capped at 99 so completion is never shown before the length check; an
                    // unknown size reports -1 once.
                    int pct = remoteSize > 0 ? (int)Math.min(99, done * 100 / remoteSize) : -1;
                    if (pct != last) { last = pct; progress.update(pct); }
                }
            }
            // Catches streams that end early, leaving meta in place so a later call can resume.
            if (remoteSize > 0 && file.length() != remoteSize) throw new IOException("Incomplete");
            return Result.DONE;
        } finally {
            conn.disconnect();
        }
    }

    private static String read(File f) {
        if (!f.isFile()) return null;
        // Any read failure yields null, which fetch treats as having no record.
        try {
            try (InputStream in = new FileInputStream(f)) {
                return new String(ScreenUpdater.readAll(in),
                        StandardCharsets.UTF_8).trim();
            }
        } catch (Exception e) { return null; }
    }

    private static void write(File f, String s) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
    }
}
