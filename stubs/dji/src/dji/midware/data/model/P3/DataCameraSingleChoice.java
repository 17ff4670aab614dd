// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataCameraSingleChoice {
    private static final DataCameraSingleChoice INSTANCE = new DataCameraSingleChoice();
    public static DataCameraSingleChoice getInstance() { return INSTANCE; }
    public DataCameraSingleChoice setKey(int a0) { return this; }
    public void start(DataCallback a0) {}
}
