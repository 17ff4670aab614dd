// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.camera;

import android.content.Context;
import java.io.File;

public class FileDownloader {
    public FileDownloader() {}
    public FileDownloader(Context a0) {}
    public void setCallback(DJIPlaybackManager.CameraFileDownloadCallback a0) {}
    public void setDestination(File a0) {}
    public Object start() { return null; }
}
