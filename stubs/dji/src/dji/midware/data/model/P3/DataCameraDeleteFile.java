// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;
import java.util.ArrayList;

public class DataCameraDeleteFile {
    private static final DataCameraDeleteFile INSTANCE = new DataCameraDeleteFile();
    public static DataCameraDeleteFile getInstance() { return INSTANCE; }
    public DataCameraDeleteFile setIndexs(ArrayList a0) { return this; }
    public DataCameraDeleteFile setNum(int a0) { return this; }
    public void start(DataCallback a0) {}
}
