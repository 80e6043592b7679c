/*
 * Places, scales, rotates and flips a frame layout to match an image scrap model. setModel stores
 * the model and applies it at once, and refresh reapplies it after changes, doing nothing while
 * the model is absent or frozen.
 */
package lab.prada.collage.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cardinalblue.android.piccollage.model.gson.ImageScrapModel;

import lab.prada.collage.R;

public class AnimatedPhotoView extends FrameLayout {

    private ImageScrapModel model;

    public AnimatedPhotoView(Context context) {
        super(context);
    }

    public AnimatedPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Looks up the child with id image, so it returns null until a layout containing that child
     * has been inflated into this view.
     */
    public ImageView getImageView(){
        return (ImageView) findViewById(R.id.image);
    }

    public void setModel(ImageScrapModel m) {
        this.model = m;
        refresh();
    }

    public void refresh() {
        if ( model != null && !model.isFrozen() ) {
            // the frame holds the center point; the view is placed by its top-left corner
            float px = model.getFrame().getCenterX() - model.getFrame().getWidth()/2;
            float py = model.getFrame().getCenterY() - model.getFrame().getHeight()/2;
            ViewCompat.setX( this, px);
            ViewCompat.setY( this, py );
            this.setScaleX( model.getTransform().getScale());
            this.setScaleY( model.getTransform().getScale());

            this.setMinimumWidth((int)model.getFrame().getWidth());
            this.setMinimumHeight((int)model.getFrame().getHeight());

            // The model's angle is in radians; for example pi/2 becomes a 90 degree rotation.
            this.setRotation((float) Math.toDegrees(model.getTransform().getAngle()));
            // The flip goes on the inner image only, so the picture is mirrored without changing
            // this view's position or rotation.
            this.getImageView().setRotationY( model.getTransform().isFlipped() ? 180 : 0);

        }
    }

    /**
     * Only drops the reference; the view keeps its last placement and transform, and later refresh
     * calls change nothing.
     */
    public void clearModel() {
        this.model = null;
    }
}
