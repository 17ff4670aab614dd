package com.elvenia.mobileapp.jhlabsfilter.util;

import android.graphics.Bitmap;

/**
 * Moves pixels between Android bitmaps and the ARGB arrays that the filters work on.
 */
public class AndroidUtils {

	/**
	 * Returns the bitmap's pixels as ARGB, row by row.
	 */
	public static int[] bitmapToIntArray( Bitmap bitmap ) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width*height];
		bitmap.getPixels( pixels, 0, width, 0, 0, width, height );
		return pixels;
	}
}
