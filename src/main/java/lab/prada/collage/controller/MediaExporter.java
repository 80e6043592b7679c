/*
 * Collects the settings for one export in public fields, set through chained setters, and hands
 * itself to VideoExporter or GifExporter, which read those fields directly. The output file is
 * created inside export, with an extension that matches the format, so any file set beforehand is
 * replaced.
 */
package lab.prada.collage.controller;

import android.graphics.Bitmap;

import java.io.File;

import lab.prada.collage.CamiActivity;
import lab.prada.collage.util.CommonUtils;

public class MediaExporter {
    /**
     * GifExporter calls beginExport first, then seekTo and drawFrame for each palette frame, then
     * prepareFrames, then seekTo and drawFrame for each output frame, and endExport last even on
     * failure.
     */
    public static interface FrameSource {
        void beginExport();
        void endExport();
        void prepareFrames();
        void seekTo(long mill);
        Bitmap drawFrame(int targetWidth, int targetHeight);
    }

    public static enum ExportFormat {
        VIDEO,
        GIF
    }

    public FrameSource frameSource;
    public int rotation = 0;
    /**
     * Defaults used when no setter is called: 5 fps for 3 seconds.
     */
    public float fps = 5.0f;
    public float duration = 3.0f;
    public int width;
    public int height;
    public Bitmap watermark;
    public boolean square = false;
    public File outputFile;

    public MediaExporter setFrameSource(FrameSource frameSource) {
        this.frameSource = frameSource;
        return this;
    }

    public MediaExporter setOutputFile(File outputFile) {
        this.outputFile = outputFile;
        return this;
    }

    public MediaExporter setRotation(int rotation) {
        // Passing UNSET_ROTATION leaves the rotation as it was, which starts at 0.
        if (rotation != CamiActivity.UNSET_ROTATION) {
            this.rotation = rotation;
        }

        return this;
    }

    public MediaExporter setWidth(int width) {
        this.width = width;
        return this;
    }

    public MediaExporter setHeight(int height) {
        this.height = height;
        return this;
    }

    public MediaExporter setWatermark(Bitmap bitmap) {
        this.watermark = bitmap;
        return this;
    }

    public MediaExporter setSquare(boolean square) {
        this.square = square;
        return this;
    }

    public MediaExporter setFps(int fps) {
        this.fps = fps;
        return this;
    }

    public MediaExporter setDuration(float duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Any format other than VIDEO is encoded as a GIF. Each branch first creates a new output file
     * and stores it on this exporter.
     */
    public File export(ExportFormat exportFormat) throws ExportErrors.ExportException, InterruptedException {
        switch (exportFormat) {
            case VIDEO:
                return new VideoExporter().export(setOutputFile(CommonUtils.createVideoFile("mp4")));
            default:case GIF:
                return new GifExporter().encodeGif(setOutputFile(CommonUtils.createVideoFile("gif")));
        }
    }
}
