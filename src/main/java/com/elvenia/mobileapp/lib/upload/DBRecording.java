package com.elvenia.mobileapp.lib.upload;

/**
 * A row of the recording table: one media file. mediaType: 0 mp4, 1 wav, 2 jpg.
 */
public class DBRecording {
	public String starttime = "";
	public String filename = "";
	public String endtime = "";
	public long filesize;
	public int fragemented;
	public String fragementfiles = "";
	public int mediaType;
	public int metadata = -1;
}
