/*
 * Creates the view for a scrap type code: 0 inflates the photo layout, 1 builds a sticker, 2
 * builds a text label.
 */
package lab.prada.collage.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import lab.prada.collage.R;

public class ScrapViewFactory {

    public static <T extends View> T createScrap(final int type, final Context ctx) {
        View view = null;
        switch ( type ) {
            case 0 : // photo
                view = LayoutInflater.from(ctx).inflate(R.layout.animated_scrap, null);
                break;
            case 1: // sticker
                StickerScrap sticker = new StickerScrap(ctx);
                view = sticker;
                break;

            case 2: // text label
                TextScrap label = new TextScrap(ctx);
                view = label;
                break;
        }
        // Unknown codes return null; the cast is unchecked, so a mismatched T fails in the caller.
        return (T) view;

    }

}
