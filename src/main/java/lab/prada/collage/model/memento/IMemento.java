/*
 * Contract for a parcelable holder whose whole saved state is one Bundle.
 */
package lab.prada.collage.model.memento;

import android.os.Bundle;
import android.os.Parcelable;

public interface IMemento extends Parcelable {

    /**
     * 儲存物件的狀態到Bundle中.
     */
    public void setState(Bundle state) ;

    /**
     * 取得物件的狀態.
     */
    public Bundle getState();

}
