/*
 * Stand-in for the CWAC camera library (not served by any registry): only what this app calls.
 * The host tells a CameraView which camera to open and hears how it went.
 */
package com.commonsware.cwac.camera;

public interface CameraHost {
    enum FailureReason {
        NO_CAMERAS_REPORTED, UNKNOWN
    }

    int getCameraId();

    void onCameraFail(FailureReason reason);
}
