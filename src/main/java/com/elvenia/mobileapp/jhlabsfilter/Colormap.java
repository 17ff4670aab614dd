package com.elvenia.mobileapp.jhlabsfilter;

/**
 * An interface implemented by colormaps
 */
public interface Colormap {
	
	/**
	 * Return a color from the map
	 * @param v the position in the map, between 0 and 1
	 * @return the color
	 */
	public int getColor( float v );
}
