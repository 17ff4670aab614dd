package com.elvenia.mobileapp.jhlabsfilter;

/**
 * A filter which grays out an image by moving each color channel halfway towards white.
 */
public class GrayFilter extends PointFilter {
	
	public GrayFilter() {
		canFilterIndexColorModel = true;
	}
	
	public int filterRGB( int x, int y, int rgb ) {
		int a = rgb & 0xff000000;
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;
		// Averaging with 255 halves the distance to white: 0 becomes 127, 100 becomes 177, and 255
		// stays 255.
		r = (r + 255) / 2;
		g = (g + 255) / 2;
		b = (b + 255) / 2;
		return a | (r << 16) | (g << 8) | b;
	}
		
	public String toString() {
		return "Colors/Gray Out";
	}
}
