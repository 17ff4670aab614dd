package com.elvenia.mobileapp.lib.rtsp;

import com.elvenia.mobileapp.lib.StringUtils;

public class RTSPRequest extends RTSPMessage {
	private int m_iRetryCount = 0;
	private String m_sMethod;
	private String m_sURI;

	// Getters and Setters

	public int RetryCount() {
		return m_iRetryCount;
	}

	public void IncrementRetryCount() {
		m_iRetryCount++;
	}

	public void SetRetryCount(int aCount) {
		m_iRetryCount = aCount;
	}

	public String URI() {
		return m_sURI;
	}

	public String Method() {
		return m_sMethod;
	}

	// Constructor

	/**
	 * @param line
	 *            first line of the message
	 * @return RTSPRequest, or null if the line is not a request line
	 */
	public static RTSPRequest parseMessageLine(String line) {
		RTSPRequest result = null;

		String[] words = StringUtils.GetWords(line);

		if (words.length >= 3) {
			String method = words[0];
			String uri = words[1];
			String version = words[2];
			if (version.startsWith("RTSP/")) {
				result = new RTSPRequest(method, uri);
			}
		}

		return result;
	}

	/**
	 * Formats the message line.
	 * 
	 * @see RTSPMessage#formatMessageLine()
	 */
	@Override
	protected String formatMessageLine() {
		StringBuffer text = new StringBuffer();
		text.append(m_sMethod);
		text.append(' ');
		text.append(m_sURI);
		text.append(' ');
		text.append(RTSP.RTSP_VERSION);

		return text.toString();
	}

	/**
	 * @param aMethod
	 *            request method
	 * @param aUri
	 *            request URI
	 */
	public RTSPRequest(String aMethod, String aUri) {
		super();
		m_sMethod = aMethod;
		m_sURI = aUri;
	}
}
