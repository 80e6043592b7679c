/*
 * Gson-mapped description of a shared collage. sourceUrls starts as an empty list, so JSON without
 * source_urls still yields a list, while version, clientType and structure stay null.
 */
package lab.prada.collage.model;

import com.cardinalblue.android.piccollage.model.gson.CollageStructModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * What a shared collage carries: the format version, the client, the image sources and the whole
 * struct.
 */
public class CollageMetadata {
    public String version;
    @SerializedName("client_type")
    public String clientType;
    @SerializedName("source_urls")
    public List<String> sourceUrls = new ArrayList<>();
    public CollageStructModel structure;
}
