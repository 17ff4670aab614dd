package com.elvenia.mobileapp.jhlabsfilter;

/**
 * A filter which pinches the image inside a circle: a positive amount draws the picture in towards
 * the centre, a negative one swells it out. A pixel at distance d from the centre shows the source
 * at distance d / sin(d/radius * pi/2)^amount, so the circle's rim does not move.
 */
public class PinchFilter extends TransformFilter {

	private float amount = 0.5f;
	private float centreX = 0.5f;
	private float centreY = 0.5f;
	private float radius = 100;
	private float cx, cy;

	/** The strength, from -1 (swell) to 1 (pinch). */
	public void setAmount( float amount ) {
		this.amount = amount;
	}

	/** The centre's y, as a fraction of the height. */
	public void setCentreY( float centreY ) {
		this.centreY = centreY;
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
		if (d >= radius || d == 0) {
			out[0] = x;
			out[1] = y;
			return;
		}
		float s = (float)Math.pow( Math.sin( Math.PI/2 * d / radius ), -amount );
		out[0] = cx + dx * s;
		out[1] = cy + dy * s;
	}
}
