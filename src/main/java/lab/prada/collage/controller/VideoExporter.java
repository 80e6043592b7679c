/*
 * Renders a frame source into an MPEG-4 video file one frame at a time. export sizes an FFmpeg
 * recorder and then, for each frame, seeks the source on the UI thread, draws it into one reused
 * bitmap on the calling thread, stamps the watermark, rotates the bitmap when needed and records
 * it. beginExport and endExport bracket the loop, and the recorder is stopped and released even
 * when a frame fails. Every Throwable leaves export wrapped in an ExportException, including the
 * InterruptedException that toFrame throws while busy is set.
 */
package lab.prada.collage.controller;

import bolts.Task;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.util.concurrent.Callable;

import java.nio.ByteBuffer;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;

import lab.prada.collage.util.BitmapUtils;
import lab.prada.collage.util.CommonUtils;

public class VideoExporter extends BaseController {

    public File export(final MediaExporter exporter)
            throws ExportErrors.ExportException, InterruptedException {
        try {
            //prepare exporters
            final int w = exporter.width;
            final int h = exporter.height;
            final FFmpegFrameRecorder recorder;

            // At 90 or 270 degrees each frame is rotated before it is recorded, so the recorder's
            // width and height swap: a 480x640 canvas records as 640x480.
            if (exporter.rotation != 90 && exporter.rotation != 270) {
                recorder = createRecorder(exporter.outputFile, w, h, exporter.fps);
            } else {
                recorder = createRecorder(exporter.outputFile, h, w, exporter.fps);
            }
            // Truncated toward zero: 2.5 s at 15 fps gives 37 frames spaced 1000 / 15 ≈ 66.7 ms
            // apart, so frame 3 seeks to 200 ms.
            final int totalFrame = (int) (exporter.duration * exporter.fps);
            final float frameMs = (1f / exporter.fps * 1000);

            exporter.frameSource.beginExport();

            // The export ends and the recorder stops even when a frame fails or is cancelled.
            try {
                // One ARGB_8888 bitmap at the unrotated size is reused for every frame. Its 4
                // bytes per pixel match the 4-channel Frame built in toFrame.
                final Bitmap bm =
                        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bm);
                final int bmRotation = CommonUtils.invertRotation(exporter.rotation);
                final boolean shouldDrawWatermark = exporter.watermark != null && !exporter.watermark.isRecycled();
                float wx = 0, wy = 0;

                if(shouldDrawWatermark) {
                    // The watermark sits 10 px from the right edge and 5 px above the bottom.
                    wx = w - exporter.watermark.getWidth() - 10;

                    if(exporter.square) {
                        // For a square export on a tall canvas, the mark is lifted by half the
                        // extra height so it lands inside the centered square. With w 480 and h
                        // 640 the offset is 80.
                        int offsetY = h > w ? (h - w) / 2 : 0;
                        wy = h - exporter.watermark.getHeight() - 5 - offsetY;
                    } else {
                        wy = h - exporter.watermark.getHeight() - 5;
                    }
                }

                //output frames
                for (int i = 0; i < totalFrame; i++) {
                    final float videoTimeMs = i * frameMs;
                    // The seek runs on the UI thread and this loop blocks until it finishes, so
                    // drawFrame sees the new time. Called from the UI thread itself, this wait
                    // could not complete.
                    Task.call(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            exporter.frameSource.seekTo((long) (videoTimeMs));
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR).waitForCompletion();

                    Bitmap image = exporter.frameSource.drawFrame(w, h);
                    canvas.drawBitmap(image, 0f, 0f, null);

                    if(shouldDrawWatermark) {
                        canvas.drawBitmap(exporter.watermark, wx, wy, null);
                    }

                    // Rotation happens after the watermark is drawn, so the mark turns together
                    // with the picture.
                    recorder.record(toFrame(bm, bmRotation));
                }
            } finally {
                exporter.frameSource.endExport();

                recorder.stop();
                recorder.release();
            }

            return exporter.outputFile;
        } catch (Throwable e) {
            throw new ExportErrors.ExportException(e);
        }
    }

    /**
     * Returns a started recorder using the MPEG-4 codec at the given frame rate. If any setup step
     * or start throws, it stops and releases the recorder before rethrowing, so the caller gets
     * either a running recorder or an exception.
     */
    public static FFmpegFrameRecorder createRecorder(File outputFile,
                                                     int width, int height, float frameRate)
            throws FrameRecorder.Exception {
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(outputFile,
                width, height);
        try {
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFrameRate(frameRate);
            recorder.setPixelFormat(0);
            recorder.start();
        } catch (Exception e) {
            recorder.stop();
            recorder.release();
            throw e;
        }

        return recorder;
    }

    private Frame toFrame(Bitmap bitmap, int rotate)
            throws InterruptedException {
        // Checked once per frame, so setting busy ends the export at the next frame.
        if (busy.get()) {
            throw new InterruptedException();
        }

        if (rotate != 0) {
            bitmap = BitmapUtils.rotate(bitmap, rotate, false);
        }

        // The Frame takes the bitmap's size after rotation, and copyPixelsToBuffer fills its first
        // image buffer with the bitmap's raw pixel bytes.
        Frame frame = new Frame(bitmap.getWidth(), bitmap.getHeight(), Frame.DEPTH_UBYTE, 4);
        bitmap.copyPixelsToBuffer((ByteBuffer) frame.image[0]);

        return frame;
    }
}
