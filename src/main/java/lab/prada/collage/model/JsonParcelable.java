/*
 * Sends any subclass through a Parcel as one JSON string. writeToParcel serialises the runtime
 * class with one shared Gson, and the Creator from creator parses that string back into the class
 * it was given.
 */
package lab.prada.collage.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * A model that travels in a Parcel as its own JSON, so the parcel holds exactly what the server
 * sent.
 */
public abstract class JsonParcelable implements Parcelable {
    private static final Gson GSON = new Gson();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GSON.toJson(this));
    }

    public static <T> Parcelable.Creator<T> creator(final Class<T> type) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                return GSON.fromJson(in.readString(), type);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T[] newArray(int size) {
                // Generics are erased at run time, so the array of the right element type is built
                // by reflection.
                return (T[]) java.lang.reflect.Array.newInstance(type, size);
            }
        };
    }
}
