package lab.prada.collage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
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
}
