/*
 * Robolectric tests of TemplateActivity, the template picker: each test builds it with setup(),
 * reads the category RecyclerView and the template ViewPager, and follows the confirm menu item,
 * the preview tap, Up and Back into CamiActivity. The helpers chain as open → dragAndGoBack →
 * places: open builds the editor from the intent the picker started, dragAndGoBack moves a scrap
 * and feeds the editor's result back to the picker with receiveResult, and places turns scrap
 * positions into comparable strings. The counts asserted (4 categories, 2 templates in the first
 * shown category, 1 in the third, none in the fourth) come from the data the app loads under test.
 */
package lab.prada.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import lab.prada.collage.model.CategoryResponse;

public class TemplateActivityTest extends AppTestBase {

    @Test
    public void startShowsCategoriesAndTheDefaultCategorysTemplates() throws Exception {
        // The category count is asserted straight after setup, but the pager count only through
        // waitFor, so the templates may arrive after setup returns.
        ActivityController<TemplateActivity> controller = Robolectric.buildActivity(TemplateActivity.class).setup();
        final TemplateActivity activity = controller.get();
        final ViewPager pager = activity.findViewById(R.id.viewpager);
        RecyclerView categories = activity.findViewById(R.id.category_list);
        assertEquals(4, categories.getAdapter().getItemCount());
        waitFor(activity, () -> pager.getAdapter().getCount() == 2);
        // With exactly 2 pages, Next lands on page 1, the last one, so Next must hide and Prev
        // show.
        activity.findViewById(R.id.next_template).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.prev_template).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.next_template).getVisibility());
        activity.findViewById(R.id.prev_template).performClick();
        assertEquals(0, pager.getCurrentItem());
        // The condition needs more than two scrap views: the second one's ImageView must hold a
        // drawable with a positive intrinsic width, meaning its picture has loaded.
        waitFor(activity, () -> {
            ViewGroup scraps = pager.findViewById(R.id.frame_images);
            return scraps != null && scraps.getChildCount() == 2
                    && ((ImageView) scraps.getChildAt(1).findViewById(R.id.image)).getDrawable().getIntrinsicWidth() > 0;
        });
        // Runs only when the screenshot system property names an output file; the time-based
        // condition keeps waitFor going for at least one more second before the decor view is
        // drawn and written as PNG (the quality 100 is ignored for that lossless format).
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

    /**
     * Clicks the image inside the row, not the row itself; findViewHolderForAdapterPosition gives
     * null for rows that are not laid out, so position must be a visible row.
     */
    private static void selectCategory(TemplateActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.category_list);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image).performClick();
    }

    @Test
    public void eachCategoryShowsItsOwnTemplates() throws Exception {
        ActivityController<TemplateActivity> controller = Robolectric.buildActivity(TemplateActivity.class).setup();
        TemplateActivity activity = controller.get();
        final ViewPager first = activity.findViewById(R.id.viewpager);
        waitFor(activity, () -> first.getAdapter().getCount() == 2);
        // Picking the third category shrinks the pager from 2 templates to 1.
        selectCategory(activity, 2);
        waitFor(activity, () -> first.getAdapter().getCount() == 1);

        // recreation keeps the picked category
        controller.recreate();
        // After recreate the controller holds a new activity, so the old reference must not be
        // reused; idle() runs the main looper's queued tasks so restored state is in place before
        // it is queried.
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // A Category built from JSON with the id and thumbnail of the third entry, the one picked
        // before recreation.
        assertTrue(activity.isCategorySelected(new Gson().fromJson("{\"id\": \"friends\", \"thumbnail\": "
                + "\"android.resource://lab.prada.collage/drawable/im_category_3\"}", CategoryResponse.Category.class)));
        final ViewPager pager = activity.findViewById(R.id.viewpager);
        waitFor(activity, () -> pager.getAdapter().getCount() == 1);
        // the stand-in has no templates for the fourth category
        selectCategory(activity, 3);
        waitFor(activity, () -> pager.getAdapter().getCount() == 0);
        // the first category opens the camera without a template
        selectCategory(activity, 2);
        waitFor(activity, () -> pager.getAdapter().getCount() == 1);
        // Category 0 empties the pager without a waitFor, and confirming then starts CamiActivity
        // with no key_template_struct extra.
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
        // A one-element array because the lambda can only capture effectively final locals;
        // getNextStartedActivity removes the intent it returns, so the assignment inside the
        // condition keeps it.
        final Intent[] started = new Intent[1];
        waitFor(activity, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertTrue(started[0].hasExtra("key_template_struct"));

        // The editor built from that intent must show the template's two scraps.
        final CamiActivity editor = Robolectric.buildActivity(CamiActivity.class, started[0]).setup().get();
        final ViewGroup scraps = editor.findViewById(R.id.frame_images);
        waitFor(editor, () -> scraps.getChildCount() == 2);

        // a tap on the preview does the same
        waitFor(activity, () -> pager.findViewById(R.id.preview_mask) != null);
        pager.findViewById(R.id.preview_mask).performClick();
        waitFor(activity, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertTrue(started[0].hasExtra("key_template_struct"));
    }

    /** The places of the editor's scraps, back to front, once the given number has loaded. */
    private static List<String> places(final CamiActivity editor, final int count) throws Exception {
        // Positions are rounded so float noise cannot break list equality; a scrap at (12.6, 40.2)
        // gives "13,40".
        final ViewGroup scraps = editor.findViewById(R.id.frame_images);
        waitFor(editor, () -> scraps.getChildCount() == count);
        List<String> places = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            places.add(Math.round(scraps.getChildAt(i).getX()) + "," + Math.round(scraps.getChildAt(i).getY()));
        }
        return places;
    }

    /** Drags the front scrap by (30, 40), taps Templates and hands the editor's result back; the places it left. */
    private static List<String> dragAndGoBack(TemplateActivity activity, Intent opened, CamiActivity editor, int count) throws Exception {
        // The front scrap is the last child, index count - 1; assertNotEquals proves the drag
        // really moved something before the result is handed back.
        ViewGroup scraps = editor.findViewById(R.id.frame_images);
        List<String> before = places(editor, count);
        EditingTest.drag(scraps.getChildAt(count - 1), 30, 40);
        List<String> after = places(editor, count);
        assertNotEquals(before, after);
        editor.findViewById(R.id.btn_back_template).performClick();
        // Delivering the editor's result intent with RESULT_OK to the picker plays the return from
        // the editor; the returned positions are what a reopened editor must show.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        return after;
    }

    /**
     * setup() takes the editor through create, start and resume so its views exist.
     */
    private static CamiActivity open(Intent intent) {
        return Robolectric.buildActivity(CamiActivity.class, intent).setup().get();
    }

    @Test
    public void theEditorsCollageIsReopenedByCloseAndByBack() throws Exception {
        ActivityController<TemplateActivity> controller = Robolectric.buildActivity(TemplateActivity.class).setup();
        TemplateActivity activity = controller.get();
        final ViewPager pager = activity.findViewById(R.id.viewpager);
        waitFor(activity, () -> pager.getAdapter().getCount() == 2);
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        // A final copy for the lambda, since activity is reassigned after recreation.
        final TemplateActivity picker = activity;
        final Intent[] opened = new Intent[1];
        waitFor(activity, () -> (opened[0] = shadowOf(picker).getNextStartedActivity()) != null);
        List<String> places = dragAndGoBack(activity, opened[0], open(opened[0]), 2);

        // the cached collage outlives recreation, and close reopens it
        controller.recreate();
        activity = controller.get();
        // The Up item (android.R.id.home) of the recreated picker must start an editor whose
        // scraps sit where the drag left them.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        opened[0] = shadowOf(activity).getNextStartedActivity();
        CamiActivity editor = open(opened[0]);
        assertEquals(places, places(editor, 2));

        // so does Back, once
        places = dragAndGoBack(activity, opened[0], editor, 2);
        // The first Back reopens the cached collage, the second finishes the picker, so Back
        // reopens only once.
        activity.onBackPressed();
        assertEquals(places, places(open(shadowOf(activity).getNextStartedActivity()), 2));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCollageBegunFromThePreviewTapIsReopenedToo() throws Exception {
        TemplateActivity activity = Robolectric.buildActivity(TemplateActivity.class).setup().get();
        // The preview is tapped without waiting for templates; ShareTest.addGif then gives the
        // editor its single scrap, hence a count of 1.
        activity.findViewById(R.id.preview).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        CamiActivity editor = open(opened);
        ShareTest.addGif(editor);
        List<String> places = dragAndGoBack(activity, opened, editor, 1);
        activity.onBackPressed();
        assertEquals(places, places(open(shadowOf(activity).getNextStartedActivity()), 1));
    }

    @Test
    public void offlineGoesStraightToTheEditor() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, setup alone must start CamiActivity for a result, before any
        // category is picked.
        shadowOf(cm).setActiveNetworkInfo(null);
        TemplateActivity activity = Robolectric.buildActivity(TemplateActivity.class).setup().get();
        assertEquals(CamiActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
