// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataCameraGetImageSize {
    public enum RatioType {
        OTHER, R_3_2, R_4_3;
    }
}
