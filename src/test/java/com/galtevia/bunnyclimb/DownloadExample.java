/*
 * Runs ApkDownload.fetch with args[0] as the URL and args[1] as the target, keeping metadata in a
 * sibling .meta file, printing each percentage and then the result.
 */
package com.galtevia.bunnyclimb;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Example: downloads a URL into a file with progress; Enter cancels, a second run resumes. */
final class DownloadExample {
    public static void main(String[] args) {
        File file = new File(args[1]);
        AtomicBoolean stop = new AtomicBoolean();
        // Any byte read from standard input sets the flag the fetch polls for cancellation.
        Thread enter = new Thread(() -> {
            try { if (System.in.read() >= 0) stop.set(true); } catch (IOException e) { }
        });
        // Daemon status keeps the waiting reader from holding the JVM open after the download
        // ends.
        enter.setDaemon(true);
        enter.start();
        try {
            System.out.println(ApkDownload.fetch(args[0], file, new File(file.getPath() + ".meta"),
                    stop::get, pct -> System.out.println(pct + "%")));
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
