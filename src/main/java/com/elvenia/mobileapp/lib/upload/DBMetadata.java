package com.elvenia.mobileapp.lib.upload;

/**
 * A row of the metadata table: what the user says of a recording.
 */
public class DBMetadata {
	public int evidence;
	public String location = "";
	public String suburb = "";
	public int categoriesId;
	public String tags = "";
	public String description = "";
}
