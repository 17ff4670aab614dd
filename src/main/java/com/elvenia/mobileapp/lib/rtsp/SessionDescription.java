/*
 * Parses an SDP text body into session-level fields, a list of media streams and one shared table
 * of RTP payload formats keyed by payload number. The constructor runs parseSDP, which walks the
 * lines in order and dispatches on the first character: 's', 'i' and 'u' fill the session strings,
 * 'm' starts a new SessionStream, and 'a' lines go to the session or to the most recent stream.
 * rtpmap and fmtp attributes always land in the shared format table, whichever stream they follow.
 * An fmtp only takes effect after the rtpmap for the same payload number has been seen. The Find
 * and Get methods read the results afterwards.
 */
package com.elvenia.mobileapp.lib.rtsp;

import com.elvenia.mobileapp.lib.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

public class SessionDescription
{
	//data members
	public Vector<SessionStream> m_SessionStreams = null;
	/**
	 * Session-level attributes other than rtpmap and fmtp, created on the first one seen; stays
	 * null if there are none.
	 */
	private Hashtable<String, String>  m_Attributes = null;
	/**
	 * Maps payload number to format, filled from the rtpmap lines of every stream; null until the
	 * first well-formed rtpmap.
	 */
	public Hashtable<Integer,RTPPayloadFormat> m_RtpFormatMap = null;
	public String           m_sInfo;
	public String           m_sInfoUri;
	public String           m_sName;

	//logging
	private static final String LOG_TAG = SessionDescription.class.getName();

	//constructors
	public SessionDescription(String aResponseBody)
	{
		parseSDP(aResponseBody);
	}
	
	//public properties
	public SessionStream FindStreamByType(int aStreamType)
	{
		// Linear scan in stream order, so when several streams share a media type the first one
		// listed in the SDP wins.
		SessionStream oStream = null;
		for (int i = 0; i < this.m_SessionStreams.size(); i++)
		{
			oStream = this.m_SessionStreams.elementAt(i);
			if (oStream.m_iStreamMediaType == aStreamType)
				return oStream;
		}
		return null;		
	}
	public SessionStream FindStreamByTypeAndFormat(int aStreamType, int format)
	{
		SessionStream oStream = null;
		for (int i = 0; i < this.m_SessionStreams.size(); i++)
		{
			oStream = this.m_SessionStreams.elementAt(i);
			// Matching also on payload number lets a caller pick, for example, the video stream
			// with format 96 out of two video streams.
			if ((oStream.m_iStreamMediaType == aStreamType) && (oStream.RTPPayloadFormat() == format))
				return oStream;
		}
		return null;		
	}
	public RTPPayloadFormat GetPayloadFormatByID(int aformatID)
	{
		//no rtpmap lines were parsed
		if (this.m_RtpFormatMap == null)
			return null;
		// Checked with containsKey first, so an unknown ID returns null without relying on what
		// get gives.
		if (this.m_RtpFormatMap.containsKey(new Integer(aformatID)) == false)
			return null;
		return this.m_RtpFormatMap.get(new Integer(aformatID));
	}

	//parsers
	private void parseSDP(String aResponseBody)
	{
		int lineNumber = 0;
		SessionStream currentStream = null;		
		String[] sdpLines = StringUtils.GetLines(aResponseBody);  
		for(int i = 0; i < sdpLines.length; i++)
		{
			String line = sdpLines[i];
			// Lines shorter than three characters cannot hold a letter, '=' and a value, so they
			// are skipped and not counted in lineNumber.
			if (line.length() < 3)
				continue;
			lineNumber++;
			char lineName = line.charAt(0);
			// Drops the letter and the '=', so "s=Stream" yields "Stream".
			String lineValue = line.substring(2);
			if (lineName == SessionStream.SDP_Name)
				this.m_sName = lineValue;
			else if (lineName == SessionStream.SDP_Information)
				this.m_sInfo = lineValue;
			else if (lineName == SessionStream.SDP_InfoURI)
				this.m_sInfoUri = lineValue;
			else if (lineName == SessionStream.SDP_MediaStream)
			{
				// currentStream is replaced even when parsing returns null, so attributes after a
				// malformed 'm' line are treated as session attributes.
				currentStream = ParseSessionMediaStream(lineNumber, lineValue);
				if (currentStream != null)
				{
					if (this.m_SessionStreams == null)
						this.m_SessionStreams = new Vector<SessionStream>();
					this.m_SessionStreams.addElement(currentStream);
				}
			}
			else if (lineName == SessionStream.SDP_Attribute)
			{
				if (currentStream == null)
					ParseSessionAttribute(lineNumber, lineValue);
				else
					ParseSessionStreamAttribute(currentStream, lineNumber, lineValue);
			}
		}
	}
	
	private void ParseSessionStreamAttribute(SessionStream aCurrentStream, int lineNumber, String lineValue)
	{
		String name = "";
		String value = "";
		// A colon at index 2 or later splits "control:trackID=1" into a name and a trimmed value;
		// with no such colon the whole text is the name and the value is empty.
		if (lineValue.indexOf(':') > 1)
		{
			String[] pairs = StringUtils.GetPair(lineValue);
			// Names are lowercased here, so "Control" or "RTPMAP" still match the constants.
			name = pairs[0].toLowerCase();
			value = pairs[1].trim();
		}
		else
		{
			name = lineValue.toLowerCase();
			value = "";
		}

		if (name.equals(SessionStream.SDP_AttributeName_ControlUri))
			aCurrentStream.m_sControlUrl = value;
		else if (name.equals(SessionStream.SDP_AttributeName_RtpMap))
			ParseSdpRtpMapAttribute(lineNumber, value);
		else if (name.equals(SessionStream.SDP_AttributeName_FmtP))
			ParseSdpFormatPropAttribute(lineNumber, value);
		else
			aCurrentStream.SetAttribute(name, value);
	}
	
	private void ParseSessionAttribute(int lineNumber, String lineValue)
	{
		String name = "";
		String value = "";
		if (lineValue.indexOf(':') > 1)
		{
			String[] pairs = StringUtils.GetPair(lineValue);
			// The name is kept as written, so only the exact lower-case "rtpmap" and "fmtp" are
			// routed to the format parsers.
			name = pairs[0];
			value = pairs[1].trim();
		}
		else
		{
			name = lineValue;
			value = "";
		}
		
		if (name.equals(SessionStream.SDP_AttributeName_RtpMap))
			ParseSdpRtpMapAttribute(lineNumber, value);
		else if (name.equals(SessionStream.SDP_AttributeName_FmtP))
			ParseSdpFormatPropAttribute(lineNumber, value);
		else
		{
			if (this.m_Attributes == null)
				this.m_Attributes = new Hashtable<String, String>();
			this.m_Attributes.put(name, value);
		}
	}
	
	/**
	 * Handles "96 profile-level-id=42;packetization-mode=1": the number before the first space
	 * selects the format, and the rest becomes its parameter table, replacing any earlier one. The
	 * line is dropped if no rtpmap has defined that number yet.
	 */
	private void ParseSdpFormatPropAttribute(int lineNumber, String lineValue)
	{
		int idx = lineValue.indexOf(' ');
		if (idx < 0)
			return;
		int fmtID = StringUtils.ToInt(lineValue.substring(0,idx));
		idx++;
		Hashtable<String, String> pairs = BuildStringMap(lineValue.substring(idx), ';', '=');
		if (this.m_RtpFormatMap != null && this.m_RtpFormatMap.containsKey(new Integer(fmtID)))
		{
			RTPPayloadFormat oPayloadFormat = m_RtpFormatMap.get(new Integer(fmtID));
			oPayloadFormat.m_Parameters = pairs;
		}
	}
	
	private Hashtable<String, String> BuildStringMap(String binString, char ItemDelim, char Valuedelim)
	{
		Hashtable<String, String> result = new Hashtable<String, String>();
		int idx;
		String name;
		String value;
		String[] Items = StringUtils.Split(binString, ItemDelim);
		// When Split yields no items, the whole string is treated as one item, split at the first
		// value delimiter.
		if (Items.length == 0)
		{
			idx = binString.indexOf(Valuedelim);
			if (idx < 0)
				result.put(binString, "");
			else
			{
				name = binString.substring(0, idx);
				value = binString.substring(idx + 1);
				result.put(name,value);
			}
		}

		for(int i = 0; i < Items.length; i++)
		{
			// Only the first delimiter splits, so "config=ab=cd" gives name "config" and value
			// "ab=cd"; a repeated name keeps the last value.
			idx = Items[i].indexOf(Valuedelim);
			if (idx < 0)
				result.put(Items[i], "");
			else
			{
				name = Items[i].substring(0, idx);
				value = Items[i].substring(idx + 1);
				result.put(name,value);
			}
		}
		return result;
	}
	
	/**
	 * Reads "payload encoding/clock[/params]": for "97 MPEG4-GENERIC/44100/2" that gives ID 97,
	 * encoding "MPEG4-GENERIC" and clock rate 44100, and the trailing channel count is ignored. A
	 * missing space or '/' leaves the table unchanged.
	 */
	private void ParseSdpRtpMapAttribute(int lineNumber, String lineValue)
	{
		int idx = lineValue.indexOf(' ');
		if (idx < 0)
			return;

		String ClockRateStr;
		int formatID = StringUtils.ToInt(lineValue.substring(0,idx));
		idx++;
		int idx2 = lineValue.indexOf('/', idx);
		if (idx2 < 0)
			return;
		
		String encoding = lineValue.substring(idx,idx2);
		idx = idx2 + 1;
		idx2 = lineValue.indexOf('/',idx);
		if (idx2 < 0)
			ClockRateStr = lineValue.substring(idx);
		else 
			ClockRateStr = lineValue.substring(idx,idx2);

		int ClockRate = StringUtils.ToInt(ClockRateStr);
		if (this.m_RtpFormatMap == null)
			this.m_RtpFormatMap = new Hashtable<Integer, RTPPayloadFormat>();
		
		RTPPayloadFormat emptyFormat = new RTPPayloadFormat(formatID, ClockRate, encoding);
		// A later rtpmap with the same ID replaces the earlier format, including any parameters an
		// fmtp had attached.
		this.m_RtpFormatMap.put(new Integer(formatID),emptyFormat );
	}

	/**
	 * Splits "video 0 RTP/AVP 96" at spaces into media type, port field, protocol and format text
	 * "96", which then becomes the payload number.
	 */
	private SessionStream ParseSessionMediaStream(int lineNumber, String lineValue)
	{
		int idx = lineValue.indexOf(' ');
		if (idx < 0)
			return null;

		SessionStream newStream = new SessionStream();
		newStream.SetMediaType(lineNumber, lineValue.substring(0, idx));
		idx++;
		int idx2 = lineValue.indexOf(' ', idx);
		newStream.ParseSessionPorts(lineNumber, lineValue.substring(idx,idx2));
		idx = idx2 + 1;
		idx2 = lineValue.indexOf(' ', idx);
		newStream.ParseProtocol(lineNumber, lineValue.substring(idx,idx2));		
		idx = idx2 + 1;
		// When nothing follows the protocol, the format text is set to "-1".
		if (idx < lineValue.length())
			newStream.m_sFormatText = lineValue.substring(idx);
		else
			newStream.m_sFormatText = "-1";
		
		// Application streams keep payload -1 because their format field is not read as a number;
		// for other streams a parse exception is swallowed and -1 remains.
		newStream.m_iRtpPayloadFormat = -1;
		if (newStream.StreamMediaType() != SessionStream.STREAM_MEDIA_TYPE_APPICATION)
		{
			try
			{
				newStream.m_iRtpPayloadFormat = StringUtils.ToInt(newStream.m_sFormatText);
			}
			catch (Exception e)
			{
				
			}
		}
		
		return newStream;
	}
}
