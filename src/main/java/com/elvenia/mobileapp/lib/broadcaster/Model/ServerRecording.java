/*
 * Plain holder for a recording's start and end times plus two integer fields that start at -1.
 */
package com.elvenia.mobileapp.lib.broadcaster.Model;

import java.util.Date;

public class ServerRecording
	{
		public Date startTime;
		public Date endTime;
		
		public int recId0 = -1;
		public int recId1 = -1;
		
		public ServerRecording()
		{
		}
	}
