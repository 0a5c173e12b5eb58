/*
 * Reads an input stream to its end into one byte array through an 8 KB buffer, stopping at the
 * first read that returns no bytes.
 */
package com.galtevia.bunnyclimb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ScreenUpdater {
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
