package com.elvenia.mobileapp.lib.rtsp;

import java.util.Hashtable;

public class RTSP {

	// Constructor
	RTSP() {

	}

	// Constants
	/** Indicate start of RTP embedded within RTSP */
	public static final char RTP_MARKER = '$';
	/** RTSP version value */
	public static final String RTSP_VERSION = "RTSP/1.0";
	/** Boundary between header and values */
	public static final String RTSP_HDR_VALUE_SEPARATOR = ": ";
	/** Carriage return, line feed pair */
	public static final String RTSP_CRLF = "\r\n";
	/** Header termination sequence */
	public static final String RTSP_HDR_TERMINATOR = RTSP_CRLF + RTSP_CRLF;
	/** user agent header */
	public static final String RTSP_USR_AGENT = "User-Agent";
	/** request sequence number */
	public static final String RTSP_SEQUENCE = "CSeq";
	/** session identifier */
	public static final String RTSP_SESSION_ID = "Session";
	/** request authentication method */
	public static final String RTSP_AUTH_METHOD = "Digest";
	/** server authenticate header */
	public static final String RTSP_AUTHENTICATE = "WWW-Authenticate";
	/** server authenticate request */
	public static final String RTSP_AUTHORIZATION = "Authorization";
	/** content type header */
	public static final String RTSP_CONTENTTYPE = "Content-Type";
	/** content length header */
	public static final String RTSP_CONTENTLENGTH = "Content-Length";
	/** rtp info header */
	public static final String RTSP_RTP_INFO = "RTP-Info";
	/** transport details */
	public static final String RTSP_TRANSPORT = "Transport";

	// Method Definitions

	/** describe target RTSP server */
	public static final String MTD_DESCRIBE = "DESCRIBE";
	/** parameter sent by media server */
	public static final String MTD_ANNOUNCE = "ANNOUNCE";
	/** discard metadata object */
	public static final String MTD_DISCARD = "DISCARD";
	/** store metadata object */
	public static final String MTD_SAVE = "SAVE";
	/** setup parameters of stream */
	public static final String MTD_SETUP = "SETUP";
	/** confirm ready to receive stream */
	public static final String MTD_PLAY = "PLAY";
	/** confirm ready to post stream */
	public static final String MTD_RECORD = "RECORD";
	/** model of parameter(s) to be set */
	public static final String MTD_SET_PARAMETER = "SET_PARAMETER";
	/** model to request value of parameter(s) */
	public static final String MTD_GET_PARAMETER = "GET_PARAMETER";
	/** request immediate media server teardown */
	public static final String MTD_TEARDOWN = "TEARDOWN";
	/** notify event arrived */
	public static final String MTD_ARRIVED = "ARRIVED";
	/** notify event has departed */
	public static final String MTD_DEPARTED = "DEPARTED";
	/** snap and send image */
	public static final String MTD_SNAP = "SNAP";

	// Status Codes
	/** Client request is successful */
	public static final String RTSP_OK = "200";
	/** Client requires authentication */
	public static final String UNAUTHORIZED = "401";
	/** Server requests content not available */
	public static final String NOT_FOUND = "404";
	/** Server unable to process request client */
	public static final String BAD_REQUEST = "400";
	/** no response from server */
	public static final String UNKNOWN_RTSP = "0";
	/** per the RTSP standard */
	public static final String METHOD_NOT_VALID_IN_THIS_STATE = "455";
	/** confused by the request */
	public static final String INTRENAL_SERVER_ERROR = "500";
	/** server doesn't implement method */
	public static final String NOT_IMPLEMENTED = "501";

	/**
	 * Hashtable of RTSP status codes and their descriptive texts.
	 */
	private static final Hashtable<Integer, String> _statusCodeMap = new Hashtable<Integer, String>();
	static {
		_statusCodeMap.put(new Integer(0), "UNKNOWN");
		_statusCodeMap.put(new Integer(200), "OK");
		_statusCodeMap.put(new Integer(400), "BAD REQUEST");
		_statusCodeMap.put(new Integer(401), "UNAUTHORIZED");
		_statusCodeMap.put(new Integer(404), "NOT FOUND");
		_statusCodeMap.put(new Integer(455), "METHOD NOT VALID IN THIS STATE");
		_statusCodeMap.put(new Integer(500), "INTERNAL SERVER ERROR");
		_statusCodeMap.put(new Integer(501), "NOT IMPLEMENTED");
	}

	/**
	 * Translates the status code into its normative, human-readable form.
	 * 
	 * @param statusCode
	 *            Status code
	 * @return status text, or null if the code is not known
	 */
	public static String getStatusText(int statusCode) {
		return _statusCodeMap.get(new Integer(statusCode));
	}

	/**
	 * Defines the RTSP status codes.
	 */
	public class Status {

		/** Equivalent to HTTP 200 OK */
		public static final int OK = 200;

		/** Equivalent to HTTP 401 UNAUTHORIZED */
		public static final int UNAUTHORIZED = 401;

		/** Equivalent to HTTP 404 NOT FOUND */
		public static final int NOT_FOUND = 404;

		/** Equivalent to HTTP 400 BAD REQUEST */
		public static final int BAD_REQUEST = 400;

		/** Method not valid in this state */
		public static final int METHOD_NOT_VALID_IN_THIS_STATE = 455;

		/** Equivalent to HTTP 500 INTERNAL SERVER ERROR */
		public static final int INTERNAL_SERVER_ERROR = 500;

		/** Equivalent to HTTP 501 NOT_IMPLEMENTED */
		public static final int NOT_IMPLEMENTED = 501;

		/** Internal element! */
		public static final int UNKNOWN = 0;
	}
}
