package lab.prada.collage.controller;

import bolts.Task;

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
     * is stored in model.getImage() and then loaded.
     */
    public Task<Object> loadPath(Uri path) {
        if(path == null) return Task.forError(new IllegalArgumentException("path should not be null"));
        model.getImage().setSourceUrl(path.toString());
        return loadImage(model.getImage());
    }

    public void unloadPath() {
        model.getImage().setSourceUrl(null);
        photoView.getImageView().setImageBitmap(null);
    }

    /**
     * True when model.getImage() is null or holds an empty path.
     */
    public boolean hasNoPath() {
        return model.getImage() == null || TextUtils.isEmpty(model.getImage().getSourceUrl());
    }
}
