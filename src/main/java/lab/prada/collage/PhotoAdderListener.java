package lab.prada.collage;

import lab.prada.collage.model.PhotoInfo;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity.
 */
public interface PhotoAdderListener {
    public boolean onPhotoPicked(PhotoInfo photoInfo);

    /**
     * Called before the grid clears and the new album's photos load.
     */
    public void onAlbumChanging();
}
