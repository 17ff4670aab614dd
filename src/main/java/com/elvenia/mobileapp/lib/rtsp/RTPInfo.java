package com.elvenia.mobileapp.lib.rtsp;

public class RTPInfo {
	private static final String LOG_TAG = SessionDescription.class.getName();
	private static final boolean DEBUG = false;

	// Attributes

	long seq = -1;
	long rtptime = -1;
	String url = null;
	boolean isValid = true;

	// Constructor

	/**
	 * @param rtpInfo
	 *            value of the RTP-Info header
	 */
	public RTPInfo(String rtpInfo) {
		String[] elements = rtpInfo.split(";");
		if (elements.length > 0) {
			for (int i = 0; i < elements.length; i++) {
				if (elements[i].contains("url")) {
					url = extractString(elements[i]);
				} else {
					if (elements[i].contains("seq")) {
						seq = extractLong(elements[i], -1);
					} else if (elements[i].contains("rtptime")) {
						rtptime = extractLong(elements[i], -1);
					}

				}

			}
		}
		if (url == null || seq == -1 || rtptime == -1) {

			isValid = false;
		}
	}

	// Getters and Setters
	/**
	 * @return boolean
	 */
	public boolean isValid() {
		return isValid;
	}

	/**
	 * @return String
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return long
	 */
	public long getRtptime() {
		return rtptime;
	}

	/**
	 * @return long
	 */
	public long getSeq() {
		return seq;
	}

	// Methods

	/**
	 * @param element
	 *            "name=value" element
	 * @param defValue
	 *            value returned when there is no '='
	 * @return long
	 */
	private long extractLong(String element, long defValue) {
		long retValue = defValue;
		int idx = element.indexOf("=");
		if (idx != -1) {
			retValue = Long.valueOf(element.substring(idx + 1));
		}
		return retValue;
	}

	/**
	 * @param element
	 *            "name=value" element
	 * @return String
	 */
	private String extractString(String element) {
		String retValue = null;
		int idx = element.indexOf("=");
		if (idx != -1) {
			retValue = element.substring(idx + 1);
		}
		return retValue;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("url = ").append(url).append(" ");
		out.append("rtptime = ").append(rtptime).append(" ");
		out.append("seq = ").append(seq);
		return out.toString();
	}
}
