package com.elvenia.mobileapp.jhlabsfilter;

/**
 * A filter which converts an image to grayscale.
 * It takes into account the different spectral sensitivities of
 * the eye. It uses the following formula to calculate the brightness:<br>
 * r*0.299 + g*0.587 + b*0.114<br>
 */
public class GrayscaleFilter extends PointFilter {
	
	public GrayscaleFilter() {
		canFilterIndexColorModel = true;
	}
	
	public int filterRGB( int x, int y, int rgb ) {
		int a = rgb & 0xff000000;
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;
		// The weights 77, 151 and 28 sum to 256, so the shift divides by 256 and white 255 stays
		// 255.
		int v = (r*77+g*151+b*28)>>8;
		return a | (v << 16) | (v << 8) | v;
	}
		
	public String toString() {
		return "Colors/Grayscale";
	}
}
