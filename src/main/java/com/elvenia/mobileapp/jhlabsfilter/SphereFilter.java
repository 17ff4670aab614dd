package com.elvenia.mobileapp.jhlabsfilter;

/**
 * A filter which looks at the image through a glass half-ball lying on it at the image centre.
 * A ray from straight above enters the ball's surface, bends by Snell's law (air to glass of the
 * refraction index) and lands on the image, which is read there.
 */
public class SphereFilter extends TransformFilter {

	private float radius = 100;
	private float refractionIndex = 1.5f;
	private float cx, cy;

	/** The ball's radius, in pixels. */
	public void setRadius( float radius ) {
		this.radius = radius;
	}

	/** The glass's refraction index; 1 bends nothing. */
	public void setRefractionIndex( float refractionIndex ) {
		this.refractionIndex = refractionIndex;
	}

	protected void prepare( int width, int height ) {
		cx = width / 2f;
		cy = height / 2f;
	}

	protected void transformInverse( int x, int y, float[] out ) {
		float dx = x - cx;
		float dy = y - cy;
		float d2 = dx*dx + dy*dy;
		if (d2 >= radius*radius) {
			out[0] = x;
			out[1] = y;
			return;
		}
		// Surface point (dx, dy, z) with unit normal n = (dx, dy, z)/radius; the ray comes down
		// along (0, 0, -1).
		float z = (float)Math.sqrt( radius*radius - d2 );
		float eta = 1 / refractionIndex;
		float cosI = z / radius;
		float cosT = (float)Math.sqrt( 1 - eta*eta*(1 - cosI*cosI) );
		// refracted direction t = eta*(0, 0, -1) + (eta*cosI - cosT)*n
		float k = (eta*cosI - cosT) / radius;
		float tx = k * dx;
		float ty = k * dy;
		float tz = -eta + k * z;
		// follow it down to the image plane z = 0
		float s = -z / tz;
		out[0] = cx + dx + s*tx;
		out[1] = cy + dy + s*ty;
	}
}
