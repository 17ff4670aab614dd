/*
 * Wraps one writable SQLite connection in create, read, update and delete calls for three tables:
 * recordings, recording sessions and a metadata table. For inserts and updates, each method copies
 * the fields of a DBRecording, DBRecordingSession or DBMetadata into ContentValues. For reads, it
 * copies the first matching cursor row into a new object. Recordings and metadata are found by
 * their _id passed as a string, recordings also by filename, and sessions by starttime. A
 * session's mediafiles string lists recording ids and its metadataId names a metadata row, and the
 * full session delete follows both to remove files and rows in one pass. The connection opens in
 * the constructor and every method uses it until closeDatabase or deleteDatabase closes it.
 */
package com.elvenia.mobileapp.lib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elvenia.mobileapp.lib.upload.DBMetadata;
import com.elvenia.mobileapp.lib.upload.DBRecording;
import com.elvenia.mobileapp.lib.upload.DBRecordingSession;

import java.io.File;
import java.util.ArrayList;

public class RecordingDatabase 
{
    private final static String TAG = "RecordingDatabase";
    private RecordingDBHelper m_DBHelper = null;
    /**
     * The single connection shared by all methods; it is opened once and never reopened, so after
     * either close call this object can't be used again.
     */
    private SQLiteDatabase m_Database = null;
    
    public RecordingDatabase(Context context)
    {
        m_DBHelper = new RecordingDBHelper(context);
        // Opened at once, so the connection exists for the object's whole life and no method
        // checks whether it is open.
        m_Database = m_DBHelper.getWritableDatabase();
    }
    
    public void closeDatabase()
    {
        m_Database.close();
    }
    
    public void deleteDatabase()
    {
        // A null where clause removes every row; the tables and their schemas stay in place.
        m_Database.delete(RecordingTable.RECORDING_TABLE, null, null);
        m_Database.delete(RecordingSessionTable.RECORDING_SESSION_TABLE, null, null);
        m_Database.delete("mviewMetadata", null, null);
        // The wipe also closes the connection, so later calls on this object fail.
        m_Database.close();
    }
    
    public long addRecording(DBRecording rec)
    {
        // _id is left out so SQLite assigns it.
        ContentValues values = new ContentValues();
        values.put(RecordingTable.COLUMN_STARTTIME, rec.starttime);
        values.put(RecordingTable.COLUMN_FILENAME, rec.filename);
        values.put(RecordingTable.COLUMN_FILESIZE, rec.filesize);
        values.put(RecordingTable.COLUMN_ENDTIME, rec.endtime);
        values.put(RecordingTable.COLUMN_FRAGMENTED, rec.fragemented);
        values.put(RecordingTable.COLUMN_FRAGMENTFILES, rec.fragementfiles);
        values.put(RecordingTable.COLUMN_METADATA_ID, rec.metadata);
        values.put(RecordingTable.COLUMN_MEDIA_TYPE, rec.mediaType);
        
        // Returns the new row id, which equals the _id that getRecordingByIndex and a session's
        // mediafiles list use, or -1 if the insert fails, for example when a not-null text field
        // such as filename is null.
        return m_Database.insert(RecordingTable.RECORDING_TABLE, null, values);
    }
    
    public long updateRecording(String filename, DBRecording rec)
    {
        // Every column is rewritten from rec, so unset fields in rec replace the stored values;
        // the filename argument is the name to match, and a different rec.filename renames the
        // row.
        ContentValues values = new ContentValues();
        values.put(RecordingTable.COLUMN_STARTTIME, rec.starttime);
        values.put(RecordingTable.COLUMN_FILENAME, rec.filename);
        values.put(RecordingTable.COLUMN_FILESIZE, rec.filesize);
        values.put(RecordingTable.COLUMN_ENDTIME, rec.endtime);
        values.put(RecordingTable.COLUMN_FRAGMENTED, rec.fragemented);
        values.put(RecordingTable.COLUMN_FRAGMENTFILES, rec.fragementfiles);
        values.put(RecordingTable.COLUMN_METADATA_ID, rec.metadata);
        values.put(RecordingTable.COLUMN_MEDIA_TYPE, rec.mediaType);

        // Returns the number of rows changed, 0 when no row has that filename; filename is not
        // unique in the schema, so every row sharing it is rewritten.
        return m_Database.update(RecordingTable.RECORDING_TABLE, values, 
                RecordingTable.COLUMN_FILENAME + "=?", 
                new String[] {filename});
        
    }

    public DBRecording getRecordingByIndex(String id_idx)
    {
        // select the values with the given id
        Cursor cursor = m_Database.query(RecordingTable.RECORDING_TABLE, null, RecordingTable.COLUMN_ID + "=?", new String[] {id_idx}, null, null, null);
        DBRecording rec = null;
        
        // Only the first matching row is read; with no match the method returns null.
        if(cursor != null && cursor.moveToFirst())
        {
            rec = new DBRecording();
            // Columns are looked up by name, so the reads don't depend on the column order in the
            // create statement.
            rec.starttime = cursor.getString(cursor.getColumnIndex(RecordingTable.COLUMN_STARTTIME));
            rec.filename = cursor.getString(cursor.getColumnIndex(RecordingTable.COLUMN_FILENAME));
            rec.filesize = cursor.getLong(cursor.getColumnIndex(RecordingTable.COLUMN_FILESIZE));
            rec.endtime = cursor.getString(cursor.getColumnIndex(RecordingTable.COLUMN_ENDTIME));
            rec.fragemented = cursor.getInt(cursor.getColumnIndex(RecordingTable.COLUMN_FRAGMENTED));
            rec.fragementfiles = cursor.getString(cursor.getColumnIndex(RecordingTable.COLUMN_FRAGMENTFILES));
            rec.mediaType = cursor.getInt(cursor.getColumnIndex(RecordingTable.COLUMN_MEDIA_TYPE));
            rec.metadata = cursor.getInt(cursor.getColumnIndex(RecordingTable.COLUMN_METADATA_ID));
        } 
        // The cursor is closed on both paths before returning, so no lookup leaves it open.
        if(cursor != null)
            cursor.close();
        return rec;    
    }
    
    public DBRecording getRecordingByName(String name)
    {
        // select the values with the given name
        Cursor cursor = m_Database.query(RecordingTable.RECORDING_TABLE, null, RecordingTable.COLUMN_FILENAME + "=?", new String[] {name}, null, null, null);
        DBRecording rec = null;
        
        // Filename is not unique, and the query gives no ordering, so with duplicates whichever
        // row comes first is returned.
        if(cursor != null && cursor.moveToFirst())
        {
            rec = new DBRecording();
            rec.starttime = cursor.getString(cursor.getColumnIndex(RecordingTable.COLUMN_STARTTIME));
            rec.filename = cursor.getString(cursor.getColumnIndex(RecordingTable.COLUMN_FILENAME));
            rec.filesize = cursor.getLong(cursor.getColumnIndex(RecordingTable.COLUMN_FILESIZE));
            rec.endtime = cursor.getString(cursor.getColumnIndex(RecordingTable.COLUMN_ENDTIME));
            rec.fragemented = cursor.getInt(cursor.getColumnIndex(RecordingTable.COLUMN_FRAGMENTED));
            rec.fragementfiles = cursor.getString(cursor.getColumnIndex(RecordingTable.COLUMN_FRAGMENTFILES));
            rec.mediaType = cursor.getInt(cursor.getColumnIndex(RecordingTable.COLUMN_MEDIA_TYPE));
            rec.metadata = cursor.getInt(cursor.getColumnIndex(RecordingTable.COLUMN_METADATA_ID));
        } 
        if(cursor != null)
            cursor.close();
        return rec;        
    }
    
    public int deleteRecordingByIndex(String id_idx)
    {
        // Removes only the row, never the media file on disk; the session delete below handles
        // files. Returns the rows deleted, 0 for an unknown id.
        return m_Database.delete(RecordingTable.RECORDING_TABLE, RecordingTable.COLUMN_ID + "=?", new String[] {id_idx});
    }

    public int deleteRecordingByName(String name)
    {
        // Deletes every row with this filename and returns how many went.
        return m_Database.delete(RecordingTable.RECORDING_TABLE, RecordingTable.COLUMN_FILENAME + "=?", new String[] {name});
    }
    
    // metadata methods
    public long addMetadata(DBMetadata metadata)
    {
        // Metadata columns are named by literals here and in each other metadata method, so a
        // renamed column must be changed in all of them.
        ContentValues values = new ContentValues();
        values.put("evidence", metadata.evidence);
        values.put("location", (metadata.location));
        values.put("suburb", metadata.suburb);
        values.put("categories", metadata.categoriesId);
        values.put("tags", metadata.tags);
        values.put("description", metadata.description);

        // Returns the new _id, or -1 on failure; deleteRecordingSession treats a session's
        // metadataId as this _id when it removes the row.
        return m_Database.insert("mviewMetadata", null, values);    
    }

    public long updateMetadata(String id_idx, DBMetadata metadata)
    {
        ContentValues values = new ContentValues();
        values.put("evidence", metadata.evidence);
        values.put("location", (metadata.location));
        values.put("suburb", metadata.suburb);
        values.put("categories", metadata.categoriesId);
        values.put("tags", metadata.tags);
        values.put("description", metadata.description);

        // Matches on _id given as a string, so callers pass "12" rather than 12; returns the rows
        // changed.
        return m_Database.update("mviewMetadata", values, 
                "_id=?", 
                new String[] {id_idx});
        
    }

    public DBMetadata getMetadataByIndex(String id_idx)
    {
        // select the values with the given id
        Cursor cursor = m_Database.query("mviewMetadata", null, "_id=?", new String[] {id_idx}, null, null, null);
        DBMetadata metadata = null;
        
        // Returns null when no row has that id.
        if(cursor != null && cursor.moveToFirst())
        {
            metadata = new DBMetadata();
            
            metadata.evidence = cursor.getInt(cursor.getColumnIndex("evidence"));
            metadata.location = cursor.getString(cursor.getColumnIndex("location"));
            metadata.suburb = cursor.getString(cursor.getColumnIndex("suburb"));
            metadata.categoriesId = cursor.getInt(cursor.getColumnIndex("categories"));
            metadata.tags = cursor.getString(cursor.getColumnIndex("tags"));
            metadata.description = cursor.getString(cursor.getColumnIndex("description"));
        } 
        if(cursor != null)
            cursor.close();
        return metadata;    
    }
    
    public int deleteMetadataByIndex(String id_idx)
    {
        // Returns the rows deleted; deleteRecordingSession calls this with metadataId turned into
        // a string.
        return m_Database.delete("mviewMetadata", "_id=?", new String[] {id_idx});
    }

    // ===== recording session 
    public long addRecordingSession(DBRecordingSession recSession)
    { 
        // Every text column is not null in the schema, so any null string field in recSession
        // makes the insert return -1.
        ContentValues values = new ContentValues();
        values.put(RecordingSessionTable.COLUMN_STARTTIME, recSession.starttime);
        values.put(RecordingSessionTable.COLUMN_SIZE, recSession.size);
        values.put(RecordingSessionTable.COLUMN_DURATION, recSession.duration);
        values.put(RecordingSessionTable.COLUMN_MEDIA_FILES, recSession.mediafiles);
        values.put(RecordingSessionTable.COLUMN_GPSFILES, recSession.gpsfiles);
        values.put(RecordingSessionTable.COLUMN_MEDIAFILES_UPLOADED, recSession.mediafilesuploaded);
        values.put(RecordingSessionTable.COLUMN_GPSFILES_UPLOADED, recSession.gpsfilesuploaded);
        values.put(RecordingSessionTable.COLUMN_WIFICAM, recSession.wificam);
        values.put(RecordingSessionTable.COLUMN_BROADCAST_ID, recSession.broadcastid);
        values.put(RecordingSessionTable.COLUMN_SESSION_ID, recSession.sessionid);
        values.put(RecordingSessionTable.COLUMN_USER_ID, recSession.userid);
        values.put(RecordingSessionTable.COLUMN_MAC_ID, recSession.MACId);
        values.put(RecordingSessionTable.COLUMN_METADATA_XML, recSession.metadataXML);
        values.put(RecordingSessionTable.COLUMN_METADATA, recSession.metadataId);
        
        // Returns the new row id, although sessions are later found by starttime rather than by
        // this id.
        return m_Database.insert(RecordingSessionTable.RECORDING_SESSION_TABLE, null, values);
    }
    
    public long updateRecordingSession(DBRecordingSession recSession)
    {
        ContentValues values = new ContentValues();
        values.put(RecordingSessionTable.COLUMN_STARTTIME, recSession.starttime);
        values.put(RecordingSessionTable.COLUMN_SIZE, recSession.size);
        values.put(RecordingSessionTable.COLUMN_DURATION, recSession.duration);
        values.put(RecordingSessionTable.COLUMN_MEDIA_FILES, recSession.mediafiles);
        values.put(RecordingSessionTable.COLUMN_GPSFILES, recSession.gpsfiles);
        values.put(RecordingSessionTable.COLUMN_MEDIAFILES_UPLOADED, recSession.mediafilesuploaded);
        values.put(RecordingSessionTable.COLUMN_GPSFILES_UPLOADED, recSession.gpsfilesuploaded);
        values.put(RecordingSessionTable.COLUMN_WIFICAM, recSession.wificam);
        values.put(RecordingSessionTable.COLUMN_BROADCAST_ID, recSession.broadcastid);
        values.put(RecordingSessionTable.COLUMN_SESSION_ID, recSession.sessionid);
        values.put(RecordingSessionTable.COLUMN_USER_ID, recSession.userid);
        values.put(RecordingSessionTable.COLUMN_MAC_ID, recSession.MACId);
        values.put(RecordingSessionTable.COLUMN_METADATA_XML, recSession.metadataXML);
        values.put(RecordingSessionTable.COLUMN_METADATA, recSession.metadataId);
        
        // starttime is both the key and a written value, so this method can't change a session's
        // start time; every row sharing that starttime is rewritten.
        return m_Database.update(RecordingSessionTable.RECORDING_SESSION_TABLE, values, 
                RecordingSessionTable.COLUMN_STARTTIME + "=?",
                new String[] {recSession.starttime});
        
    }

    public DBRecordingSession getRecordingSession(String starttime)
    {
        DBRecordingSession recSession = null;
        // starttime isn't unique in the schema; only the first matching row is read, and null
        // comes back when none match.
        Cursor cursor = m_Database.query(RecordingSessionTable.RECORDING_SESSION_TABLE, 
                                         null, RecordingSessionTable.COLUMN_STARTTIME + "=?", 
                                         new String[] {starttime}, null, null, null, null);
        if(cursor != null && cursor.moveToFirst())
        {
            recSession = new DBRecordingSession();
            
            recSession.starttime = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_STARTTIME));
            recSession.duration = cursor.getInt(cursor.getColumnIndex(RecordingSessionTable.COLUMN_DURATION));
            recSession.size = cursor.getLong(cursor.getColumnIndex(RecordingSessionTable.COLUMN_SIZE));
            recSession.mediafiles = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_MEDIA_FILES));
            recSession.gpsfiles = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_GPSFILES));
            recSession.mediafilesuploaded = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_MEDIAFILES_UPLOADED));
            recSession.gpsfilesuploaded = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_GPSFILES_UPLOADED));
            recSession.wificam = cursor.getInt(cursor.getColumnIndex(RecordingSessionTable.COLUMN_WIFICAM));
            recSession.broadcastid = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_BROADCAST_ID));
            recSession.sessionid = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_SESSION_ID));
            recSession.userid = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_USER_ID));
            recSession.MACId = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_MAC_ID));
            recSession.metadataXML = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_METADATA_XML));
            recSession.metadataId = cursor.getInt(cursor.getColumnIndex(RecordingSessionTable.COLUMN_METADATA));
        }
        
        if(cursor != null)
            cursor.close();
        return recSession;
        
    }

    public int deleteRecordingSession(String startTime)
    {
        // Removes just the session rows with this starttime; their recordings, files and metadata
        // stay, unlike the overload that takes a DBRecordingSession.
        return m_Database.delete(RecordingSessionTable.RECORDING_SESSION_TABLE, 
                RecordingSessionTable.COLUMN_STARTTIME + "=?", 
                new String[] {startTime});
    }
    
    public ArrayList<DBRecordingSession> getRecordingSessionList(int wifDevice)
    {
        // Selects sessions whose wificam equals wifDevice, bound as its decimal string, so 1
        // becomes "1".
        SQLiteCursor cursor = (SQLiteCursor)m_Database.query(RecordingSessionTable.RECORDING_SESSION_TABLE, 
                                         null, RecordingSessionTable.COLUMN_WIFICAM + "=?", 
                                         new String[] {String.valueOf(wifDevice)}, null, null, null, null);
        DBRecordingSession ret = null;
        ArrayList<DBRecordingSession> recList = null;
        
        if(cursor != null)
        {
            // The list is created whenever a cursor exists, so no match gives an empty list; null
            // is returned only when query yields no cursor.
            recList = new ArrayList<DBRecordingSession>(); 
            if(cursor.moveToFirst())
            {
                // moveToFirst before the do-while makes the loop read each row once, starting with
                // the first.
                do
                {
                    
                    ret = new DBRecordingSession();
                    ret.starttime = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_STARTTIME));
                    ret.duration = cursor.getInt(cursor.getColumnIndex(RecordingSessionTable.COLUMN_DURATION));
                    ret.size = cursor.getLong(cursor.getColumnIndex(RecordingSessionTable.COLUMN_SIZE));
                    ret.mediafiles = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_MEDIA_FILES));
                    ret.gpsfiles = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_GPSFILES));
                    ret.mediafilesuploaded = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_MEDIAFILES_UPLOADED));
                    ret.gpsfilesuploaded = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_GPSFILES_UPLOADED));
                    ret.wificam = cursor.getInt(cursor.getColumnIndex(RecordingSessionTable.COLUMN_WIFICAM));
                    ret.broadcastid = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_BROADCAST_ID));
                    ret.sessionid = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_SESSION_ID));
                    ret.userid = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_USER_ID));
                    ret.MACId = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_MAC_ID));
                    ret.metadataXML = cursor.getString(cursor.getColumnIndex(RecordingSessionTable.COLUMN_METADATA_XML));
                    ret.metadataId = cursor.getInt(cursor.getColumnIndex(RecordingSessionTable.COLUMN_METADATA));
                    recList.add(ret);
                    
                    // Logs each session read at error level, one line per row.
                    Log.e(TAG,"getRecordingSessionList "+ret.starttime+" vid: "+ret.mediafiles+" size: "+ret.size);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        
        return recList;
    }
    
    /**
     * Cascading delete: removes each recording listed in mediafiles together with its files, then
     * the gps files, the metadata row and finally the session row. Returns the session rows
     * deleted, or -1 if a step throws. The steps don't run in a transaction, so on an exception
     * whatever was already deleted stays deleted.
     */
    public int deleteRecordingSession(DBRecordingSession recSession, String internalPath)
    {
        int ret = 0;
        Log.e(TAG, "deleteRecordingSession " + recSession.starttime);
        // With an empty mediafiles nothing is deleted, not even the session row or its gps files,
        // and 0 is returned; a null mediafiles throws here, outside the try, so the exception
        // reaches the caller.
        if (!recSession.mediafiles.isEmpty()) {
            try {
                // mediafiles holds recording _id values joined by commas; split drops trailing
                // empty strings, so "3,7," yields the ids 3 and 7.
                String mediaList[] = recSession.mediafiles.split(",");

                for (int i = 0; i < mediaList.length; i++) {
                    DBRecording dbrec = getRecordingByIndex(mediaList[i]);
                    // Ids with no recording row are skipped without any log.
                    if (dbrec != null) {
                        // delete the mediafile itself
                        File delfile = null;

                        Log.e(TAG, "deleting file " + dbrec.filename);
                        // A fragmented recording names its parts in fragementfiles relative to
                        // internalPath: "a.mp4,b.mp4" with internalPath "/data/rec" deletes
                        // /data/rec/a.mp4 and /data/rec/b.mp4, and filename itself is not deleted.
                        if (dbrec.fragemented > 0) {
                            String fragmentlist[] = dbrec.fragementfiles.split(",");

                            for (int k = 0; k < fragmentlist.length; k++) {
                                delfile = new File(internalPath + "/" + fragmentlist[k]);
                                if (delfile.exists()) {
                                    boolean res = delfile.delete();
                                    Log.e(TAG, "deleting file " + internalPath + "/" + fragmentlist[k]);
                                    // A failed delete is only logged; the loop and the row delete
                                    // carry on.
                                    if (!res)
                                        Log.e(TAG, "Error: cant delete " +
                                                "file " + internalPath + "/" +
                                                fragmentlist[k]);
                                }
                            }
                        } else {
                            // An unfragmented recording's filename is used as the path as it
                            // stands, not joined to internalPath.
                            delfile = new File(dbrec.filename);
                            if (delfile.exists()) {
                                boolean res = delfile.delete();
                                if (!res)
                                    Log.e(TAG, "Error: cant delete file " + dbrec.filename);
                            }
                        }
                        // The row goes even when a file could not be deleted, so such a file is
                        // then no longer referenced from the recording table.
                        deleteRecordingByIndex(mediaList[i]);
                    }
                }

                //delete location files
                if (!recSession.gpsfiles.isEmpty()) {
                    // split files
                    String gpsfiles[] = recSession.gpsfiles.split(",");

                    for (int i = 0; i < gpsfiles.length; i++) {
                        // GPS files are resolved against a fixed directory rather than
                        // internalPath; a null gpsfiles would already have thrown at the isEmpty
                        // check, sending control to the catch with the recordings gone.
                        File file = new File("/sdcard/mviewRecording//" + gpsfiles[i]);
                        if (file.exists()) {
                            boolean res = file.delete();
                            if (!res)
                                Log.e(TAG, "cant delete gps file " + gpsfiles[i]);
                        }
                    }
                }
                // -1 marks a session with no metadata row; any other value is deleted as a
                // metadata _id.
                if (recSession.metadataId != -1)
                    deleteMetadataByIndex(Integer.toString(recSession.metadataId));

                // ret becomes the number of session rows with this starttime removed, so 0 means
                // files and recordings went but no session row matched.
                ret = m_Database.delete(RecordingSessionTable.RECORDING_SESSION_TABLE,
                        RecordingSessionTable.COLUMN_STARTTIME + "=?",
                        new String[]{recSession.starttime});
            } catch (Exception ex) {
                ex.printStackTrace();
                // -1 tells a thrown step apart from 0, which means no session row matched or
                // mediafiles was empty.
                ret = -1;
            }
        }
        return ret;
    }
    
}
