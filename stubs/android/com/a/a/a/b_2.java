/*
 * Stand-in for an orientation library's manager: turns OrientationEventListener readings into
 * 0/90/180/270 (-1 when unknown) and reports each change on the given handler while it is
 * enabled and not held off by a(false).
 */
package com.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.view.OrientationEventListener;

public class b_2 {
    private final OrientationEventListener sensorListener;
    private Handler handler;
    private a_2.a_3 listener;
    private boolean active = true;
    private int last = Integer.MIN_VALUE;

    public b_2(Context context) {
        sensorListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                report(snap(degrees));
            }
        };
    }

    /** Readings go to the listener on this handler. */
    public void a(Handler handler, a_2.a_3 listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /** Starts listening to the sensor. */
    public void a() {
        last = Integer.MIN_VALUE;
        sensorListener.enable();
    }

    /** Stops listening. */
    public void b() {
        sensorListener.disable();
    }

    /** While false (a capture runs), readings are dropped. */
    public void a(boolean active) {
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
                listener.a(orientation);
            }
        });
    }
}
