// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.keys;

public class ComponentKey {
    private final Object paramKey;

    public ComponentKey(Object paramKey) { this.paramKey = paramKey; }
    public Object getParamKey() { return paramKey; }
}
