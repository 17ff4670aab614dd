/*
 * Defines the recording table's name, column names and schema, and creates it, or drops and
 * recreates it, on the database it is given. RecordingDatabase reads and writes recordings through
 * these constants, so each name must match the create statement. An upgrade discards all stored
 * recordings.
 */
package com.elvenia.mobileapp.lib.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class RecordingTable 
{
    public static final String RECORDING_TABLE = "mviewRecording";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_STARTTIME = "starttime";
    public static final String COLUMN_FILENAME = "filename";
    public static final String COLUMN_FILESIZE = "filesize";
    public static final String COLUMN_ENDTIME = "endtime";
    public static final String COLUMN_FRAGMENTED = "fragemented";
    public static final String COLUMN_FRAGMENTFILES = "fragementfiles";
    public static final String COLUMN_METADATA_ID = "metadata";
    public static final String COLUMN_MEDIA_TYPE = "mediatype";

    /**
     * _id autoincrements and is the id that session mediafiles lists refer to; starttime,
     * filename, endtime and fragementfiles are not null, so a recording without fragments still
     * needs a string, such as an empty one, in fragementfiles.
     */
    private static final String DATABASE_CREATE = "create table " 
                + RECORDING_TABLE 
                + "(" 
                + COLUMN_ID + " integer primary key autoincrement, " 
                + COLUMN_MEDIA_TYPE + " integer, "
                + COLUMN_STARTTIME + " text not null, "
                + COLUMN_FILENAME + " text not null, "
                + COLUMN_ENDTIME + " text not null, "
                + COLUMN_FILESIZE + " integer, "
                + COLUMN_FRAGMENTED + " integer, "
                + COLUMN_FRAGMENTFILES +  " text not null, "
                + COLUMN_METADATA_ID + " integer "
                + ");";
    
    public static void onCreate(SQLiteDatabase database)
    {
        // Fails if the table already exists, since the statement has no IF NOT EXISTS.
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        Log.v(RecordingTable.class.getName(),
                "Upgrading database from version " 
                        +oldVersion + " to "
                        +newVersion + ", which will destroy all old data");
        // The version numbers only go into the log; the table is dropped whatever they are.
        database.execSQL("DROP TABLE IF EXISTS " + RECORDING_TABLE);
        onCreate(database);
    }
}
