/*
 * Holds the session table's name, column names and create statement, and creates or recreates that
 * table on the database it is given. RecordingDatabase uses these column constants for every
 * session query, insert and update, so a renamed column has to match the create statement here.
 * Upgrading drops the table and builds it afresh, so every stored session is lost on a version
 * change.
 */
package com.elvenia.mobileapp.lib.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class RecordingSessionTable {
    public static final String RECORDING_SESSION_TABLE = "mviewRecordingSession";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_STARTTIME = "starttime";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_SIZE = "size";
    
    public static final String COLUMN_MEDIA_FILES = "mediafiles";
    public static final String COLUMN_GPSFILES = "gpsfiles";
    
    public static final String COLUMN_MEDIAFILES_UPLOADED = "mediafilesuploaded";
    public static final String COLUMN_GPSFILES_UPLOADED = "gpsfilesuploaded";
    
    public static final String COLUMN_WIFICAM = "wificam";
    public static final String COLUMN_BROADCAST_ID = "broadcastid";
    public static final String COLUMN_SESSION_ID = "sessionid";
    public static final String COLUMN_USER_ID = "userid";
    public static final String COLUMN_MAC_ID = "macid";
    
    public static final String COLUMN_METADATA_XML = "metadataxml";
    public static final String COLUMN_METADATA = "metadata";
    
    /**
     * All text columns are not null, so a session row can't be stored with a null string field;
     * duration, size, wificam and metadata may be null. starttime is not unique, even though
     * sessions are updated, fetched and deleted by it.
     */
    private static final String DATABASE_CREATE = 
                "create table " 
                + RECORDING_SESSION_TABLE 
                + "(" 
                + COLUMN_ID + " integer primary key autoincrement, " 
                + COLUMN_STARTTIME + " text not null, "
                + COLUMN_DURATION + " integer, "
                + COLUMN_SIZE + " integer, "
                + COLUMN_MEDIA_FILES + " text not null, "
                + COLUMN_GPSFILES + " text not null, "
                + COLUMN_MEDIAFILES_UPLOADED + " text not null, "
                + COLUMN_GPSFILES_UPLOADED + " text not null, "
                + COLUMN_WIFICAM + " integer, "
                + COLUMN_BROADCAST_ID + " text not null, "
                + COLUMN_SESSION_ID + " text not null, "
                + COLUMN_USER_ID + " text not null, "
                + COLUMN_MAC_ID + " text not null, "
                + COLUMN_METADATA_XML + " text not null, "
                + COLUMN_METADATA + " integer "
                + ");";
    
    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }
    
    /**
     * Both version numbers are only logged, and the log tag is RecordingTable's class name rather
     * than this class's.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        Log.v(RecordingTable.class.getName(),
                "Upgrading database from version " 
                        +oldVersion + " to "
                        +newVersion + ", which will destroy all old data");
        // IF EXISTS keeps the drop from failing when the table is missing, and the drop must come
        // first because the create statement has no IF NOT EXISTS.
        database.execSQL("DROP TABLE IF EXISTS " + RECORDING_SESSION_TABLE);
        onCreate(database);
    }

}
