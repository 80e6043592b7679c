/*
 * A plain ImageView subclass, so sticker scraps can be told apart by their class.
 */
package lab.prada.collage.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * A sticker on the collage: an image scrap of its own kind.
 */
public class StickerScrap extends ImageView {
    public StickerScrap(Context context) {
        super(context);
    }
}
