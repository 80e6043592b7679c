/*
 * Gathers the app name and version, the device maker and model, the Android release with its API
 * level, and CommonUtils' device id into an email body. It then opens a mailto intent with a
 * formatted subject, and shows a toast when no app can take it.
 */
package lab.prada.collage.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import lab.prada.collage.R;

public class FeedbackUtils {

    /** Opens an email to the feedback address with the app's version and the device's details. */
    public static void sendFeedback(Activity activity) {
        // Stays empty when the package lookup fails, so the subject and the details block still
        // build.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        // The body begins with blank lines, leaving room for the user's text above the details
        // block.
        String body = "\n\n---\nApp: " + AppInfo.getName() + " " + version
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nId: " + CommonUtils.getDeviceId(activity);
        // ACTION_SENDTO with a mailto: URI is answered only by apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        // feedback_subject is formatted with two arguments: the app name, then the version.
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject, AppInfo.getName(), version));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // When no app takes the intent, a short error toast is shown instead of a crash.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.default_error_msg, Toast.LENGTH_SHORT).show();
        }
    }
}
