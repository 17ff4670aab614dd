// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.camera;

public class CameraSpotMeteringArea {
    public int getColIndex() { return 0; }
    public int getRowIndex() { return 0; }
}
