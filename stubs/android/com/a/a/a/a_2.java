/*
 * Stand-in for an orientation library that no registry serves: holds the listener type of the
 * orientation manager b_2.
 */
package com.a.a.a;

public class a_2 {
    /** Hears the device orientation: 0, 90, 180 or 270 degrees, or -1 when it is unknown. */
    public interface a_3 {
        void a(int orientation);
    }
}
