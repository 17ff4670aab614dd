// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataCameraGetMode {
    public enum MODE {
        TAKEPHOTO, DOWNLOAD, RECORD;
        public static DataCameraGetMode.MODE find(int a0) { return a0 >= 0 && a0 < values().length ? values()[a0] : null; }
    }
}
