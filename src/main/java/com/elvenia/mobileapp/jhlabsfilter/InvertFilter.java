package com.elvenia.mobileapp.jhlabsfilter;

/**
 * A filter which inverts the brightness values in an image.
 */
public class InvertFilter extends PointFilter {
	
	public InvertFilter() {
		canFilterIndexColorModel = true;
	}
	
	public int filterRGB( int x, int y, int rgb ) {
		int a = rgb & 0xff000000;
		// The mask drops the flipped alpha bits, so the original alpha from a is kept.
		return a | (~rgb & 0xffffff);
	}
	
	public String toString() {
		return "Colors/Invert";
	}
}
