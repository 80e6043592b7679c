package lab.prada.collage.view;

import android.view.MotionEvent;

import lab.prada.collage.controller.PhotoController;

/**
 * Touch callbacks for a scrap. Each receives the PhotoController being touched, and the down, move
 * and up callbacks also receive the raw MotionEvent.
 */
public interface ScrapTouchListener {
    /**
     * Called when the scrap is touched down.
     * 當相片物件被按下的時候此function會被呼回。
     */
    public void onScrapTouchDown(final PhotoController scrap, final MotionEvent event) ;

    /**
     * Called when the scrap is selected.
     * 當相片物件被點選的時候此function會被回呼。
     */
    public void onScrapSelected(final PhotoController scrap) ;

    /**
     * Called when the scrap is being moved
     */
    public void onScrapTouchMove(final PhotoController scrap, final MotionEvent event) ;

    /**
     * Called when the scrap is released back to the collage view
     */
    public void onScrapReleased(final PhotoController scrap) ;

    /**
     * Called when the scrap is touched up.
     * 當相片物件被釋放的時候此function會被呼回
     */
    public void onScrapTouchUp(final PhotoController scrap, final MotionEvent event) ;
}
