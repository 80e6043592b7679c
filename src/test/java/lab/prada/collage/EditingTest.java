/*
 * Tests the editor opened with a key_template_struct extra. Helpers build touch events in
 * view-local coordinates, including two-finger gestures sent to the scraps' container, and
 * frontTransform reads the front scrap's scale and angle back from serializeScraps. The tests
 * drag, pinch, twist and use the context menu. They then check recreation, the result handed back
 * to templates, that the footer buttons fit at 320dp and 360dp, and that back and undo swap the
 * background out and in.
 */
package lab.prada.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cardinalblue.android.piccollage.model.gson.BaseScrapModel;
import com.cardinalblue.android.piccollage.model.gson.CollageStructModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import lab.prada.collage.model.CollageMetadata;

public class EditingTest extends AppTestBase {

    private static void touch(View view, int action, long time, float x, float y) {
        // Down time and event time are the same, and the coordinates are local to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two taps at (5, 5), with their downs 100 ms apart, well inside the platform's double-tap
        // timeout.
        touch(view, MotionEvent.ACTION_DOWN, t, 5, 5);
        touch(view, MotionEvent.ACTION_UP, t + 10, 5, 5);
        touch(view, MotionEvent.ACTION_DOWN, t + 100, 5, 5);
        touch(view, MotionEvent.ACTION_UP, t + 110, 5, 5);
    }

    static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // One move and then an up, 20 ms apart; the scrap is expected to follow by (dx, dy).
        touch(view, MotionEvent.ACTION_DOWN, t, 5, 5);
        touch(view, MotionEvent.ACTION_MOVE, t + 20, 5 + dx, 5 + dy);
        touch(view, MotionEvent.ACTION_UP, t + 40, 5 + dx, 5 + dy);
    }

    /** One event of fingers on the view, as the screen hands it on: each finger's place in pairs. */
    private static void fingers(View view, int action, long time, float... places) {
        // places holds an x and a y for each finger, and an odd last value is ignored. Pointer ids
        // run from 0 to count − 1 in that order.
        int count = places.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = places[2 * i];
            coords[i].y = places[2 * i + 1];
        }
        // The arguments after coords are meta state 0, button state 0, x and y precision 1, device
        // 0, edge flags 0, touch-screen source and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * Two fingers on either side of the scrap's centre, in the scraps' container, move in five
     * steps from the first distance and angle (degrees) to the second.
     */
    private static void twoFingers(View scrap, float fromRadius, float fromAngle, float toRadius, float toAngle) {
        ViewGroup parent = (ViewGroup) scrap.getParent();
        // The centre in the parent's coordinates is the scrap's position plus its pivot.
        float cx = scrap.getX() + scrap.getPivotX(), cy = scrap.getY() + scrap.getPivotY();
        long t = SystemClock.uptimeMillis();
        float[] places = null;
        for (int step = 0; step <= 5; step++) {
            // The radius and angle change linearly over five steps. From radius 10 to 20 the
            // fingers sit 20, 24, 28, 32, 36 and 40 px apart, and from 0 to 40 degrees the angle
            // grows by 8 degrees a step.
            double radius = fromRadius + (toRadius - fromRadius) * step / 5;
            double angle = Math.toRadians(fromAngle + (toAngle - fromAngle) * step / 5);
            float dx = (float) (radius * Math.cos(angle)), dy = (float) (radius * Math.sin(angle));
            // The fingers sit opposite each other through the centre, so their gap is twice the
            // radius and their midpoint never moves.
            places = new float[]{cx - dx, cy - dy, cx + dx, cy + dy};
            if (step == 0) {
                // The first finger lands alone, and then the second joins as pointer index 1,
                // encoded in the upper bits of the action.
                fingers(parent, MotionEvent.ACTION_DOWN, t, places[0], places[1]);
                fingers(parent, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, places);
            } else {
                // The moves come at 20 ms steps, from t+20 to t+100.
                fingers(parent, MotionEvent.ACTION_MOVE, t + step * 20, places);
            }
        }
        // Lifting mirrors landing: the second finger leaves first at the last places, and then the
        // first leaves with only its own place.
        fingers(parent, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 120, places);
        fingers(parent, MotionEvent.ACTION_UP, t + 120, places[0], places[1]);
    }

    private static BaseScrapModel.TransformModel frontTransform(CamiActivity activity) throws Exception {
        CollageStructModel struct = CollageStructModel.createGson(CollageStructModel.JsonVersion.V5)
                .fromJson(ShareTest.collage(activity).serializeScraps(), CollageStructModel.class);
        // The last scrap of the serialised list is taken as the front one.
        return struct.getScraps().get(struct.getScraps().size() - 1).getTransform();
    }

    @Test
    public void editScrapsThroughTouchAndTheContextMenu() throws Exception {
        // A template with two source URLs, one for each served GIF, from which the editor is
        // expected to make two scraps.
        Intent intent = new Intent().putExtra("key_template_struct",
                "{\"source_urls\": [\"" + served("red.gif") + "\", \"" + served("blue.gif") + "\"]}");
        ActivityController<CamiActivity> controller = Robolectric.buildActivity(CamiActivity.class, intent).setup();
        final CamiActivity activity = controller.get();
        final ViewGroup scraps = activity.findViewById(R.id.frame_images);
        waitFor(activity, () -> scraps.getChildCount() == 2);

        // one finger drags the front scrap by (30, 40)
        final View front = scraps.getChildAt(1);
        // Child 1 is drawn after child 0, so it is the front scrap.
        float x0 = front.getX(), y0 = front.getY();
        drag(front, 30, 40);
        assertEquals(x0 + 30, front.getX(), 0.5f);
        assertEquals(y0 + 40, front.getY(), 0.5f);

        // two fingers spread from 20 to 40 px apart, then twist by 40 degrees
        float scale = frontTransform(activity).getScale(), angle = frontTransform(activity).getAngle();
        // Going from radius 10 to 20 doubles the finger gap from 20 to 40 px, so the stored scale
        // should double.
        twoFingers(front, 10, 0, 20, 0);
        assertEquals(2 * scale, frontTransform(activity).getScale(), 0.02f);
        // The radius stays the same while the angle goes from 0 to 40, so the scale holds and the
        // stored angle, in radians, grows by 40 degrees.
        twoFingers(front, 20, 0, 20, 40);
        assertEquals(2 * scale, frontTransform(activity).getScale(), 0.02f);
        assertEquals(Math.toDegrees(angle) + 40, Math.toDegrees(frontTransform(activity).getAngle()), 0.5);
        // Waits until the undo view exists and reports TRASH mode.
        waitFor(activity, () -> activity.findViewById(R.id.btn_undo) != null
                && ((lab.prada.collage.controller.UndoLayer) activity.findViewById(R.id.btn_undo)).getMode()
                == lab.prada.collage.controller.UndoLayer.UndoMode.TRASH);

        // a double tap opens the context menu
        final ViewSwitcher foot = activity.findViewById(R.id.foot);
        doubleTap(front);
        waitFor(activity, () -> foot.getCurrentView().getId() == R.id.context_menu);

        activity.findViewById(R.id.btn_ctx_copy).performClick();
        waitFor(activity, () -> scraps.getChildCount() == 3);

        activity.findViewById(R.id.btn_ctx_flip).performClick();
        // Flip turns the scrap's inner image view about its Y axis, not the scrap itself.
        waitFor(activity, () -> front.findViewById(R.id.image).getRotationY() == 180f);

        activity.findViewById(R.id.btn_ctx_down).performClick();
        // Down moves the front scrap to the bottom of the three, child 0.
        waitFor(activity, () -> scraps.getChildAt(0) == front);

        activity.findViewById(R.id.btn_ctx_del).performClick();
        waitFor(activity, () -> scraps.getChildCount() == 2 && foot.getCurrentView().getId() != R.id.context_menu);

        activity.findViewById(R.id.btn_undo).performClick();
        waitFor(activity, () -> scraps.getChildCount() == 3);

        // Cancel closes the menu, and so does the selection's end 6 s after the last action
        doubleTap(front);
        waitFor(activity, () -> foot.getCurrentView().getId() == R.id.context_menu);
        // Cancel switches the footer back synchronously; the next line checks without waiting.
        activity.findViewById(R.id.btn_ctx_cancel).performClick();
        assertEquals(R.id.footer, foot.getCurrentView().getId());
        doubleTap(front);
        waitFor(activity, () -> foot.getCurrentView().getId() == R.id.context_menu);
        // Six seconds of looper time pass with no input, and the menu must be gone right after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(R.id.footer, foot.getCurrentView().getId());

        // recreation keeps the scraps
        controller.recreate();
        // recreate destroys and rebuilds the activity, and the new instance must show all three
        // scraps again.
        final CamiActivity recreated = controller.get();
        final ViewGroup restored = recreated.findViewById(R.id.frame_images);
        waitFor(recreated, () -> restored.getChildCount() == 3);

        // back to templates hands the collage back
        recreated.findViewById(R.id.btn_back_template).performClick();
        assertTrue(recreated.isFinishing());
        Intent result = shadowOf(recreated).getResultIntent();
        // The result extra is read as CollageMetadata with the same V5 Gson, and its structure
        // must hold the three scraps.
        CollageStructModel struct = CollageStructModel.createGson(CollageStructModel.JsonVersion.V5)
                .fromJson(result.getStringExtra("key_template_struct"), CollageMetadata.class).structure;
        assertEquals(3, struct.getScraps().size());
        // The first two scraps must differ in x, so they are not all placed at one spot.
        assertNotEquals(struct.getScraps().get(0).getPosition().getX(), struct.getScraps().get(1).getPosition().getX());
    }

    /** Each shown button of the row lies on the screen, with its word on one line. */
    private static void assertFits(ViewGroup row) {
        // The screen width in pixels; a button passes only if both of its edges lie within it.
        int screen = row.getResources().getDisplayMetrics().widthPixels;
        for (int i = 0; i < row.getChildCount(); i++) {
            // Every child of the row is cast to TextView, so the row must hold only text buttons.
            TextView button = (TextView) row.getChildAt(i);
            if (button.getVisibility() == View.VISIBLE) {
                int[] at = new int[2];
                button.getLocationOnScreen(at);
                assertTrue(button.getText() + " on screen", at[0] >= 0 && at[0] + button.getWidth() <= screen);
                assertEquals(button.getText() + " on one line", 1, button.getLineCount());
                // The button's first text line must have no ellipsised characters, so the word
                // shows whole.
                assertEquals(0, button.getLayout().getEllipsisCount(0));
            }
        }
    }

    @Test
    public void theFooterButtonsFitAndCancelTakesATap() throws Exception {
        for (String width : new String[]{"w320dp", "w360dp"}) {
            // Each width qualifier gives a new configuration, so the activity is built fresh
            // inside the loop.
            RuntimeEnvironment.setQualifiers(width);
            Intent intent = new Intent().putExtra("key_template_struct", "{\"source_urls\": [\"" + served("red.gif") + "\"]}");
            final CamiActivity activity = Robolectric.buildActivity(CamiActivity.class, intent).setup().get();
            final ViewGroup scraps = activity.findViewById(R.id.frame_images);
            waitFor(activity, () -> scraps.getChildCount() == 1);
            assertFits(activity.findViewById(R.id.footer));

            final ViewSwitcher foot = activity.findViewById(R.id.foot);
            doubleTap(scraps.getChildAt(0));
            waitFor(activity, () -> foot.getCurrentView().getId() == R.id.context_menu);
            assertFits(activity.findViewById(R.id.context_menu));
            View cancel = activity.findViewById(R.id.btn_ctx_cancel);
            int[] at = new int[2];
            // The tap is sent to the decor view at Cancel's window coordinates, so it goes through
            // every view above Cancel, as a real finger's would.
            cancel.getLocationInWindow(at);
            long t = SystemClock.uptimeMillis();
            View window = activity.getWindow().getDecorView();
            touch(window, MotionEvent.ACTION_DOWN, t, at[0] + cancel.getWidth() / 2f, at[1] + cancel.getHeight() / 2f);
            touch(window, MotionEvent.ACTION_UP, t + 10, at[0] + cancel.getWidth() / 2f, at[1] + cancel.getHeight() / 2f);
            // Runs the queued click before the footer is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.id.footer, foot.getCurrentView().getId());
        }
    }

    @Test
    public void backTrashesTheBackgroundAndUndoBringsItBack() throws Exception {
        final CamiActivity activity = ShareTest.shareMode(new Intent(), false);
        // Back should send the background to the trash and return to the camera; undo should then
        // restore it, and with it the Save button.
        activity.onBackPressed();
        waitFor(activity, () -> activity.findViewById(R.id.btn_take_photo).isShown());
        activity.findViewById(R.id.btn_undo).performClick();
        waitFor(activity, () -> activity.findViewById(R.id.btn_save).isShown());
    }
}
