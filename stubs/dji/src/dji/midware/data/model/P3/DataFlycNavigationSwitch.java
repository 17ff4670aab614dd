// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataFlycNavigationSwitch {
    private static final DataFlycNavigationSwitch INSTANCE = new DataFlycNavigationSwitch();
    public static DataFlycNavigationSwitch getInstance() { return INSTANCE; }
    public int getResult() { return 0; }
    public DataFlycNavigationSwitch setCommand(Object a0) { return this; }
    public void start(DataCallback a0) {}
    public static class GS_COMMAND {
        public static Object CLOSE_GROUND_STATION;
        public static Object OPEN_GROUND_STATION;
    }
}
