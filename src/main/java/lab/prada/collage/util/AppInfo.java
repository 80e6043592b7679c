/*
 * Reads app_name through CommonUtils' application context, which must be set before the first
 * call.
 */
package lab.prada.collage.util;

import lab.prada.collage.R;

/**
 * Facts about the running app, read through the application context that the app sets at start.
 */
public class AppInfo {
    /** The app's name, as its label shows it. */
    public static String getName() {
        return CommonUtils.getAppContext().getString(R.string.app_name);
    }
}
