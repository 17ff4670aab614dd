/*
 * Looks up RTP session information for a stream by its index.
 */
package com.elvenia.mobileapp.lib.rtp;

import com.elvenia.mobileapp.lib.rtsp.RTPInfo;

public interface IRTPInfoProvider {
	RTPInfo getRtpInfo(int streamIndex);
}
