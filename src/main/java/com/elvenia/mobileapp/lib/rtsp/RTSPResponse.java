/*
 * Represents an RTSP response and classifies incoming messages. parseMessageLine builds a response
 * from a status line for RTSPMessage.parse. The string constructor reads a whole text message and
 * sorts it into a status or event type through IsValidResponse. Descriptive status text comes from
 * RTSP.getStatusText, and formatMessageLine writes it back out.
 */
package com.elvenia.mobileapp.lib.rtsp;

import com.elvenia.mobileapp.lib.StringUtils;

public class RTSPResponse extends RTSPMessage {
	public static final int InvalidResponse = -1;
	public static final int UnknownResponse = 0;
	public static final int BadRequest = 400;
	public static final int RTSP_OK = 200;
	public static final int AuthenRequired = 401;
	public static final int NotFound = 404;
	public static final int MethodNotValid_in_this_State = 455;
	public static final int ServerError = 500;
	public static final int NotImplemented = 501;

	/**
	 * Event markers for messages whose first word is ARRIVED, DEPARTED or SNAP. They share
	 * m_ResponseType with status codes, and their small values do not clash with those codes.
	 */
	public static final int RTSP_ARRIVAL = 1;
	public static final int RTSP_DEPATURE = 2;
	public static final int RTSP_SNAP = 3;

	private int m_iStatus = 0;
	private String m_sDescriptiveText;
	private int m_ResponseType;

	// Constructor
	/**
	 * @param line
	 *            first line of the message
	 * @return RTSPResponse, or null if the line is not a status line
	 */
	public static RTSPResponse parseMessageLine(String line) {
		RTSPResponse result = null;

		// Example: for "RTSP/1.0 200 OK" the first space is at index 8, so the three characters
		// from index 9 to 11 give 200. The line must have at least three characters after that
		// space.
		if (line.startsWith("RTSP/")) {
			// It's this sort of message
			// VERSION XXX DESCRIPTION

			int endOfVersion = line.indexOf(' ');
			int statusCode = Integer.parseInt(line.substring(endOfVersion + 1, endOfVersion + 4));
			result = new RTSPResponse(statusCode);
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
		text.append(RTSP.RTSP_VERSION);
		text.append(' ');
		text.append(Integer.toString(m_iStatus));
		// getStatusText returns null for codes missing from its table, so for example 302 is
		// written as "RTSP/1.0 302" with no text.
		if (m_sDescriptiveText != null) {
			text.append(' ');
			text.append(m_sDescriptiveText);
		}

		return text.toString();
	}

	public int statusCode() {
		return m_iStatus;
	}

	public void SetStatusCode(int aStatusCode) {
		m_iStatus = aStatusCode;
		m_sDescriptiveText = RTSP.getStatusText(m_iStatus);
	}

	/**
	 * Status 0 maps to the text "UNKNOWN" in RTSP's table.
	 */
	public RTSPResponse() {
		m_iStatus = UnknownResponse;
		m_sDescriptiveText = RTSP.getStatusText(m_iStatus);
		m_iContentLength = 0;
	}

	/**
	 * @param statusCode
	 *            RTSP status code
	 */
	private RTSPResponse(int statusCode) {
		super();
		m_iStatus = statusCode;
		m_sDescriptiveText = RTSP.getStatusText(m_iStatus);
	}

	/**
	 * Fewer than two lines marks the message invalid and reads no headers. Otherwise every later
	 * line is split into a pair and added as a header.
	 */
	public RTSPResponse(String aResponse) {
		String[] Lines = StringUtils.GetLines(aResponse);
		if (Lines.length < 2) {
			m_ResponseType = InvalidResponse;
		} else if (IsValidResponse(Lines[0])) {
			for (int i = 1; i < Lines.length; i++) {
				String[] pair = StringUtils.GetPair(Lines[i]);
				this.AddHeader(pair[0], pair[1]);

				// These names are matched case-sensitively, unlike in RTSPMessage.parse.
				// SetSequence also records a Content-Length header from the current length; a
				// later Content-Length line replaces it.
				if (pair[0].compareTo(RTSP.RTSP_SEQUENCE) == 0)
					SetSequence(Integer.parseInt(pair[1]));
				else if (pair[0].compareTo(RTSP.RTSP_CONTENTLENGTH) == 0)
					setContentLength(Integer.parseInt(pair[1]));
			}
		}
	}

	/**
	 * Returns true whenever the first line has at least two words, even when the type ends up as
	 * UnknownResponse. Only 200 and 401 are recognised as status codes.
	 */
	private boolean IsValidResponse(String FirstLine) {
		boolean ret = false;

		String[] Words = StringUtils.GetWords(FirstLine);
		if (Words.length < 2) {
			m_ResponseType = InvalidResponse;
		} else {
			if (Words[0].compareTo(RTSP.RTSP_VERSION) == 0) {
				if (Words[1].compareTo("401") == 0)
					m_ResponseType = AuthenRequired;
				else if (Words[1].compareTo("200") == 0)
					m_ResponseType = RTSP_OK;
				else
					m_ResponseType = UnknownResponse;
			} else if (Words[0].compareTo("ARRIVED") == 0) {
				m_ResponseType = RTSP_ARRIVAL;
			} else if (Words[0].compareTo("DEPARTED") == 0) {
				m_ResponseType = RTSP_DEPATURE;
			} else if (Words[0].compareTo("SNAP") == 0) {
				m_ResponseType = RTSP_SNAP;
			} else {
				m_ResponseType = UnknownResponse;
			}

			ret = true;
		}
		return ret;
	}

	public int GetResponseType() {
		return m_ResponseType;
	}

	public int ContentLength() {
		return m_iContentLength;
	}

	/**
	 * The body is first encoded as UTF-8 and its length is set. Then setBody with offset 0
	 * allocates a new array and copies the whole body. Any exception is caught and ignored.
	 */
	public void SetResponseBody(String aMsgBody) {
		try {
			byte[] body = aMsgBody.getBytes("UTF-8");
			setContentLength(body.length);
			setBody( body, 0, 0, body.length );
		} catch (Exception ex) {

		}
	}
}
