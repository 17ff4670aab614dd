/*
 * Base for RTSP requests and responses, holding headers, CSeq, content type and length, and an
 * optional body. parse turns received text into the right subclass and copies its header lines in.
 * format works the other way and produces header text followed by the raw body bytes. Headers are
 * kept in a map from name to a list of values. AddHeader also appends each line to a separate text
 * buffer that GetHdrStr returns.
 */
package com.elvenia.mobileapp.lib.rtsp;

import com.elvenia.mobileapp.lib.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public abstract class RTSPMessage {
	public static final int RTSP_DEFAULT_PORT = 554;
	public static final int RTSP_MAX_REQUEST_SIZE = 2048;
	public static final String CRLF = "\r\n"; // Terminator

	/**
	 * Keys are stored exactly as given, so lookups are case-sensitive. setHeader adds to a name's
	 * list, while AddHeader replaces the whole list.
	 */
	private HashMap<String, Vector<String>> m_Headers = new HashMap<String, Vector<String>>();
	protected StringBuffer m_Message = new StringBuffer();
	protected StringBuffer m_HeaderStr = new StringBuffer();
	protected int m_iContentLength;
	protected int m_iSequence;
	protected String m_sContentType = "";
	/**
	 * Stays null until one of the setBody methods runs; format only writes the body and its
	 * content headers when this is set.
	 */
	protected byte m_Body[];

	// Methods

	protected abstract String formatMessageLine();

	public String Format() {
		return "";
	}

	// Parsing

	public static RTSPMessage parse(byte[] aBuffer, int aOffset, int aLength) {
		String MethodStr = StringUtils.DecodeUtf8( aBuffer, aOffset, aLength );
		String[] Lines = StringUtils.GetLines(MethodStr);

		RTSPMessage newMessage;

		String firstLine = Lines[0];

		// The status-line parser is tried first because it only needs an "RTSP/" prefix. If
		// neither parser accepts the first line, the result is null and the header lines are
		// skipped.
		newMessage = RTSPResponse.parseMessageLine(firstLine);
		if (newMessage == null) {
			newMessage = RTSPRequest.parseMessageLine(firstLine);
		}

		if (newMessage != null) {
			for (int i = 1; i < Lines.length; i++) {
				String thisLine = Lines[i].trim();
				// The split is at the first colon only, so a value that itself contains colons is
				// kept whole.
				int splitPos = thisLine.indexOf(':');
				if (splitPos != -1) {
					String name = thisLine.substring(0, splitPos).trim();
					String value = thisLine.substring(splitPos + 1).trim();
					newMessage.setHeader(name, value);

					// The lowercased name is used only to match the three known headers, so the
					// header stays stored under its original spelling.
					name = name.toLowerCase();

					if (name.equals("cseq")) {
						// A non-numeric CSeq or Content-Length value makes Integer.parseInt throw
						// NumberFormatException out of parse.
						newMessage.setSequence(Integer.parseInt(value));
					} else if (name.equals("content-length")) {
						newMessage.setContentLength(Integer.parseInt(value));
					} else if (name.equals("content-type")) {
						newMessage.setContentType(value);
					}
				}
			}
		}

		return newMessage;
	}

	/**
	 * Calling this twice with the same key leaves one value in the map but two lines in the text
	 * buffer.
	 */
	public void AddHeader(String aKey, String aValue) {

		Vector<String> vvalue = new Vector<String>();
		vvalue.add(aValue);
		m_Headers.put(aKey, vvalue);
		m_HeaderStr.append(aKey);
		m_HeaderStr.append(RTSP.RTSP_HDR_VALUE_SEPARATOR);
		m_HeaderStr.append(aValue);
		m_HeaderStr.append(CRLF);
	}

	protected String GetHdrStr() {
		return m_HeaderStr.toString();
	}

	public Vector<String> GetHeaderValue(String Header) {
		return m_Headers.get(Header);
	}

	public int Sequence() {
		return m_iSequence;
	}

	/**
	 * Besides storing the number, this writes CSeq, Content-Length and Content-Type through
	 * AddHeader using the current length and type, so those must be set first. setSequence only
	 * stores the field.
	 */
	public void SetSequence(int aValue) {
		m_iSequence = aValue;

		this.AddHeader(RTSP.RTSP_SEQUENCE, StringUtils.ToString(aValue));
		AddHeader(RTSP.RTSP_CONTENTLENGTH, StringUtils.ToString(m_iContentLength));
		AddHeader(RTSP.RTSP_CONTENTTYPE, m_sContentType);
	}

	public String Content_Type() {
		return m_sContentType;
	}

	public void SetContent_Type(String aContentType) {
		m_sContentType = aContentType;
	}

	/**
	 * Requires a body to have been set first, because m_Body starts as null.
	 */
	public int GetLength() {
		return m_Body.length;
	}

	/**
	 * Example: with a content length of 100, a first call with len 60 and body_pos 0 allocates the
	 * array and fills bytes 0..59. A second call with len 40 and body_pos 60 keeps that array and
	 * fills bytes 60..99.
	 */
	public void setBody(byte[] aValue, int pos, int body_pos, int len) {
		if (m_iContentLength > 0) {
			// A body split at the ring buffer end comes in two calls; the second keeps the first part.
			if (m_Body == null || body_pos == 0)
				m_Body = new byte[m_iContentLength];
			if (len < m_iContentLength) {
				System.arraycopy(aValue, pos, m_Body, body_pos, len);
			} else {
				// When len is at least the content length, exactly contentLength bytes are copied
				// from pos to the start of the array, and body_pos is ignored.
				System.arraycopy(aValue, pos, m_Body, 0, m_iContentLength);
			}
		}
	}

	public String MessageBytes() {
		return m_Message.toString();
	}

	public RTSPMessage() {

	}

	/**
	 * Repeated names collect their values in arrival order; format later writes one line per
	 * value.
	 */
	public void setHeader(String name, String value) {
		Vector<String> vvalue = m_Headers.get(name);
		if (vvalue == null) {
			vvalue = new Vector<String>();
			vvalue.add(value);
			m_Headers.put(name, vvalue);
		} else {
			vvalue.add(value);
		}
	}

	// Getters and Setters
	public Vector<String> getHeader(String headerName) {
		return m_Headers.get(headerName);
	}

	public boolean hasHeader(String headerName) {
		return m_Headers.containsKey(headerName);
	}

	public void setSequence(int aValue) {
		m_iSequence = aValue;
	}

	public String contentType() {
		return m_sContentType;
	}

	public void setContentType(String aContentType) {
		m_sContentType = aContentType;
	}

	public byte[] body() {
		return m_Body;
	}

	public int setContentLength(int length) {
		m_iContentLength = length;
		return length;
	}

	public int contentLength() {
		return m_iContentLength;
	}

	/**
	 * The given array is kept as the body, and the content length is taken from its size.
	 */
	public void setBody(String contentType, byte[] body) {
		m_sContentType = contentType;
		m_iContentLength = body.length;
		m_Body = body;		
	}

	/**
	 * Formats the RTSP message into a byte array suitable for transfer over a transport protocol.
	 * 
	 * @return formatted message
	 */
	public byte[] format() {
		StringBuffer text = new StringBuffer();
		byte[] formattedPackage;

		// Origin line
		text.append(formatMessageLine());
		text.append(RTSP.RTSP_CRLF);

		// CSeq is always written from the field, even when it is still 0.
		writeHeader(text, RTSP.RTSP_SEQUENCE, m_iSequence);

		// Here the content headers are computed from the actual body, so they always match the
		// bytes that are appended later.
		if (m_Body != null) {
			writeHeader(text, RTSP.RTSP_CONTENTLENGTH, m_Body.length);
			writeHeader(text, RTSP.RTSP_CONTENTTYPE, m_sContentType);
		}

		// other headers
		Iterator<String> iter = m_Headers.keySet().iterator();
		while (iter.hasNext()) {
			String str = iter.next();
			// Headers written above are skipped case-insensitively so they do not appear twice.
			// Stored content headers are written as-is only when there is no body.
			if (str.equalsIgnoreCase(RTSP.RTSP_SEQUENCE)
					|| (m_Body != null && (str.equalsIgnoreCase(RTSP.RTSP_CONTENTLENGTH)
							|| str.equalsIgnoreCase(RTSP.RTSP_CONTENTTYPE)))) {
				continue;
			}
			Vector<String> values = m_Headers.get(str);
			for (int n = 0; n < values.size(); n++) {
				writeHeader(text, str, values.elementAt(n));
			}
		}

		// This line is the blank line which terminates the headers
		text.append(RTSP.RTSP_CRLF);

		try {
			formattedPackage = text.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset if UTF-8 is reported as unsupported.
			formattedPackage = text.toString().getBytes();
		}

		// The body bytes follow the blank line directly, so the receiver relies on Content-Length
		// to find where the message ends.
		if (m_Body != null) {
			int cbHeader = formattedPackage.length;
			byte[] withBody = new byte[cbHeader + m_Body.length];

			System.arraycopy(formattedPackage, 0, withBody, 0, cbHeader);
			System.arraycopy(m_Body, 0, withBody, cbHeader, m_Body.length);

			formattedPackage = withBody;
		}

		return formattedPackage;
	}

	public void writeHeader(StringBuffer text, String name, int value) {
		writeHeader(text, name, Integer.toString(value));
	}

	public void writeHeader(StringBuffer text, String name, String value) {
		text.append(name);
		text.append(RTSP.RTSP_HDR_VALUE_SEPARATOR);
		text.append(value);
		text.append(RTSP.RTSP_CRLF);
	}
} // End of Class RTSPMessage
