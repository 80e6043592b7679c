package lab.prada.collage.controller;

import android.net.Uri;
import android.text.TextUtils;

import com.cardinalblue.android.piccollage.model.gson.ImageScrapModel;

import lab.prada.collage.view.AnimatedPhotoView;

public class AnimatedPhotoPresenter extends PhotoController {
    public AnimatedPhotoPresenter(AnimatedPhotoView animatedPhotoView, ImageScrapModel imageScrapModel) {
        super(animatedPhotoView, imageScrapModel, null);
    }

    /**
     * A null path returns a failed task and leaves the model unchanged. Otherwise the path string
     * is stored in model.k() and then loaded.
     */
    public a.i<Object> loadPath(Uri path) {
        if(path == null) return a.i.a(new IllegalArgumentException("path should not be null"));
        model.k().b(path.toString());
        return loadImage(model.k());
    }

    public void unloadPath() {
        model.k().b((String) null);
        photoView.getImageView().setImageBitmap(null);
    }

    /**
     * True when model.k() is null or holds an empty path.
     */
    public boolean hasNoPath() {
        return model.k() == null || TextUtils.isEmpty(model.k().b());
    }
}
