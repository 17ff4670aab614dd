/*
 * Holds the values RTPTransport checks before passing a sender report on for sync: the extended
 * base and last RTP times, a base time, the clock rate and the report itself.
 */
package com.elvenia.mobileapp.lib.rtp;

public class RtpStreamSyncInfo{
	
	long extBaseRtpTime;
	long baseTime;
	/**
	 * Ticks per second, which also serves as the one-second limit on how far a report may lead
	 * extLastRtpTime.
	 */
	long clockRate;
	long extLastRtpTime;
	RTCPSenderReport senderReport;
	
	
	
	public long getExtBaseRtpTime() {
		return extBaseRtpTime;
	}
	public void setExtBaseRtpTime(long extBaseRtpTime) {
		this.extBaseRtpTime = extBaseRtpTime;
	}
	public long getBaseTime() {
		return baseTime;
	}
	public void setBaseTime(long baseTime) {
		this.baseTime = baseTime;
	}
	public long getClockRate() {
		return clockRate;
	}
	public void setClockRate(long clockRate) {
		this.clockRate = clockRate;
	}
	public long getExtLastRtpTime() {
		return extLastRtpTime;
	}
	public void setExtLastRtpTime(long extLastRtpTime) {
		this.extLastRtpTime = extLastRtpTime;
	}
	public RTCPSenderReport getSenderReport() {
		return senderReport;
	}
	public void setSenderReport(RTCPSenderReport senderReport) {
		this.senderReport = senderReport;
	}
	
	

}
