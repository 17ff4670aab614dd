package com.elvenia.mobileapp.jhlabsfilter;

/**
 * A filter which makes the image look as if seen through moving water: each pixel moves by up to
 * amount pixels, by a smooth noise whose blobs are scale pixels across, stretched by stretch
 * along one direction and turned by angle (radians).
 */
public class SwimFilter extends TransformFilter {

	private float scale = 32;
	private float stretch = 1;
	private float angle = 0;
	private float amount = 1;
	private float cos = 1, sin = 0;

	/** The size, in pixels, of the noise's blobs. */
	public void setScale( float scale ) {
		this.scale = scale;
	}

	/** How much longer than wide the blobs are. */
	public void setStretch( float stretch ) {
		this.stretch = stretch;
	}

	/** The direction of the stretch, in radians. */
	public void setAngle( float angle ) {
		this.angle = angle;
	}

	/** The largest move, in pixels. */
	public void setAmount( float amount ) {
		this.amount = amount;
	}

	protected void prepare( int width, int height ) {
		cos = (float)Math.cos( angle );
		sin = (float)Math.sin( angle );
	}

	protected void transformInverse( int x, int y, float[] out ) {
		float u = (x*cos + y*sin) / (scale * stretch);
		float v = (y*cos - x*sin) / scale;
		out[0] = x + amount * noise( u, v );
		out[1] = y + amount * noise( u + 57.3f, v + 19.1f );
	}

	/**
	 * Smooth noise from -1 to 1: random values at whole coordinates, blended between them with
	 * the curve 3t^2 - 2t^3.
	 */
	static float noise( float u, float v ) {
		int iu = (int)Math.floor( u );
		int iv = (int)Math.floor( v );
		float fu = u - iu;
		float fv = v - iv;
		fu = fu*fu*(3 - 2*fu);
		fv = fv*fv*(3 - 2*fv);
		float top = lattice( iu, iv ) + (lattice( iu+1, iv ) - lattice( iu, iv )) * fu;
		float bottom = lattice( iu, iv+1 ) + (lattice( iu+1, iv+1 ) - lattice( iu, iv+1 )) * fu;
		return top + (bottom - top) * fv;
	}

	// A fixed pseudo-random value from -1 to 1 for each lattice point.
	private static float lattice( int i, int j ) {
		int h = i * 374761393 + j * 668265263;
		h = (h ^ (h >>> 13)) * 1274126177;
		h ^= h >>> 16;
		return (h & 0xffff) / 32767.5f - 1;
	}
}
