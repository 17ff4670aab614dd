package app.media.thumbs;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes thumbnails to files and lists folders of them.
 */
public class ThumbnailFiles {
    private static final String TAG = "ThumbnailFiles";

    /**
     * Writes the bitmap to dest in the given format (quality 90 where the format is lossy).
     * Returns false, writing nothing, when the bitmap is null or the file can't be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, String dest, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(dest)) {
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + dest, e);
            return false;
        }
    }

    /**
     * The entries of a folder; FileNotFoundException when dir is not a readable folder.
     */
    public static File[] listFiles(File dir) throws FileNotFoundException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new FileNotFoundException(dir.getPath());
        }
        return files;
    }
}
