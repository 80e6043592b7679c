/*
 * Carries one PhotoController together with an enabled flag and the gesture kind behind it. The
 * two-argument constructor marks the gesture Unknown, and all fields stay fixed once built.
 */
package lab.prada.collage.controller;

public class ControllerEvent {

    public enum GestureType {
        Tap,
        LongPress,
        DoubleTap,
        Unknown
    }

    public final PhotoController controller;
    public final boolean enabled;
    public final GestureType type;

    public ControllerEvent(PhotoController controller, boolean enabled) {
        this(controller, enabled, GestureType.Unknown);
    }

    public ControllerEvent(PhotoController controller, boolean enabled, GestureType type) {
        this.controller = controller;
        this.enabled = enabled;
        this.type = type;
    }
}
