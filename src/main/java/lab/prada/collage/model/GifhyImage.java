/*
 * Gson fills the private fields from the JSON keys id, url, preview_url and preferred_url. The
 * object crosses a Parcel as that same JSON through JsonParcelable, and preferredUrl stays null
 * when the key is absent.
 */
package lab.prada.collage.model;

import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One GIF of the picker: its full image, a small preview and, where the server has one, the
 * rendition the app prefers to show.
 */
public class GifhyImage extends JsonParcelable {
    /**
     * Android rebuilds parcelled instances through this field, so each subclass needs its own,
     * made for its own class.
     */
    public static final Parcelable.Creator<GifhyImage> CREATOR = creator(GifhyImage.class);

    private String id;
    private String url;
    @SerializedName("preview_url")
    private String previewUrl;
    @SerializedName("preferred_url")
    private String preferredUrl;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getPreferredUrl() {
        return preferredUrl;
    }
}
