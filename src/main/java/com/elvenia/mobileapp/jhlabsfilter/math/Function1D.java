package com.elvenia.mobileapp.jhlabsfilter.math;

/**
 * An interface for implementation of 1D functions.
 */
public interface Function1D {
	
	/**
	 * Returns the intensity at x.
	 */
	public float evaluate( float x );
	
}
