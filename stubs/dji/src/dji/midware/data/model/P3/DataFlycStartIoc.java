// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataFlycStartIoc {
    private static final DataFlycStartIoc INSTANCE = new DataFlycStartIoc();
    public static DataFlycStartIoc getInstance() { return INSTANCE; }
    public int getResult() { return 0; }
    public DataFlycStartIoc setMode(Object a0) { return this; }
    public void start(DataCallback a0) {}
    public enum IOCType {
        ;
        public static Object find(int a0) { return null; }
    }
}
