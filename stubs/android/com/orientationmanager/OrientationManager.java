/*
 * Stand-in for an orientation library's manager: turns OrientationEventListener readings into
 * 0/90/180/270 (-1 when unknown) and reports each change on the given handler while it is
 * enabled and not held off by setActive(false).
 */
package com.orientationmanager;

import android.content.Context;
import android.os.Handler;
import android.view.OrientationEventListener;

public class OrientationManager {
    /** Hears the device orientation: 0, 90, 180 or 270 degrees, or -1 when it is unknown. */
    public interface Listener {
        void onOrientationChanged(int orientation);
    }

    private final OrientationEventListener sensorListener;
    private Handler handler;
    private Listener listener;
    private boolean active = true;
    private int last = Integer.MIN_VALUE;

    public OrientationManager(Context context) {
        sensorListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                report(snap(degrees));
            }
        };
    }

    /** Readings go to the listener on this handler. */
    public void setListener(Handler handler, Listener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /** Starts listening to the sensor. */
    public void enable() {
        last = Integer.MIN_VALUE;
        sensorListener.enable();
    }

    /** Stops listening. */
    public void disable() {
        sensorListener.disable();
    }

    /** While false (a capture runs), readings are dropped. */
    public void setActive(boolean active) {
        this.active = active;
    }

    static int snap(int degrees) {
        if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return -1;
        }
        return ((degrees + 45) / 90 % 4) * 90;
    }

    private void report(final int orientation) {
        if (!active || orientation == last || listener == null || handler == null) {
            return;
        }
        last = orientation;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOrientationChanged(orientation);
            }
        });
    }
}
