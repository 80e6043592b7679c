/*
 * Callback that receives the GifhyImage behind a clicked grid cell.
 */
package lab.prada.collage.controller;

import lab.prada.collage.model.GifhyImage;

public interface ImageClickListener {
    void onImageClick(GifhyImage image);
}
