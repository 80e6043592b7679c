/*
 * Builds image scraps for new photos and GIFs, and copies existing ones. A new scrap gets a random
 * UUID, a 200 by 200 frame at the screen centre and an optional turn. A copy goes through a JSON
 * round trip with the collage Gson, so every serialised field, inherited ones included, is
 * duplicated before its centre or angle changes. The background flag alone drives isFrozen and
 * shouldRotateToPortrait.
 */
package com.cardinalblue.android.piccollage.model.gson;

import android.content.Context;
import android.graphics.Point;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import lab.prada.collage.model.GifhyImage;
import lab.prada.collage.util.CommonUtils;

import org.json.JSONException;

/**
 * A scrap showing one image. The background of a collage is an image scrap too: it is frozen, so
 * its view keeps the place the layout gives it, and it is turned to portrait when it loads.
 */
public class ImageScrapModel extends BaseScrapModel {
    private static final float DEFAULT_SIZE = 200f;

    private String id;
    private ImageModel image = new ImageModel();
    private boolean background;

    /**
     * A scrap of the image at url, centred on the screen and turned by the orientation in degrees;
     * an unknown orientation (-1) leaves it upright.
     */
    public static ImageScrapModel create(Context ctx, String url, int rotation) {
        ImageScrapModel model = new ImageScrapModel();
        // A random id for a picked image; fromGifhyImage replaces it with the GIF's own id.
        model.id = UUID.randomUUID().toString();
        model.image.sourceUrl = url;
        model.frame.setSize(new float[]{DEFAULT_SIZE, DEFAULT_SIZE});
        Point center = CommonUtils.getCenteredPoint(CommonUtils.getScreenSize(ctx));
        model.setCenter(center.x, center.y);
        // In Java -1 % 90 is -1, so the unknown orientation is skipped; 0, 90, 180 and 270 pass,
        // and any other angle, such as 45, is ignored too.
        if (rotation % 90 == 0) {
            model.setRotation(rotation);
        }
        return model;
    }

    /** A scrap of a picked GIF: its full image, with its preview as the thumbnail. */
    public static ImageScrapModel fromGifhyImage(Context ctx, GifhyImage gif, int rotation) {
        ImageScrapModel model = create(ctx, gif.getUrl(), rotation);
        model.id = gif.getId();
        // The thumbnail URL is set only here, so scraps made through create alone have a null
        // thumbnail.
        model.image.thumbnailUrl = gif.getPreviewUrl();
        return model;
    }

    public String getId() {
        return id;
    }

    public ImageModel getImage() {
        return image;
    }

    public FrameModel getFrame() {
        return frame;
    }

    public void setCenter(float x, float y) {
        // Goes through a Position view, which writes the frame's centre fields directly.
        getPosition().setPoint(new float[]{x, y});
    }

    public void setScale(float scale) {
        transform.setScale(scale);
    }

    public void setRotation(float degrees) {
        transform.setAngle(degrees);
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public boolean isFrozen() {
        return background;
    }

    public boolean shouldRotateToPortrait() {
        return background;
    }

    /** A deep copy, moved right and down by offset pixels. */
    public ImageScrapModel copy(int offset) throws JSONException {
        ImageScrapModel copy;
        try {
            com.google.gson.Gson gson = CollageStructModel.createGson(CollageStructModel.JsonVersion.V5);
            // The round trip carries the same id, tags, z index, transform and image; only the
            // centre is changed afterwards.
            copy = gson.fromJson(gson.toJson(this), ImageScrapModel.class);
        } catch (JsonParseException e) {
            // Gson's unchecked parse failure is rethrown as the checked JSONException this method
            // declares.
            throw new JSONException(e.getMessage());
        }
        // Example: a centre of (100, 200) with offset 20 puts the copy at (120, 220).
        copy.setCenter(frame.centerX + offset, frame.centerY + offset);
        return copy;
    }

    /**
     * A copy whose angle is taken back by the orientation the collage was captured at; an unknown
     * orientation (-1) takes nothing back.
     */
    public ImageScrapModel copyWithOrientation(int rotation) throws JSONException {
        ImageScrapModel copy = copy(0);
        if (rotation % 90 == 0) {
            // Works in degrees: an angle of 90 degrees with rotation 90 becomes 0, and setRotation
            // stores the result back as radians.
            copy.setRotation((float) Math.toDegrees(transform.getAngle()) - rotation);
        }
        return copy;
    }

    public static class ImageModel {
        @SerializedName("source_url")
        private String sourceUrl;
        @SerializedName("thumbnail_url")
        private String thumbnailUrl;

        public String getSourceUrl() {
            return sourceUrl;
        }

        public void setSourceUrl(String sourceUrl) {
            this.sourceUrl = sourceUrl;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        /** The full image is the source itself. */
        public String getOriginalUrl() {
            return sourceUrl;
        }
    }
}
