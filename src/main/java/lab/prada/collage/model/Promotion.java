/*
 * Gson fills both URLs from banner_url and click_url; either stays null when the JSON lacks it, as
 * the fields have no default.
 */
package lab.prada.collage.model;

import com.google.gson.annotations.SerializedName;

/**
 * A banner shown over the GIF picker, and where a tap on it leads.
 */
public class Promotion {
    @SerializedName("banner_url")
    private String bannerUrl;
    @SerializedName("click_url")
    private String clickUrl;

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
