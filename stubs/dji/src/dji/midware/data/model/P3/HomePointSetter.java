// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class HomePointSetter {
    private static final HomePointSetter INSTANCE = new HomePointSetter();
    public static HomePointSetter getInstance() { return INSTANCE; }
    public HomePointSetter setLocation(double a0, double a1) { return this; }
    public HomePointSetter setPrecision(byte a0) { return this; }
    public HomePointSetter setSource(Object a0) { return this; }
    public void start(DataCallback a0) {}
    public static class Source {
        public static Object AIRCRAFT;
        public static Object APP;
    }
}
