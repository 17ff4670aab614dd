// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.keys;

/** A cache key: its path names the component, its index and the parameter. */
public class ParamKey {
    private final String path;

    ParamKey(String path) { this.path = path; }
    public String toString() { return path; }
    public boolean equals(Object o) { return o instanceof ParamKey && path.equals(o.toString()); }
    public int hashCode() { return path.hashCode(); }

    public static class ParamKeyBuilder {
        private String component, key;
        private Integer index;

        public ParamKey build() { return new ParamKey(component + "/" + index + "/" + key); }
        public ParamKeyBuilder component(String component) { this.component = component; return this; }
        public ParamKeyBuilder index(int index) { this.index = index; return this; }
        public ParamKeyBuilder index(Integer index) { this.index = index; return this; }
        public ParamKeyBuilder key(String key) { this.key = key; return this; }
        public ParamKeyBuilder paramKey(String key) { this.key = key; return this; }
    }
}
