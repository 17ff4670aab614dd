// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.keys.builder;

public class ParamKeyBuilder {
    public Object build() { return null; }
    public ParamKeyBuilder component(String a0) { return this; }
    public ParamKeyBuilder index(Integer a0) { return this; }
    public ParamKeyBuilder paramKey(String a0) { return this; }
    public ParamKeyBuilder subComponent(String a0) { return this; }
    public ParamKeyBuilder subComponentIndex(Integer a0) { return this; }
}
