/*
 * Builds CursorLoaders over external images, newest first by DATE_TAKEN, and turns their cursors
 * into albums or photos. Both readers depend on the column order of PROJECTION.
 */
package lab.prada.collage.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lab.prada.collage.model.Album;
import lab.prada.collage.model.PhotoInfo;

/**
 * The gallery's photos through MediaStore: albums are buckets, newest photo first, and the newest
 * photo of a bucket is its cover.
 */
public class MediaQuery {
    /**
     * The readers use column indexes: 0 is the bucket id, 1 the bucket name, 2 the file path.
     * Reordering these breaks readAlbums and readPhotos.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA
    };
    private static final String ORDER = MediaStore.Images.Media.DATE_TAKEN + " DESC";

    public static CursorLoader createAlbumsLoader(Context ctx) {
        return new CursorLoader(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                null, null, ORDER);
    }

    public static CursorLoader createPhotosLoader(Context ctx, String albumId) {
        // The album id is bound as a selection argument, not joined into the SQL text.
        return new CursorLoader(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                MediaStore.Images.Media.BUCKET_ID + " = ?", new String[]{albumId}, ORDER);
    }

    /** One album per bucket, in the order their newest photos come; null without a cursor. */
    public static Collection<Album> readAlbums(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        Map<String, Album> albums = new LinkedHashMap<>();
        // Rewinds before the loop, so a cursor already moved by an earlier read is scanned from
        // its first row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            // Rows arrive newest first, so a bucket's first row gives the album its cover path.
            // Later rows of that bucket, and rows with no bucket id, are skipped.
            if (id != null && !albums.containsKey(id)) {
                albums.put(id, new Album(id, cursor.getString(1), cursor.getString(2)));
            }
        }
        return albums.values();
    }

    public static Collection<PhotoInfo> readPhotos(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<PhotoInfo> photos = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // Each row's path is taken in the loader's newest-first order; a row with no path
            // gives a PhotoInfo holding null.
            photos.add(new PhotoInfo(cursor.getString(2)));
        }
        return photos;
    }
}
