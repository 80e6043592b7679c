/*
 * Stand-in for a view-query helper's stream utility: the bytes of a stream.
 */
package com.b.c;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class a_2 {
    /** Reads the stream to its end and closes it; null when it cannot be read. */
    public static byte[] a(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            try {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }
}
