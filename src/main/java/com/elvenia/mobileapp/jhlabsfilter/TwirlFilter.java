package com.elvenia.mobileapp.jhlabsfilter;

/**
 * A filter which turns the image around a centre: a pixel at the centre turns by angle (radians),
 * and the turn falls off linearly to none at radius.
 */
public class TwirlFilter extends TransformFilter {

	private float angle = 0;
	private float centreX = 0.5f;
	private float centreY = 0.5f;
	private float radius = 100;
	private float cx, cy;

	/** The turn at the centre, in radians. */
	public void setAngle( float angle ) {
		this.angle = angle;
	}

	/** The centre's x, as a fraction of the width. */
	public void setCentreX( float centreX ) {
		this.centreX = centreX;
	}

	/** The radius, in pixels, beyond which nothing moves. */
	public void setRadius( float radius ) {
		this.radius = radius;
	}

	protected void prepare( int width, int height ) {
		cx = centreX * width;
		cy = centreY * height;
	}

	protected void transformInverse( int x, int y, float[] out ) {
		float dx = x - cx;
		float dy = y - cy;
		float d = (float)Math.sqrt( dx*dx + dy*dy );
		if (d >= radius) {
			out[0] = x;
			out[1] = y;
			return;
		}
		double a = Math.atan2( dy, dx ) + angle * (radius - d) / radius;
		out[0] = cx + d * (float)Math.cos( a );
		out[1] = cy + d * (float)Math.sin( a );
	}
}
