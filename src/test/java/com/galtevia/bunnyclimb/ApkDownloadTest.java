/*
 * Exercises ApkDownload.fetch against an in-process HTTP server on loopback that serves a seeded
 * random 300,000-byte body with ETag and Last-Modified headers. The mutable fields steer the
 * server between calls (error status, truncated body, forced Content-Range, changed ETag). They
 * also record the Range and If-Range headers of the latest request, so each test can alter the
 * server and then check both the saved file and what the client asked for.
 */
package com.galtevia.bunnyclimb;

import static com.galtevia.bunnyclimb.ApkDownload.Result.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkDownloadTest {
    static final String DATE = "Tue, 15 Dec 2026 10:00:00 GMT";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final byte[] body = new byte[300_000];
    String etag = "\"v1\"", contentRange, range, ifRange;
    int error;
    boolean cut;
    HttpServer server;
    File file, meta;

    @Before public void start() throws IOException {
        // A fixed seed gives the same body in every run, and reseeding later replaces the content
        // in place.
        new Random(1).nextBytes(body);
        file = new File(tmp.getRoot(), "app.apk");
        meta = new File(tmp.getRoot(), "app.apk.meta");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            range = ex.getRequestHeaders().getFirst("Range");
            ifRange = ex.getRequestHeaders().getFirst("If-Range");
            if (error > 0) { ex.sendResponseHeaders(error, -1); ex.close(); return; }
            // Resumes only when If-Range equals the current ETag; the offset is the Range header
            // with non-digits stripped, so "bytes=1000-" gives 1000.
            int from = range != null && etag.equals(ifRange) ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            ex.getResponseHeaders().set("ETag", etag);
            ex.getResponseHeaders().set("Last-Modified", DATE);
            if (from > 0) ex.getResponseHeaders().set("Content-Range", contentRange != null ? contentRange
                    : "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            // With cut set, only 1000 bytes follow a header promising the full remaining length,
            // so the client sees a short body.
            ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = ex.getResponseBody()) { out.write(body, from, cut ? 1000 : body.length - from); }
        });
        server.start();
    }

    @After public void stop() { server.stop(0); }

    ApkDownload.Result fetch(ApkDownload.Cancelled stop, ApkDownload.Progress progress) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        return ApkDownload.fetch(url, file, meta, stop, progress);
    }

    ApkDownload.Result fetch() throws Exception { return fetch(() -> false, pct -> {}); }

    /**
     * Returns the IOException message of a failing fetch, and fails the test if fetch returns
     * normally.
     */
    String failure() throws Exception {
        try { fetch(); } catch (IOException e) { return e.getMessage(); }
        throw new AssertionError("no failure");
    }

    @Test public void downloadsWithProgress() throws Exception {
        List<Integer> seen = new ArrayList<>();
        assertEquals(DONE, fetch(() -> false, seen::add));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertFalse(seen.isEmpty());
        for (int pct : seen) assertTrue(pct >= 0 && pct <= 99);
    }

    @Test public void resumesAfterShortBodyOrRestartsWhenChanged() throws Exception {
        cut = true;
        failure();
        long part = file.length();
        assertTrue(part > 0 && part < body.length);
        cut = false;
        assertEquals(DONE, fetch());
        assertEquals("bytes=" + part + "-", range);
        assertEquals(etag, ifRange);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        cut = true;
        failure();
        cut = false;
        // A new ETag and body make the stale If-Range miss, so the server answers 200 with the
        // whole body and the client must restart rather than append.
        etag = "\"v2\"";
        new Random(2).nextBytes(body);
        assertEquals(DONE, fetch());
        assertEquals("\"v1\"", ifRange);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test public void cancelDeletesPartialFileAndMeta() throws Exception {
        // Cancels as soon as any bytes reach the file; the progress callback checks that the meta
        // file exists while the download runs.
        assertEquals(CANCELLED, fetch(() -> file.length() > 0, pct -> assertTrue(meta.isFile())));
        assertFalse(file.exists());
        assertFalse(meta.exists());
    }

    @Test public void errors() throws Exception {
        error = 404;
        assertEquals("HTTP 404", failure());
        error = 0;
        cut = true;
        failure();
        // The forged Content-Range starts at 0 while the client resumes from its partial length.
        contentRange = "bytes 0-999/" + body.length;
        assertEquals("Range mismatch", failure());
        etag = "W/\"v1\"";
        cut = false;
        assertEquals(DONE, fetch());
        // The meta file holds the Last-Modified value and the body length on two lines.
        assertEquals(DATE + "\n" + body.length, new String(Files.readAllBytes(meta.toPath()), "UTF-8"));
    }
}
