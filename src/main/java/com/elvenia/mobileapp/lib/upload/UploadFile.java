/*
 * Display fields for one recording row in the upload list.
 */
package com.elvenia.mobileapp.lib.upload;

public class UploadFile
{
	public int type;
	public String size;
	public String duration;
	public String startTime;
	
	public UploadFile(){}
}
