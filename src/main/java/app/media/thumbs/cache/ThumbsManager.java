package app.media.thumbs.cache;

import android.util.SparseArray;

/**
 * Where each kind of thumbnail is kept: a source registers, per kind, a getter of its folder path.
 */
public class ThumbsManager {

    public interface ThumbPathGetter {
        String call();
    }

    private static final SparseArray<ThumbPathGetter> getters = new SparseArray<ThumbPathGetter>();

    /**
     * Registers getter for the thumbnails of kind type, replacing any earlier one.
     */
    public static synchronized void register(int type, ThumbPathGetter getter) {
        getters.put(type, getter);
    }
}
