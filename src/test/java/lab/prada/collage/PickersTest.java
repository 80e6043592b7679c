/*
 * Drives the two pickers the editor opens, GifsPickerActivity and PhotoPickerActivity. Each
 * picker's result intent is handed to a CamiActivity editor through receiveResult, and the test
 * checks that the pick becomes a scrap or the background. The GIF test reaches private menu items
 * by reflection so it can type queries and read the banner's visibility. It depends on the served
 * trending feed paging 40 then 5 items, on "cat" returning 5 results and on "zzz" returning none.
 * The gallery test registers MediaProvider under the MediaStore authority, so the photo picker
 * lists two one-photo albums built from real JPEGs with EXIF orientations.
 */
package lab.prada.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import lab.prada.collage.model.GifhyImage;
import lab.prada.collage.model.memento.BaseMemento;
import lab.prada.collage.model.memento.IMemento;

public class PickersTest extends AppTestBase {

    /**
     * The picker lists are SuperRecyclerView wrappers; item counts and child views come from the
     * inner RecyclerView.
     */
    private static RecyclerView list(Activity activity, int id) {
        return ((SuperRecyclerView) activity.findViewById(id)).getRecyclerView();
    }

    /**
     * Reads the private searchMenuItem by reflection and returns its action view. getDeclaredField
     * throws NoSuchFieldException if the field is renamed.
     */
    private static SearchView searchView(GifsPickerActivity activity) throws Exception {
        Field field = GifsPickerActivity.class.getDeclaredField("searchMenuItem");
        field.setAccessible(true);
        return (SearchView) MenuItemCompat.getActionView((android.view.MenuItem) field.get(activity));
    }

    /**
     * Same reflection for the private bannerItem, whose visibility differs between the trending
     * feed and search results.
     */
    private static android.view.MenuItem banner(GifsPickerActivity activity) throws Exception {
        Field field = GifsPickerActivity.class.getDeclaredField("bannerItem");
        field.setAccessible(true);
        return (android.view.MenuItem) field.get(activity);
    }

    @Test
    public void gifPickerPagesSearchesAndFeedsTheEditor() throws Exception {
        // The picker reads a memento extra; a fresh BaseMemento carries no earlier search.
        Intent start = new Intent().putExtra("key_memento", new BaseMemento());
        final GifsPickerActivity picker = Robolectric.buildActivity(GifsPickerActivity.class, start).setup().get();
        final RecyclerView trending = list(picker, R.id.suggestion_list);
        waitFor(picker, () -> trending.getAdapter().getItemCount() == 40);

        // scrolling to the end asks for the next page
        trending.scrollToPosition(39);
        waitFor(picker, () -> trending.getAdapter().getItemCount() == 45);
        assertTrue(banner(picker).isVisible());

        final RecyclerView results = list(picker, R.id.sticker_list);
        searchView(picker).setQuery("cat", true);
        waitFor(picker, () -> results.getAdapter().getItemCount() == 5);
        // Running a search hides the banner that was visible over the trending feed.
        assertTrue(!banner(picker).isVisible());
        searchView(picker).setQuery("zzz", true);
        // An empty result is reported by a toast naming the query, and the result list is emptied
        // rather than keeping the earlier "cat" items.
        waitFor(picker, () -> picker.getString(R.string.no_search_result, "zzz").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, results.getAdapter().getItemCount());

        searchView(picker).setQuery("cat", true);
        // Also waits for laid-out children, since the click below needs an attached item view.
        waitFor(picker, () -> results.getAdapter().getItemCount() == 5 && results.getChildCount() > 0);
        results.getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        // The result intent carries the search term and a memento; both are reused by the second
        // picker and the editor below.
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals("cat", picked.getStringExtra("search_term"));

        // the next visit opens on the same search
        IMemento memento = picked.getParcelableExtra("key_memento");
        final GifsPickerActivity again = Robolectric.buildActivity(GifsPickerActivity.class,
                new Intent().putExtra("key_memento", memento)).setup().get();
        final RecyclerView againResults = list(again, R.id.sticker_list);
        waitFor(again, () -> againResults.getAdapter().getItemCount() == 5);
        // opening the search box there shows the trending feed's first page once
        searchView(again).setIconified(false);
        final RecyclerView againTrending = list(again, R.id.suggestion_list);
        waitFor(again, () -> againTrending.getAdapter().getItemCount() >= 40);
        // Waits a further half second and then checks the count is still 40, so a repeated or
        // extra page load would show up.
        final long settled = System.currentTimeMillis() + 500;
        waitFor(again, () -> System.currentTimeMillis() > settled);
        assertEquals(40, againTrending.getAdapter().getItemCount());

        // the editor adds the pick as a scrap
        final CamiActivity editor = CaptureTest.startEditor();
        editor.findViewById(R.id.btn_add_pic).performClick();
        Intent opened = shadowOf(editor).getNextStartedActivity();
        assertEquals(GifsPickerActivity.class.getName(), opened.getComponent().getClassName());
        // Delivers the picker's own result intent to the editor, as if the picker it started had
        // returned it.
        shadowOf(editor).receiveResult(opened, Activity.RESULT_OK, picked);
        final ViewGroup scraps = editor.findViewById(R.id.frame_images);
        waitFor(editor, () -> scraps.getChildCount() == 1);

        // a GIF whose preview is a still image loads too
        File still = new File(RuntimeEnvironment.getApplication().getCacheDir(), "still.png");
        // An 8x8 PNG in the cache dir becomes the preview_url, while the url stays the served
        // green.gif.
        try (FileOutputStream out = new FileOutputStream(still)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        editor.findViewById(R.id.btn_add_pic).performClick();
        GifhyImage gif = new Gson().fromJson("{\"id\": \"g02\", \"url\": \"" + served("green.gif")
                + "\", \"preview_url\": \"" + Uri.fromFile(still) + "\"}", GifhyImage.class);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("image_path", gif));
        // Two scraps must exist and the collage controller must report all of them loaded.
        waitFor(editor, () -> scraps.getChildCount() == 2 && ShareTest.collage(editor).allReady());
    }

    /** Stands in for the device's MediaStore: two albums of JPEG files. */
    public static class MediaProvider extends QueryOnlyProvider {
        /**
         * Filled by the test before the provider is registered; query reads indexes 0 and 1, so it
         * must hold at least two files.
         */
        static File[] photos;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Values are placed by position into the caller's projection columns, so the
            // projection must have exactly three columns or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            String[][] rows = {{"b1", "Camera", photos[0].getPath()}, {"b2", "Trips", photos[1].getPath()}};
            // With null args every row is returned, giving the album list. Otherwise only the row
            // whose id equals args[0] is returned, giving one photo per album.
            for (String[] row : rows) {
                if (args == null || args[0].equals(row[0])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
    }

    /**
     * Writes a 40 by 30 JPEG to the cache dir and then stamps the given EXIF orientation tag onto
     * it. The tag changes the file's metadata only; the stored pixels stay unrotated.
     */
    private static File photo(String name, int exifOrientation) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void galleryPickerReturnsAPhotoThatBecomesTheBackground() throws Exception {
        MediaProvider.photos = new File[]{photo("a.jpg", ExifInterface.ORIENTATION_NORMAL),
                photo("b.jpg", ExifInterface.ORIENTATION_ROTATE_90)};
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        final PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class).setup().get();
        final Spinner albums = picker.findViewById(R.id.gallery_album_spinner);
        final GridView grid = picker.findViewById(R.id.gridview_photos);
        // The picker opens on the first album: the spinner lists both albums and the grid shows
        // a.jpg alone.
        waitFor(picker, () -> albums.getAdapter() != null && albums.getAdapter().getCount() == 2 && grid.getAdapter().getCount() == 1);
        // Selecting index 1 reloads the grid with the second album, whose only photo is b.jpg.
        albums.setSelection(1);
        waitFor(picker, () -> grid.getAdapter().getCount() == 1
                && ((lab.prada.collage.model.PhotoInfo) grid.getAdapter().getItem(0)).getPath().endsWith("b.jpg"));
        // A null view is passed; the click reaches the grid's item listener for position 0 and
        // finishes the picker with a result.
        grid.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        Intent picked = shadowOf(picker).getResultIntent();

        final CamiActivity editor = CaptureTest.startEditor();
        editor.findViewById(R.id.btn_select_photo).performClick();
        Intent opened = shadowOf(editor).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), opened.getComponent().getClassName());
        shadowOf(editor).receiveResult(opened, Activity.RESULT_OK, picked);
        // The save button appears once the returned photo has become the background.
        waitFor(editor, () -> editor.findViewById(R.id.btn_save).getVisibility() == View.VISIBLE);
        // b.jpg is 40x30 and stored with a 90-degree EXIF turn, and the logged event is expected
        // to report it as landscape.
        waitFor(null, () -> server.events().stream().anyMatch(e -> e.name.equals("PhotoSelected")
                && e.dimensions.get("orientation").getAsString().equals("landscape")));
    }
}
