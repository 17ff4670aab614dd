package com.elvenia.mobileapp.jhlabsfilter.math;

/**
 * An interface for implementation of 3D functions.
 */
public interface Function3D {

	/**
	 * Returns the intensity at x,y,z.
	 */
	public float evaluate( float x, float y, float z );
	
}
