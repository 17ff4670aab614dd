// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.logic.album.manager;

import dji.sdk.camera.DJIMedia;
import java.util.ArrayList;

public class AlbumManager {
    public void cancel() {}
    public ArrayList<DJIMedia> getMediaList() { return null; }
}
