/*
 * Small stream helpers: wrap a stream in an 8 KB buffer, drain a stream into a byte array, and
 * close a resource while swallowing the IOException that close may throw.
 */
package com.dalredex.lib.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {
    private static final int BUFFER_SIZE = 8192;

    private StreamUtil() {
    }

    public static InputStream buffer(InputStream in) {
        return new BufferedInputStream(in, BUFFER_SIZE);
    }

    /**
     * Reads the stream to its end; the stream is left open.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        // Writes only the count bytes actually read, because read may fill less than the buffer;
        // -1 marks the end of the stream.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing useful to do
            }
        }
    }
}
