/*
 * Gson maps the bundled JSON into nested categories, each with an id, a thumbnail and an optional
 * pressed colour. Each parcelable type gets its CREATOR from creator with its own class.
 */
package lab.prada.collage.model;

import android.graphics.Color;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The template categories bundled with the app.
 */
public class CategoryResponse extends JsonParcelable {
    public static final Parcelable.Creator<CategoryResponse> CREATOR = creator(CategoryResponse.class);

    public Categories categories = new Categories();

    public static class Categories {
        public List<Category> items = new ArrayList<>();
    }

    public static class Category extends JsonParcelable {
        public static final Parcelable.Creator<Category> CREATOR = creator(Category.class);

        public String id;
        public String thumbnail;
        @SerializedName("pressed_color")
        public PressedColor pressedColor;

        /**
         * True for the camera-only category, the one the list carries without a cloud id: it has
         * no templates to fetch.
         */
        public boolean hasId() {
            // Example: an id of null or "" gives true, and any non-empty id gives false.
            return TextUtils.isEmpty(id);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Category)) {
                return false;
            }
            Category other = (Category) o;
            // Compares only id and thumbnail; the pressed colour plays no part in equality.
            return TextUtils.equals(id, other.id) && TextUtils.equals(thumbnail, other.thumbnail);
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, and a null part becomes the text "null" in the
            // concatenation, so equal categories hash alike.
            return (id + thumbnail).hashCode();
        }
    }

    public static class PressedColor {
        public int r;
        public int g;
        public int b;

        public int toColor() {
            // Packs r, g and b into an opaque colour; each is expected in 0..255.
            return Color.rgb(r, g, b);
        }
    }
}
