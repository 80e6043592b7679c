package lab.prada.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

public class TemplateActivityTest extends AppTestBase {

    @Test
    public void startShowsCategoriesAndTheDefaultCategorysTemplates() throws Exception {
        ActivityController<TemplateActivity> controller = Robolectric.buildActivity(TemplateActivity.class).setup();
        final TemplateActivity activity = controller.get();
        final ViewPager pager = activity.findViewById(R.id.viewpager);
        RecyclerView categories = activity.findViewById(R.id.category_list);
        assertEquals(4, categories.getAdapter().getItemCount());
        waitFor(activity, () -> pager.getAdapter().getCount() == 2);
        activity.findViewById(R.id.next_template).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.prev_template).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.next_template).getVisibility());
        activity.findViewById(R.id.prev_template).performClick();
        assertEquals(0, pager.getCurrentItem());
        waitFor(activity, () -> {
            ViewGroup scraps = pager.findViewById(R.id.frame_images);
            return scraps != null && scraps.getChildCount() == 2
                    && ((ImageView) scraps.getChildAt(1).findViewById(R.id.image)).getDrawable().getIntrinsicWidth() > 0;
        });
        String screenshot = System.getProperty("screenshot");
        if (screenshot != null) {
            final long shown = System.currentTimeMillis() + 1000;
            waitFor(activity, () -> System.currentTimeMillis() > shown);
            Bitmap bitmap = draw(activity.getWindow().getDecorView());
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void selectCategory(TemplateActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.category_list);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image).performClick();
    }

    @Test
    public void eachCategoryShowsItsOwnTemplates() throws Exception {
        final TemplateActivity activity = Robolectric.buildActivity(TemplateActivity.class).setup().get();
        final ViewPager pager = activity.findViewById(R.id.viewpager);
        waitFor(activity, () -> pager.getAdapter().getCount() == 2);
        selectCategory(activity, 2);
        waitFor(activity, () -> pager.getAdapter().getCount() == 1);
        // the stand-in has no templates for the fourth category
        selectCategory(activity, 3);
        waitFor(activity, () -> pager.getAdapter().getCount() == 0);
        // the first category opens the camera without a template
        selectCategory(activity, 2);
        waitFor(activity, () -> pager.getAdapter().getCount() == 1);
        selectCategory(activity, 0);
        assertEquals(0, pager.getAdapter().getCount());
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(CamiActivity.class.getName(), editor.getComponent().getClassName());
        assertFalse(editor.hasExtra("key_template_struct"));
    }

    @Test
    public void doneOpensTheEditorWithTheTemplatesScraps() throws Exception {
        final TemplateActivity activity = Robolectric.buildActivity(TemplateActivity.class).setup().get();
        final ViewPager pager = activity.findViewById(R.id.viewpager);
        waitFor(activity, () -> pager.getAdapter().getCount() == 2);
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        final Intent[] started = new Intent[1];
        waitFor(activity, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertTrue(started[0].hasExtra("key_template_struct"));

        final CamiActivity editor = Robolectric.buildActivity(CamiActivity.class, started[0]).setup().get();
        final ViewGroup scraps = editor.findViewById(R.id.frame_images);
        waitFor(editor, () -> scraps.getChildCount() == 2);

        // a tap on the preview does the same
        waitFor(activity, () -> pager.findViewById(R.id.preview_mask) != null);
        pager.findViewById(R.id.preview_mask).performClick();
        waitFor(activity, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertTrue(started[0].hasExtra("key_template_struct"));
    }

    @Test
    public void theEditorsCollageIsKeptAndReopenedOnceByBack() throws Exception {
        ActivityController<TemplateActivity> controller = Robolectric.buildActivity(TemplateActivity.class).setup();
        TemplateActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("key_template_struct", "{\"source_urls\": []}"));
        controller.recreate();
        activity = controller.get();
        activity.onBackPressed();
        assertEquals("{\"source_urls\": []}", shadowOf(activity).getNextStartedActivity().getStringExtra("key_template_struct"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineGoesStraightToTheEditor() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        TemplateActivity activity = Robolectric.buildActivity(TemplateActivity.class).setup().get();
        assertEquals(CamiActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
