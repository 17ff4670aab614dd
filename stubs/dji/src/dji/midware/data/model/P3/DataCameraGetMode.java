// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataCameraGetMode {
    public enum MODE {
        TAKEPHOTO, DOWNLOAD, RECORD;
        public static DataCameraGetMode.MODE find(int value) { return value >= 0 && value < values().length ? values()[value] : null; }
    }
}
