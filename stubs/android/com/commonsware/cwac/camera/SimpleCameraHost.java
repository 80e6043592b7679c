/*
 * Stand-in for the CWAC camera library's default host: the first camera, front flag in a,
 * preview size in b, told when the preview starts (a()) and stops (b()).
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

public class SimpleCameraHost implements CameraHost {
    /** Whether the camera in use faces front. */
    protected boolean a;
    /** The size of the running preview, set by CameraView when it starts. */
    protected Camera.Size b;

    public SimpleCameraHost(Context context) {
    }

    @Override
    public int getCameraId() {
        return Camera.getNumberOfCameras() > 0 ? 0 : -1;
    }

    @Override
    public void onCameraFail(FailureReason reason) {
        Log.e("CameraHost", "camera failed: " + reason);
    }

    public boolean f() {
        return a;
    }

    void setPreviewSize(Camera.Size size) {
        b = size;
    }

    /** The preview has started. */
    public void a() {
    }

    /** The preview has stopped. */
    public void b() {
    }
}
