package com.elvenia.mobileapp.lib.upload;

/**
 * A row of the recording session table: what is uploaded together. wificam: 1 Pro camera,
 * 2 Firecam, 3 phone recording, 4 queued for upload.
 */
public class DBRecordingSession {
	public String starttime = "";
	public long duration;
	public long size;
	public String mediafiles = "";
	public String gpsfiles = "";
	public String mediafilesuploaded = "";
	public String gpsfilesuploaded = "";
	public int wificam;
	public String broadcastid = "";
	public String sessionid = "";
	public String userid = "";
	public String MACId = "";
	public String metadataXML = "";
	public int metadataId = -1;
}
