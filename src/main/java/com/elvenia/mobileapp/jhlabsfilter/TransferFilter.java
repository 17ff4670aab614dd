package com.elvenia.mobileapp.jhlabsfilter;

/**
 * An abstract superclass for filters which pass the red, green and blue of each pixel through the
 * same curve, transferFunction. Alpha is kept.
 */
public abstract class TransferFilter extends PointFilter {

	// The curve at the 256 channel levels, made on first use.
	private int[] table;

	public TransferFilter() {
		canFilterIndexColorModel = true;
	}

	/**
	 * Maps a channel level from 0 to 1 to a new level; results outside 0 to 1 are clamped.
	 */
	protected abstract float transferFunction( float v );

	public int filterRGB( int x, int y, int rgb ) {
		if (table == null) {
			int[] t = new int[256];
			for (int i = 0; i < 256; i++) {
				int v = Math.round( transferFunction( i / 255f ) * 255 );
				t[i] = v < 0 ? 0 : v > 255 ? 255 : v;
			}
			table = t;
		}
		int a = rgb & 0xff000000;
		int r = table[(rgb >> 16) & 0xff];
		int g = table[(rgb >> 8) & 0xff];
		int b = table[rgb & 0xff];
		return a | (r << 16) | (g << 8) | b;
	}
}
