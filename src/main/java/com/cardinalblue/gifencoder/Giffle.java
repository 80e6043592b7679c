/*
 * Encodes a series of ARGB frames into one GIF file, following a fixed call order. Init opens the
 * stream and GenPalette may build the palette. Each AddFrame maps pixels to palette indices and
 * LZW-compresses them, and Close writes the trailer. The palette, the nearest-colour cache and
 * headerWritten are shared across frames, so the header and palette are written once, on the first
 * frame. Alpha is dropped before any colour is matched.
 */
package com.cardinalblue.gifencoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes an animated GIF89a that loops forever. Every frame shares one global palette of at most
 * the given number of colours, made by median cut from the pixels given to GenPalette (or from the
 * first frame when there were none), and each frame is LZW-encoded at the delay given to Init.
 */
public class Giffle {
    private OutputStream out;
    private int width;
    private int height;
    private int colours;
    private int delayCs;
    private int[] palette;
    private int[] lookup;
    private boolean headerWritten;

    /** A new encoder writing to file: up to 256 colours, delay in hundredths of a second. */
    public static Giffle create(File file, int width, int height, int delayCs) {
        Giffle giffle = new Giffle();
        // Passes 256 colours and a quality of 100; the delay goes through unchanged.
        giffle.Init(file.getAbsolutePath(), width, height, 256, 100, delayCs);
        return giffle;
    }

    /**
     * Opens the file. quality is accepted for the native encoder's signature; the median cut samples
     * at most 65536 pixels whatever it is. Returns 0, or -1 when the file cannot be opened.
     */
    public int Init(String path, int width, int height, int colours, int quality, int delayCs) {
        this.width = width;
        this.height = height;
        // Clamped to 2..256, so 0 becomes 2 and 1000 becomes 256, matching the most entries a GIF
        // palette holds.
        this.colours = Math.max(2, Math.min(256, colours));
        this.delayCs = delayCs;
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Builds the palette from the given pixels (width x height of them, ARGB). */
    public void GenPalette(int width, int height, int[] pixels) {
        List<int[]> boxes = new ArrayList<>();
        // Only width times height pixels are read, even when the array is longer.
        int count = Math.min(pixels.length, width * height);
        // Samples every step-th pixel: 640 by 480 gives 307200 pixels, step 4 and 76800 samples,
        // and any count below 131072 gives step 1 and uses every pixel.
        int step = Math.max(1, count / 65536);
        int[] all = new int[count / step];
        for (int i = 0; i < all.length; i++) {
            // The mask drops alpha, so transparency never affects a split.
            all[i] = pixels[i * step] & 0xffffff;
        }
        boxes.add(all);
        // Each pass splits one box in two, so the box count reaches the palette size unless no box
        // can be split.
        while (boxes.size() < colours) {
            int widest = -1;
            int widestRange = 0;
            int widestChannel = 0;
            for (int b = 0; b < boxes.size(); b++) {
                int[] box = boxes.get(b);
                if (box.length < 2) {
                    continue;
                }
                // Shifts 0, 8 and 16 read blue, green and red.
                for (int shift = 0; shift <= 16; shift += 8) {
                    int min = 255, max = 0;
                    for (int c : box) {
                        int v = (c >> shift) & 0xff;
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                    // The strict comparison keeps the first box and channel found on a tie and
                    // ignores ranges of 0, so a box whose samples are all equal is never chosen.
                    if (max - min > widestRange) {
                        widestRange = max - min;
                        widest = b;
                        widestChannel = shift;
                    }
                }
            }
            // No box has two distinct values in any channel, so the palette ends with fewer
            // colours than asked for.
            if (widest < 0) {
                break;
            }
            int[] box = boxes.remove(widest);
            final int shift = widestChannel;
            Integer[] sorted = new Integer[box.length];
            for (int i = 0; i < box.length; i++) {
                sorted[i] = box[i];
            }
            java.util.Arrays.sort(sorted, (x, y) -> ((x >> shift) & 0xff) - ((y >> shift) & 0xff));
            // The median split gives the low half the smaller part: 5 samples give 2 low and 3
            // high.
            int half = sorted.length / 2;
            int[] low = new int[half];
            int[] high = new int[sorted.length - half];
            for (int i = 0; i < sorted.length; i++) {
                if (i < half) {
                    low[i] = sorted[i];
                } else {
                    high[i - half] = sorted[i];
                }
            }
            boxes.add(low);
            boxes.add(high);
        }
        // Always 256 entries, the size writeHeader declares; entries past the last box stay 0,
        // which is black.
        palette = new int[256];
        for (int b = 0; b < boxes.size(); b++) {
            long r = 0, g = 0, bl = 0;
            int[] box = boxes.get(b);
            for (int c : box) {
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                bl += c & 0xff;
            }
            // Guards the division for an empty box, which only the initial sample list can be,
            // when no pixels were given.
            int n = Math.max(1, box.length);
            palette[b] = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (bl / n);
        }
        // One slot per 15-bit colour key, reset to -1 because a new palette invalidates earlier
        // nearest-colour results.
        lookup = new int[1 << 15];
        java.util.Arrays.fill(lookup, -1);
    }

    /** Adds one frame of width x height ARGB pixels. */
    public void AddFrame(int[] pixels) {
        try {
            if (!headerWritten) {
                // Without an earlier GenPalette call, the first frame alone decides the palette
                // for every later frame.
                if (palette == null) {
                    GenPalette(width, height, pixels);
                }
                writeHeader();
            }
            // graphic control extension: no transparency, the frame delay
            out.write(new byte[]{0x21, (byte) 0xf9, 4, 0, (byte) delayCs, (byte) (delayCs >> 8), 0, 0});
            // image descriptor: the whole screen, no local palette
            out.write(0x2c);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0);
            // pixels must hold at least width times height entries.
            byte[] indices = new byte[width * height];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = (byte) nearest(pixels[i] & 0xffffff);
            }
            // Each frame gets its own encoder, so the LZW table starts fresh for every frame.
            new LzwEncoder(out).encode(indices);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the file. */
    public void Close() {
        try {
            // With no frame added there is no header, so the trailer is skipped and the file is
            // left empty.
            if (headerWritten) {
                out.write(0x3b);
            }
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void writeHeader() throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(width);
        writeShort(height);
        out.write(0xf7); // global palette of 256 entries, 8 bits per channel
        // Background colour index 0 and no pixel aspect ratio.
        out.write(0);
        out.write(0);
        for (int c : palette) {
            out.write((c >> 16) & 0xff);
            out.write((c >> 8) & 0xff);
            out.write(c & 0xff);
        }
        // NETSCAPE2.0 application extension: loop forever
        out.write(new byte[]{0x21, (byte) 0xff, 11});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        // A 3-byte sub-block holding id 1 and a little-endian loop count of 0, then the zero
        // terminator.
        out.write(new byte[]{3, 1, 0, 0, 0});
        headerWritten = true;
    }

    private int nearest(int rgb) {
        // Keeps the top 5 bits of each channel: 0xFF8040 gives 31, 16 and 8, so the key is 31744 +
        // 512 + 8 = 32264, and colours that share a key share the cached index.
        int key = ((rgb >> 9) & 0x7c00) | ((rgb >> 6) & 0x3e0) | ((rgb >> 3) & 0x1f);
        if (lookup[key] >= 0) {
            return lookup[key];
        }
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        // Searches all 256 entries by squared RGB distance; on a tie the lower index is kept.
        for (int i = 0; i < palette.length; i++) {
            int dr = ((palette[i] >> 16) & 0xff) - ((rgb >> 16) & 0xff);
            int dg = ((palette[i] >> 8) & 0xff) - ((rgb >> 8) & 0xff);
            int db = (palette[i] & 0xff) - (rgb & 0xff);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        lookup[key] = best;
        return best;
    }

    private void writeShort(int value) throws IOException {
        // GIF stores 16-bit values little-endian, low byte first.
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    /** GIF's variable-length LZW with 8-bit pixels, written in sub-blocks of up to 255 bytes. */
    private static class LzwEncoder {
        private static final int MAX_BITS = 12;
        /**
         * Hash slots for (prefix, next index) pairs, a prime count of them; a slot holding -1 is
         * free.
         */
        private static final int TABLE_SIZE = 5003;
        private static final int CLEAR = 256;
        private static final int END = 257;
        private final OutputStream out;
        private final int[] keys = new int[TABLE_SIZE];
        private final int[] codes = new int[TABLE_SIZE];
        private final byte[] block = new byte[255];
        private int blockLength;
        private int bits;
        private int maxCode;
        private int nextCode;
        private int accumulator;
        private int accumulatedBits;

        LzwEncoder(OutputStream out) {
            this.out = out;
        }

        void encode(byte[] indices) throws IOException {
            // Minimum code size of 8 bits, because indices are full bytes; this makes 256 the
            // clear code and 257 the end code.
            out.write(8);
            reset();
            write(CLEAR);
            // Needs at least one index, so a zero-sized frame throws here.
            int prefix = indices[0] & 0xff;
            outer:
            for (int p = 1; p < indices.length; p++) {
                int c = indices[p] & 0xff;
                // Packs the pair uniquely, with the index above bit 12 and the prefix code below
                // it.
                int key = (c << MAX_BITS) + prefix;
                // Primary slot: c up to 255 shifted left by 4, xor a prefix below 4096, stays
                // under 4096 and so inside the 5003 slots.
                int i = (c << 4) ^ prefix;
                if (keys[i] == key) {
                    prefix = codes[i];
                    continue;
                }
                if (keys[i] >= 0) {
                    // Probes backwards by a fixed step, wrapping at the table size, until the pair
                    // or a free slot turns up.
                    int step = i == 0 ? 1 : TABLE_SIZE - i;
                    do {
                        i -= step;
                        if (i < 0) {
                            i += TABLE_SIZE;
                        }
                        if (keys[i] == key) {
                            prefix = codes[i];
                            continue outer;
                        }
                    } while (keys[i] >= 0);
                }
                // The pair is new, so the longest known string is emitted and the current index
                // starts the next one.
                write(prefix);
                prefix = c;
                if (nextCode < (1 << MAX_BITS)) {
                    codes[i] = nextCode++;
                    keys[i] = key;
                } else {
                    write(CLEAR);
                    reset();
                }
            }
            write(prefix);
            write(END);
            // Pads the final partial byte with zero bits.
            if (accumulatedBits > 0) {
                addByte(accumulator & 0xff);
            }
            flushBlock();
            out.write(0);
        }

        private void reset() {
            java.util.Arrays.fill(keys, -1);
            bits = 9;
            maxCode = (1 << bits) - 1;
            // 258 is the first code after the clear and end codes.
            nextCode = END + 1;
        }

        /** Writes a code at the current width, then widens the codes once the table needs it. */
        private void write(int code) throws IOException {
            // Codes are packed least significant bit first, as GIF requires.
            accumulator |= code << accumulatedBits;
            accumulatedBits += bits;
            while (accumulatedBits >= 8) {
                addByte(accumulator & 0xff);
                accumulator >>>= 8;
                accumulatedBits -= 8;
            }
            // Example: at 9 bits maxCode is 511; once nextCode passes it, the code just written
            // still used 9 bits and later codes use 10. The clear code never widens, because reset
            // follows it.
            if (nextCode > maxCode && bits < MAX_BITS && code != CLEAR) {
                bits++;
                // At 12 bits maxCode is set to 4096, which nextCode never exceeds, so widening
                // stops there.
                maxCode = bits == MAX_BITS ? 1 << MAX_BITS : (1 << bits) - 1;
            }
        }

        private void addByte(int b) throws IOException {
            block[blockLength++] = (byte) b;
            // A sub-block holds at most 255 bytes, so a full one is written at once.
            if (blockLength == 255) {
                flushBlock();
            }
        }

        private void flushBlock() throws IOException {
            if (blockLength > 0) {
                out.write(blockLength);
                out.write(block, 0, blockLength);
                blockLength = 0;
            }
        }
    }
}
