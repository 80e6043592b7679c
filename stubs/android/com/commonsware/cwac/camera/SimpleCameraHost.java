/*
 * Stand-in for the CWAC camera library's default host: the first camera, whether it faces front,
 * the preview size, told when the preview starts (tap-to-focus available) and stops.
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

public class SimpleCameraHost implements CameraHost {
    /** Whether the camera in use faces front. */
    protected boolean frontFacing;
    /** The size of the running preview, set by CameraView when it starts. */
    protected Camera.Size previewSize;

    public SimpleCameraHost(Context context) {
    }

    @Override
    public int getCameraId() {
        // Always camera 0 when any exists, ignoring useFrontFacingCamera; CWAC's SimpleCameraHost
        // chooses by facing instead.
        return Camera.getNumberOfCameras() > 0 ? 0 : -1;
    }

    @Override
    public void onCameraFail(FailureReason reason) {
        Log.e("CameraHost", "camera failed: " + reason);
    }

    public boolean useFrontFacingCamera() {
        return frontFacing;
    }

    void setPreviewSize(Camera.Size size) {
        previewSize = size;
    }

    /** The preview has started. */
    public void autoFocusAvailable() {
    }

    /** The preview has stopped. */
    public void autoFocusUnavailable() {
    }
}
