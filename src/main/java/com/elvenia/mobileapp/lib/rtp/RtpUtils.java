/*
 * Converts RTP ticks to nanoseconds: 180,000 ticks at 90,000 Hz give 2,000,000,000.
 */
package com.elvenia.mobileapp.lib.rtp;

public class RtpUtils {

	public static long rtpToMviewTime(long rtpTime,long clockRate) {
		long mviewTime = 1000000000*rtpTime/clockRate;
		return mviewTime;
	}
}
