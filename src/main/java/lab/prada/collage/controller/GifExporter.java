/*
 * Encodes the collage as an animated GIF in two passes over the same frame source. The first pass
 * renders every frame at reduced size into one tall pixel strip, and the encoder builds its
 * palette from that strip. prepareFrames then runs, and the second pass renders each frame at full
 * size, rotates it and adds it to the GIF. Each seek runs on the UI thread while the encoding
 * thread blocks on it; drawing and encoding stay on the calling thread.
 */
package lab.prada.collage.controller;

import bolts.Task;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.cardinalblue.gifencoder.Giffle;

import java.io.File;
import java.util.concurrent.Callable;

import lab.prada.collage.util.BitmapUtils;
import lab.prada.collage.util.CommonUtils;

public class GifExporter extends BaseController {
    public File encodeGif(final MediaExporter exporter) throws ExportErrors.ExportException, InterruptedException {
        Giffle gifEncoder = new Giffle();

        File outputFile = exporter.outputFile;
        // Frame time in milliseconds: 10 fps gives 100 ms. Init receives this value divided by 10,
        // so 100 ms becomes 10.
        float gifFrameDuration = (1.0f / exporter.fps) * 1000.0f;

        int w = exporter.width;
        int h = exporter.height;

        // Frames are rotated by the inverse of exporter.rotation before AddFrame, so for 90 or 270
        // the encoder is sized h by w to match the rotated frames.
        if (exporter.rotation != 90 && exporter.rotation != 270) {
            gifEncoder.Init(outputFile.getAbsolutePath(), w, h, 256, 100, (int) (gifFrameDuration / 10));
        } else {
            gifEncoder.Init(outputFile.getAbsolutePath(), h, w, 256, 100, (int) (gifFrameDuration / 10));
        }

        // Frame count is duration times fps, truncated: 3.0 s at 10 fps gives 30 frames, and 0.5 s
        // at 5 fps gives 2.
        final int totalFrame = (int) (exporter.duration * exporter.fps);
        exporter.frameSource.beginExport();

        // The export ends and the encoder closes even when a step fails or is interrupted.
        try {
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);

            // Palette frames shrink in each dimension by the floor of the square root of the frame
            // count. 30 frames give a factor of 5, so a 500 by 400 frame is sampled at 100 by 80
            // and the palette image is 100 by 2400.
            int downsizeFactor = (int) Math.floor(Math.sqrt(totalFrame));
            int pw = w / downsizeFactor;
            int ph = h / downsizeFactor;
            int[] multiImagePixels = tileFrames(exporter.frameSource, pw, ph, totalFrame, gifFrameDuration);
            gifEncoder.GenPalette(pw, ph * totalFrame, multiImagePixels);

            // Runs between the two passes, after the palette pass has left the source at its last
            // frame.
            exporter.frameSource.prepareFrames();

            // One buffer is reused for every frame; a rotated frame has the same w times h pixel
            // count, so it fits in either orientation.
            int[] pixels = new int[w * h];

            int bmRotation = CommonUtils.invertRotation(exporter.rotation);

            for (int frameIndex = 0; frameIndex < totalFrame; frameIndex++) {
                final float videoTimeMs = frameIndex * gifFrameDuration;

                // seekTo runs on the UI thread, and this thread waits for it to finish before
                // drawing.
                Task.call(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        exporter.frameSource.seekTo((long)videoTimeMs);
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR).waitForCompletion();

                // Painting white first fills any transparent area, so that area shows as white in
                // the GIF.
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(exporter.frameSource.drawFrame(w, h), 0, 0, null);

                // getPixels uses the rotated bitmap's own width as the stride.
                Bitmap result = BitmapUtils.rotateBitmap(bm, bmRotation);
                result.getPixels(pixels, 0, result.getWidth(),
                        0, 0, result.getWidth(), result.getHeight());

                gifEncoder.AddFrame(pixels);
            }
        } finally {
            exporter.frameSource.endExport();
            gifEncoder.Close();
        }

        return exporter.outputFile;
    }

    /**
     * Renders each frame at w by h and appends its pixels end to end, so frame k starts at offset
     * k*w*h and the result reads as one image w wide and frames*h tall.
     */
    private int[] tileFrames(final MediaExporter.FrameSource delegator, int w, int h, int frames, final float frameDuration) throws InterruptedException {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        int[] framePixels = new int[w * h];
        int[] multiImagePixels = new int[framePixels.length * frames];

        for (int frameIndex = 0; frameIndex < frames; frameIndex++) {

            final float videoTimeMs = frameIndex * frameDuration;

            Task.call(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    delegator.seekTo((long)videoTimeMs);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR).waitForCompletion();

            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(delegator.drawFrame(w, h), 0, 0, null);

            bm.getPixels(framePixels, 0, bm.getWidth(),
                    0, 0, bm.getWidth(), bm.getHeight());

            System.arraycopy(framePixels, 0,
                    multiImagePixels, framePixels.length * frameIndex,
                    framePixels.length);
        }

        return multiImagePixels;
    }

}
