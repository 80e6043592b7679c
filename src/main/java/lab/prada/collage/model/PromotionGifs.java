/*
 * Gson target for one GIF page. gifs and its images start empty, so a reply without them yields an
 * empty list, while an absent promotion stays null.
 */
package lab.prada.collage.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the GIF picker as the cloud functions answer it: the GIFs and an optional
 * promotion.
 */
public class PromotionGifs {
    private Promotion promotion;
    private Gifs gifs = new Gifs();

    public Promotion getPromotion() {
        return promotion;
    }

    public Gifs getGifs() {
        return gifs;
    }

    public static class Gifs {
        private List<GifhyImage> images = new ArrayList<>();

        public List<GifhyImage> getImages() {
            return images;
        }
    }
}
