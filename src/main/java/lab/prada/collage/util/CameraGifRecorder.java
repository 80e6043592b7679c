/*
 * Turns a list of YUV camera preview frames into an animated GIF stored in the app's pictures
 * folder. The first pass converts each frame to ARGB and packs a small copy of every frame into
 * one tall image, from which the encoder builds a shared palette. The second pass scales each
 * stored ARGB frame to the output size, rotates or mirrors it, and adds it as a frame. Every
 * converted frame stays in memory between the two passes.
 */
package lab.prada.collage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.cardinalblue.gifencoder.Giffle;
import com.cardinalblue.utils.YUVUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraGifRecorder {

    public static File encodeFramesToGif(Context ctx, List<byte[]> yuvPreviews, boolean isMirrored, Camera.Size previewSize, int rotation, int downsize) {
        // output size, scaled so the longer side is at most downsize
        int outputWidth, outputHeight;
        // Scaling keeps the aspect ratio, e.g. a 1280×720 preview with downsize 480 gets scale
        // 480/1280 = 0.375 and output 480×270.
        if(previewSize.width <= downsize && previewSize.height <= downsize) {
            outputWidth = previewSize.width;
            outputHeight = previewSize.height;
        } else {
            float scale = (float) downsize / Math.max(previewSize.width, previewSize.height);
            outputWidth = (int)(previewSize.width * scale);
            outputHeight = (int)(previewSize.height * scale);
        }

        File gifFile = CommonUtils.createPictureFile(ctx, "gif");
        Giffle encoder;

        // rotated frames swap width and height
        if(rotation == 90 || rotation == 270) encoder = Giffle.create(gifFile, outputHeight, outputWidth, 10);
        else encoder = Giffle.create(gifFile, outputWidth, outputHeight, 10);

        List<int[]> previewRgbas = new ArrayList<int[]>();

        // One full-size bitmap is reused as staging for every frame in both passes.
        Bitmap bitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);
        // One pixel buffer serves both the smaller palette tiles and the full output frames; a 90
        // or 270 rotation swaps the sides but keeps the pixel count.
        int[] scaledPixels = new int[outputWidth * outputHeight];
        int byteBufferNum = yuvPreviews.size();

        // the palette is built from all frames, each shrunk by sqrtNum and stacked vertically
        int sqrtNum = (int)Math.floor(Math.sqrt(byteBufferNum));
        //pallet per single picture
        int palletWidth = outputWidth / sqrtNum;
        // e.g. nine frames give sqrtNum 3, so a 480×270 output yields 160×90 tiles and a 160×810
        // palette image.
        int palletHeight  = outputHeight / sqrtNum;
        //pallet for the whole big picture
        int[] bigPallet = new int[palletWidth * palletHeight * byteBufferNum];
        // Each tile takes offset pixels, so tile i starts at offset × i in bigPallet.
        int offset = palletWidth * palletHeight;

        for (int i = 0; i < byteBufferNum; i++) {
            int[] rgba = new int[previewSize.width * previewSize.height];

            YUVUtils.yuv2rgb(rgba, yuvPreviews.get(i), previewSize.width, previewSize.height);

            previewRgbas.add(rgba);

            bitmap.setPixels(rgba, 0, previewSize.width, 0, 0, previewSize.width, previewSize.height);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, palletWidth, palletHeight, true);

            scaled.getPixels(scaledPixels, 0, scaled.getWidth(), 0, 0, scaled.getWidth(), scaled.getHeight());
            System.arraycopy(scaledPixels, 0, bigPallet, offset * i, palletWidth * palletHeight);
        }

        // The palette image is one tile wide and as tall as all the tiles stacked.
        encoder.GenPalette(palletWidth, palletHeight*byteBufferNum, bigPallet);

        for (int[] bytes: previewRgbas) {
            bitmap.setPixels(bytes, 0, previewSize.width, 0, 0, previewSize.width, previewSize.height);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, outputWidth, outputHeight, true);
            // The rotation path passes the mirror flag to rotateBitmap; without rotation,
            // mirroring is applied on its own.
            if (rotation != 0) {
                Bitmap newBitmap = BitmapUtils.rotateBitmap(scaled, rotation, isMirrored);
                newBitmap.getPixels(scaledPixels, 0, newBitmap.getWidth(), 0, 0, newBitmap.getWidth(), newBitmap.getHeight());
            } else {
                Bitmap newBitmap = scaled;
                if (isMirrored) {
                    newBitmap = BitmapUtils.mirrorBitmap(scaled);
                }
                newBitmap.getPixels(scaledPixels, 0, scaled.getWidth(), 0, 0, scaled.getWidth(), scaled.getHeight());
            }

            encoder.AddFrame(scaledPixels);
        }
        // Closing finishes writing the GIF, so the returned file is complete only after this call.
        encoder.Close();

        return gifFile;
    }

    /**
     * Fills an existing bitmap from a YUV buffer of the same dimensions; the constructor and
     * release do nothing.
     */
    public static class YuvBitmapConverter{

        public YuvBitmapConverter(Context ctx){
        }

        public void fillBitmapFromYuv(byte[] yuv, Bitmap toReuse) {
            // A new pixel array is allocated on each call, sized from the target bitmap.
            int[] pixels = new int[toReuse.getWidth() * toReuse.getHeight()];
            YUVUtils.yuv2rgb(pixels, yuv, toReuse.getWidth(), toReuse.getHeight());
            toReuse.setPixels(pixels, 0, toReuse.getWidth(), 0, 0, toReuse.getWidth(), toReuse.getHeight());
        }

        public void release(){}
    }
}
