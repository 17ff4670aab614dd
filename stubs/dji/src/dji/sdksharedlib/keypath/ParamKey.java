// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.keypath;

/** A cache key: its path names the component, its sub-component and the parameter. */
public class ParamKey {
    private final String path;

    ParamKey(String path) { this.path = path; }
    public String toString() { return path; }
    public boolean equals(Object o) { return o instanceof ParamKey && path.equals(o.toString()); }
    public int hashCode() { return path.hashCode(); }

    public static class ParamKeyBuilder {
        private String component, subComponent, key;

        public ParamKey build() { return new ParamKey(component + "/" + subComponent + "/" + key); }
        public ParamKeyBuilder component(String component) { this.component = component; return this; }
        public ParamKeyBuilder subComponent(String subComponent) { this.subComponent = subComponent; return this; }
        public ParamKeyBuilder paramKey(String key) { this.key = key; return this; }
    }
}
