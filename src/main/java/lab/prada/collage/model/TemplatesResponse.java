/*
 * Gson maps templates.items, each with a name and a structure_file_url. templates and items start
 * empty, so a reply without them reads as no templates, and the whole object crosses a Parcel as
 * JSON.
 */
package lab.prada.collage.model;

import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The templates of one category, as the "templates" cloud function answers.
 */
public class TemplatesResponse extends JsonParcelable {
    public static final Parcelable.Creator<TemplatesResponse> CREATOR = creator(TemplatesResponse.class);

    public Templates templates = new Templates();

    public static class Templates {
        public List<Template> items = new ArrayList<>();
    }

    public static class Template {
        public String name;
        @SerializedName("structure_file_url")
        public String structureFileUrl;
    }
}
