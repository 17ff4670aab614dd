// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.hardware.abstractions.camera.settings;

import dji.common.camera.CameraVideoResolutionAndFrameRate;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;

public class CameraOwner {
    public CameraOwner.ResolutionMapper resolutionMapper;
    public void setVideoResolution(Object a0, AbstractHardwareComponent.ResultCallback a1) {}
    public static class ResolutionMapper {
        public Object mapResolutionAndFrameRateToSSD(CameraVideoResolutionAndFrameRate a0) { return null; }
    }
}
