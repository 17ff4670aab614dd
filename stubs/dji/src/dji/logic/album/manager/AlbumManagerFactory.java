// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.logic.album.manager;

import android.content.Context;

public class AlbumManagerFactory {
    public static AlbumManager create(Context a0, Object a1, String a2) { return null; }
}
