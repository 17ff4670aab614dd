package com.elvenia.mobileapp.jhlabsfilter.math;

/**
 * An interface for implementation of 2D functions.
 */
public interface Function2D {

	/**
	 * Returns the intensity at x,y.
	 */
	public float evaluate( float x, float y );

}
