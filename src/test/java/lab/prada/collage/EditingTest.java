package lab.prada.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.cardinalblue.android.piccollage.model.gson.CollageStructModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import lab.prada.collage.model.CollageMetadata;

public class EditingTest extends AppTestBase {

    private static void touch(View view, int action, long time, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, 5, 5);
        touch(view, MotionEvent.ACTION_UP, t + 10, 5, 5);
        touch(view, MotionEvent.ACTION_DOWN, t + 100, 5, 5);
        touch(view, MotionEvent.ACTION_UP, t + 110, 5, 5);
    }

    static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, 5, 5);
        touch(view, MotionEvent.ACTION_MOVE, t + 20, 5 + dx, 5 + dy);
        touch(view, MotionEvent.ACTION_UP, t + 40, 5 + dx, 5 + dy);
    }

    @Test
    public void editScrapsThroughTouchAndTheContextMenu() throws Exception {
        Intent intent = new Intent().putExtra("key_template_struct",
                "{\"source_urls\": [\"" + served("red.gif") + "\", \"" + served("blue.gif") + "\"]}");
        ActivityController<CamiActivity> controller = Robolectric.buildActivity(CamiActivity.class, intent).setup();
        final CamiActivity activity = controller.get();
        final ViewGroup scraps = activity.findViewById(R.id.frame_images);
        waitFor(activity, () -> scraps.getChildCount() == 2);

        // one finger drags the front scrap by (30, 40)
        final View front = scraps.getChildAt(1);
        float x0 = front.getX(), y0 = front.getY();
        drag(front, 30, 40);
        assertEquals(x0 + 30, front.getX(), 0.5f);
        assertEquals(y0 + 40, front.getY(), 0.5f);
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
        waitFor(activity, () -> front.findViewById(R.id.image).getRotationY() == 180f);

        activity.findViewById(R.id.btn_ctx_down).performClick();
        waitFor(activity, () -> scraps.getChildAt(0) == front);

        activity.findViewById(R.id.btn_ctx_del).performClick();
        waitFor(activity, () -> scraps.getChildCount() == 2 && foot.getCurrentView().getId() != R.id.context_menu);

        activity.findViewById(R.id.btn_undo).performClick();
        waitFor(activity, () -> scraps.getChildCount() == 3);

        // Cancel closes the menu, and so does the selection's end 6 s after the last action
        doubleTap(front);
        waitFor(activity, () -> foot.getCurrentView().getId() == R.id.context_menu);
        activity.findViewById(R.id.btn_ctx_cancel).performClick();
        assertEquals(R.id.footer, foot.getCurrentView().getId());
        doubleTap(front);
        waitFor(activity, () -> foot.getCurrentView().getId() == R.id.context_menu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(R.id.footer, foot.getCurrentView().getId());

        // recreation keeps the scraps
        controller.recreate();
        final CamiActivity recreated = controller.get();
        final ViewGroup restored = recreated.findViewById(R.id.frame_images);
        waitFor(recreated, () -> restored.getChildCount() == 3);

        // back to templates hands the collage back
        recreated.findViewById(R.id.btn_back_template).performClick();
        assertTrue(recreated.isFinishing());
        Intent result = shadowOf(recreated).getResultIntent();
        CollageStructModel struct = CollageStructModel.createGson(CollageStructModel.JsonVersion.V5)
                .fromJson(result.getStringExtra("key_template_struct"), CollageMetadata.class).structure;
        assertEquals(3, struct.getScraps().size());
        assertNotEquals(struct.getScraps().get(0).getPosition().getX(), struct.getScraps().get(1).getPosition().getX());
    }

    @Test
    public void backTrashesTheBackgroundAndUndoBringsItBack() throws Exception {
        final CamiActivity activity = ShareTest.shareMode(new Intent(), false);
        activity.onBackPressed();
        waitFor(activity, () -> activity.findViewById(R.id.btn_take_photo).isShown());
        activity.findViewById(R.id.btn_undo).performClick();
        waitFor(activity, () -> activity.findViewById(R.id.btn_save).isShown());
    }
}
