/*
 * Converts NV21 camera bytes to packed ARGB ints using integer fixed-point arithmetic.
 */
package com.cardinalblue.utils;

public class YUVUtils {

    /**
     * Converts an NV21 camera frame (a full-size Y plane, then interleaved V and U at half size
     * each way) into opaque ARGB pixels, BT.601 video range.
     */
    public static void yuv2rgb(int[] argb, byte[] nv21, int width, int height) {
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            // Each chroma row serves two image rows: with width 4 and height 2, frameSize is 8 and
            // both rows read chroma starting at byte 8.
            int uvRow = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = Math.max(0, (nv21[j * width + i] & 0xff) - 16);
                // i & ~1 points both pixels of a pair at the same V and U bytes.
                int uv = uvRow + (i & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // Coefficients are scaled by 1024, so 1192 stands for about 1.164, and clamp
                // shifts the scale back off.
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int clamp(int value) {
        // Example: a Y byte of 235 gives y = 219 and 261048 >> 10 = 254; the result is then
        // bounded to 0..255.
        return Math.min(Math.max(value >> 10, 0), 255);
    }
}
