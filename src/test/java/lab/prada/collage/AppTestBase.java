/*
 * Base class for the app's Robolectric tests. setUp starts ParseStandIn once for the whole run,
 * warms up bitmap drawing and registers two cameras. tearDown resets Parse, the ImageClientHolder
 * client and the cameras, so each test starts clean. waitFor and draw let tests step the main
 * looper while the screen is drawn.
 */
package lab.prada.collage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.parse.ParseTestHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import parsestandin.ParseStandIn;

/**
 * Runs each test with the Parse stand-in up at the address the app's settings name, a back and a
 * front camera, and the network permission that Parse analytics needs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so the server started by the first test serves every later test in the same run.
     */
    protected static ParseStandIn server;

    @Before
    public void setUpAppTestBase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (server == null) {
            // The greedy pattern keeps the digits after the last colon that is followed by a
            // slash, so a URL ending in :8080/parse/ gives 8080. A URL with no such part is left
            // unchanged, and parseInt then throws.
            int port = Integer.parseInt(app.getString(R.string.parse_server_url).replaceAll(".*:(\\d+)/.*", "$1"));
            // Serves files from stubs/server/data, relative to the working directory.
            server = new ParseStandIn(port, new File("stubs/server/data")).start();
        }
        // the native graphics runtime must set itself up on the main thread, before the app's
        // background tasks draw
        Bitmap warmUp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        warmUp.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(16));
        // Runs a 90-degree turn with mirror and then a JPEG compress, the same BitmapUtils and
        // encoder paths the app uses.
        lab.prada.collage.util.BitmapUtils.rotateBitmap(warmUp, 90, true)
                .compress(Bitmap.CompressFormat.JPEG, 90, new java.io.ByteArrayOutputStream());
        // The ids matter: the tests expect the back camera at 0 and the front camera at 1.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /** The address of a file the stand-in serves. */
    protected static String served(String name) {
        // Replaces /parse/ with /files/ in the server URL and appends the name, for example
        // red.gif.
        return RuntimeEnvironment.getApplication().getString(R.string.parse_server_url).replace("/parse/", "/files/") + name;
    }

    @After
    public void tearDownAppTestBase() throws Exception {
        // Parse is reset first; then the static client field is cleared by reflection, and
        // set(null, null) works because the field is static.
        ParseTestHelper.reset();
        // the event bus outlives the test's activities: let the next test start with a new one
        java.lang.reflect.Field bus = lab.prada.collage.controller.ImageClientHolder.class.getDeclaredField("client");
        bus.setAccessible(true);
        bus.set(null, null);
        ShadowCamera.clearCameraInfo();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Both sensors report 90. CaptureTest's expectations of a back camera turned by 90 and a
        // front camera shown at 270 rest on this value.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Runs the main looper, drawing the screen as a device would (Ion starts an image's load when
     * it is first drawn), until the condition holds; fails after twenty seconds.
     */
    protected static void waitFor(Activity screen, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round idles the looper for 20 ms, draws, checks the condition, and then sleeps
            // 20 ms of real time so that background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // A null screen skips drawing, for conditions that depend only on the server or on
            // background work.
            if (screen != null) {
                draw(screen.getWindow().getDecorView());
            }
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    protected static Bitmap draw(View view) {
        // createBitmap rejects a zero size, so a view that has not yet been laid out is drawn into
        // a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A content provider that only answers queries, as the tests' stand-ins for other apps' providers do. */
    public abstract static class QueryOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Every write throws UnsupportedOperationException; subclasses supply only query, which
         * stays abstract.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
