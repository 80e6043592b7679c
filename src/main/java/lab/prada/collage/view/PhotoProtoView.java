/*
 * Keeps photo views inside the child group with id frame_images, whose child order is the drawing
 * order: index zero is drawn first and so sits behind the rest.
 */
package lab.prada.collage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import lab.prada.collage.R;

public class PhotoProtoView extends FrameLayout {

    public PhotoProtoView(Context context) {
        super(context);
        init();
    }

    public PhotoProtoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoProtoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }

    public void addPhotoAtBack(View photoView) {
        if ( photoView != null ) {
            // Removing first lets a view that is already a child be moved to the back; adding a
            // view that still has a parent throws.
            this.getView().removeView( photoView );
            this.getView().addView(photoView, 0);
        }
    }

    private ViewGroup getView() {
        return (ViewGroup)this.findViewById(R.id.frame_images);
    }

    /**
     * Appending puts the view last, so it is drawn on top of every other photo.
     */
    public void addPhotoAtFront(View photoView) {
        if ( photoView != null ) {
            this.getView().removeView( photoView );
            this.getView().addView(photoView);
        }
    }

    public void detachPhoto(View photoView) {
        this.getView().removeView(photoView);
    }

    /**
     * Unlike addPhotoAtFront, this has no null check and no prior removal.
     */
    public void attachPhoto(View photoView) {
        this.getView().addView(photoView);
    }

    public void clearPhotos() {
        this.getView().removeAllViews();
    }
}
