package app.media.thumbs;

import android.graphics.Bitmap;

/**
 * Picks the image format that a thumbnail of a media file is saved in.
 */
public class MimeResolver {

    /**
     * PNG for a PNG image, so that it stays lossless; JPEG for everything else (photos, videos,
     * unknown types).
     */
    public static Bitmap.CompressFormat resolve(String path) {
        if ("image/png".equals(MediaThumbs.getMimeType(path))) {
            return Bitmap.CompressFormat.PNG;
        }
        return Bitmap.CompressFormat.JPEG;
    }
}
