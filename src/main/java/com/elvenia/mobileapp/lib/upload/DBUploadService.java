/*
 * Uploads queued recording sessions from the local recording database to a remote server and
 * reports progress through local broadcasts on ACTION. onHandleIntent reads a "command" extra; an
 * upload command loads a session list, broadcasts whether it started, and runs an UploadTask on
 * the AsyncTask thread pool. The task walks the list and uploads each session's video, audio or
 * snapshot through either WebAPI or WebService, chosen by a preference. It deletes a session from
 * the database on success or when its file is missing. Worker results reach m_Handler as numbered
 * Messages, which become broadcasts; m_UploadingState counts running tasks, and the service stops
 * itself whenever that count is zero after a command or a completion.
 */
package com.elvenia.mobileapp.lib.upload;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.NotSelfStopIntentService;
import com.elvenia.mobileapp.lib.Utils;
import com.elvenia.mobileapp.lib.WebAPI;
import com.elvenia.mobileapp.lib.WebService;
import com.elvenia.mobileapp.lib.database.RecordingDatabase;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class DBUploadService extends NotSelfStopIntentService {
	ArrayList<DBRecordingSession> m_UploadList = null;
    private static final String TAG = "DBUploadService";
	private String m_UploadUsername = null;
	private String m_UploadPassword = null;
	private boolean m_bUseSSL = false;
	
	public static final String ACTION = "DBUploadServiceAction";
	
	/**
	 * Volatile because it is set by "uploadCancel" and cleared by the handler and runUpload, while
	 * the worker thread polls it between sessions and between chunks.
	 */
	private volatile boolean m_bCancelUpload = false;
	private boolean m_bUploadingSnaps = false;
	private String m_sCurName = null;
	/**
	 * Number of UploadTasks started and not yet finished; while above zero, new upload commands
	 * only re-announce m_sCurName and the service does not stop itself.
	 */
	private int m_UploadingState = 0;

	private SharedPreferences m_SharedPreferences = null;
	private boolean m_bSettingsLoaded = false;
	private RecordingDatabase m_Database = null;
	private boolean m_bUseWebAPI = false;
	
	/**
	 * Created with the no-argument constructor when the service is built, so it is bound to that
	 * thread's looper. Codes: 0 batch finished, 1 progress percent, 2 file started, 3 file
	 * transfer failed, 4 file registration failed, 5 file done.
	 */
	private Handler m_Handler = new Handler() {  
		public void handleMessage(Message msg) {   
			switch (msg.what){
			case 1:{
					int progress = msg.getData().getInt("Percentage");
					boolean rec_upload = msg.getData().getBoolean("LocalRecUpload",false);
					setProgress(progress,rec_upload);
					break;					
				}
			
			case 0:{
					// Clears any cancel request once a batch ends, so the next batch does not
					// begin already cancelled.
					if ( m_bCancelUpload ){
						m_bCancelUpload = false;
					}
					int result = msg.getData().getInt("UploadResult");
					boolean recupload = msg.getData().getBoolean("LocalRecUpload",false);
					sendUploadCompleted(recupload,result);
				}
				break;
				
			case 2:{
					m_sCurName = msg.getData().getString("Filename");;
					setUploadingFilename(m_sCurName);
				}
				break;
			
			case 3:{
					m_sCurName = msg.getData().getString("Filename");;
					setUploadingFileFailed(m_sCurName);
				}
				break;
			case 4:{
				m_sCurName = msg.getData().getString("Filename");;
				setRegisteringFileFailed(m_sCurName);
				}
				break;
			case 5:{
				m_sCurName = msg.getData().getString("Filename");;
				setUploadingFileSuccess(m_sCurName);
				}
				break;
			}
		}  
	};

	public DBUploadService() {
		super("DBUploadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.openRecordingDir();
		// Settings are read once per service creation, so preference changes only reach uploads
		// after the service is created again.
		m_bSettingsLoaded = loadSettings();
		m_Database = new RecordingDatabase(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if ( m_Database != null ){
			m_Database.closeDatabase();
		}
	}
	
	private String m_sWebServiceUrl = null;
	private int m_iHttpPort=80;
	/**
	 * Returns true only when the password hash is non-null and both the URL and the port string
	 * are non-empty. The port keeps 80 when its string is empty, but the method then returns false
	 * and every upload reports 5. A non-numeric port makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private boolean loadSettings() {
		m_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		m_UploadUsername = m_SharedPreferences.getString("username_pref", "");
		String sPassword = m_SharedPreferences.getString("password_pref", "");
		m_sWebServiceUrl = m_SharedPreferences.getString("webservice_url_pref", "");
		String httpPort = m_SharedPreferences.getString("http_port_pref", "");
		m_bUseSSL = m_SharedPreferences.getBoolean("ssl_pref", true);
		m_UploadPassword = Utils.getStringHashPassword(sPassword);
		m_bUseWebAPI = m_SharedPreferences.getBoolean("webapi_pref", true);
		if ( !httpPort.isEmpty() ){
			m_iHttpPort = Integer.parseInt(httpPort);
		}
		return ( m_UploadPassword != null && !m_sWebServiceUrl.isEmpty() && !httpPort.isEmpty()); 
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent must carry a "command" extra; getStringExtra returns null otherwise, and the
		// contentEquals calls below would throw.
		String requestString = intent.getStringExtra("command");
		if ( requestString.contentEquals("updateUploadStatus")){
			// update status
			Intent in = new Intent(ACTION);
			in.putExtra("command","uploadRunning");
			// Reports the count of running tasks rather than a boolean, so a listener sees 0 when
			// idle and 1 or more while uploading.
			in.putExtra("uploadRunning",m_UploadingState);
			LocalBroadcastManager.getInstance(this).sendBroadcast(in);
		}else if ( requestString.contentEquals("uploadWificam")){
			if ( m_UploadingState > 0 ){
				// An upload is already running, so the current filename is re-sent instead of
				// starting a second batch. It may be null before the first file starts.
				setUploadingFilename(m_sCurName);
			}else{
				// A null list means nothing could be queued; a non-null but empty list still
				// starts a task, which returns 5 without uploading.
				m_UploadList = m_Database.getRecordingSessionList(2);
				if ( m_UploadList != null ){
					Intent in = new Intent(ACTION);
					in.putExtra("command","uploadWificamStarted");
					in.putExtra("uploadWificamStarted",true);
					LocalBroadcastManager.getInstance(this).sendBroadcast(in);					
					startUpload();
				}else{
					Intent in = new Intent(ACTION);
					in.putExtra("command","uploadWificamStarted");
					in.putExtra("uploadWificamStarted",false);
					LocalBroadcastManager.getInstance(this).sendBroadcast(in);
				}
			}
		}else if ( requestString.contentEquals("uploadSession")){
			if ( m_UploadingState > 0 ){
				setUploadingFilename(m_sCurName);
			}else{
				m_UploadList = m_Database.getRecordingSessionList(4);
				if ( m_UploadList != null ){
					Intent in = new Intent(ACTION);
					in.putExtra("command","uploadSessionStarted");
					in.putExtra("uploadSessionStarted",true);
					LocalBroadcastManager.getInstance(this).sendBroadcast(in);
					startUpload();
				}else{
					Intent in = new Intent(ACTION);
					in.putExtra("command","uploadSessionStarted");
					in.putExtra("uploadSessionStarted",false);
					LocalBroadcastManager.getInstance(this).sendBroadcast(in);
				}
			}
		}else if ( requestString.contentEquals("uploadCancel")){
			// Only sets the flag. The chunked WebService transfer sees it at the next chunk and
			// runUpload sees it before the next session; a WebAPI whole-file transfer already
			// under way is not interrupted.
			m_bCancelUpload = true;
		}
		// Stops right after any command when no task is running; if a task is running,
		// sendUploadCompleted stops the service once the count drops back to zero.
		if ( m_UploadingState == 0 ){
			//close service
			this.stopSelf();
		}
	}
	
	public void setProgress(int progress,boolean rec_upload){
		Intent in = new Intent(ACTION);
		in.putExtra("command", "uploadProgress");
		in.putExtra("uploadProgress", progress);
		// The "recUploadProgress" extra is added only when true, so a receiver must read it with a
		// false default.
		if ( rec_upload )
		{
			in.putExtra("recUploadProgress", rec_upload);			
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
	}
	
	public void sendUploadCompleted(boolean rec_upload,int result){
		Intent in = new Intent(ACTION);
		in.putExtra("command", "uploadCompleted");
		in.putExtra("uploadCompleted", true);
		if ( rec_upload )
		{
			in.putExtra("recUploadCompleted", true);			
			in.putExtra("recUploadResult", result);			
		}else{
			in.putExtra("recUploadCompleted", false);			
			in.putExtra("recUploadResult", result);						
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
		// Works because onPostExecuteSafe decrements m_UploadingState before posting code 0, so
		// the count is already updated here.
		if ( m_UploadingState == 0 ){
			//close service
			this.stopSelf();
		}
		
	}

	public void setUploadingFilename(String name){
		Intent in = new Intent(ACTION);
		in.putExtra("command", "uploadFilename");
		in.putExtra("uploadFilename", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);		
	}
	
	public void setUploadingFileSuccess(String name){
		Intent in = new Intent(ACTION);
		in.putExtra("command", "uploadFileCompleted");
		in.putExtra("uploadFilename", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);		
	}

	public void setUploadingFileFailed(String name){
		Intent in = new Intent(ACTION);
		in.putExtra("command", "uploadFileFailed");
		in.putExtra("uploadFilename", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);		
	}

	public void setRegisteringFileFailed(String name){
		Intent in = new Intent(ACTION);
		in.putExtra("command", "uploadRegisterFileFailed");
		in.putExtra("uploadFilename", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);		
	}
	
	public void startUpload() {
		// Incremented before the task is queued so the zero check at the end of onHandleIntent
		// sees the new task and does not stop the service.
		m_UploadingState++;
		new UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);  
	}
	/**
	 * Owns one batch: doInBackgroundSafe configures the chosen backend singleton and runs
	 * runUpload. Per-file updates and progress go to m_Handler as Messages, and onPostExecuteSafe
	 * posts the final result code.
	 */
	private class UploadTask extends AsyncTaskSafe<Void, Integer, Integer> {
	
		/**
		 * totalLen is the sum of all session sizes in the batch; uploadLen counts bytes sent in
		 * chunked mode. Together they give the percentage.
		 */
		private long totalLen = 0;
		private long uploadLen = 0;
		private boolean recUpload = false;
		private int lastProgress = 0;

		@Override
		protected void onPostExecuteSafe(Integer result) {
			// Decremented before the completion message is posted, so the handler's stop check
			// sees this task as finished.
			m_UploadingState--;
			if ( m_Handler != null ){
				Message msg = m_Handler.obtainMessage(0);  
	            Bundle bundle = new Bundle();
	            bundle.putInt("UploadResult", result.intValue());
	            if ( recUpload )
	            	bundle.putBoolean("LocalRecUpload", true);
	            msg.setData(bundle);
	            m_Handler.sendMessage(msg);
			}
		}
	
		@Override
		protected void onProgressUpdateSafe(Integer... progress) {
			if ( m_Handler != null ){
				Message msg = m_Handler.obtainMessage(1);  
	            Bundle bundle = new Bundle();
	            bundle.putInt("Percentage", progress[0].intValue());
	            if ( recUpload )
	            	bundle.putBoolean("LocalRecUpload", true);
	            msg.setData(bundle);
	            m_Handler.sendMessage(msg);
			}
		}
		@Override
		protected Integer doInBackgroundSafe( Void... params) {	
			// Result codes used through the task: 0 success, 1 cancelled, 2 server file not
			// created or transfer failed, 3 local file missing, 4 registration failed, 5 settings
			// not loaded or other error.
			Integer result = 0;
			if ( m_bSettingsLoaded ){
				Log.d(TAG,"+++++++++ UploadTask running +++++++ "+m_UploadUsername+" "+m_sWebServiceUrl);
				if ( m_bUseWebAPI ){
					WebAPI.getInstance().loadSettings(m_UploadUsername,m_UploadPassword,m_sWebServiceUrl,m_iHttpPort,m_bUseSSL);
				}else{
					WebService.getInstance().loadSettings(m_UploadUsername,m_UploadPassword,m_sWebServiceUrl,m_iHttpPort,m_bUseSSL);
				}
				recUpload = false;
				result = runUpload();       	
			}else{
				result = 5;
			}
			return result;
		}

		/**
		 * Returns the code of the last session tried, not a summary. For sessions ending 0, 3, 0
		 * it returns 0, and all three sessions are deleted. An empty list, or a cancel before the
		 * first session, leaves the initial 5.
		 */
		private int runUpload(){
			m_bCancelUpload = false;
			int uploadNum = 0;
			int ret = 5;
			
			uploadNum = m_UploadList.size();
			for( int i = 0; i < uploadNum;i++){
				// Uses the sizes stored with the sessions rather than the file lengths; progress
				// is exact only when the two agree.
				totalLen += m_UploadList.get(i).size;
			}
			
			Log.i(TAG,"runUpload for number of files "+uploadNum+" len "+totalLen);
			
			int i = 0;
	        for(i = 0;( (i < uploadNum) && !m_bCancelUpload);i++){
	        	//get session
	        	DBRecordingSession session = m_UploadList.get(i);
	        	// Reset per session so a session with no media files, no matching recording or an
	        	// unknown media type reports 5 and is kept for a later batch.
	        	ret = 5;
	        	Log.i(TAG,"Attempting to session "+i+" with start time: "+session.starttime);
	        	DBRecording rec = null;
	        	DBMetadata metadata = null;
	        	if ( !m_UploadList.get(i).mediafiles.isEmpty()) {
	        		Log.i(TAG,"Upload video "+i+" with files: "+m_UploadList.get(i).mediafiles );
	        		rec = m_Database.getRecordingByIndex(m_UploadList.get(i).mediafiles);

	        		if ( rec != null ){
	        			// -1 marks a recording without metadata; metadata then stays null and the
	        			// upload uses empty description and tags.
	        			if ( rec.metadata != -1 ){
	        				metadata = m_Database.getMetadataByIndex(Integer.toString(rec.metadata));                       			
	        			}
		        		switch (rec.mediaType){
		        		case 0:
		        		case 1:
			            		ret = uploadRecording(rec,metadata);
			            		break;
		        		case 2:
		        				ret = uploadSnapshot( rec, metadata);
		        				break;
		        		default:
		            		Log.i(TAG,"Cant handle media file tyep "+rec.mediaType);
		            		break;
		        		}
	        		}else{
	        			Log.i(TAG,"Cant find recording "+i+" with start time: "+m_UploadList.get(i).mediafiles );        			
	        		}
	        	}
	        	if ( ret != 0 ){
	        		Log.i(TAG,"--- Failed upload files "+i+" reason "+ret );
	        		switch(ret){
	        		// A missing local file can never be uploaded, so its session is removed like a
	        		// successful one. Codes 2, 4 and 5 keep the session for another attempt.
	        		case	3:{
	        			/* file not exist, delete session */
        				m_Database.deleteRecordingSession(session,getFilesDir().getPath());        	
	        			break;
	        			}
	        		}
	        	}
	        	else{
	        		// A failure while deleting is only printed, so one bad session does not end
	        		// the loop.
	        		try {
        				m_Database.deleteRecordingSession(session,getFilesDir().getPath());;        	
	        		}catch(Exception e){
	        			e.printStackTrace();
	        		}
	        	}
	        }
			return ret;
		}
	
		private int uploadRecording(DBRecording recording,DBMetadata metadata){
			File recordFile = null;
			int ret = 0;
    		// Fragmented recordings live under the app's files directory by their fragment name;
    		// others use the stored filename as the full path.
    		if (recording.fragemented > 0) {
    			recordFile = new File(getFilesDir().getAbsolutePath() + "/" + recording.fragementfiles);
    		}
    		else{
    			recordFile = new File(recording.filename);
    		}
    		
    		if (!recordFile.exists()) {
    			if (recording.fragemented > 0) {
    				Log.i(TAG,"recording file doesnt exist "+recording.fragementfiles+" name "+recording.filename );
    			}else{
    				Log.i(TAG,"recording file doesnt exist "+recording.filename+" "+recording.fragementfiles+" name "+recording.filename );
    			}
    			ret = 3;
    		} else {
    			m_bUploadingSnaps = false;
				
				String fileRef = null;
				if ( m_bUseWebAPI ){
					// The server file reference is created before any bytes are sent; a null
					// reference gives 2 without a transfer.
					fileRef = WebAPI.getInstance().CreateFile();
				}else{
					fileRef = WebService.getInstance().CreateFile();					
				}
				
				if ( fileRef != null) {
		            Message msg = m_Handler.obtainMessage(2);  
		            Bundle bundle = new Bundle();
		            bundle.putString("Filename", recording.filename);
		            msg.setData(bundle);
		            m_Handler.sendMessage(msg);
					ret = uploadFile(fileRef, recordFile);
					if (ret != 0) {
						// The partly written server file is deleted before the failure is
						// reported, so a retry begins with a fresh reference.
						if ( m_bUseWebAPI ){
							WebAPI.getInstance().DeleteFile(fileRef);
						}else{
							WebService.getInstance().DeleteFile(fileRef);
						}
			            msg = m_Handler.obtainMessage(3);  
			            bundle = new Bundle();
			            bundle.putString("Filename", recording.filename);
			            msg.setData(bundle);
			            m_Handler.sendMessage(msg);
					} else {
						String mediaType = null;
						// Media type 0 is sent as MP4 video; the only other value reaching here is
						// 1, sent as WAV audio.
						if (recording.mediaType == 0) {
							mediaType = "video/mp4";
					    } else {
					    	mediaType = "audio/wav";
					    }
						String guid = null;
						
						String stime = recording.starttime;
						String etime = recording.endtime;
						// Only the WebService backend gets reformatted times; on a parse failure
						// the original strings are kept and the error is ignored.
						if ( !m_bUseWebAPI )
							try{
								stime = MviewConstant.NOVATEK_DATE_FORMAT.format(MviewConstant.g_DateFormater.parse(recording.starttime));
								etime = MviewConstant.NOVATEK_DATE_FORMAT.format(MviewConstant.g_DateFormater.parse(recording.endtime));
							}catch(Exception e){
							}
						if (metadata == null) {
							if ( m_bUseWebAPI ){
								guid = WebAPI.getInstance().RegisterRecording(fileRef,recording.filename,"",mediaType,null,stime,etime);
							}else{
								guid = WebService.getInstance().RegisterRecording(fileRef,recording.filename,"",mediaType,null,stime,etime);								
							}
					        // Registration is tried at most twice. A second null leads to code 4
					        // below, leaving the server file unregistered.
					        if ( guid == null ){
					        	Log.e(TAG,"Error: sendRegisterRecording --> try again"+recording.filename);
					        	if ( m_bUseWebAPI ){
					        		guid = WebAPI.getInstance().RegisterRecording(fileRef,recording.filename,"",mediaType,null,stime,etime);
					        	}else{
					        		guid = WebService.getInstance().RegisterRecording(fileRef,recording.filename,"",mediaType,null,stime,etime);
					        	}
					        }
						} else {
							String tags = metadata.tags;
							if ( tags != null )
								tags = tags.replace(' ', ',');
							if ( m_bUseWebAPI ){
								guid = WebAPI.getInstance().RegisterRecording(fileRef,recording.filename,metadata.description,mediaType,tags,stime,etime);
							}else{
								guid = WebService.getInstance().RegisterRecording(fileRef,recording.filename,metadata.description,mediaType,tags,stime,etime);								
							}
					        if ( guid == null ){
					        	Log.e(TAG,"Error: sendRegisterRecording with metadata "+recording.filename);
					        	if ( m_bUseWebAPI ){
					        		guid = WebAPI.getInstance().RegisterRecording(fileRef,recording.filename,metadata.description,mediaType,tags,stime,etime);
					        	}else{
					        		guid = WebService.getInstance().RegisterRecording(fileRef,recording.filename,metadata.description,mediaType,tags,stime,etime);
					        	}
					        }
						}
						if (guid == null) {
				            msg = m_Handler.obtainMessage(4);  
				            bundle = new Bundle();
				            bundle.putString("Filename", recording.filename);
				            msg.setData(bundle);
				            m_Handler.sendMessage(msg);
							ret = 4;
						} 
						else {
				            msg = m_Handler.obtainMessage(5);  
				            bundle = new Bundle();
				            bundle.putString("Filename", recording.filename);
				            msg.setData(bundle);
				            m_Handler.sendMessage(msg);
							ret = 0;
						}
					}
				}
				else{
					ret = 2;
				}
			}
			return ret;
		}
	
		/**
		 * Returns 0 when every byte is sent, 1 when cancelled, 2 when a chunk or whole-file send
		 * fails twice, 3 when the file cannot be opened, 5 on any other exception.
		 */
		private int uploadFile(String fileRef, File file){						
			int ret = 0;

			try {
				long bytesSent = 0;
				int byteRead = 0;
				// Chunk size for the WebService path; only the last chunk is shorter.
				int maxReadLen = 65536;
				if ( !m_bUseWebAPI ){
					FileInputStream fileStream = new FileInputStream (file);
					try {
					long fileSize = file.length();
					byte[] buffer = new byte[maxReadLen];
					while( recUpload || !m_bCancelUpload ) {
						// Trims the final read to the bytes left: with a 100000-byte file the
						// first chunk is 65536 bytes, then 131072 exceeds 100000, so the second
						// read asks for 34464.
						if ((maxReadLen + bytesSent) > fileSize) {
							maxReadLen = (int)(fileSize - bytesSent);
						}
						byteRead = fileStream.read(buffer, 0, maxReadLen);
						// A short read shrinks the buffer so only the bytes read are encoded and
						// sent; later reads stay within this smaller buffer because maxReadLen
						// only decreases.
						if (byteRead < buffer.length) buffer = java.util.Arrays.copyOf(buffer, byteRead);
						// send the chunk, retrying once on failure
						if ( ( WebService.getInstance().AppendFileChunkInBase64(fileRef, buffer)  == 0 )  
								&& ( WebService.getInstance().AppendFileChunkInBase64(fileRef, buffer)  == 0 ))
						{
							// The second send runs only when the first returns 0, so each chunk is
							// tried at most twice before the file fails.
							ret = 2;
						} else {
							bytesSent += byteRead;
							uploadLen += byteRead;
							// Percentage over the whole batch, published only when it passes the
							// last value by more than 3. With totalLen 1000000, 65536 bytes gives
							// 6 and is published, and 131072 gives 13 since 13 is more than 9.
							int progress = (int)(uploadLen / (float)totalLen * 100);
							if ( progress > (lastProgress+3) ){
								publishProgress(progress);
								lastProgress = progress;
							}
							// The loop repeats only while bytes remain; success or failure both
							// fall through to close the stream and return ret.
							if ( bytesSent < fileSize ) {
								continue;
							}
						}
						fileStream.close();
						return ret;
					}
					fileStream.close();
					// upload cancelled
					return 1;
					} finally {
						fileStream.close();
					}
				}else{
					// The WebAPI backend sends the whole file in one call, retried once, so it
					// reports no progress and cannot be cancelled partway.
					int ok = WebAPI.getInstance().UploadFile(fileRef,null,file);
					// retry once on failure
					if ( ok == 0 )
						ok = WebAPI.getInstance().UploadFile(fileRef,null,file);
					if ( ok == 0 )
					{
						ret = 2;
					}
				}
			} catch (FileNotFoundException e) {
				ret = 3;
				e.printStackTrace();
			}catch(Exception e){
				ret = 5;
				e.printStackTrace();
			}
			return ret;
		}
		
		/**
		 * Snapshots are read fully into memory and sent in one call with no server file reference.
		 * Success posts code 5; a false result gives 5 with no per-file failure message.
		 */
		private int uploadSnapshot( DBRecording snap,DBMetadata metadata ){			
			int ret = 0;
			File recordFile = null;
			
			if ( snap.fragemented > 0 ){
				recordFile = new File(getFilesDir().getAbsolutePath()+"/"+ snap.fragementfiles);
			}else{
				recordFile = new File(snap.filename);
			}
			if ( !recordFile.exists() ){
				ret = 3;
				Log.i(TAG,"snap file doesnt exist "+snap.fragementfiles+" name "+snap.filename );				
			}else{
	            Message msg = m_Handler.obtainMessage(2);  
	            Bundle bundle = new Bundle();
	            bundle.putString("Filename", snap.filename);
	            msg.setData(bundle);
	            m_Handler.sendMessage(msg);

	            Log.i(TAG,"Begin upload snap "+ snap.filename);		
				long fileSize = recordFile.length();
				try{
					FileInputStream fileStream = new FileInputStream(recordFile);
					byte[] buffer;
					int byteRead;
					try {
						// One read of the full length; byteRead is passed on so the server is
						// given the count actually read.
						buffer = new byte[(int)fileSize];
						byteRead = fileStream.read(buffer, 0,(int)fileSize);
					} finally {
						fileStream.close();
					}
					Boolean res = false;
					
					if ( metadata == null ){
						if ( m_bUseWebAPI )
							res = WebAPI.getInstance().UploadPhotoInBase64(buffer,snap.starttime,byteRead,"image/jpeg","","","");
						else
							res = WebService.getInstance().UploadPhotoInBase64(buffer,snap.starttime,byteRead,"image/jpeg","","","");
					}else{
						//get correct file name
						int idx = snap.filename.lastIndexOf("/");
						// Keeps only the text after the last '/'; a name with no '/' gives
						// lastIndexOf -1 and stays whole.
						String name = snap.filename.substring(idx+1);
						if ( m_bUseWebAPI )
							res = WebAPI.getInstance().RegisterExternalCamFileAsPhoto(buffer,snap.starttime,byteRead,"","image/jpeg",
																			name,metadata.suburb,metadata.location,
																			metadata.evidence==0?"false":"true",Integer.toString(metadata.categoriesId),
																			metadata.description,metadata.tags);
						else
							res = WebService.getInstance().RegisterExternalCamFileAsPhoto(buffer,snap.starttime,byteRead,"","image/jpeg",
									name,metadata.suburb,metadata.location,
									metadata.evidence==0?"false":"true",Integer.toString(metadata.categoriesId),
									metadata.description,metadata.tags);							
					}	
					if ( res ){
			            msg = m_Handler.obtainMessage(5);  
			            bundle = new Bundle();
			            bundle.putString("Filename", snap.filename);
			            msg.setData(bundle);
			            m_Handler.sendMessage(msg);
						ret = 0;
					}else{
						Log.i(TAG,"Upload failed "+res); 
						ret = 5;
					}
				}catch(Exception e){
					ret = 5;
					e.printStackTrace();					
				}
			}
			return ret;
		}
		
	}
}
