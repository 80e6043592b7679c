/*
 * Stand-in for a multitouch listener library that no registry serves. One finger drags the view
 * (onDrag(x, y): its new top-left), two fingers pinch (onScale) and twist (onRotate); every event
 * also goes to a GestureDetector built on the given listener, so taps and long presses arrive.
 */
package com.thuytrinh.multitouchlistener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class MultiTouchListener implements View.OnTouchListener {
    public interface Callback {
        /** The view's new top-left after a drag. */
        void onDrag(float x, float y);

        /** The view's new scale after a pinch. */
        void onScale(float scale);

        /** The view's new rotation in degrees after a twist. */
        void onRotate(float degrees);
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener;
    private final Callback callback;
    private GestureDetector detector;
    private float lastX, lastY;
    private float startSpan, startScale, startAngle, startRotation;
    private boolean pinching;

    public MultiTouchListener(GestureDetector.SimpleOnGestureListener gestureListener, Callback callback) {
        this.gestureListener = gestureListener;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (detector == null) {
            detector = new GestureDetector(view.getContext(), gestureListener);
        }
        detector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    pinching = true;
                    MotionEvent inParent = inParent(view, event);
                    startSpan = span(inParent);
                    startAngle = angle(inParent);
                    startScale = view.getScaleX();
                    startRotation = view.getRotation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    MotionEvent inParent = inParent(view, event);
                    if (startSpan > 0) {
                        callback.onScale(startScale * span(inParent) / startSpan);
                    }
                    callback.onRotate(startRotation + angle(inParent) - startAngle);
                } else if (!pinching) {
                    float dx = event.getRawX() - lastX;
                    float dy = event.getRawY() - lastY;
                    if (dx != 0 || dy != 0) {
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        callback.onDrag(view.getX() + dx, view.getY() + dy);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pinching = false;
                break;
        }
        return true;
    }

    /**
     * The event in the parent's coordinates: the view's own scale and turn would otherwise shrink
     * the span and take the turn out of the angle as the gesture goes on.
     */
    private static MotionEvent inParent(View view, MotionEvent e) {
        MotionEvent copy = MotionEvent.obtain(e);
        copy.transform(view.getMatrix());
        return copy;
    }

    private static float span(MotionEvent e) {
        return (float) Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0));
    }

    private static float angle(MotionEvent e) {
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }
}
