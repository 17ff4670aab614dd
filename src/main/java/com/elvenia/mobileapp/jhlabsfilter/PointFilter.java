package com.elvenia.mobileapp.jhlabsfilter;

/**
 * An abstract superclass for filters which change each pixel on its own, from its position and its
 * ARGB value.
 */
public abstract class PointFilter {

	/**
	 * True when filterRGB ignores the position, so that filtering a palette would give the same
	 * result as filtering every pixel.
	 */
	protected boolean canFilterIndexColorModel = false;

	/**
	 * Returns a new array of width*height pixels, each one filterRGB of the same pixel in pixels.
	 */
	public int[] filter( int[] pixels, int width, int height ) {
		int[] out = new int[width*height];
		int i = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++, i++)
				out[i] = filterRGB( x, y, pixels[i] );
		}
		return out;
	}

	public abstract int filterRGB( int x, int y, int rgb );
}
