/*
 * Checks two CamiActivity behaviours under Robolectric. The first is the info button: it opens an
 * info fragment that survives recreation, closes on back, and logs an InfoClicked event. The
 * second is a rating dialog that appears once the persisted launch counter passes the served
 * rate_prompt min_uses value. Each test idles the main looper after clicks so that posted work has
 * run before it asserts. restoreConfig puts rate_prompt back afterwards.
 */
package lab.prada.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import lab.prada.collage.util.CommonUtils;

public class InfoAndRatingTest extends AppTestBase {

    /**
     * Runs after every test, so the min_uses of 1 set by the rating test does not carry into other
     * tests that launch CamiActivity.
     */
    @After
    public void restoreConfig() {
        server.setConfig("rate_prompt", "{\"min_uses\": 3}");
    }

    @Test
    public void infoButtonOpensTheInfoScreenAndBackClosesIt() throws Exception {
        ActivityController<CamiActivity> controller = Robolectric.buildActivity(CamiActivity.class).setup();
        controller.get().findViewById(R.id.btn_info).performClick();
        // Idling lets the fragment transaction posted by the click commit before the activity is
        // recreated.
        shadowOf(Looper.getMainLooper()).idle();
        // the info screen outlives recreation
        controller.recreate();
        final CamiActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Collage Cam", ((TextView) activity.findViewById(R.id.info_app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.info_version)).getText().toString());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back must remove the fragment, not only hide it: the lookup by tag returns null only
        // once it is gone.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tag_info_fragment"));
        waitFor(null, () -> server.events().stream().anyMatch(e -> e.name.equals("InfoClicked")));
    }

    /**
     * Builds and starts a fresh CamiActivity, then waits until the launch counter in its shared
     * preferences equals expectedCount. The counter persists, so it grows across launches within
     * one test.
     */
    private static CamiActivity launch(final int expectedCount) throws Exception {
        final CamiActivity activity = Robolectric.buildActivity(CamiActivity.class).setup().get();
        final SharedPreferences pref = CommonUtils.getPreferences(activity);
        waitFor(null, () -> pref.getInt("key_app_launch_counter", 0) == expectedCount);
        return activity;
    }

    @Test
    public void ratingPromptComesAtTheConfiguredLaunchAndItsButtonsAct() throws Exception {
        // With min_uses 1, the first launch (counter 1) shows no dialog and the second (counter 2)
        // does.
        server.setConfig("rate_prompt", "{\"min_uses\": 1}");
        launch(1);
        assertNull(ShadowDialog.getLatestDialog());

        CamiActivity second = launch(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the store page for the app's package; the negative one starts
        // a SENDTO whose text carries the device id.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent rate = shadowOf(second).getNextStartedActivity();
        assertEquals("market://details?id=com.example.collagecam", rate.getDataString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent feedback = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains(CommonUtils.getDeviceId(second)));

        // shown once: a third launch asks no more
        ShadowDialog.reset();
        // This launch waits for a counter of 2 again rather than 3.
        launch(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
