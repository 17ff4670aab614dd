/*
 * Holds one RTP payload format: a numeric payload id, clock rate and encoding name, all fixed by
 * the constructor, plus a parameter table that starts empty and is filled through the same table
 * object that getParameter returns.
 */
package com.elvenia.mobileapp.lib.rtsp;

import java.util.Hashtable;

//
//  Class RTPPayloadFormat
//
public class RTPPayloadFormat {
	protected int m_iId;
	protected int m_iClockRate;
	protected String m_sEncoding;
	protected Hashtable<String, String> m_Parameters;
	
	///////////////////////////////////////////////////////////
	
	public RTPPayloadFormat(int aId, int aClockRate, String aEncoding) {
	    m_iId = aId;
	    m_iClockRate = aClockRate;
	    m_sEncoding = aEncoding;
	    m_Parameters = new Hashtable<String, String>();
	}
	//////////////////////////////////////////////////////
	
	public int ID() {
		return m_iId;
	}

	public int ClockRate() {
		return m_iClockRate;
	}

	public String Encoding() {
		return m_sEncoding;
	}
    
	public Hashtable<String, String> getParameter() {
		return m_Parameters;
	}
}
