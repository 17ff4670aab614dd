/*
 * Holds the parsed fields of one SDP media line plus its own attributes, and defines the line
 * letters and the media, protocol and attribute names that SessionDescription compares against.
 * SessionDescription creates each instance and calls SetMediaType, ParseSessionPorts and
 * ParseProtocol on the space-separated parts of an 'm' line. It then sets the format and control
 * fields directly and stores other 'a' lines through SetAttribute. The getters only read these
 * fields; numeric fields not set by parsing keep Java's default of zero.
 */
package com.elvenia.mobileapp.lib.rtsp;

import com.elvenia.mobileapp.lib.StringUtils;

import java.util.Hashtable;

/**
 * Fields are protected, so SessionDescription in the same package can assign them directly while
 * other callers use the getters.
 */
public class SessionStream
{
	//Media Type enum
	public static int STREAM_MEDIA_TYPE_UNKNOWN    = 0;
	/**
	 * Integer codes stored in m_iStreamMediaType; UNKNOWN is also the result for any unrecognised
	 * media name.
	 */
	public static int STREAM_MEDIA_TYPE_AUDIO      = 1;
	public static int STREAM_MEDIA_TYPE_VIDEO      = 2;
	public static int STREAM_MEDIA_TYPE_DATA       = 3;
	public static int STREAM_MEDIA_TYPE_APPICATION = 4;
	public static int STREAM_MEDIA_TYPE_CONTROL    = 5;

	//protocol type enum
	public static int STREAM_PROTOCOL_UNKNOWN = 0;
	/**
	 * Codes stored in m_iProtocol, chosen by ParseProtocol from the protocol names below.
	 */
	public static int STREAM_PROTOCOL_RTP     = 1;
	public static int STREAM_PROTOCOL_RTPAVP  = 2;
	public static int STREAM_PROTOCOL_RTPAVPTCP = 3;
	public static int STREAM_PROTOCOL_RTSP    = 4;

	//Media type names
	public static String SDP_MediaTypeName_Application = "application";
	public static String SDP_MediaTypeName_Audio       = "audio";
	public static String SDP_MediaTypeName_Data        = "data";
	public static String SDP_MediaTypeName_Video       = "video";
	public static String SDP_MediaTypeName_Control     = "control";

	//Protocol names
	public static String SDP_ProtocolName_Rtp       = "rtp";
	public static String SDP_ProtocolName_RtpAvp    = "rtp/avp";
	public static String SDP_ProtocolName_RtpAvpTcp = "rtp/avp/tcp";
	public static String SDP_ProtocolName_Rtsp      = "rtsp";

	//attribute names
	public static String SDP_AttributeName_RtpMap    = "rtpmap";
	public static String SDP_AttributeName_FmtP      = "fmtp";
	public static String SDP_AttributeName_ControlUri = "control";

	//sdp content type
	public static String SDP_ContentType   = "application/sdp";

	//sdp header names
	public static char SDP_Version      = 'v';
	/**
	 * First characters of SDP lines; parseSDP acts only on name, information, URI, attribute and
	 * media, and ignores lines starting with the others.
	 */
	public static char SDP_Originator   = 'o';
	public static char SDP_Name         = 's';
	public static char SDP_Information  = 'i';
	public static char SDP_InfoURI      = 'u';
	public static char SDP_EmailAddress = 'e';
	public static char SDP_PhoneNumber  = 'p';
	public static char SDP_ConnectionInfo = 'c';
	public static char SDP_BandwidthInfo = 'b';
	public static char SDP_Timezone     = 'z';
	public static char SDP_EncryptionKey = 'k';
	public static char SDP_Attribute    = 'a';
	public static char SDP_MediaStream  = 'm';

	//logging
	private static final String LOG_TAG = SessionStream.class.getName();
	
	//data members
	protected Hashtable<String,String> m_Attributes = null;
	protected int     m_iPort;
	/**
	 * Second number of a port field such as "5000/2"; stays zero when the field has no '/'.
	 */
	protected int     m_iPortCount;
	protected int     m_iProtocol;
	protected int     m_iBitrate;
	protected int     m_iStreamMediaType;
	protected int     m_iRtpPayloadFormat;
	/**
	 * Text after the protocol on the media line, or "-1" when nothing followed.
	 */
	protected String  m_sFormatText;
	protected String  m_sControlUrl;
	
	//public properties
	public final int Port() { return this.m_iPort; }
	public final int PortCount() { return this.m_iPortCount; }
	public final int RTPPayloadFormat() { return this.m_iRtpPayloadFormat; }
	public final int BitRate() { return this.m_iBitrate; }
	public final String FormatText() { return this.m_sFormatText; }
	public final int StreamMediaType() { return this.m_iStreamMediaType; }
	public final int Protocol() { return this.m_iProtocol; }
	public final String ControlUrl() { return this.m_sControlUrl; }
	
	/**
	 * Stores per-stream attributes other than control, rtpmap and fmtp, whose names the caller has
	 * already lowercased. The table is created lazily, and storing an existing key overwrites the
	 * earlier value.
	 */
	public void SetAttribute(String key, String value)
	{
		if (this.m_Attributes == null)
			this.m_Attributes = new Hashtable<String, String>();
		this.m_Attributes.put(key, value);
	}
	public String GetAttribute(String key)
	{
		// No table means no attribute was ever set, so null is returned for any key.
		if (this.m_Attributes == null)
			return null;
		return this.m_Attributes.get(key);
	}

	//parsers
	protected void SetMediaType(int lineNumber, String aValue)
	{
		// Reset first, so any value not in the list leaves the stream UNKNOWN; matching ignores
		// case, so "Video" maps to VIDEO.
		this.m_iStreamMediaType = SessionStream.STREAM_MEDIA_TYPE_UNKNOWN;
		if (aValue.toLowerCase().equals(SDP_MediaTypeName_Application))
			this.m_iStreamMediaType = SessionStream.STREAM_MEDIA_TYPE_APPICATION;
		else if (aValue.toLowerCase().equals(SDP_MediaTypeName_Audio))
			this.m_iStreamMediaType = SessionStream.STREAM_MEDIA_TYPE_AUDIO;
		else if (aValue.toLowerCase().equals(SDP_MediaTypeName_Video))
			this.m_iStreamMediaType = SessionStream.STREAM_MEDIA_TYPE_VIDEO;
		else if (aValue.toLowerCase().equals(SDP_MediaTypeName_Control))
			this.m_iStreamMediaType = SessionStream.STREAM_MEDIA_TYPE_CONTROL;
		else if (aValue.toLowerCase().equals(SDP_MediaTypeName_Data))
			this.m_iStreamMediaType = SessionStream.STREAM_MEDIA_TYPE_DATA;
	}

	protected void ParseSessionPorts(int lineNumber, String aValue)
	{
		// "5000/2" splits into port 5000 and count 2, and the count is only stored when ToInt of
		// it is not -1. A slash at index 0 falls through to the single-number branch.
		if (aValue.indexOf('/') > 0)
		{
			String[] portNumber_Str = StringUtils.Split(aValue, '/');
			if (portNumber_Str.length > 1)
			{
				this.m_iPort = StringUtils.ToInt(portNumber_Str[0]);
				if (StringUtils.ToInt(portNumber_Str[1]) != -1)
					this.m_iPortCount = StringUtils.ToInt(portNumber_Str[1]);
			}
		}
		else
			this.m_iPort = StringUtils.ToInt(aValue);
	}
	protected void ParseProtocol(int lineNumber, String aValue)
	{
		// Lowercased before comparing, so "RTP/AVP" maps to RTPAVP and "RTP/AVP/TCP" to RTPAVPTCP;
		// anything else stays UNKNOWN.
		this.m_iProtocol = SessionStream.STREAM_PROTOCOL_UNKNOWN;
		if (aValue.toLowerCase().equals(SDP_ProtocolName_Rtp))
			this.m_iProtocol = SessionStream.STREAM_PROTOCOL_RTP;
		else if (aValue.toLowerCase().equals(SDP_ProtocolName_RtpAvp))
			this.m_iProtocol = SessionStream.STREAM_PROTOCOL_RTPAVP;
		else if (aValue.toLowerCase().equals(SDP_ProtocolName_RtpAvpTcp))
			this.m_iProtocol = SessionStream.STREAM_PROTOCOL_RTPAVPTCP;
		else if (aValue.toLowerCase().equals(SDP_ProtocolName_Rtsp))
			this.m_iProtocol = SessionStream.STREAM_PROTOCOL_RTSP;
	}
}
