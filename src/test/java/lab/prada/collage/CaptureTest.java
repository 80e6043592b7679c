/*
 * Tests the camera screen of CamiActivity. startEditor waits until CameraView has opened its
 * camera, and feedFrame pushes a two-colour NV21 frame through Robolectric's preview callback. The
 * tests then check the saved JPEG or GIF, the BurstShot event on the server, the focus area after
 * a camera switch, and the button turns after an orientation reading.
 */
package lab.prada.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import com.commonsware.cwac.camera.CameraView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class CaptureTest extends AppTestBase {

    static CamiActivity startEditor() throws Exception {
        final CamiActivity activity = Robolectric.buildActivity(CamiActivity.class).setup().get();
        // setup runs the activity from create through resume; the camera may open after that, so
        // the test waits until CameraView's field is set.
        waitFor(activity, () -> camera(activity) != null);
        return activity;
    }

    static Camera camera(CamiActivity activity) throws Exception {
        // Read by reflection from CameraView's private camera field; it stays null until the view
        // has opened a camera.
        Field field = CameraView.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(activity.findViewById(R.id.preview));
    }

    /** An NV21 frame of the camera's preview size: the left half in one colour, the right in another. */
    static byte[] feedFrame(CamiActivity activity, int[] leftYuv, int[] rightYuv) throws Exception {
        Camera camera = camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // NV21 holds w×h luma bytes, followed by one interleaved chroma pair for each 2×2 block:
        // 640×480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] yuv = x < w / 2 ? leftYuv : rightYuv;
                // Each triple is read as Y, U, V: index 0 goes to luma, index 2 goes first in the
                // chroma pair (V in NV21), and index 1 goes second.
                frame[y * w + x] = (byte) yuv[0];
                // (x & ~1) rounds x down to even, and y/2 picks the chroma row. For 640×480, pixel
                // (5, 3) writes at 307200 + 640 + 4, and all four pixels of a block write the same
                // pair.
                int uv = w * h + (y / 2) * w + (x & ~1);
                frame[uv] = (byte) yuv[2];
                frame[uv + 1] = (byte) yuv[1];
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        return frame;
    }

    /**
     * Y, U, V triples, in the order feedFrame reads them.
     */
    static final int[] RED = {81, 90, 240};
    static final int[] BLUE = {41, 240, 110};

    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Coordinates are the view's own, so the touch lands at its centre; a down and an up at
        // one point, 10 ms apart, count as a click.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    static File newest(CamiActivity activity, String extension) {
        File newest = null;
        // The folder must exist, because listFiles gives null otherwise. With equal times the
        // later file in the listing wins, and no match returns null.
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Collage Cam");
        for (File f : dir.listFiles()) {
            if (f.getName().endsWith(extension) && (newest == null || f.lastModified() >= newest.lastModified())) {
                newest = f;
            }
        }
        return newest;
    }

    static boolean redDominant(int c) {
        // The bounds are loose and green is ignored, so JPEG and GIF colour loss still passes.
        return Color.red(c) > 150 && Color.blue(c) < 100;
    }

    static boolean blueDominant(int c) {
        return Color.blue(c) > 150 && Color.red(c) < 100;
    }

    @Test
    public void singleShotTurnsAndMirrorsTheFrameIntoTheBackground() throws Exception {
        final CamiActivity activity = startEditor();
        ((ToggleButton) activity.findViewById(R.id.toggle_burst_mode)).setChecked(false);
        // Burst mode was switched off on the line before, so one tap takes a single JPEG.
        Camera.Size size = camera(activity).getParameters().getPreviewSize();
        feedFrame(activity, RED, BLUE);
        tap(activity.findViewById(R.id.btn_take_photo));
        waitFor(activity, () -> activity.findViewById(R.id.btn_save).getVisibility() == View.VISIBLE);

        // the front camera shows at 270 degrees: turned by 270 and mirrored, the left half ends at the bottom
        Bitmap jpeg = BitmapFactory.decodeFile(newest(activity, ".jpg").getPath());
        // Width and height are swapped against the preview size, because the frame was turned by a
        // quarter turn.
        assertEquals(size.height, jpeg.getWidth());
        assertEquals(size.width, jpeg.getHeight());
        // The samples are taken on the middle column, a quarter and three quarters of the way
        // down; the right half, blue, ends at the top.
        assertTrue(blueDominant(jpeg.getPixel(jpeg.getWidth() / 2, jpeg.getHeight() / 4)));
        assertTrue(redDominant(jpeg.getPixel(jpeg.getWidth() / 2, jpeg.getHeight() * 3 / 4)));
        // After a capture the shutter is hidden and Save is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_take_photo).getVisibility());
    }

    @Test
    public void burstWritesAFiveFrameGifBackground() throws Exception {
        final CamiActivity activity = startEditor();
        // The toggle is left as the screen starts it, and in that state one tap takes a burst.
        feedFrame(activity, RED, RED);
        tap(activity.findViewById(R.id.btn_take_photo));
        waitFor(activity, () -> activity.findViewById(R.id.btn_save).getVisibility() == View.VISIBLE);

        // The JVM's ImageIO reader is used to count frames, and getNumImages(true) scans the whole
        // file to get the count.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(newest(activity, ".gif"))) {
            reader.setInput(in);
            assertEquals(5, reader.getNumImages(true));
            // Index 4 is the fifth and last frame.
            BufferedImage last = reader.read(4);
            assertTrue(redDominant(last.getRGB(last.getWidth() / 2, last.getHeight() / 2)));
        }
        // No screen is passed, so nothing is drawn while the test waits for the analytics event to
        // reach the server.
        waitFor(null, () -> server.events().stream().anyMatch(e -> e.name.equals("BurstShot")
                && e.dimensions.get("camera").getAsString().equals("front")
                && e.dimensions.get("orientation").getAsString().equals("portrait")));
    }

    @Test
    public void switchCameraAndTapToFocus() throws Exception {
        final CamiActivity activity = startEditor();
        // The screen opens the front camera, id 1, first; a switch opens the back camera, id 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.btn_swtich_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        View frame = activity.findViewById(R.id.frame);
        shadowOf(camera(activity).getParameters()).setMaxNumFocusAreas(1);
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertTrue(shadowOf(camera(activity)).hasRequestedAutoFocus());
        // the back camera shows turned by 90 degrees: the view's top edge is the sensor's left, its right edge the sensor's top
        Rect area = camera(activity).getParameters().getFocusAreas().get(0).rect;
        // Focus areas span -1000 to 1000. Worked: with a frame 480 wide and 800 high, a touch at
        // (100, 100) expects centerX 100/800×2000 − 1000 = −750 and centerY 1000 − 100/480×2000 ≈
        // 583, each within 2.
        assertEquals(100f / frame.getHeight() * 2000 - 1000, area.centerX(), 2);
        assertEquals(1000 - 100f / frame.getWidth() * 2000, area.centerY(), 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.focus_rect).getVisibility());
    }

    @Test
    public void anOrientationReadingTurnsTheButtons() throws Exception {
        final CamiActivity activity = startEditor();
        // Called directly instead of through a sensor; a reading of 90 is expected to turn the
        // buttons to 270.
        activity.onOrientationChanged(90);
        // a second reading within 150 ms is dropped
        activity.onOrientationChanged(180);
        // Polled, because the turn may land after the call returns.
        waitFor(activity, () -> activity.findViewById(R.id.btn_take_photo).getRotation() == 270f);
        assertEquals(270f, activity.findViewById(R.id.btn_info).getRotation(), 0f);
    }
}
