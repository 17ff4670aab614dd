package app.media.thumbs.cache;

import java.util.HashMap;
import java.util.Map;

public class ThumbsManager {
    public interface ThumbPathGetter {
        String call();
    }

    static final Map<Integer, ThumbPathGetter> getters = new HashMap<Integer, ThumbPathGetter>();

    /**
     * Keeps the getter that gives the thumbnail folder for the given source.
     */
    public static void register(int source, ThumbPathGetter getter) {
        synchronized (getters) {
            getters.put(source, getter);
        }
    }
}
