/*
 * Describes a saved collage as JSON: the width and height of the layout view plus its scrap list.
 * createGson registers one adapter for BaseScrapModel. Through it, scraps are written with their
 * concrete fields, and every scrap in the list is read back as an ImageScrapModel.
 */
package com.cardinalblue.android.piccollage.model.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** A collage: the size of the view it was laid out in and its scraps. */
public class CollageStructModel {
    public enum JsonVersion {
        V5
    }

    private int width;
    private int height;
    private List<BaseScrapModel> scraps = new ArrayList<>();

    /** The one Gson of the collage format: scraps are written whole and read back as images. */
    public static Gson createGson(JsonVersion version) {
        // registerTypeAdapter matches only the exact type, so it applies to the BaseScrapModel
        // list elements while ImageScrapModel itself keeps Gson's reflective mapping.
        return new GsonBuilder().registerTypeAdapter(BaseScrapModel.class, new ScrapAdapter()).create();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public List<BaseScrapModel> getScraps() {
        return scraps;
    }

    private static class ScrapAdapter implements JsonSerializer<BaseScrapModel>, JsonDeserializer<BaseScrapModel> {
        @Override
        public JsonElement serialize(BaseScrapModel src, Type type, JsonSerializationContext context) {
            // Serialising by the runtime class writes subclass fields such as the image, id and
            // background flag, not only the base frame and transform.
            return context.serialize(src, src.getClass());
        }

        @Override
        public BaseScrapModel deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            // Whatever the JSON holds, the scrap becomes an ImageScrapModel.
            return context.deserialize(json, ImageScrapModel.class);
        }
    }
}
