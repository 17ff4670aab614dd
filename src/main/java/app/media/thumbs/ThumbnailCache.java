package app.media.thumbs;

import android.content.Context;

import java.io.File;

public class ThumbnailCache {
    /**
     * Returns the folder named sub under the context's cache folder, creating it when missing.
     */
    public static String getCacheDir(Context context, String sub) {
        File dir = new File(context.getCacheDir(), sub);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
