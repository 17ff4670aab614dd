// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.logic.album.model;

public class DJIAlbumFileInfo {
    public long createTime;
    public int index;
    public int savedNumber;
}
