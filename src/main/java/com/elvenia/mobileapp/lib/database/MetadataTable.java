/*
 * Defines the metadata table's name, its column names and its creation SQL. It also provides
 * static onCreate and onUpgrade hooks that the database helper calls. An upgrade drops the table
 * and recreates it empty, so every stored row is lost on any version change.
 */
package com.elvenia.mobileapp.lib.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MetadataTable {

	public static final String METADATA_TABLE = "mviewMetadata";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_EVIDENCE = "evidence";
	public static final String COLUMN_LOCATION = "location";
	public static final String COLUMN_SUBURB = "suburb";
	public static final String COLUMN_CATEGORIES_ID = "categories";
	public static final String COLUMN_TAGS = "tags";
	public static final String COLUMN_DESCRIPTION = "description";
	
	/**
	 * location, suburb, description and tags are declared not null, so inserts must supply them.
	 * evidence and categories are plain integers with no foreign-key constraint.
	 */
	private static final String DATABASE_CREATE =
			"create table " + METADATA_TABLE + "(" +
			COLUMN_ID + " integer primary key autoincrement, " +
			COLUMN_EVIDENCE + " integer, " +
			COLUMN_LOCATION + " text not null, " +
			COLUMN_SUBURB + " text not null, " +
			COLUMN_CATEGORIES_ID + " integer, " +
			COLUMN_DESCRIPTION + " text not null, " +
			COLUMN_TAGS + " text not null " +
			");";
	
	public int categoriesId;
	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(RecordingTable.class.getName(), "Upgrading database from version " + oldVersion
				+ " to " + newVersion + ", which will destroy all old data");
		// IF EXISTS lets the upgrade proceed even when the table was never created.
		database.execSQL("DROP TABLE IF EXISTS " + METADATA_TABLE);
		onCreate(database);
	}
	
}
