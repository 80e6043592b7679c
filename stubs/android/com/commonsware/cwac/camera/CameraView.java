/*
 * Stand-in for the CWAC camera library's CameraView: opens android.hardware.Camera with the id its
 * host gives, shows the preview on a SurfaceView, hands preview frames to the callback and focuses
 * where the user taps.
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.Collections;

public class CameraView extends FrameLayout {
    private final SurfaceView surface;
    private Camera camera;
    private CameraHost host;
    private Camera.PreviewCallback previewCallback;
    private int displayOrientation;
    private boolean mirror;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surface = new SurfaceView(context);
        addView(surface);
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        previewCallback = callback;
        if (camera != null) {
            camera.setPreviewCallback(callback);
        }
    }

    /** Opens the host's camera; a failure goes to the host. */
    public void onResume() {
        if (camera != null) {
            return;
        }
        host = ((CameraHostProvider) getContext()).getCameraHost();
        int id = host.getCameraId();
        if (id < 0) {
            host.onCameraFail(CameraHost.FailureReason.NO_CAMERAS_REPORTED);
            return;
        }
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            host.onCameraFail(CameraHost.FailureReason.UNKNOWN);
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        displayOrientation = computeDisplayOrientation(info);
        mirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** Stops the preview and releases the camera. */
    public void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            if (host instanceof SimpleCameraHost) {
                ((SimpleCameraHost) host).autoFocusUnavailable();
            }
        }
    }

    /** Starts the preview of the opened camera. */
    public void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            // Unlike the CWAC library, where the view asks its host for a preview size and sets it
            // on the camera before the preview starts, this stub sets no camera parameters here,
            // so the camera runs its preview at its own default size.
            camera.setPreviewDisplay(surface.getHolder());
        } catch (java.io.IOException e) {
            host.onCameraFail(CameraHost.FailureReason.UNKNOWN);
            return;
        }
        camera.setDisplayOrientation(displayOrientation);
        camera.setPreviewCallback(previewCallback);
        camera.startPreview();
        if (host instanceof SimpleCameraHost) {
            ((SimpleCameraHost) host).setPreviewSize(camera.getParameters().getPreviewSize());
            ((SimpleCameraHost) host).autoFocusAvailable();
        }
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * Focuses on a 100 x 100 area around the touch, in the camera's -1000..1000 coordinates: the
     * touch is taken back through the display orientation and, for the front camera, the mirror,
     * as Camera.Parameters#setFocusAreas defines them.
     */
    public void setCameraFocus(MotionEvent event) {
        if (camera == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Matrix toView = new Matrix();
        toView.setScale(mirror ? -1 : 1, 1);
        toView.postRotate(displayOrientation);
        toView.postScale(getWidth() / 2000f, getHeight() / 2000f);
        toView.postTranslate(getWidth() / 2f, getHeight() / 2f);
        Matrix toCamera = new Matrix();
        toView.invert(toCamera);
        float[] touch = {event.getX(), event.getY()};
        toCamera.mapPoints(touch);
        int x = Math.round(touch[0]);
        int y = Math.round(touch[1]);
        Rect area = new Rect(Math.max(-1000, x - 50), Math.max(-1000, y - 50),
                Math.min(1000, x + 50), Math.min(1000, y + 50));
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            camera.setParameters(parameters);
        }
        camera.autoFocus(null);
    }

    private int computeDisplayOrientation(Camera.CameraInfo info) {
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
