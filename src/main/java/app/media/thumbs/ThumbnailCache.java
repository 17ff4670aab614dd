package app.media.thumbs;

import android.content.Context;

import java.io.File;

/**
 * Folders for cached thumbnails under the app's cache folder.
 */
public class ThumbnailCache {

    /**
     * The path of the folder sub under context.getCacheDir(), created if missing.
     */
    public static String getCacheDir(Context context, String sub) {
        File dir = new File(context.getCacheDir(), sub);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
