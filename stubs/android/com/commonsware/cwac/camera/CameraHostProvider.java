/*
 * Stand-in for the CWAC camera library: the activity that holds a CameraView hands it its host.
 */
package com.commonsware.cwac.camera;

public interface CameraHostProvider {
    CameraHost getCameraHost();
}
