package com.elvenia.mobileapp.jhlabsfilter;

/**
 * A filter which ripples the image in sine waves: each row moves sideways by xAmplitude *
 * sin(2 pi y / xWavelength), and each column up or down by yAmplitude * sin(2 pi x / yWavelength).
 */
public class RippleFilter extends TransformFilter {

	private float xAmplitude = 5;
	private float yAmplitude = 5;
	private float xWavelength = 16;
	private float yWavelength = 16;

	/** How far, in pixels, rows move sideways. */
	public void setXAmplitude( float xAmplitude ) {
		this.xAmplitude = xAmplitude;
	}

	/** The length, in pixels down the image, of one wave of the sideways motion. */
	public void setXWavelength( float xWavelength ) {
		this.xWavelength = xWavelength;
	}

	/** The length, in pixels across the image, of one wave of the up and down motion. */
	public void setYWavelength( float yWavelength ) {
		this.yWavelength = yWavelength;
	}

	protected void transformInverse( int x, int y, float[] out ) {
		out[0] = x + xAmplitude * (float)Math.sin( 2*Math.PI * y / xWavelength );
		out[1] = y + yAmplitude * (float)Math.sin( 2*Math.PI * x / yWavelength );
	}
}
