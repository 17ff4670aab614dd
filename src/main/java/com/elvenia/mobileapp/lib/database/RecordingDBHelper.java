/*
 * Opens mviewRecordingDB.db at version 1 through SQLiteOpenHelper. On first open it creates the
 * session, recording and metadata tables in that order, and it passes upgrades to each table's
 * static hook in the same order.
 */
package com.elvenia.mobileapp.lib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordingDBHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "mviewRecordingDB.db";
	
	/**
	 * Raising this value makes the next open run onUpgrade, which wipes every table.
	 */
	private static final int DATABASE_VERSION = 1;

	public RecordingDBHelper(Context context)
	{
		// Passing null as the cursor factory selects the default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		RecordingSessionTable.onCreate(db);
		RecordingTable.onCreate(db);
		MetadataTable.onCreate(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		RecordingSessionTable.onUpgrade(db, oldVersion, newVersion);
		RecordingTable.onUpgrade(db, oldVersion, newVersion);
		MetadataTable.onUpgrade(db, oldVersion, newVersion);
	}

}
