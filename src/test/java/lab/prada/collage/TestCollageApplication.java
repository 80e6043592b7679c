/*
 * Grants ACCESS_NETWORK_STATE through Robolectric's shadow, then runs CollageApplication's own
 * start-up, in that order so the grant exists when start-up checks it.
 */
package lab.prada.collage;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The app as Robolectric starts it for each test: Parse checks the network permission when it
 * starts, and Robolectric grants no manifest permission by itself.
 */
public class TestCollageApplication extends CollageApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
