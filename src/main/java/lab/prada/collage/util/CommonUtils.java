/*
 * Static helpers used across the app for display geometry, copying files and streams, naming
 * output files, camera frame rates and rotation values, connectivity, preferences and showing
 * dialogs. Most methods hold no state. The exceptions are an application context stored
 * process-wide through setAppContext and a shared date formatter used in video file names.
 */
package lab.prada.collage.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import lab.prada.collage.logging.ErrorLogger;

public class CommonUtils {
    @SuppressLint("NewApi")
    public static Point getScreenSize(Context ctx) {
        WindowManager wm = (WindowManager)(ctx.getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        Point outSize = null;
        // Newer platforms fill the point through getSize; older ones use the deprecated width and
        // height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            outSize = new Point();
            display.getSize(outSize);
        } else outSize = new Point(display.getWidth(), display.getHeight());
        return outSize;
    }

    public static void copyFile(File src, File dst) throws IOException {
        // try-with-resources closes both streams even when the copy throws, and dst is
        // overwritten.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            copyStream(in, out);
        }
    }

    /**
     * Copies in 2048-byte chunks until read returns -1; neither stream is closed here.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[2048];
        int read;
        while((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
    }

    /**
     * One formatter is shared by every call, and it writes the time with underscores instead of
     * colons.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
    public static File createVideoFile(String type) {
        // Uses an app-named subfolder of the public Movies directory, created if missing; only the
        // path is returned and the file itself is not created.
        File storagedir = new File((Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)), AppInfo.getName());
        if (!storagedir.exists()) storagedir.mkdirs();
        String filename = AppInfo.getName() + " " + dateFormat.format(new Date()) + "." + type;
        File file = new File(storagedir, filename);
        return file;
    }

    // uniquely named file in the app's external pictures folder
    public static File createPictureFile(Context ctx, String type) {
        File storageDir = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), AppInfo.getName());
        if (!storageDir.exists()) storageDir.mkdirs();
        // A random UUID name makes name clashes unlikely; as with videos, only the path is
        // returned.
        File file = new File(storageDir, UUID.randomUUID().toString() + "." + type);
        return file;
    }

    // keeps the view's aspect ratio, with an even height
    public static Point computeThumbnailSize(View scrap) {
        // preset output image width to 480
        int imageWidth = 480;
        // e.g. a 720×1280 view gives 480/720 × 1280 = 853.33, cut to 853, then made even as 852.
        int imageHeight = (int)(((float)imageWidth / scrap.getWidth()) * scrap.getHeight());
        if(imageHeight % 2 == 1) imageHeight--;
        return new Point(imageWidth, imageHeight);
    }

    public static Point getCenteredPoint(Point screenSize) {
        if(screenSize == null) throw new IllegalArgumentException("screen size should not be null");
        if(screenSize.x <= 0 || screenSize.y <= 0) throw new IllegalArgumentException("screen size should be over zero " + screenSize.x + " , " + screenSize.y);

        // The point sits 100 pixels above and left of the center but never below 15% of each side,
        // e.g. width 1080 gives max(440, 162) = 440 and width 200 gives max(0, 30) = 30.
        int centeredX = Math.round(((screenSize.x / 2) - 100));
        centeredX = (int) Math.max(centeredX, (double)screenSize.x * 0.15);
        int centeredY = Math.round(((screenSize.y / 2) - 100));
        centeredY = (int) Math.max(centeredY, (double)screenSize.y * 0.15);
        return new Point(centeredX, centeredY);
    }

    /**
     * The highest listed rate is capped at 10, and a null list, an empty list or a non-positive
     * maximum falls back to 10, e.g. [15, 30] gives 10 and [5] gives 5.
     */
    public static int getClampedFps(List<Integer> fpsArr) {
        int clampedFps;
        if(fpsArr == null) clampedFps = 10;
        else {
            int fps = Integer.MIN_VALUE;
            for(Integer rate : fpsArr) {
                if(rate > fps) fps = rate;
            }
            if(fps <= 0) fps = 10;
            clampedFps = Math.min(fps, 10);
        }
        return clampedFps;
    }

    /**
     * 检测网络是否连接
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;
        // The assert is checked only when assertions are enabled; otherwise a null context fails
        // on the next call.
        assert (context != null);
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            // 获取网络连接管理的对象
            NetworkInfo mActiveNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mActiveNetworkInfo != null) {
                // The network must be both available and connected to count.
                if (mActiveNetworkInfo.isAvailable()
                        && mActiveNetworkInfo.isConnected()) {
                    // 判断当前网络是否已经连接
                    isConnected = true;
                }
            }
        }
        return isConnected;
    }

    public static SharedPreferences getPreferences(Context context){
        return context.getSharedPreferences(AppInfo.getName(), Context.MODE_PRIVATE);
    }

    /**
     * Compares the lowercased string against the letters gif with no dot, so any string ending in
     * them matches.
     */
    public static boolean isGifUrl(String url) {
        if(TextUtils.isEmpty(url)) return false;
        else return url.toLowerCase().endsWith("gif");
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Nothing is shown for a null or finishing activity, and an IllegalStateException from show is
     * logged instead of thrown.
     */
    public static void showDialogSafely(FragmentActivity activity, DialogFragment frag, String tag){
        if(isActivityAlive(activity)){
            try{
                frag.show(activity.getSupportFragmentManager(), tag);
            }catch(IllegalStateException e){
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Swaps 90 and 270; every other value comes back unchanged.
     */
    public static int invertRotation(int rotation){
        int inv = rotation;
        if(rotation == 90){
            inv = 270;
        }else if(rotation == 270){
            inv = 90;
        }
        return inv;
    }

    public static int getDefaultRotation(){
        int rotation = 0;
        return rotation;
    }

    private static Random random = new Random();

    /**
     * Holds whatever setAppContext last received, and null until then.
     */
    private static Context appContext;

    public static void setAppContext(Context ctx){
        appContext = ctx;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * A new factory is made on each call, but the UUID it returns is held statically in
     * DeviceUuidFactory, so it stays the same within a process.
     */
    public static String getDeviceId(Context context){
        DeviceUuidFactory uuidFactory = new DeviceUuidFactory(context);
        return uuidFactory.getUuid().toString();
    }

    /**
     * Only 90 and 270 count as landscape; any other value, including 180, is portrait.
     */
    public static String getOrientationName(int rotation){
        String orientationName;
        if(rotation == 90 || rotation == 270) orientationName = "landscape";
        else orientationName = "portrait";
        return orientationName;
    }
}
