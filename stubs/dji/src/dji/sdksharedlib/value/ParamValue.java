// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.value;

public class ParamValue extends dji.sdksharedlib.values.ParamValue {
    public ParamValue(Object data) { super(data); }
}
