// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.camera;

import java.util.EnumMap;
import java.util.HashMap;

public class CameraUtils {
    public static EnumMap<DJICameraSettingsDef.CameraAperture,Short> buildApertureMap() { return null; }
    public static HashMap<Integer,DJICameraSettingsDef.CameraAperture> buildApertureMapRevert() { return null; }
}
