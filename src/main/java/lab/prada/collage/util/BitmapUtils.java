/*
 * Turns and mirrors bitmaps with a Matrix, reads a photo's EXIF turn, and writes a turned JPEG.
 * rotate wraps rotateBitmap so the old bitmap can be recycled, and saveRotatedBitmap chains two
 * such turns.
 */
package lab.prada.collage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    public static Bitmap rotateBitmap(Bitmap source, int degrees) {
        return rotateBitmap(source, degrees, false);
    }

    /**
     * Turns the bitmap clockwise by degrees, then, when mirror is set, flips it left to right. With
     * nothing to do the source itself comes back.
     */
    public static Bitmap rotateBitmap(Bitmap source, int degrees, boolean mirror) {
        // Any whole number of full turns, such as -360 or 720, skips the copy, so callers that
        // recycle must compare the result with the source.
        if (degrees % 360 == 0 && !mirror) {
            return source;
        }
        Matrix matrix = new Matrix();
        // The rotation comes first and the flip is applied to the turned frame. With 90 and mirror
        // the result is the transpose: the source's left column becomes the top row, and with 270
        // and mirror it becomes the bottom row.
        matrix.postRotate(degrees);
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        // createBitmap sizes the result to the turned bounds, so 90 or 270 swaps width and height
        // (640×480 becomes 480×640); filtering smooths turns that are not quarter turns.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap mirrorBitmap(Bitmap source) {
        return rotateBitmap(source, 0, true);
    }

    public static Bitmap rotate(Bitmap source, int degrees) {
        return rotate(source, degrees, false);
    }

    /** Like rotateBitmap; with recycleSource the source is recycled once a new bitmap is made. */
    public static Bitmap rotate(Bitmap source, int degrees, boolean recycleSource) {
        Bitmap result = rotateBitmap(source, degrees);
        // Recycle only when a new bitmap came back; at 0 degrees the result is the source itself
        // and must stay usable.
        if (recycleSource && result != source) {
            source.recycle();
        }
        return result;
    }

    /** The clockwise turn the photo's EXIF orientation asks for: 0, 90, 180 or 270. */
    public static int getExifRotation(Context ctx, Uri uri) {
        try {
            // Opens its own stream, so a caller's stream is neither read nor moved.
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            try {
                switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    // Normal, undefined and the mirrored orientations (flip, transpose,
                    // transverse) all give 0; only the three plain turns count.
                    default:
                        return 0;
                }
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * Writes the image at uri into file as a JPEG, turned as the editor shows a background (by its
     * EXIF orientation, then a landscape result to portrait), then turned back by the capture
     * orientation as the exporters turn their frames. An orientation that is no quarter turn (the
     * unset -1) takes nothing back, as in the exporters.
     */
    public static void saveRotatedBitmap(Context ctx, Uri uri, File file, int rotation) throws IOException {
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        Bitmap bitmap;
        try {
            // The stream is closed even when decoding throws.
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        // decodeStream gives null for data it cannot read; that is reported as an IOException,
        // like a read failure.
        if (bitmap == null) {
            throw new IOException("cannot decode " + uri);
        }
        // The decoded bitmap is recycled here whenever EXIF asks for a turn.
        Bitmap shown = rotate(bitmap, getExifRotation(ctx, uri), true);
        // Worked: a 4000×3000 photo with no EXIF turn is still 4000×3000 here, so toPortrait is
        // 90; with EXIF 90 it is already 3000×4000 and toPortrait is 0. A square gets no turn.
        int toPortrait = shown.getWidth() > shown.getHeight() ? 90 : 0;
        // -1 % 90 is -1, so the unset orientation skips invertRotation; 0, 90, 180, 270 and their
        // negatives all pass the test.
        int turn = rotation % 90 == 0 ? CommonUtils.invertRotation(rotation) : 0;
        // Both turns go into one createBitmap call, so only one more copy is made, and shown is
        // recycled if a new bitmap results.
        Bitmap rotated = rotate(shown, toPortrait + turn, true);
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Quality 95 of 100; the file stream is closed even if compress throws.
            rotated.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } finally {
            out.close();
        }
    }
}
