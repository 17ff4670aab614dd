// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.hub;

import dji.sdk.camera.view.CameraLiveView;

public class ComponentRegistry {
    public static void addListener(CameraLiveView a0, String a1, String a2) {}
    public static Object getValue(String a0) { return null; }
}
