package com.elvenia.mobileapp.jhlabsfilter;

/**
 * An abstract superclass for filters which move pixels. For each pixel of the result,
 * transformInverse gives the point of the source that it shows; the source is read there with
 * bilinear interpolation, and points beyond the edge take the nearest edge pixel.
 */
public abstract class TransformFilter {

	/**
	 * Called by filter before the first transformInverse, with the size of the image.
	 */
	protected void prepare( int width, int height ) {
	}

	/**
	 * Puts into out[0] and out[1] the source x and y shown at the result's pixel (x, y).
	 */
	protected abstract void transformInverse( int x, int y, float[] out );

	public int[] filter( int[] pixels, int width, int height ) {
		prepare( width, height );
		int[] result = new int[width*height];
		float[] p = new float[2];
		int i = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++, i++) {
				transformInverse( x, y, p );
				result[i] = sample( pixels, width, height, p[0], p[1] );
			}
		}
		return result;
	}

	static int sample( int[] pixels, int width, int height, float x, float y ) {
		x = Math.max( 0, Math.min( x, width-1 ) );
		y = Math.max( 0, Math.min( y, height-1 ) );
		int x0 = (int)x;
		int y0 = (int)y;
		int x1 = Math.min( x0+1, width-1 );
		int y1 = Math.min( y0+1, height-1 );
		float fx = x - x0;
		float fy = y - y0;
		int top = mix( pixels[y0*width+x0], pixels[y0*width+x1], fx );
		int bottom = mix( pixels[y1*width+x0], pixels[y1*width+x1], fx );
		return mix( top, bottom, fy );
	}

	// Each of the four channels of a and b, weighted 1-f and f.
	static int mix( int a, int b, float f ) {
		int out = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int ca = (a >>> shift) & 0xff;
			int cb = (b >>> shift) & 0xff;
			out |= ((int)(ca + (cb-ca)*f + 0.5f)) << shift;
		}
		return out;
	}
}
