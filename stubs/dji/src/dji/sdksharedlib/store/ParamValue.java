// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.store;

public class ParamValue {
    private final Object data;

    public ParamValue(Object data) { this.data = data; }
    @SuppressWarnings("unchecked")
    public <T> T getData() { return (T) data; }
}
