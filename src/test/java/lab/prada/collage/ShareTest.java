/*
 * Exercises the editor's share paths end to end. Each test builds a collage, usually with
 * shareMode (a shot background and an optional red GIF scrap), picks a save-dialog entry or the
 * share button, and inspects what reached the receiving app. Videos are opened with
 * FFmpegFrameGrabber and read as packed three-byte pixels in blue, green, red order; GIFs are
 * counted with ImageIO; reply metadata is parsed with the collage Gson. Send targets and the
 * Messenger install are registered through Robolectric's package manager and content providers.
 * Exports draw on their own thread, so results are awaited through nextStarted.
 */
package lab.prada.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.cardinalblue.android.piccollage.model.gson.CollageStructModel;
import com.google.gson.Gson;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import lab.prada.collage.controller.CollageController;
import lab.prada.collage.model.CollageMetadata;
import lab.prada.collage.model.GifhyImage;

public class ShareTest extends AppTestBase {

    /**
     * Reads the private collageController by reflection. The tests poll its allReady and
     * hasContent to know when scraps have finished loading.
     */
    static CollageController collage(CamiActivity activity) throws Exception {
        Field field = CamiActivity.class.getDeclaredField("collageController");
        field.setAccessible(true);
        return (CollageController) field.get(activity);
    }

    /** Shoots a single photo for the background; with a GIF, adds it as a scrap and waits for it. */
    static CamiActivity shareMode(Intent start, boolean withGif) throws Exception {
        return shareMode(start, withGif, -1);
    }

    /** The same after the given orientation reading (-1: none). */
    static CamiActivity shareMode(Intent start, boolean withGif, int orientation) throws Exception {
        final CamiActivity activity = Robolectric.buildActivity(CamiActivity.class, start).setup().get();
        // The camera must be open before a frame can be fed and the shutter tapped.
        waitFor(activity, () -> CaptureTest.camera(activity) != null);
        // Passes the orientation reading straight to the activity before the shot; -1 reports
        // none.
        activity.onOrientationChanged(orientation);
        ((ToggleButton) activity.findViewById(R.id.toggle_burst_mode)).setChecked(false);
        CaptureTest.feedFrame(activity, CaptureTest.BLUE, CaptureTest.BLUE);
        CaptureTest.tap(activity.findViewById(R.id.btn_take_photo));
        // The save button shows only once the shot has become the background.
        waitFor(activity, () -> activity.findViewById(R.id.btn_save).isShown());
        if (withGif) {
            addGif(activity);
        }
        final ViewGroup scraps = activity.findViewById(R.id.frame_images);
        // Expects one child for the GIF plus two when the intent carries app-link reply data,
        // whose metadata lists two source GIFs. hasContent is required only when there is at least
        // one scrap view.
        waitFor(activity, () -> scraps.getChildCount() == (withGif ? 1 : 0) + (start.hasExtra("al_applink_data") ? 2 : 0)
                && collage(activity).allReady() && (scraps.getChildCount() == 0 || collage(activity).hasContent()));
        return activity;
    }

    /** Picks the red GIF in the GIF picker that the editor opens. */
    static void addGif(CamiActivity activity) {
        activity.findViewById(R.id.btn_add_pic).performClick();
        // The picker's result is rebuilt from JSON with just an id and the served red.gif url.
        GifhyImage gif = new Gson().fromJson("{\"id\": \"g01\", \"url\": \"" + served("red.gif") + "\"}", GifhyImage.class);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("image_path", gif));
    }

    /**
     * Opens the save dialog and clicks the item at index. The tests here use 0 for Facebook, 1 for
     * Instagram, 2 for any app, 3 for saving to the device and 4 for template upload. The first
     * idle shows the dialog; the second runs the click's handler.
     */
    private static void pickShare(CamiActivity activity, int index) {
        activity.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers an activity named packageName plus ".Share" that answers ACTION_SEND for the given
     * MIME type, so the app's lookup for that package can resolve.
     */
    private static void installSendTarget(String packageName, String type) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), info);
    }

    /** Waits without drawing: the exporters draw the collage from their own thread. */
    private static Intent nextStarted(final Activity activity) throws Exception {
        // A one-element array lets the lambda keep what it found. getNextStartedActivity removes
        // the intent it returns, so the first non-null read must be the one kept.
        final Intent[] started = new Intent[1];
        waitFor(null, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void instagramGetsAWatermarkedVideo() throws Exception {
        // Without this target, choosing the Instagram item would find nothing to send to.
        installSendTarget("com.instagram.android", "video/*");
        CamiActivity activity = shareMode(new Intent(), true);
        pickShare(activity, 1);
        Intent sent = nextStarted(activity);
        assertEquals("com.instagram.android", sent.getComponent().getPackageName());
        Uri video = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new File(video.getPath()))) {
            grabber.start();
            int w = grabber.getImageWidth(), h = grabber.getImageHeight();
            // The video must be 480 wide and have 15 frames, give or take one.
            assertEquals(480, w);
            assertEquals(15, grabber.getLengthInVideoFrames(), 1);
            Frame frame = grabber.grabImage();
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            // the watermark's middle: 10 px from the right, raised into the square Instagram shows
            int x = w - 10 - 32, y = h - 5 - 12 - (h - w) / 2;
            // Rows are imageStride bytes long and pixels are three bytes each, so blue sits at
            // y*stride + x*3, followed by green and red.
            int at = y * frame.imageStride + x * 3;
            int b = pixels.get(at) & 0xff, g = pixels.get(at + 1) & 0xff, r = pixels.get(at + 2) & 0xff;
            // Watermark pixels are expected to have red and blue above 200 and green below 80.
            assertTrue("watermark colour " + r + "," + g + "," + b, r > 200 && g < 80 && b > 200);
        }
    }

    @Test
    public void aCollageShotOnItsSideKeepsTheWatermarkInInstagramsSquare() throws Exception {
        installSendTarget("com.instagram.android", "video/*");
        // the phone turned by 90 degrees: the video is landscape, the watermark turned with it
        CamiActivity activity = shareMode(new Intent(), true, 270);
        pickShare(activity, 1);
        Uri video = nextStarted(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new File(video.getPath()))) {
            grabber.start();
            Frame frame = grabber.grabImage();
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            int w = frame.imageWidth, h = frame.imageHeight;
            assertTrue(w > h);
            // Bounding box of every watermark-coloured pixel. The edges start inverted so that the
            // first match sets all four.
            int left = w, right = -1, top = h, bottom = -1;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int at = y * frame.imageStride + x * 3;
                    if ((pixels.get(at) & 0xff) > 200 && (pixels.get(at + 1) & 0xff) < 80 && (pixels.get(at + 2) & 0xff) > 200) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            // The box must lie within the centred h by h square, between columns (w-h)/2 and
            // (w+h)/2. It must also be taller than it is wide, which shows the watermark turned
            // with the frame.
            assertTrue("watermark at " + left + ".." + right, left >= (w - h) / 2 && right > left && right < (w + h) / 2);
            assertTrue(bottom - top > right - left);
        }
    }

    @Test
    public void aCollageWithoutContentIsSavedAsAJpeg() throws Exception {
        CamiActivity activity = shareMode(new Intent(), false);
        // Item 3 saves to the device; a collage without scraps is written as a single JPEG.
        pickShare(activity, 3);
        waitFor(null, () -> activity.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
        // The JPEG is found in a Collage Cam folder under the public Movies directory.
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES), "Collage Cam");
        File[] jpegs = saved.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, jpegs.length);
        assertTrue(BitmapFactory.decodeFile(jpegs[0].getPath()).getWidth() > 0);
    }

    /**
     * Colours that read the same with red and blue swapped: the video exporter hands a bitmap's raw
     * bytes on, and their order is the host graphics library's.
     */
    private static final int[] QUARTERS = {Color.BLACK, Color.GREEN, Color.GRAY, Color.WHITE};

    /** The nearest of QUARTERS to each corner (15% in), from top left to bottom right. */
    private static String corners(int w, int h, IntBinaryOperator pixel) {
        StringBuilder found = new StringBuilder();
        for (int corner = 0; corner < 4; corner++) {
            // Even corner indexes sample at 15% of the width and odd ones at 85%; indexes 0 and 1
            // sample at 15% of the height. For 160x120 the points are (24,18), (136,18), (24,102)
            // and (136,102).
            int c = pixel.applyAsInt(corner % 2 == 0 ? w * 15 / 100 : w * 85 / 100, corner < 2 ? h * 15 / 100 : h * 85 / 100);
            // Each corner adds one digit, the index of its closest colour; an unturned quarters
            // image would give "0123".
            int nearest = 0;
            for (int i = 1; i < 4; i++) {
                if (distance(c, QUARTERS[i]) < distance(c, QUARTERS[nearest])) {
                    nearest = i;
                }
            }
            found.append(nearest);
        }
        return found.toString();
    }

    private static int distance(int a, int b) {
        // Sum of absolute differences of red, green and blue; alpha plays no part.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b));
    }

    private static Uri sharedToAnyApp(CamiActivity activity) throws Exception {
        // Item 2 is the generic ACTION_SEND; this returns the stream uri of the file that was
        // sent.
        pickShare(activity, 2);
        return nextStarted(activity).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void aGalleryPhotosJpegShowsTheBackgroundAsItsVideoDoes() throws Exception {
        // 160x120, its quarters in the four colours, to be shown turned by 90 degrees
        int[] pixels = new int[160 * 120];
        for (int i = 0; i < pixels.length; i++) {
            // x/80 picks the left or right half and y/60 the top or bottom half. So black, green,
            // gray and white fill top left, top right, bottom left and bottom right.
            pixels[i] = QUARTERS[i % 160 / 80 + i / 160 / 60 * 2];
        }
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "quarters.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(pixels, 160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        final CamiActivity activity = CaptureTest.startEditor();
        activity.findViewById(R.id.btn_select_photo).performClick();
        // Returns the photo as the result data uri, as the gallery pick path expects.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        waitFor(activity, () -> activity.findViewById(R.id.btn_save).isShown() && collage(activity).allReady());
        // Without a GIF the share yields a JPEG; after addGif the same route yields a video, so
        // the two renderings of one background can be compared.
        Bitmap jpeg = BitmapFactory.decodeFile(sharedToAnyApp(activity).getPath());

        addGif(activity);
        waitFor(activity, () -> collage(activity).hasContent() && collage(activity).allReady());
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new File(sharedToAnyApp(activity).getPath()))) {
            grabber.start();
            final Frame frame = grabber.grabImage();
            final ByteBuffer video = (ByteBuffer) frame.image[0];
            // Both must agree on portrait or landscape and on the colour in each corner. Video
            // bytes are reassembled into a colour from their blue, green, red order.
            assertEquals(frame.imageWidth > frame.imageHeight, jpeg.getWidth() > jpeg.getHeight());
            assertEquals(corners(frame.imageWidth, frame.imageHeight, (x, y) -> {
                int at = y * frame.imageStride + x * 3;
                return Color.rgb(video.get(at + 2) & 0xff, video.get(at + 1) & 0xff, video.get(at) & 0xff);
            }), corners(jpeg.getWidth(), jpeg.getHeight(), jpeg::getPixel));
        }
    }

    @Test
    public void sendTargetsAreFoundOrReportedMissing() throws Exception {
        CamiActivity activity = shareMode(new Intent(), false);
        pickShare(activity, 0);
        // With no Facebook target registered, item 0 only shows a toast naming the missing app.
        waitFor(null, () -> activity.getString(R.string.no_install_app_error_message, "Facebook").equals(ShadowToast.getTextOfLatestToast()));
        pickShare(activity, 2);
        Intent others = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, others.getAction());
        // The generic share sends a still image of type image/jpg.
        assertEquals("image/jpg", others.getType());

        // Item 4 opens a confirmation; accepting it shows the upload-confirm toast.
        pickShare(activity, 4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.template_upload_confirm_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scrapsThatDidNotLoadAreLeftOutAfterAWarning() throws Exception {
        // With a Facebook target present, item 0 goes on to the failed-scrap warning instead of
        // the missing-app toast.
        installSendTarget("com.facebook.katana", "image/jpg");
        CamiActivity activity = shareMode(new Intent(), false);
        activity.findViewById(R.id.btn_add_pic).performClick();
        GifhyImage missing = new Gson().fromJson("{\"id\": \"x\", \"url\": \"" + served("missing.gif") + "\"}", GifhyImage.class);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("image_path", missing));
        final ViewGroup scraps = activity.findViewById(R.id.frame_images);
        // A scrap whose GIF fails to load still occupies one child view until the share removes
        // it.
        waitFor(activity, () -> scraps.getChildCount() == 1);
        pickShare(activity, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, scraps.getChildCount());
        assertEquals("com.facebook.katana", nextStarted(activity).getComponent().getPackageName());
    }

    /** Stands in for Messenger's platform provider: the protocol versions it speaks. */
    public static class MessengerProvider extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the query, returns one row in a "version" column. Its value matches the
            // PLATFORM_THREAD_20150314 category on the reply intent below.
            MatrixCursor cursor = new MatrixCursor(new String[]{"version"});
            cursor.addRow(new Object[]{20150314});
            return cursor;
        }
    }

    /**
     * Installs the Messenger package, registers its platform provider authority, sets the build
     * brand and marks the app debuggable. After this the share button sends to Messenger directly
     * instead of asking for an install.
     */
    private static void installMessenger() {
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        messenger.applicationInfo = new ApplicationInfo();
        messenger.applicationInfo.packageName = "com.facebook.orca";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(messenger);
        Robolectric.setupContentProvider(MessengerProvider.class, "com.facebook.orca.provider.MessengerPlatformProvider");
        ShadowBuild.setBrand("generic");
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private static int gifFrames(File gif) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // Passing true makes the reader scan the whole stream, so the count covers every
            // frame.
            return reader.getNumImages(true);
        }
    }

    private static int scrapsOf(String metadata) {
        // Parses with the V5 collage Gson and counts the scraps in its structure; the background
        // counts as one.
        CollageMetadata collage = CollageStructModel.createGson(CollageStructModel.JsonVersion.V5).fromJson(metadata, CollageMetadata.class);
        return collage.structure.getScraps().size();
    }

    @Test
    public void messengerAsksForItsInstallWhenMissing() throws Exception {
        CamiActivity activity = shareMode(new Intent(), true);
        // With no Messenger installed the button opens a dialog; accepting it starts an intent
        // whose data names the Messenger package.
        activity.findViewById(R.id.btn_share_to_facebook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(nextStarted(activity).getData().toString().contains("com.facebook.orca"));
    }

    @Test
    public void messengerGetsAGifWithTheCollageAndRepliesLoadIt() throws Exception {
        installMessenger();
        CamiActivity activity = shareMode(new Intent(), true);
        activity.findViewById(R.id.btn_share_to_facebook).performClick();
        Intent sent = nextStarted(activity);
        assertEquals("com.facebook.orca", sent.getPackage());
        // More than one frame means the exported GIF is animated.
        assertTrue(gifFrames(new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) > 1);
        String metadata = sent.getStringExtra("com.facebook.orca.extra.METADATA");
        // the GIF and the background
        assertEquals(2, scrapsOf(metadata));

        // Messenger opens the app to reply to a collage with two scraps: the reply comes back with them and the new one
        String two = "{\"source_urls\": [\"" + served("green.gif") + "\", \"" + served("yellow.gif") + "\"]}";
        // The app-link payload nests bundles: al_applink_data holds "extras", which holds the
        // thread token, the two-scrap metadata and the reply flag.
        Bundle extras = new Bundle();
        extras.putString("com.facebook.orca.extra.THREAD_TOKEN", "thread");
        extras.putString("com.facebook.orca.extra.METADATA", two);
        extras.putBoolean("com.facebook.orca.extra.IS_REPLY", true);
        Bundle appLink = new Bundle();
        appLink.putBundle("extras", extras);
        Intent reply = new Intent(Intent.ACTION_PICK).addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")
                .putExtra("al_applink_data", appLink);
        // shareMode waits for three child views here: the two GIFs from the reply metadata and its
        // own added GIF.
        final CamiActivity replying = shareMode(reply, true);
        replying.findViewById(R.id.btn_share_to_facebook).performClick();
        // In reply mode the share button finishes the activity with a result instead of starting
        // another app.
        waitFor(null, replying::isFinishing);
        Intent result = shadowOf(replying).getResultIntent();
        // The three GIF scraps plus the background make four scraps in the returned metadata.
        assertEquals(4, scrapsOf(result.getStringExtra("com.facebook.orca.extra.METADATA")));
    }
}
