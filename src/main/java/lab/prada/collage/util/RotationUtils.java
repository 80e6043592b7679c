/*
 * View helpers: rotateView animates a view to an absolute angle, showFocusRect places a marker and
 * shows it briefly, and runAfterLayout defers work until the next layout pass.
 */
package lab.prada.collage.util;

import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

public class RotationUtils {

    /** Turns the view to the given angle in degrees, animated. */
    public static void rotateView(View view, int degrees) {
        if (view != null) {
            // rotation() sets the end angle, not a step, so calling with 90 twice leaves the view
            // at 90.
            ViewCompat.animate(view).rotation(degrees).setDuration(150).start();
        }
    }

    /** Centres the focus rectangle on the touch, shows it, and hides it again after a second. */
    public static void showFocusRect(final View rect, MotionEvent event) {
        // The event's coordinates belong to the view that got the touch, so rect must sit in a
        // parent with the same origin for the centring to hold.
        rect.setX(event.getX() - rect.getWidth() / 2f);
        rect.setY(event.getY() - rect.getHeight() / 2f);
        rect.setVisibility(View.VISIBLE);
        rect.postDelayed(new Runnable() {
            @Override
            public void run() {
                rect.setVisibility(View.INVISIBLE);
            }
        }, 1000);
    }

    /**
     * Runs the runnable once, after the view's next layout pass, and asks for that pass so it comes
     * even when nothing else changes. A view outside any window gets no pass: it runs on the view's
     * queue instead.
     */
    public static void runAfterLayout(final View view, final Runnable runnable) {
        if (!ViewCompat.isAttachedToWindow(view)) {
            view.post(runnable);
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed before the work runs, so later layout passes do not run
                // it again.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                runnable.run();
            }
        });
        view.requestLayout();
    }
}
