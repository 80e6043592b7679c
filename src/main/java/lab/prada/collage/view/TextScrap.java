/*
 * A plain TextView subclass that marks a scrap as text by its class.
 */
package lab.prada.collage.view;

import android.content.Context;
import android.widget.TextView;

/**
 * A text label on the collage.
 */
public class TextScrap extends TextView {
    public TextScrap(Context context) {
        super(context);
    }
}
