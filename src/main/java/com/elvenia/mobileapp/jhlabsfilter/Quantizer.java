package com.elvenia.mobileapp.jhlabsfilter;

/**
 * An interface implemented by color quantizers
 */
public interface Quantizer {
	
	/**
	 * Initialize the quantizer
	 * @param numColors the number of colors to quantize to
	 */
	public void setup( int numColors );
	
	/**
	 * Add pixels to the quantizer
	 * @param pixels the array of ARGB pixels
	 * @param offset the offset of the first pixel to add
	 * @param count the number of pixels to add
	 */
	public void addPixels( int[] pixels, int offset, int count );
	
	/**
	 * Get the color table
	 * @return the RGB values of the colors
	 */
	public int[] buildColorTable();
	
	/**
	 * Get the color index for a color
	 * @param rgb the RGB value
	 * @return the color table index
	 */
	int getIndexForColor( int rgb );
}
