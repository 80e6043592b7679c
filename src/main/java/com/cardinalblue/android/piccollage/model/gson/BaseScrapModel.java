/*
 * Holds the geometry every collage scrap shares and maps it to the JSON field names Gson reads and
 * writes. Position is an inner view over frame, so reading or setting a point goes straight to the
 * frame's centre fields. The tag list decides whether the scrap counts as part of the loaded
 * collage.
 */
package com.cardinalblue.android.piccollage.model.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * What every scrap of a collage has: its frame (centre and size), its transform, its place in the
 * stack and its tags. The position is the frame's centre.
 */
public class BaseScrapModel {
    /**
     * Initialised here so a scrap built in code, or read from JSON that lacks these keys, still
     * has a frame and a transform rather than null.
     */
    protected FrameModel frame = new FrameModel();
    protected TransformModel transform = new TransformModel();
    @SerializedName("z_index")
    protected int zIndex;
    protected List<TagModel> tags = new ArrayList<>();

    public List<TagModel> getTags() {
        return tags;
    }

    public int getZIndex() {
        return zIndex;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    /**
     * Returns a new view on each call, but every view reads and writes this scrap's frame, so a
     * change made through any of them is shared.
     */
    public Position getPosition() {
        return new Position();
    }

    public TransformModel getTransform() {
        return transform;
    }

    /** True when an included tag marks the scrap as part of the loaded collage. */
    public boolean isIncluded() {
        // An empty tag list gives false, and one included tag anywhere is enough to give true.
        for (TagModel tag : tags) {
            if (tag.isIncluded()) {
                return true;
            }
        }
        return false;
    }

    /** The centre of the scrap's frame. */
    public class Position {
        public float getX() {
            return frame.centerX;
        }

        public float getY() {
            return frame.centerY;
        }

        /**
         * Takes point[0] as x and point[1] as y; a shorter array throws and any further entries
         * are ignored.
         */
        public void setPoint(float[] point) {
            frame.centerX = point[0];
            frame.centerY = point[1];
        }
    }

    public static class FrameModel {
        @SerializedName("center_x")
        float centerX;
        @SerializedName("center_y")
        float centerY;
        float width;
        float height;

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public void setSize(float[] size) {
            width = size[0];
            height = size[1];
        }
    }

    /** The angle is kept in radians; the setters take degrees, as views give them. */
    public static class TransformModel {
        private float angle;
        /**
         * Defaults to 1 so an untouched transform leaves the scrap at its natural size.
         */
        private float scale = 1f;
        private boolean flipped;

        public float getAngle() {
            return angle;
        }

        /**
         * Returns the same radians as getAngle, not degrees.
         */
        public float getRotation() {
            return angle;
        }

        public void setAngle(float degrees) {
            // For example, 90 degrees is stored as about 1.5708.
            angle = (float) Math.toRadians(degrees);
        }

        public float getScale() {
            return scale;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        public boolean isFlipped() {
            return flipped;
        }

        public void setFlipped(boolean flipped) {
            this.flipped = flipped;
        }
    }
}
