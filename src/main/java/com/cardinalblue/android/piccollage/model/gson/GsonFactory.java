/*
 * Maps the public format version to the collage format's Gson.
 */
package com.cardinalblue.android.piccollage.model.gson;

import com.google.gson.Gson;

/** The app's Gson, by format version: the collage format's own. */
public class GsonFactory {
    public enum Version {
        V5
    }

    public static Gson create(Version version) {
        // Looks the constant up by name, so both enums must keep the same names or valueOf throws
        // IllegalArgumentException.
        return CollageStructModel.createGson(CollageStructModel.JsonVersion.valueOf(version.name()));
    }
}
