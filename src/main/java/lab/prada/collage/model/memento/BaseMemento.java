/*
 * Holds an object's saved state in one Bundle and carries it through a Parcel: writeToParcel
 * writes the Bundle and CREATOR rebuilds a BaseMemento by reading it back, so both sides must keep
 * this single-field format.
 */
package lab.prada.collage.model.memento;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class BaseMemento implements IMemento {

    public static final Parcelable.Creator<IMemento> CREATOR = new Parcelable.Creator<IMemento>() {
        @Override
        public IMemento createFromParcel(Parcel in) {
            return new BaseMemento(in);
        }

        @Override
        public IMemento[] newArray(int size) {
            return new BaseMemento[size];
        }
    };

    private Bundle state = new Bundle();

    public BaseMemento() {

    }

    /**
     * Reads back exactly what writeToParcel wrote, replacing the empty Bundle the field started
     * with.
     */
    public BaseMemento(Parcel in) {
        this.setState(in.readBundle());
    }

    @Override
    public void setState(Bundle state) {
        this.state = state;
    }

    @Override
    public Bundle getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(this.getState());

    }
}
