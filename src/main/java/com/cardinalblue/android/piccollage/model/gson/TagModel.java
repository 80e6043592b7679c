/*
 * Holds one flag per tag, which code sets only through create; Gson fills it from JSON, and a
 * missing key leaves it false.
 */
package com.cardinalblue.android.piccollage.model.gson;

/**
 * A mark on a scrap. An included tag says the scrap came with the collage that was loaded (a
 * template or a shared struct) rather than being added by the user.
 */
public class TagModel {
    private boolean included;

    public static TagModel create(boolean included) {
        TagModel tag = new TagModel();
        tag.included = included;
        return tag;
    }

    public boolean isIncluded() {
        return included;
    }
}
