// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.manager.P3;

import dji.midware.data.params.P3.ParamInfo;
import dji.sdksharedlib.hardware.params.ParamCallback;

public class ParamReader {
    public Object getParam(String a0, ParamCallback a1) { return null; }
    public static ParamInfo read(String a0) { return null; }
    public static Number valueOf(String a0) { return null; }
}
