/*
 * Drives a camera over HTTP, with a TCP client alongside, by queuing commands and sending them one
 * at a time. Each public request method builds a ControlCommand, appends it to m_TaskList and
 * calls processTask. processTask sends the head of the queue only when m_NotifyState is 503 and
 * m_CurrentCommand is zero. It sends either an HTTP GET through SendCommandAsyncTask or a file
 * fetch through DownloadFileAsyncTask. Background parsers fill shared fields such as m_Filelist,
 * m_CamSettings, m_sVersion and m_iMovieTime and return a result code; m_Handler turns that code
 * into numbered messages for the owner handler, clears m_CurrentCommand and starts the next queued
 * command. NotifyStateChanged opens and closes that gate.
 */
package com.elvenia.mobileapp.lib.externalcam.Novatek;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.NovatekConstant;
import com.elvenia.mobileapp.lib.StringUtils;
import com.elvenia.mobileapp.lib.XmlParser;
import com.elvenia.mobileapp.lib.externalcam.AbstractCameraControl;
import com.elvenia.mobileapp.lib.externalcam.CameraSettings;
import com.elvenia.mobileapp.lib.externalcam.NFile;
import com.elvenia.mobileapp.lib.externalcam.TCPClient;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NovatekControl extends AbstractCameraControl {
	private static final String TAG = "NovatekControl";

	/**
	 * Internal result codes posted to m_Handler by the async tasks' post-execute callbacks; the
	 * constructor's handleMessage routes each code to one of the four result handlers.
	 */
	private final int MSG_SUCCEED = 0;
	private final int MSG_FAILED = 1;
	private final int DOWNLOAD_SUCCEED = 2;
	private final int DOWNLOAD_FAILED = 3;

	/**
	 * Action codes stored in ControlCommand.action and copied to m_Action when a command is sent.
	 * They select the owner message independently of the wire command number: START_RECORDING and
	 * STOP_RECORDING both send the record command and differ only in action and par.
	 */
	private static final int TAKE_PHOTO = 1;
	private static final int START_RECORDING = 2;
	private static final int STOP_RECORDING = 3;
	private static final int DOWNLOAD_FILE_TO_PHONE = 4;
	private static final int DOWNLOAD_FILE_TO_UPLOAD = 5;
	private static final int SET_AP = 6;
	private static final int SETTINGS = 7;
	private static final int ULTILITY = 8;

	/**
	 * Created with the no-argument Handler constructor, so Android binds it to the Looper of the
	 * thread that runs the constructor; that thread must have a looper, normally the main thread.
	 */
	private final Handler m_Handler;

	/**
	 * Used as the URL authority for every command and download, and passed to the TCP client.
	 */
	String m_sIPAddress = null;
	/**
	 * Wire number of the command in flight; zero means idle. processTask sends nothing while it is
	 * nonzero, and most reply parsers require the reply's Cmd tag to equal it.
	 */
	int m_CurrentCommand = 0;
	/**
	 * One parser shared by all reply parsers. Only one command is in flight at a time, so only one
	 * SendCommandAsyncTask uses it at once; parsingNotification builds its own.
	 */
	XmlPullParser m_XmlPullParser = null;
	/**
	 * Action of the command most recently dequeued; starts at -1, the same value rtspControl
	 * queues, which matches none of the action cases in the result handlers.
	 */
	int m_Action = -1;
	/**
	 * Written by parsingCaptureResponse from the File element of a capture reply.
	 */
	String m_sSnapFilename = null;
	String m_sSnapFilePath = null;
	/**
	 * Path that DownloadFileAsyncTask appends directly after the IP to form its URL; the part
	 * after its last slash also becomes the local file name.
	 */
	String m_sDownloadFilename = null;
	Handler m_OwnerHandler = null;
	/**
	 * Positions in m_Filelist queued by deleteFile(boolean[]). Each delete result consumes one
	 * entry, and the handlers use an empty list to decide when to tell the owner.
	 */
	ArrayList<Integer> m_SelectedFiles = new ArrayList<Integer>();
	String m_sVersion = "";
	/**
	 * Last state reported to NotifyStateChanged. It starts at 500, so requests only queue up until
	 * a 503 state arrives and opens the queue.
	 */
	int m_NotifyState = 500;
	/**
	 * Built in the constructor with this object, the IP and port 3333; setHandler connects it and
	 * close disconnects it.
	 */
	TCPClient m_TCPClient = null;
	/**
	 * Set by parsingMovieRecordingTimeResponse from a Value tag. Both time requests zero it first,
	 * so a reply without Value leaves 0, which the success handler treats as no time.
	 */
	int m_iMovieTime = 0;
	Context m_Context = null;
	/**
	 * Chooses where DownloadSnapshotAsyncTask writes: true selects the app-private files directory
	 * through m_Context, false a fixed path on external storage.
	 */
	boolean m_bFileLocatedInternal = false;
	/**
	 * When set, every download keeps the camera's file name, goes to the external directory and is
	 * recorded in m_DownloadFileFragList.
	 */
	boolean m_bTestEncryption = false;
	/**
	 * Read when a power-off reply arrives; it decides whether message 905 is posted to the owner.
	 */
	boolean m_bShutdownCamera = false;

	/**
	 * First-in, first-out queue: requests append at the end and processTask removes index 0.
	 */
	ArrayList<ControlCommand> m_TaskList = new ArrayList<ControlCommand>();
	/**
	 * Format the date and time parts for setDateTime; for example, a time of 2:05:09 in the
	 * afternoon becomes "14:05:09".
	 */
	private SimpleDateFormat m_DateFormater = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat m_TimeFormater = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Local names written by the latest download; it is cleared at the start of each download, so
	 * it never mixes two downloads.
	 */
	private ArrayList<String> m_DownloadFileFragList = new ArrayList<String>();
	
	/**
	 * Null until a status reply has been parsed; parsingCurStatusResponse replaces it with a fresh
	 * object on each reply.
	 */
	private CameraSettings m_CamSettings = null;

	/**
	 * Reassigned to a new list, not cleared, when a file-list reply arrives. A reference obtained
	 * earlier still holds the previous entries.
	 */
	private ArrayList<NFile> m_Filelist = new ArrayList<NFile>();



	/**
	 * Handler for main app (host of this thread)
	 * @param handler
	 */
	@Override
	public void setHandler(Handler handler, Context context, boolean bFileLocatedInternal) {
		// Must run before commands produce results, because many result paths call m_OwnerHandler
		// without a null check.
		m_OwnerHandler = handler;
		m_Context = context;
		m_bFileLocatedInternal = bFileLocatedInternal;
		// Connecting happens after the handler and context are stored, since NotifyStateChanged
		// and parsingNotification post to m_OwnerHandler unconditionally.
		m_TCPClient.Connect();
	}

	@Override
	public void start() {

	}

	/**
	 * Disconnects
	 */
	@Override
	public void close() {
		// Queued commands and any request in flight are left as they are; only the TCP connection
		// is dropped.
		m_TCPClient.Disconnect();
	}

	@Override
	public void startSession() {

	}

	@Override
	public void startSessionAwait() {

	}

	@Override
	public void stopSession() {

	}

	@Override
	public void stopSessionAwait() {

	}

	@Override
	public void setCommandRxTimeout(int msecTimeout) {

	}


	/**
	 * Constructor
	 * @param ipAddress
	 */
	public NovatekControl(String ipAddress)  {
		m_sIPAddress = ipAddress;

	    // Every internal result ends the same way: the matching handler runs while
	    // m_CurrentCommand still names the finished command, then the field is cleared and the
	    // next queued command goes out. An unknown what value skips the handlers but still
	    // advances the queue.
	    m_Handler = new Handler() {
			@Override
		    public void handleMessage(Message msg) {
		    	switch (msg.what) {
		    	case MSG_SUCCEED:
		    		handleSucceedCommand();
		    		break;
		    	case MSG_FAILED:
		    		handleFailedCommand();
		    		break;
		    	case DOWNLOAD_SUCCEED:
		    		handleSucceedDownload();
		    		break;
		    	case DOWNLOAD_FAILED:
		    		handleFailedDownload();
		    		break;
		    	}
		    	m_CurrentCommand = 0;
		    	processTask();
		    }
		};

  		// Setup XML parser
  		try {
	  		// If parser creation fails, m_XmlPullParser stays null; each reply parser then throws
	  		// on setInput, catches it and reports failure.
	  		XmlPullParserFactory  xmlPullParserFactory = XmlPullParserFactory.newInstance();
	  		xmlPullParserFactory.setNamespaceAware(true);
	  		m_XmlPullParser = xmlPullParserFactory.newPullParser();
  		} catch(XmlPullParserException e1) {
  			e1.printStackTrace();
  		}

  		// The TCP client exists from construction, but no connection is made until setHandler.
  		m_TCPClient = new TCPClient(this, m_sIPAddress, 3333);
	}

	/**
	 * Enables test encryption mode
	 * @param bEnabled
	 */
	public void setTestEncryption(boolean bEnabled) {
		// Read by DownloadFileAsyncTask when choosing the local file name and directory.
		m_bTestEncryption = bEnabled;
	}

	/**
	 * Returns full file list 
	 * @return
	 */
	@Override
	public ArrayList<NFile> fileList () {
		// Returns the live list object; a later file-list query swaps in a new list rather than
		// changing this one.
		return m_Filelist;
	}

	/**
	 * Returns Camera Settings
	 * @return
	 */
	@Override
	public CameraSettings getCamSettings() {
		// Null before the first successful status query.
		return m_CamSettings;
	}

	/**
	 * Future use
	 */
	@Override
	public void retrieveCamSettingsAwait() {
	}

	/**
	 * Returns prerecording status (enabled/disabled)
	 */
	@Override
	public int preRecordStatus() {
		// Requires a completed getStatus round trip, because m_CamSettings is null until
		// parsingCurStatusResponse creates it.
		return m_CamSettings.PreRecord;
	}

	/**
	 * Returns download fragment list
	 * @return
	 */
	@Override
	public String getDownloadFragmentList() {
		// Joins the names with commas and no spaces: ["ab","cd"] gives "ab,cd", and an empty list
		// gives "".
		String fraglist = "";
		if(m_DownloadFileFragList.size() > 0) {
			fraglist = m_DownloadFileFragList.get(0);
			for( int i = 1; i < m_DownloadFileFragList.size(); i++)
				fraglist += "," + m_DownloadFileFragList.get(i);
		}
		return fraglist;
	}

	/**
	 * Returns file path 
	 * @param pos
	 * @return
	 */
	@Override
	public String getFilePath(int pos) {
		// pos indexes m_Filelist directly; an out-of-range position throws
		// IndexOutOfBoundsException.
		return m_Filelist.get(pos).path;
	}

	/**
	 * Returns NFile object 
	 * @param pos
	 * @return
	 */
	@Override
	public NFile getFile(int pos) {
		return m_Filelist.get(pos);
	}

	/**
	 * Set date and time
	 * @param date
	 */
	@Override
	public void setDateTime(Date date) {
		// Both parts come from the same Date and travel as str parameters, because params stays
		// null and processTask only adds str when params is null.
		String sdate = m_DateFormater.format(date);
		String stime = m_TimeFormater.format(date);
		ControlCommand datecmd = new ControlCommand();
		datecmd.action = ULTILITY;
		datecmd.command = NovatekConstant.WIFIAPP_CMD_SET_DATE;
		datecmd.str = sdate;

		ControlCommand timecmd = new ControlCommand();
		timecmd.action = ULTILITY;
		timecmd.command = NovatekConstant.WIFIAPP_CMD_SET_TIME;
		timecmd.str = stime;

		// The time command is queued ahead of the date command, so the camera receives the time
		// first.
		m_TaskList.add(timecmd);
		m_TaskList.add(datecmd);
		processTask();
	}

	/**
	 * Not used
	 */
	@Override
	public void setStdDefVideoState(int state)
	{

	}

	/**
	 * Get file list
	 */
	@Override
	public void getFileList() {
		// The reply replaces m_Filelist during parsing; owner message 124 follows on success and
		// 125 on failure.
		ControlCommand cmd = new ControlCommand();
		cmd.action = ULTILITY;
		cmd.command = NovatekConstant.WIFIAPP_CMD_FILELIST;
		m_TaskList.add(cmd);
		processTask();
	}

	/**
	 * Start recording
	 */
	@Override
	public void startRecord() {
		// par "1" starts and stopRecord's "0" stops; the START_RECORDING action makes success send
		// message 114 and failure send 115.
		ControlCommand startRec = new ControlCommand();
		startRec.action = START_RECORDING;
		startRec.command = NovatekConstant.WIFIAPP_CMD_RECORD;
		startRec.params = "1";
		m_TaskList.add(startRec);
		processTask();
	}

	/**
	 * RTSP On/Off
	 */
	@Override
	public void rtspControl(boolean bEnable) {
		ControlCommand startRec = new ControlCommand();
		// Action -1 matches no action case, so both outcomes fall through to the m_CurrentCommand
		// switches in the result handlers.
		startRec.action = -1;
		startRec.command = NovatekConstant.WIFIAPP_CMD_LIVEVIEW_START;
		startRec.params = bEnable ? "1" : "0";
		m_TaskList.add(startRec);
		processTask();
	}

	/**
	 * Starts Viewfinder
	 */
	@Override
	public void startViewFinder(boolean bClearList)
	{
	}

	@Override
	public void startViewFinderAwait(boolean bClearList)
	{
	}

	@Override
	public void stopViewFinder() {
	}

	@Override
	public void stopViewFinderAwait() {
	}

	/**
	 * Stops recording
	 */
	@Override
	public void stopRecord() {
		ControlCommand stopRec = new ControlCommand();
		stopRec.action = STOP_RECORDING;
		stopRec.command = NovatekConstant.WIFIAPP_CMD_RECORD;
		stopRec.params = "0";
		m_TaskList.add(stopRec);
		processTask(); 
	}

	@Override
	public void stopRecordAwait() {
		// Only queues the stop; it returns before any reply, and the outcome still arrives as
		// message 116 or 117.
		stopRecord();
	}

	@Override
	public void getRecordingStatus(int prerec) {
		ControlCommand recStatus = new ControlCommand();
		recStatus.action = ULTILITY;
		// A prerec value of 0 selects the OFF variant; any other value selects the ON variant.
		// Both parsers report through messages 917 and 915.
		if( prerec == 0)
			recStatus.command  = NovatekConstant.WIFIAPP_CMD_GET_RECORD_STATE_PREREC_OFF;
		else
			recStatus.command  = NovatekConstant.WIFIAPP_CMD_GET_RECORD_STATE_PREREC_ON;
		m_TaskList.add(recStatus);
		processTask();
	}

	@Override
	public void getPreRecStatus() {
		ControlCommand prerecStatus = new ControlCommand();
		prerecStatus.action = ULTILITY;
		prerecStatus.command  = NovatekConstant.WIFIAPP_CMD_GET_PRERECORD_STATE;
		m_TaskList.add(prerecStatus);
		processTask();
	}

	/**
	 * Get camera status
	 */
	@Override
	public void getStatus() {
		// The reply rebuilds m_CamSettings in parsingCurStatusResponse, and success sends message
		// 129.
		ControlCommand status = new ControlCommand();
		status.action = ULTILITY;
		status.command = NovatekConstant.WIFIAPP_CMD_QUERY_CUR_STATUS;
		m_TaskList.add(status);
		processTask();
	}

	/**
	 * Get firmware version
	 */
	@Override
	public void getFirmwareVersion() {
		ControlCommand firmwareVer = new ControlCommand();
		firmwareVer.action = ULTILITY;
		firmwareVer.command  = NovatekConstant.WIFIAPP_CMD_VERSION;
		m_TaskList.add(firmwareVer);
		processTask();
	}


	/**
	 * Capture and Download photo
	 */
	@Override
	public void takeSnap() {
		// On a successful reply, the TAKE_PHOTO action makes onPostExecuteSafe start
		// DownloadSnapshotAsyncTask instead of reporting success. m_CurrentCommand therefore stays
		// set, and the queue waits until the snapshot download reports.
		ControlCommand capture = new ControlCommand();
		capture.action = TAKE_PHOTO;
		capture.command = NovatekConstant.WIFIAPP_CMD_TAKE_SNAPSHOT;
		m_TaskList.add(capture);
		processTask();
	}

	/**
	 * Power Off the camera
	 */
	public void powerOffCamera() {
		// Sends par "4" without touching m_bShutdownCamera, so how its reply is handled depends on
		// the flag left by the last setPowerMode call.
		ControlCommand power = new ControlCommand();
		power.action = ULTILITY;
		power.command = NovatekConstant.WIFIAPP_CMD_POWEROFF;
		power.params = "4";
		m_TaskList.add(power);
		processTask();
	}

	/**
	 * Get elapsed recording time of current video file
	 */
	@Override
	public void getMovieRecordingTime() {
		// Zeroed first so that a reply without a Value tag yields message 137 instead of a stale
		// 136.
		m_iMovieTime = 0;
		ControlCommand recTime = new ControlCommand();
		recTime.action = ULTILITY;
		recTime.command = NovatekConstant.WIFIAPP_CMD_MOVIE_RECORDING_TIME;
		m_TaskList.add(recTime);
		processTask();
	}

	/**
	 * Get maximum recording time
	 */
	@Override
	public void getMovieMaxRecordingTime() {
		// A zero or missing value makes the success handler send nothing at all; only a positive
		// value produces message 133.
		m_iMovieTime = 0;
		ControlCommand recTime = new ControlCommand();
		recTime.action = ULTILITY;
		recTime.command = NovatekConstant.WIFIAPP_CMD_MAX_RECORD_TIME;
		m_TaskList.add(recTime);
		processTask();
	}

	/**
	 * Get battery level of the camera
	 */
	@Override
	public void getBatteryLevel() {
		// The level reaches the owner from inside the parser as message 920, before the command's
		// result passes through m_Handler.
		ControlCommand batLevel = new ControlCommand();
		batLevel.action = ULTILITY;
		batLevel.command = NovatekConstant.WIFIAPP_CMD_GET_BATTERY;
		m_TaskList.add(batLevel);
		processTask();
	}

	/**
	 * Set pre-record state
	 */
	@Override
	public void setPreRecordState(int state) {
		// Success sends message 123; the state is sent as the decimal string of the int.
		ControlCommand preRecState = new ControlCommand();
		preRecState.action = ULTILITY;
		preRecState.command  = NovatekConstant.WIFIAPP_CMD_SET_PRERECORD;
		preRecState.params = String.valueOf(state);
		m_TaskList.add(preRecState);
		processTask();
	}

	/**
	 * LED power
	 */
	@Override
	public void setLedPower(int state) {
		ControlCommand ledPower = new ControlCommand();
		ledPower.action = ULTILITY;
		// The same raw number is what parsingCurStatusResponse reads back into LedPower, so the
		// set side and the status side must use matching numbers.
		ledPower.command  = 9009;
		ledPower.params = String.valueOf(state);
		m_TaskList.add(ledPower);
		processTask();
	}

	/**
	 * LED low power
	 */
	@Override
	public void setLedLowPower(int state) {
		ControlCommand ledLowPower = new ControlCommand();
		ledLowPower.action = ULTILITY;
		// Paired with the 9016 case that fills LedLowPower in parsingCurStatusResponse.
		ledLowPower.command  = 9016;
		ledLowPower.params = String.valueOf(state);
		m_TaskList.add(ledLowPower);
		processTask();
	}

	/**
	 * LED record object
	 */
	@Override
	public void setLedRecording(int state) {
		ControlCommand ledRec = new ControlCommand();
		ledRec.action = ULTILITY;
		// Paired with the 9010 case that fills LedRecording in parsingCurStatusResponse.
		ledRec.command  = 9010;
		ledRec.params = String.valueOf(state);
		m_TaskList.add(ledRec);
		processTask();
	}

	/**
	 * LED snapshot object
	 */
	@Override
	public void setLedSnapshot(int state) {
		ControlCommand ledSnap = new ControlCommand();
		ledSnap.action = ULTILITY;
		// Paired with the 9011 case that fills LedSnapshot in parsingCurStatusResponse.
		ledSnap.command  = 9011;
		ledSnap.params = String.valueOf(state);
		m_TaskList.add(ledSnap);
		processTask();
	}

	/**
	 * LED flash object
	 */
	@Override
	public void setLedFlash(int state) {
		ControlCommand ledFlash = new ControlCommand();
		ledFlash.action = ULTILITY;
		// Paired with the 9012 case that fills LedFlash in parsingCurStatusResponse.
		ledFlash.command  = 9012;
		ledFlash.params = String.valueOf(state);
		m_TaskList.add(ledFlash);
		processTask();
	}

	/**
	 * LED Wifi object
	 */
	@Override
	public void setLedWifi(int state) {
		ControlCommand ledWifi = new ControlCommand();
		ledWifi.action = ULTILITY;
		// Paired with the 9013 case that fills LedWiFi in parsingCurStatusResponse.
		ledWifi.command  = 9013;
		ledWifi.params = String.valueOf(state);
		m_TaskList.add(ledWifi);
		processTask();
	}

	/**
	 * Beep on external camera
	 */
	@Override
	public void setBeep(int state) {
		ControlCommand beep = new ControlCommand();
		beep.action = ULTILITY;
		// Paired with the 9014 case that fills Beep in parsingCurStatusResponse.
		beep.command  = 9014;
		beep.params = String.valueOf(state);
		m_TaskList.add(beep);
		processTask();
	}

	/**
	 * Vibration on external camera
	 */
	@Override
	public void setVibration(int state) {
		ControlCommand vibration = new ControlCommand();
		vibration.action = ULTILITY;
		// Paired with the 9015 case that fills Vibration in parsingCurStatusResponse.
		vibration.command  = 9015;
		vibration.params = String.valueOf(state);
		m_TaskList.add(vibration);
		processTask();
	}

	/**
	 * IR Channel mode on external camera
	 */
	@Override
	public void setIrMode(int state) {
		ControlCommand irmode = new ControlCommand();
		irmode.action = ULTILITY;
		// The status reply reports this setting under the same constant, which
		// parsingCurStatusResponse stores in IrMode.
		irmode.command  = NovatekConstant.WIFIAPP_CMD_SET_IR_MODE;
		irmode.params = String.valueOf(state);
		m_TaskList.add(irmode);
		processTask();
	}

	/**
	 * IR Light On Threshold
	 */
	@Override
	public void setLightOnThreshold(int threshold) {
		ControlCommand lightOn = new ControlCommand();
		lightOn.action = ULTILITY;
		lightOn.command  = NovatekConstant.WIFIAPP_CMD_SET_THRESHOLD_LIGHT_ON;
		lightOn.params = String.valueOf(threshold);
		m_TaskList.add(lightOn);
		processTask();
	}

	/**
	 * IR Light off Threshold
	 */
	@Override
	public void setLightOffThreshold(int threshold) {
		ControlCommand lightOff = new ControlCommand();
		lightOff.action = ULTILITY;
		lightOff.command  = NovatekConstant.WIFIAPP_CMD_SET_THRESHOLD_LIGHT_OFF;
		lightOff.params = String.valueOf(threshold);
		m_TaskList.add(lightOff);
		processTask();
	}

	/**
	 * IR Delay
	 */
	@Override
	public void setIrDelay(int delay) {
		ControlCommand irDelay = new ControlCommand();
		irDelay.action = ULTILITY;
		irDelay.command  = NovatekConstant.WIFIAPP_CMD_SET_IR_DELAY;
		irDelay.params = String.valueOf(delay);
		m_TaskList.add(irDelay);
		processTask();
	}


	/**
	 * IR Sampling Times
	 */
	@Override
	public void setIrSamplingTimes(int times) {
		ControlCommand sampingTimes = new ControlCommand();
		sampingTimes.action = ULTILITY;
		sampingTimes.command  = NovatekConstant.WIFIAPP_CMD_SET_SAMPLING_TIMES;
		sampingTimes.params = String.valueOf(times);
		m_TaskList.add(sampingTimes);
		processTask();
	}

	/**
	 * Set power mode; mode 4 shuts the camera down
	 */
	@Override
	public void setPowerMode(int powerMode) {
        // The flag is cleared first, so only a call with mode 4 leaves it set. When the reply
        // arrives, both branches of the power-off case end with result 0, which goes through
        // MSG_FAILED. The flag only decides whether message 905 is posted as well.
        m_bShutdownCamera = false;
		ControlCommand power = new ControlCommand();
		power.action = ULTILITY;
		power.command = NovatekConstant.WIFIAPP_CMD_POWEROFF;
		power.params = String.valueOf(powerMode);

        if(powerMode == 4)
            m_bShutdownCamera = true;

		m_TaskList.add(power);
		processTask();
	}

	/**
	 * Download file from camera
	 */
	@Override
	public void downloadFile(String filePath, boolean bToPhone) {
		ControlCommand getfile = new ControlCommand();
		if( bToPhone )
			getfile.action = DOWNLOAD_FILE_TO_PHONE;
		else
			getfile.action = DOWNLOAD_FILE_TO_UPLOAD;
		// Stored in the ControlCommand; processTask copies it to m_sDownloadFilename when the
		// download starts.
		getfile.str = filePath;
		getfile.command = NovatekConstant.WIFIAPP_DOWNLOAD_FILE;
		m_TaskList.add(getfile);
		processTask();
	}

	/**
	 * overload for downloadFile
	 * @param idx
	 * @param bToPhone
	 */
	@Override
	public void downloadFile(int idx, boolean bToPhone) {
		// idx indexes m_Filelist, so it must refer to the list as of the last file-list query.
		downloadFile(m_Filelist.get(idx).path, bToPhone); 
	}

	/**
	 * Download from Camera to Destination
	 */
	@Override
	public void downloadFile(String src, String dst)
	{
		// Always throws; callers must use the other overloads.
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * Set Access Point ID and Password
	 */
	@Override
	public void setAPSettings(String ssid, String password) {
		// Queues SSID, passphrase and reconnect, all with action SET_AP, and then the mode-4 power
		// command with action ULTILITY. If any SET_AP command fails, handleFailedCommand drops the
		// SET_AP entries that follow it. Because the power command has a different action, the
		// drop stops there, and the power command is still sent.
		ControlCommand ssid_cmd = new ControlCommand();
		ssid_cmd.action = SET_AP;
		ssid_cmd.command = NovatekConstant.WIFIAPP_CMD_SET_SSID;
		ssid_cmd.str = ssid;
		ControlCommand pwd_cmd = new ControlCommand();
		pwd_cmd.action = SET_AP;
		pwd_cmd.command = NovatekConstant.WIFIAPP_CMD_SET_PASSPHASE;
		pwd_cmd.str = password;
		m_TaskList.add(ssid_cmd);
		m_TaskList.add(pwd_cmd);
		ControlCommand reconnect_cmd = new ControlCommand(); // 3018's success is what reports 119, "AP set"
		reconnect_cmd.action = SET_AP;
		reconnect_cmd.command = NovatekConstant.WIFIAPP_CMD_RECONNECT_WIFI;
		m_TaskList.add(reconnect_cmd);
		// setPowerMode queues the power command and calls processTask itself, so it always runs
		// after the three access-point commands.
		setPowerMode( 4 ); //power off
		processTask();
	}

	/**
	 * Delete file from external camera
	 */
	@Override
	public void deleteFile(String filename) {
		ControlCommand delFile = new ControlCommand();
		delFile.action = ULTILITY;
		delFile.command = NovatekConstant.WIFIAPP_CMD_DELETE_ONE;
		// Prefixes "A:" and turns forward slashes into backslashes; for example, "/Movie/a.mp4"
		// becomes "A:\Movie\a.mp4". No entry is added to m_SelectedFiles, so success reaches the
		// empty-list branch and sends message 127.
		delFile.str = "A:" + filename.replace("/", "\\");
		m_TaskList.add(delFile);
		processTask();
	}

	/**
	 * delete selected files
	 */
	@Override
	public void deleteFile(boolean[] selectedFiles) {
		// Position i of the array refers to position i of m_Filelist. Flags beyond the list's end
		// are skipped, and each accepted position is recorded in m_SelectedFiles so that results
		// can be counted down.
		if( selectedFiles == null)
			return;
		for(int i = 0; i < selectedFiles.length; i++) {
			if (selectedFiles[i]) {
				if(i < m_Filelist.size()) {
					ControlCommand delFile = new ControlCommand();
					delFile.action = ULTILITY;
					delFile.command = NovatekConstant.WIFIAPP_CMD_DELETE_ONE;
					delFile.str = "A:" + m_Filelist.get(i).path.replace("/", "\\");
					m_SelectedFiles.add(i);
					m_TaskList.add(delFile);
				}
			}
		}
		// The refresh is queued after every delete, so the owner gets message 124 or 125 once all
		// deletes have been answered.
		getFileList();
		processTask();
	}

	/**
	 * delete all files on external camera
	 */
	@Override
	public void deleteAllFiles() {
		// Success clears m_Filelist and sends message 127; the queued file-list query then
		// repopulates it from the camera.
		ControlCommand delAll = new ControlCommand();
		delAll.action = ULTILITY;
		delAll.command = NovatekConstant.WIFIAPP_CMD_DELETE_ALL;
		m_TaskList.add(delAll);
		getFileList();
		processTask();
	}

	/**
	 * Set Live bitrate
	 */
	@Override
	public void setLiveBitrate(int bitrate)
	{
		// Success sends message 121 and failure sends 120, each with the command number under
		// "wificamsetting", so the owner can tell which setting was answered.
		ControlCommand liveBitrate = new ControlCommand();
		liveBitrate.action = SETTINGS;
		liveBitrate.command = NovatekConstant.WIFIAPP_CMD_LIVE_BITRATE;
		liveBitrate.params = String.valueOf(bitrate);
		m_TaskList.add(liveBitrate);
		processTask();
	}

	/**
	 * Set Live framerate
	 */
	@Override
	public void setLiveFramerate(int framerate)
	{
		ControlCommand liveFramerate = new ControlCommand();
		liveFramerate.action = SETTINGS;
		liveFramerate.command = NovatekConstant.WIFIAPP_CMD_LIVE_FRAMERATE;
		liveFramerate.params = String.valueOf(framerate);
		m_TaskList.add(liveFramerate);
		processTask();
	}

	/**
	 * Set recording resolution
	 */
	@Override
	public void setRecordingSize(int resolution) {
		ControlCommand res = new ControlCommand();
		res.action = SETTINGS;
		res.command = NovatekConstant.WIFIAPP_CMD_MOVIE_REC_SIZE;
		res.params = String.valueOf(resolution);
		m_TaskList.add(res);
		processTask();
	}

	/**
	 * Set recording quality 
	 */
	@Override
	public void setRecordingQuality(int quality) {
		ControlCommand cmd = new ControlCommand();
		cmd.action = SETTINGS;
		cmd.command = NovatekConstant.WIFIAPP_CMD_REC_QUALITY;
		cmd.params = String.valueOf(quality);
		m_TaskList.add(cmd);
		processTask();
	}

	/**
	 * Set cyclic recording 0 = disabled 1 = enabled
	 */
	public void setRecordingCyclic(boolean bEnabled) {
		// Sends "1" or "0", and its reply is reported through the same 121 and 120 messages as the
		// other recording settings.
		ControlCommand res = new ControlCommand();
		res.action = SETTINGS;
		res.command = NovatekConstant.WIFIAPP_CMD_CYCLIC_REC;
		res.params = bEnabled ? "1" : "0";
		m_TaskList.add(res);
		processTask();
	}

	/**
	 * Set chunk time (CT)
	 */
	@Override
	public void setRecordingChunkTime(int chunkTime) {
		ControlCommand res = new ControlCommand();
		res.action = SETTINGS;
		res.command = NovatekConstant.WIFIAPP_CMD_REC_CHUNK_MIN;
		res.params = String.valueOf(chunkTime);
		m_TaskList.add(res);
		processTask();
	}

	/**
	 * Reset camera settings
	 */
	@Override
	public void setSystemReset() {
		// Queued like other settings, but no reply case in the result handlers is keyed to the
		// reset command.
		ControlCommand res = new ControlCommand();
		res.action = SETTINGS;
		res.command = NovatekConstant.WIFIAPP_CMD_SYSRESET;
		m_TaskList.add(res);
		processTask();
	}

	/**
	 * Queued camera command
	 */
	private class ControlCommand {
		public int action;
		public int command;
	    public String params;
	    public String str;
	}

	/**
	 * Sends the next queued command when the camera is idle
	 */
	private void processTask() {
		// Called after every enqueue, after each result in m_Handler, after a connection failure,
		// and when a 503 notification is posted. Because of the two checks, at most one command is
		// in flight.
		if (m_NotifyState == 503) {
			if(m_TaskList.size() > 0 && m_CurrentCommand == 0) {
				ControlCommand ccommand = m_TaskList.remove(0);
				m_Action = ccommand.action;
		    	Uri.Builder  builder = new Uri.Builder();
		    	builder.scheme("http").authority(m_sIPAddress).appendPath("");
		    	// Set before either task starts, because the background parser checks the reply's
		    	// Cmd tag against it.
		    	m_CurrentCommand = ccommand.command;
		    	// A download runs on the thread pool and keeps m_CurrentCommand set until its result
		    	// reaches m_Handler as DOWNLOAD_SUCCEED or DOWNLOAD_FAILED.
		    	if( ccommand.command == NovatekConstant.WIFIAPP_DOWNLOAD_FILE) {
		    		// Downloads skip the query builder: the stored path is appended directly to
		    		// the IP inside DownloadFileAsyncTask.
		    		m_sDownloadFilename = ccommand.str;
		    		// The download runs on the shared thread pool, while command requests use
		    		// plain execute.
		    		new DownloadFileAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		    	} else {
		    		builder.appendQueryParameter("custom", "1");
			    	builder.appendQueryParameter("cmd", Integer.toString(ccommand.command));
			    	if( ccommand.params != null)
			    		builder.appendQueryParameter("par", ccommand.params);
			    	else if( ccommand.str != null)
			    		builder.appendQueryParameter("str", ccommand.str);

			    	// The finished URL travels as the task's single argument.
			    	String[] param = new String[1];
			    	param[0] = builder.build().toString();
			    	new SendCommandAsyncTask().execute(param);		    	
		    	 } 
			}
		}
	}



	/**
	 * Handles successful commands
	 */
	private void handleSucceedCommand() {
		// The action is checked before the command, so record start and stop map to 114 and 116
		// whatever the reply's command number was.
		if( m_Action == START_RECORDING )  {
			Message message = m_OwnerHandler.obtainMessage(114);
			m_OwnerHandler.sendMessage(message);
		} else if( m_Action == STOP_RECORDING) {
			Message message = m_OwnerHandler.obtainMessage(116);
			m_OwnerHandler.sendMessage(message);
		} else {
			// m_CurrentCommand still holds the answered command here, because handleMessage clears
			// it only after this method returns.
			switch(m_CurrentCommand) {

			case NovatekConstant.WIFIAPP_CMD_QUERY_CUR_STATUS:
				Message message = m_OwnerHandler.obtainMessage(129);
				m_OwnerHandler.sendMessage(message);
				break;
			case NovatekConstant.WIFIAPP_CMD_VERSION:
			    message = m_OwnerHandler.obtainMessage(110);
			    Bundle bundle = new Bundle();
			    bundle.putString("version", m_sVersion);
			    message.setData(bundle);
				m_OwnerHandler.sendMessage(message);
				break;

			// By now m_Filelist already holds the parsed entries; the message carries no data.
			case NovatekConstant.WIFIAPP_CMD_FILELIST:
				message = m_OwnerHandler.obtainMessage(124);
			    m_OwnerHandler.sendMessage(message);
				break;


			case NovatekConstant.WIFIAPP_CMD_SET_PRERECORD:
				message = m_OwnerHandler.obtainMessage(123);
				m_OwnerHandler.sendMessage(message);
				break;

			case NovatekConstant.WIFIAPP_CMD_CYCLIC_REC:
			case NovatekConstant.WIFIAPP_CMD_REC_QUALITY:
			case NovatekConstant.WIFIAPP_CMD_MOVIE_REC_SIZE:
			case NovatekConstant.WIFIAPP_CMD_LIVE_FRAMERATE:
			case NovatekConstant.WIFIAPP_CMD_LIVE_BITRATE:
				message = m_OwnerHandler.obtainMessage(121);
			    bundle = new Bundle();
			    bundle.putInt("wificamsetting", m_CurrentCommand );
			    message.setData(bundle);
				m_OwnerHandler.sendMessage(message);
				break;

            // The reconnect always succeeds once its HTTP request completes, so message 119 means
            // the request was answered, not that the reply reported success.
            case NovatekConstant.WIFIAPP_CMD_RECONNECT_WIFI:
                if( m_Action == SET_AP) {
                    message = m_OwnerHandler.obtainMessage(119);
                    m_OwnerHandler.sendMessage(message);
                }
                break;

			// During a batch delete, each success consumes one entry silently. A lone
			// deleteFile(String) call finds the list empty and sends 127.
			case NovatekConstant.WIFIAPP_CMD_DELETE_ONE:
				if( m_SelectedFiles.size() > 0) {
					m_SelectedFiles.remove(0);
				} else {
				    message = m_OwnerHandler.obtainMessage(127);			
					m_OwnerHandler.sendMessage(message);
				}
				break;
			case NovatekConstant.WIFIAPP_CMD_DELETE_ALL:
				m_Filelist.clear(); 
				message = m_OwnerHandler.obtainMessage(127);			
				m_OwnerHandler.sendMessage(message);
				break;
            case NovatekConstant.WIFIAPP_CMD_MOVIE_RECORDING_TIME:
                // The value itself is not attached; the owner only learns whether the elapsed time
                // was positive.
                if( m_iMovieTime > 0)
                    message = m_OwnerHandler.obtainMessage(136);
                else
                    message = m_OwnerHandler.obtainMessage(137);
                m_OwnerHandler.sendMessage(message);
                break;
            case NovatekConstant.WIFIAPP_CMD_MAX_RECORD_TIME:
                if( m_iMovieTime > 0)	{
                    message = m_OwnerHandler.obtainMessage(133);
                    bundle = new Bundle();
                    bundle.putInt("MaxRecTime", m_iMovieTime);
                    message.setData(bundle);
                    m_OwnerHandler.sendMessage(message);
                }
                break;
			}
		}
	}

	/**
	 * Handles failed commands
	 */
	private void handleFailedCommand() {
		// As in the success path, the action is checked first, and the command number is consulted
		// only in the default case.
		switch (m_Action)
		{
		case TAKE_PHOTO:
            // This branch alone checks m_OwnerHandler for null; the other branches use it
            // unconditionally.
            if( m_OwnerHandler != null) {
                Message message = m_OwnerHandler.obtainMessage(112);
                m_OwnerHandler.sendMessage(message);
            }
			break;
		case START_RECORDING:
			{
		        Message message = m_OwnerHandler.obtainMessage(115);
				m_OwnerHandler.sendMessage(message);
			}
			break;
		case STOP_RECORDING:
            {
                Message message = m_OwnerHandler.obtainMessage(117);
                m_OwnerHandler.sendMessage(message);
            }
			break;
		// Relies on setAPSettings queuing a non-SET_AP power command after the access-point
		// commands, so the drop loop ends on that entry.
		case SET_AP:
			// drop the remaining access point commands
			while (m_TaskList.get(0).action == SET_AP)
				m_TaskList.remove(0);
			{
                Message message = m_OwnerHandler.obtainMessage(118);
                m_OwnerHandler.sendMessage(message);
            }
			break;
		default:
			switch(m_CurrentCommand) {
			case NovatekConstant.WIFIAPP_CMD_CYCLIC_REC:
			case NovatekConstant.WIFIAPP_CMD_REC_QUALITY:
			case NovatekConstant.WIFIAPP_CMD_MOVIE_REC_SIZE:
			case NovatekConstant.WIFIAPP_CMD_LIVE_FRAMERATE:
			case NovatekConstant.WIFIAPP_CMD_LIVE_BITRATE:
				{
				    Message message = m_OwnerHandler.obtainMessage(120);
				    Bundle bundle = new Bundle();
				    bundle.putInt("wificamsetting", m_CurrentCommand );
				    message.setData(bundle);
					m_OwnerHandler.sendMessage(message);
				}
				break;
			// If parsing failed partway, m_Filelist has already been replaced and keeps whatever
			// entries were parsed before the error.
			case NovatekConstant.WIFIAPP_CMD_FILELIST:
			{
				Message message = m_OwnerHandler.obtainMessage(125);
				m_OwnerHandler.sendMessage(message);
				break;
			}
			// Message 126 goes out only when a failure consumes the last entry. For example, with
			// two deletes queued, a failure followed by a success ends with no message from the
			// deletes.
			case NovatekConstant.WIFIAPP_CMD_DELETE_ALL:
			case NovatekConstant.WIFIAPP_CMD_DELETE_ONE:
				if( m_SelectedFiles.size() > 0) {
					m_SelectedFiles.remove(0);
					if(m_SelectedFiles.size() == 0) {
				    	Message message = m_OwnerHandler.obtainMessage(126);
						m_OwnerHandler.sendMessage(message);
					}
				}
				break;
			}
		}
	}

	/**
	 * Handles successful download
	 */
	private void handleSucceedDownload() {
		// Both download actions send message 131; only the snapshot chain sends 113. Any other
		// action sends nothing.
		if( m_OwnerHandler != null)	{
			switch (m_Action)
			{
			case TAKE_PHOTO:
			{
				Message message = m_OwnerHandler.obtainMessage(113);
				m_OwnerHandler.sendMessage(message);
			}
				break;
			case DOWNLOAD_FILE_TO_PHONE:
			{
				Message message = m_OwnerHandler.obtainMessage(131);
				m_OwnerHandler.sendMessage(message);
			}
				break;
			case DOWNLOAD_FILE_TO_UPLOAD:
			{
				Message message = m_OwnerHandler.obtainMessage(131);
				m_OwnerHandler.sendMessage(message);
			}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handles failed download
	 */
	private void handleFailedDownload() {
		// The failure counterpart: 112 for the snapshot chain, 130 for either file download.
		if( m_OwnerHandler != null)	{
			switch (m_Action)
			{
			case TAKE_PHOTO:
            {
                Message message = m_OwnerHandler.obtainMessage(112);
                m_OwnerHandler.sendMessage(message);
            }
				break;
			case DOWNLOAD_FILE_TO_PHONE:
			case DOWNLOAD_FILE_TO_UPLOAD:
            {
                Message message = m_OwnerHandler.obtainMessage(130);
                m_OwnerHandler.sendMessage(message);
            }
				break;
			default:
				break;
			}
		}
	}


	/**
	 * Returns 1 for success, 0 for failure and -1 when the host refuses the connection; the result
	 * is interpreted in onPostExecuteSafe.
	 */
	private class SendCommandAsyncTask extends AsyncTaskSafe<String, Void, Integer> {

		@Override
		protected Integer doInBackgroundSafe(String... arg0) {
			String  url = arg0[0];
			HttpGet request = new HttpGet(url);
			DefaultHttpClient httpclient = null;
			 try {
				 
		         // Waits 3000 ms to connect and 2000 ms for data; a timeout lands in the general
		         // catch and yields 0.
		         HttpParams my_httpParams = new BasicHttpParams();
		         HttpConnectionParams.setConnectionTimeout(my_httpParams, 3000);
		         HttpConnectionParams.setSoTimeout(my_httpParams, 2000);
				 httpclient = new DefaultHttpClient(my_httpParams);
			     HttpResponse resp = httpclient.execute(request);
			     // Once the request completes, the reconnect returns 1 without reading the status
			     // code or the body.
			     if( m_CurrentCommand == NovatekConstant.WIFIAPP_CMD_RECONNECT_WIFI) { 
			    	 return 1;
			     } else if( resp.getStatusLine().getStatusCode() == 200 ) {

					 // A status other than 200 skips the switch and falls through to the final
					 // return 0.
					 HttpEntity entity = resp.getEntity();
					 switch(m_CurrentCommand) {

					 case NovatekConstant.WIFIAPP_CMD_GET_RECORD_STATE_PREREC_ON:
					 	return parsingRecStatusPrerecOnResponse(entity);
					 case NovatekConstant.WIFIAPP_CMD_GET_RECORD_STATE_PREREC_OFF:
					 	return parsingRecStatusPrerecOffResponse(entity);
					 case NovatekConstant.WIFIAPP_CMD_GET_PRERECORD_STATE:
					 	return parsingPreRecStateResponse(entity);
					 case NovatekConstant.WIFIAPP_CMD_QUERY_CUR_STATUS:
					 	return parsingCurStatusResponse(entity);
					 case NovatekConstant.WIFIAPP_CMD_VERSION:
					    m_sVersion = XmlParser.parsingExternalCamVersion(entity);
					 	// XmlParser signals failure with null, which maps to 0.
					 	return m_sVersion == null ? 0 : 1;
					 case NovatekConstant.WIFIAPP_CMD_FILELIST:
					 	m_Filelist = new ArrayList<NFile>(); // the screen keeps showing the last list meanwhile
					 	// Entries are appended to the fresh list as they parse, so a failed parse
					 	// leaves a partial list in m_Filelist.
					 	return parsingFileListResponse(entity);
					 case NovatekConstant.WIFIAPP_CMD_GET_BATTERY:
					        return parsingBatteryLevelResponse(entity);
					 case NovatekConstant.WIFIAPP_CMD_CAPTURE:
					 	return parsingCaptureResponse(entity);
					 case NovatekConstant.WIFIAPP_CMD_CYCLIC_REC:
					 case NovatekConstant.WIFIAPP_CMD_REC_QUALITY:
					 case NovatekConstant.WIFIAPP_CMD_MOVIE_REC_SIZE:
					 case NovatekConstant.WIFIAPP_CMD_LIVE_FRAMERATE:
					 case NovatekConstant.WIFIAPP_CMD_LIVE_BITRATE:
					 case 3001:
					 case NovatekConstant.WIFIAPP_CMD_TAKE_SNAPSHOT:
					 	// The snapshot reply is checked only for a Cmd that equals
					 	// m_CurrentCommand and a Status of 0; the image itself is fetched
					 	// afterwards by DownloadSnapshotAsyncTask.
					 	return parsingSettingResponse(entity);
					case NovatekConstant.WIFIAPP_CMD_SET_SSID:
					case NovatekConstant.WIFIAPP_CMD_SET_PASSPHASE:
					case NovatekConstant.WIFIAPP_CMD_SET_DATE:
					case NovatekConstant.WIFIAPP_CMD_SET_TIME:
					case NovatekConstant.WIFIAPP_CMD_DELETE_ONE:
					case NovatekConstant.WIFIAPP_CMD_DELETE_ALL:
					case NovatekConstant.WIFIAPP_CMD_LIVEVIEW_START:
					case NovatekConstant.WIFIAPP_CMD_RECORD:
					case NovatekConstant.WIFIAPP_CMD_SET_PRERECORD:
					 	// These replies carry only Cmd and Status, so one generic check serves
					 	// them all.
					 	return parsingUtilityResponse(entity);
					case NovatekConstant.WIFIAPP_CMD_MAX_RECORD_TIME:
					case NovatekConstant.WIFIAPP_CMD_MOVIE_RECORDING_TIME:
					 	return  parsingMovieRecordingTimeResponse(entity);
					case NovatekConstant.WIFIAPP_CMD_THUMB:
					 	return parsingGetThumbResponse(entity);
					case NovatekConstant.WIFIAPP_CMD_POWEROFF:
					    // With the flag set, the owner gets 905 and the break leads to the final
					    // return 0; without it, 0 is returned at once. The flag is not cleared
					    // after 905 is sent.
					    if( m_bShutdownCamera) {
                            Message message = m_OwnerHandler.obtainMessage(905);
                            m_OwnerHandler.sendMessage(message);
                        } else {
                            m_bShutdownCamera = false;
                            return 0;
                        }
					    break;
					 default:
					 	return 0;
					 }
			     }
			 } catch (HttpHostConnectException e) {
			    	e.printStackTrace();
			    	return -1;
			  } catch (Exception e) {
				  e.printStackTrace();
				  return 0;
			  } finally {
				  // Every request builds its own client, and this shuts down its connection
				  // manager on every path.
				  if (httpclient != null)
					  httpclient.getConnectionManager().shutdown();
			  }

			return 0;
		}

		@Override
		protected void onPostExecuteSafe(Integer result) {
			// 1 and 0 pass through m_Handler, which clears m_CurrentCommand and sends the next
			// command. -1 goes to the owner, then m_CurrentCommand is cleared and the next command sent.
			switch (result) {
			case 1:
				// For a snapshot, success starts the image fetch, and m_Handler is only reached
				// when that fetch reports.
				if( m_Action == TAKE_PHOTO) {
					new DownloadSnapshotAsyncTask().execute(new Void[0]);
				} else {		
					Message msg = m_Handler.obtainMessage(MSG_SUCCEED);
					m_Handler.sendMessage(msg);
				}
				break;
				
			case 0:
			{
				Message msg = m_Handler.obtainMessage(MSG_FAILED);
				m_Handler.sendMessage(msg);
				break;
			}
				
			case -1:
			{
		        Message message = m_OwnerHandler.obtainMessage(102);
		        m_OwnerHandler.sendMessage(message);
		        m_CurrentCommand = 0;
		        processTask();
			}
				break;
			}
		}
	}

	/**
	 * Moves to the first start tag. If that tag is Function, it walks the child elements: Cmd must
	 * equal m_CurrentCommand and Status must be 0, or the method returns 0. Any other child is
	 * left at its start tag, so require throws and the result is 0. A different root element
	 * returns 1 without checks. Example: Function with Cmd N and Status 0 returns 1 when N equals
	 * m_CurrentCommand; Status -1 returns 0.
	 */
	private int parsingSettingResponse(HttpEntity entity) {
    	boolean  bSucceed = true;
    	try {
    		int eventType;
	      	InputStream inputStream = entity.getContent();

	      	m_XmlPullParser.setInput(inputStream, null);
	      	eventType = m_XmlPullParser.getEventType();

	      	while (eventType != XmlPullParser.START_TAG) {
	      		eventType = m_XmlPullParser.next();
	        }

	        if (m_XmlPullParser.getName().equalsIgnoreCase("Function")) {
	        	while ((eventType = m_XmlPullParser.nextTag()) == XmlPullParser.START_TAG) {
	        		String TagName = m_XmlPullParser.getName();

	        		if (TagName.contentEquals("Cmd")) {
	        			int cmd = Integer.parseInt(m_XmlPullParser.nextText());

	        			if (cmd != m_CurrentCommand) {
			        		return 0;
	        			}
	        		} else if (TagName.contentEquals("Status")) {
	        			int status = Integer.parseInt(m_XmlPullParser.nextText());

        				if (status != 0) {
	        				return 0;
        				}
	        		}

	        		// nextText leaves the parser on the element's end tag, and this confirms it
	        		// before nextTag advances.
	        		m_XmlPullParser.require(XmlPullParser.END_TAG, null, TagName);
	        	}
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    		bSucceed = false;
    	}

    	return bSucceed ? 1 : 0;
	}

	/**
	 * Accepts null and prints an IOException without rethrowing, so the finally blocks can close
	 * streams that the try already closed or never opened.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the image that the preceding snapshot command produced and stores it as tmp.jpg,
	 * replacing any earlier copy. The outcome goes to m_Handler as DOWNLOAD_SUCCEED or
	 * DOWNLOAD_FAILED, which clears m_CurrentCommand.
	 */
	private class DownloadSnapshotAsyncTask extends AsyncTaskSafe<Void, Void, Boolean> {
	  @Override
	  protected void onPostExecuteSafe(Boolean result) {
		  Message msg;
		  if (!result) {
		    msg = m_Handler.obtainMessage(DOWNLOAD_FAILED);
		  } else {
		    msg = m_Handler.obtainMessage(DOWNLOAD_SUCCEED);
		  }
		  m_Handler.sendMessage(msg);
	  }
	
	  @Override
	  protected Boolean doInBackgroundSafe(Void... arg0) {
	    InputStream input = null;
	    FileOutputStream  output = null;
	    try {
	      // A fixed command URL that carries no file name; m_sSnapFilename and m_sSnapFilePath are
	      // not used here.
	      URL url = new URL("http://" + m_sIPAddress + "/?custom=1&cmd=2018");
	      input = url.openConnection().getInputStream();
	      BufferedInputStream bis = new BufferedInputStream(input);
	      if( m_bFileLocatedInternal)
	    	output = m_Context.openFileOutput("tmp.jpg", Context.MODE_PRIVATE);
	      else
	    	output = new FileOutputStream("/sdcard/mviewRecording//tmp.jpg");
	      // Copies in 4096-byte chunks until read returns -1 at end of stream.
	      byte data[] = new byte[4096];
	      int count;
	      while ((count = bis.read(data)) != -1) {
	    	  output.write(data, 0, count);
	      }
	      output.flush();
	      output.close();
	      input.close();
	    } catch (Exception e) {
	      e.getMessage();
	      // Any exception, including one from opening the output, reports failure; the finally
	      // block still closes both streams.
	      return false;
	    } finally {
	      closeQuietly(output);
	      closeQuietly(input);
	    }
	    return true;
	  }
	
	}
	
	/**
	 * Streams the file at m_sDownloadFilename from the camera into local storage, reporting
	 * progress to the owner, then sends DOWNLOAD_SUCCEED or DOWNLOAD_FAILED to m_Handler.
	 */
	private class DownloadFileAsyncTask extends AsyncTaskSafe<Void, Integer, Boolean> {
		  @Override
		  protected void onPostExecuteSafe(Boolean result) {
			  Message msg;
			  if (!result) {
			    msg = m_Handler.obtainMessage(DOWNLOAD_FAILED);
			  } else {
			    msg = m_Handler.obtainMessage(DOWNLOAD_SUCCEED);
			  }
			  m_Handler.sendMessage(msg);
		  }

		  @Override
		  protected void onProgressUpdate(Integer... progress) {
			  if( m_OwnerHandler != null) {
				  Message msg = m_OwnerHandler.obtainMessage(134);
				  // arg1 carries the bytes written since the previous report, not a running total,
				  // so the owner must add them up.
				  msg.arg1 = progress[0];
				  m_OwnerHandler.sendMessage(msg);
			  }
		  }

		  @Override
		  protected Boolean doInBackgroundSafe(Void... arg0) {
			  InputStream input = null;
			  FileOutputStream  output = null;
			  try {
				  URL url = new URL("http://" + m_sIPAddress + m_sDownloadFilename);
				  input = url.openConnection().getInputStream();
				  BufferedInputStream bis = new BufferedInputStream(input);
				  // Keeps the text after the last slash: "/A/B/c.mp4" gives "c.mp4". A path with
				  // no slash gives lastIndexOf -1, so the whole string is kept.
				  String filename = m_sDownloadFilename.substring(m_sDownloadFilename.lastIndexOf("/") + 1);
				  // Cleared before the copy starts, so a failed download leaves the list empty or
				  // holding only the newly chosen name.
				  m_DownloadFileFragList.clear();
				  // Upload downloads without test encryption get a name from
				  // StringUtils.RandomString(10), retried until no file of that name exists in the
				  // app-private directory; that name is what getDownloadFragmentList reports.
				  if(m_Action != DOWNLOAD_FILE_TO_PHONE && !m_bTestEncryption) {
					  // pick a random name that is not taken yet
					  boolean bFileExist = true;
					  while( bFileExist) {
						  filename = StringUtils.RandomString(10);
						  bFileExist = m_Context.getFileStreamPath(filename).exists();
					  }
					  m_DownloadFileFragList.add(filename);
					  output = m_Context.openFileOutput(filename, Context.MODE_PRIVATE);
				  } else {
					  // Phone downloads and test-encryption runs keep the camera's name in the
					  // external directory, and FileOutputStream truncates any existing file
					  // there.
					  output = new FileOutputStream("/sdcard/mviewRecording//" + filename);
					  if( m_bTestEncryption) {
						  m_DownloadFileFragList.add(filename);
					  }
				  }
				  byte data[] = new byte[32768];
				  int count;
				  int totalcount = 0;
				  while ((count = bis.read(data)) != -1) {
					  output.write(data, 0, count);
					  totalcount += count;
					  // Reports whenever at least 32768 bytes have accumulated. For a 100000-byte
					  // file read in full 32768-byte chunks, it reports 32768 three times, then
					  // the final 1696 after the loop. Short reads make the intermediate reports
					  // vary in size.
					  if( totalcount >= 32768) {
						  publishProgress(totalcount);
						  totalcount = 0;
					  }
				  }
				  publishProgress(totalcount);
				  output.flush();
				  output.close();
				  input.close();
			  } catch (Exception e) {
				  return false;
			  } finally {
				  closeQuietly(output);
				  closeQuietly(input);
			  }
			  return true;
		  }
	}

	/**
	 * Expects Function with Cmd equal to the capture constant, whatever m_CurrentCommand is, and
	 * Status 0. A File child supplies NAME and FPATH for the snapshot fields. FREEPICNUM must be
	 * an integer but is discarded. Any other child, here or inside File, stops at its start tag
	 * and fails the require, giving 0.
	 */
	private int parsingCaptureResponse(HttpEntity entity) {
    	boolean  bSucceed = true;
    	try {
    		int eventType;
    		int iStatus = 0;
	      	InputStream inputStream = entity.getContent();

	      	m_XmlPullParser.setInput(inputStream, null);
	      	eventType = m_XmlPullParser.getEventType();

	      	while (eventType != XmlPullParser.START_TAG) {
	      		eventType = m_XmlPullParser.next();
	        }

	        if (m_XmlPullParser.getName().equalsIgnoreCase("Function")) {
	        	while ((eventType = m_XmlPullParser.nextTag()) == XmlPullParser.START_TAG) {
	        		String TagName = m_XmlPullParser.getName();

	        		if (TagName.contentEquals("Cmd")) {
	        			int command = Integer.parseInt(m_XmlPullParser.nextText());

	        			if (command != NovatekConstant.WIFIAPP_CMD_CAPTURE) {
	        				return 0;
	        			}
	        		} else if (TagName.contentEquals("Status")) {
	        			iStatus = Integer.parseInt(m_XmlPullParser.nextText());

	        			if (iStatus != 0) {
	        				return 0;
        				}
	        		} else if (TagName.contentEquals("File")) {
	        			// After this inner loop, the parser sits on File's end tag, so the outer
	        			// require for File passes.
	        			while ((eventType = m_XmlPullParser.nextTag()) == XmlPullParser.START_TAG) {
	    	        		TagName = m_XmlPullParser.getName();
	        				if (TagName.contentEquals("NAME")) {
	        					m_sSnapFilename = m_XmlPullParser.nextText();
	        				} else if (TagName.contentEquals("FPATH")) {
	        					m_sSnapFilePath = m_XmlPullParser.nextText();
	        				}

		        			m_XmlPullParser.require(XmlPullParser.END_TAG, null, TagName);
	        			}
	        		} else if (TagName.contentEquals("FREEPICNUM")) {
	        			Integer.parseInt(m_XmlPullParser.nextText());
	        		}

	        		m_XmlPullParser.require(XmlPullParser.END_TAG, null, TagName);
	        	}
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    		bSucceed = false;
    	}

    	return bSucceed ? 1 : 0;
	}

	/**
	 * Same checks as parsingSettingResponse, except that Cmd is compared with the fixed number
	 * 3001 instead of m_CurrentCommand.
	 */
	private int parsingGetThumbResponse(HttpEntity entity) {
    	boolean  bSucceed = true;
    	try {
    		int eventType;
    		int iStatus = 0;
	      	InputStream inputStream = entity.getContent();

	      	m_XmlPullParser.setInput(inputStream, null);
	      	eventType = m_XmlPullParser.getEventType();

	      	while (eventType != XmlPullParser.START_TAG) {
	      		eventType = m_XmlPullParser.next();
	        }

	        if (m_XmlPullParser.getName().equalsIgnoreCase("Function")) {
	        	while ((eventType = m_XmlPullParser.nextTag()) == XmlPullParser.START_TAG) {
	        		String TagName = m_XmlPullParser.getName();

        			if (TagName.contentEquals("Cmd")) {
	        			int cmd = Integer.parseInt(m_XmlPullParser.nextText());

	        			if (cmd != 3001) {
	        				return 0;
	        			}
	        		} else if (TagName.contentEquals("Status")) {
	        			iStatus = Integer.parseInt(m_XmlPullParser.nextText());

	        			if (iStatus != 0) {
	        				return 0;
        				}
	        		}

	        		m_XmlPullParser.require(XmlPullParser.END_TAG, null, TagName);
	        	}
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    		bSucceed = false;
    	}

    	return bSucceed ? 1 : 0;
	}

	/**
	 * Used for date, time, SSID, passphrase, deletes, live view, record and pre-record replies:
	 * Cmd must equal m_CurrentCommand and Status must be 0. Any other child element fails the
	 * require and yields 0.
	 */
	private int parsingUtilityResponse(HttpEntity entity) {
    	boolean  bSucceed = true;
    	try {
    		int eventType;
	      	InputStream inputStream = entity.getContent();

	      	m_XmlPullParser.setInput(inputStream, null);
	      	eventType = m_XmlPullParser.getEventType();

	      	while (eventType != XmlPullParser.START_TAG) {
	      		eventType = m_XmlPullParser.next();
	        }

	        if (m_XmlPullParser.getName().equalsIgnoreCase("Function")) {
	        	while ((eventType = m_XmlPullParser.nextTag()) == XmlPullParser.START_TAG) {
	        		String TagName = m_XmlPullParser.getName();

        			if (TagName.contentEquals("Cmd")) {
        				int cmd = Integer.parseInt(m_XmlPullParser.nextText());

        				if (cmd != m_CurrentCommand) {
	        				return 0;
	        			}
	        		} else if (TagName.contentEquals("Status")) {
	        			int iStatus = Integer.parseInt(m_XmlPullParser.nextText());

	        			if (iStatus != 0) {
	        				return 0;
	        			}
	        		}

	        		m_XmlPullParser.require(XmlPullParser.END_TAG, null, TagName);
	        	}
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    		bSucceed = false;
    	}

    	return bSucceed ? 1 : 0;
	}
	
    /**
     * Expects a List root holding repeated ALLFile elements, each wrapping one File. Each File's
     * children fill an NFile that is appended to m_Filelist. Example: List, ALLFile, File with
     * NAME a and FPATH p gives one entry with name a and path p, and returns 1. A root other than
     * List returns 1 with nothing added.
     */
    private int parsingFileListResponse(HttpEntity entity) {
	    int bSucceed = 1;
	    try {
	    	int eventType;
	      	InputStream inputStream = entity.getContent();
	      	m_XmlPullParser.setInput(inputStream, null);
	      	eventType = m_XmlPullParser.getEventType();
	      	while (eventType != XmlPullParser.START_TAG) {
		        eventType = m_XmlPullParser.next();
	      	}

	        if (m_XmlPullParser.getName().equalsIgnoreCase("List")) {
            	// The loop ends at the first element that is not ALLFile or at the List end tag.
            	while (m_XmlPullParser.nextTag() == XmlPullParser.START_TAG && m_XmlPullParser.getName().equalsIgnoreCase("ALLFile")) {

	        		if (m_XmlPullParser.nextTag() == XmlPullParser.START_TAG && m_XmlPullParser.getName().equalsIgnoreCase("File")) {
			        	NFile file = new NFile();
			        	while ((eventType = m_XmlPullParser.nextTag()) == XmlPullParser.START_TAG) {
			        					
			        		String TagName = m_XmlPullParser.getName();

	        				if (TagName.contentEquals("NAME")) {
        						String value = m_XmlPullParser.nextText();	
	        					file.name = value;
	        				} else if (TagName.contentEquals("FPATH")) {
	        					String value = m_XmlPullParser.nextText();
	        					file.path = value;
		        		
							} else if (TagName.contentEquals("SIZE")) {
		        				String value = m_XmlPullParser.nextText();
		        				// SIZE must parse as a long; otherwise the exception ends parsing
		        				// with result 0, keeping the entries added so far.
		        				file.size = Long.parseLong(value); 		        					
		        				
		        			} else if (TagName.contentEquals("TIMECODE")) {
		        				String value = m_XmlPullParser.nextText();
	        					file.timecode = value;
	        				} else if (TagName.contentEquals("TIMECREAT")) {
		        				String value = m_XmlPullParser.nextText();
								// Both timestamps are parsed with NOVATEK_DATE_FORMAT and
								// re-formatted with g_DateFormater; an unparseable value fails the
								// whole reply in the same way.
								file.createtime = MviewConstant.g_DateFormater.format(MviewConstant.NOVATEK_DATE_FORMAT.parse(value));		        					
	        				} else if (TagName.contentEquals("TIME")) {
		        				String value = m_XmlPullParser.nextText();
	        					file.stoptime = MviewConstant.g_DateFormater.format(MviewConstant.NOVATEK_DATE_FORMAT.parse(value));
	        					
	        				} else if (TagName.contentEquals("ATTR")) {
		        				// ATTR must be an integer but is not stored.
		        				Integer.parseInt(m_XmlPullParser.nextText());
	        				}
			        	
			        		m_XmlPullParser.require(XmlPullParser.END_TAG, null, TagName);
			        	}
			        	// An entry is kept only when its File element closed normally and it has a
			        	// NAME; entries without a name are dropped silently.
			        	if( eventType == XmlPullParser.END_TAG && m_XmlPullParser.getName().equalsIgnoreCase("File") && file.name != null ){
		                    m_Filelist.add(file);
			        	}
		        	}

		        	// stop unless the current ALLFile entry is closed properly
		        	if( m_XmlPullParser.nextTag() != XmlPullParser.END_TAG || !m_XmlPullParser.getName().equalsIgnoreCase("ALLFile") ){
		        		break;
		        	}
		        }
	    	}

      } catch (Exception e) {
	    e.printStackTrace();
	    bSucceed = 0;
      }

      return bSucceed;
  	}

	/**
	 * Checks Cmd against m_CurrentCommand and Status against 0, and stores a Value tag in
	 * m_iMovieTime. A Value that comes before a failing Status is still stored.
	 */
	private int parsingMovieRecordingTimeResponse(HttpEntity entity) {
    	boolean  bSucceed = true;
    	try {
    		int eventType;
    		int iStatus = 0;
	      	InputStream inputStream = entity.getContent();

	      	m_XmlPullParser.setInput(inputStream, null);
	      	eventType = m_XmlPullParser.getEventType();

	      	while (eventType != XmlPullParser.START_TAG) {
	      		eventType = m_XmlPullParser.next();
	        }

	        if (m_XmlPullParser.getName().equalsIgnoreCase("Function")) {
	        	while ((eventType = m_XmlPullParser.nextTag()) == XmlPullParser.START_TAG) {
	        		String TagName = m_XmlPullParser.getName();

        			if (TagName.contentEquals("Cmd")) {
	        			int cmd = Integer.parseInt(m_XmlPullParser.nextText());

	        			if (cmd != m_CurrentCommand) {
	        				return 0;
	        			}
	        		} else if (TagName.contentEquals("Status")) {
	        			iStatus = Integer.parseInt(m_XmlPullParser.nextText());

	        			if (iStatus != 0) {
	        				return 0;
        				}
	        		} else if (TagName.contentEquals("Value")) {
	        			String value = m_XmlPullParser.nextText();
	        			m_iMovieTime = Integer.parseInt(value);
	        		}

	        		m_XmlPullParser.require(XmlPullParser.END_TAG, null, TagName);
	        	}
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    		bSucceed = false;
    	}

    	return bSucceed ? 1 : 0;
	}

    /**
     * Same Cmd and Status checks. A Value is sent to the owner at once as message 920 under the
     * BATTER_LEVEL key, so if Value comes before Status, the owner can receive a level even for a
     * reply that then fails.
     */
    private int parsingBatteryLevelResponse(HttpEntity entity) {
      boolean  bSucceed = true;
      try {
    		int eventType;
    		int iStatus = 0;
	      	InputStream inputStream = entity.getContent();

	      	m_XmlPullParser.setInput(inputStream, null);
	      	eventType = m_XmlPullParser.getEventType();

	      	while (eventType != XmlPullParser.START_TAG) {
	      		eventType = m_XmlPullParser.next();
	        }

	        if (m_XmlPullParser.getName().equalsIgnoreCase("Function")) {
	        	while ((eventType = m_XmlPullParser.nextTag()) == XmlPullParser.START_TAG) {
	        		String TagName = m_XmlPullParser.getName();

        			if (TagName.contentEquals("Cmd")) {
	        			int cmd = Integer.parseInt(m_XmlPullParser.nextText());

	        			if (cmd != m_CurrentCommand) {
	        				return 0;
	        			}
	        		} else if (TagName.contentEquals("Status")) {
	        			iStatus = Integer.parseInt(m_XmlPullParser.nextText());

	        			if (iStatus != 0) {
	        				return 0;
        				}
	        		} else if (TagName.contentEquals("Value")) {
	        			String value = m_XmlPullParser.nextText();
	                    Message message = m_OwnerHandler.obtainMessage(920);
	                    Bundle bundle = new Bundle();
	                    bundle.putString(BATTER_LEVEL, value);
	                    message.setData(bundle);
	                    m_OwnerHandler.sendMessage(message);
	        		}

	        		m_XmlPullParser.require(XmlPullParser.END_TAG, null, TagName);
	        	}
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    		bSucceed = false;
    	}
      
      return bSucceed ? 1 : 0;
  }


    /**
     * Returns as soon as Status is read: 1 sends message 917 and any other value sends 915, and
     * both count as success. Without a Status tag, nothing is sent and the result is 1. Unlike the
     * other parsers, this loop does not call require after each child.
     */
    private int parsingRecStatusPrerecOnResponse(HttpEntity entity) {
      boolean  bSucceed = true;
      try {
    		int eventType;
	      	InputStream inputStream = entity.getContent();

	      	m_XmlPullParser.setInput(inputStream, null);
	      	eventType = m_XmlPullParser.getEventType();

	      	while (eventType != XmlPullParser.START_TAG) {
	      		eventType = m_XmlPullParser.next();
	        }

	        if (m_XmlPullParser.getName().equalsIgnoreCase("Function")) {
	        	while ((eventType = m_XmlPullParser.nextTag()) == XmlPullParser.START_TAG) {
	        		String TagName = m_XmlPullParser.getName();

        			if (TagName.contentEquals("Cmd")) {
	        			int cmd = Integer.parseInt(m_XmlPullParser.nextText());

	        			if (cmd != NovatekConstant.WIFIAPP_CMD_GET_RECORD_STATE_PREREC_ON) {
	        				return 0;
	        			}
	        		} else if (TagName.contentEquals("Status")) {
	        			int status = Integer.parseInt(m_XmlPullParser.nextText());
	        			
	        			if( status == 1) {                    
				        	Message message = m_OwnerHandler.obtainMessage(917);
				        	m_OwnerHandler.sendMessage(message);
				        	return 1;
	        			} else {
				        	Message message = m_OwnerHandler.obtainMessage(915);
				        	m_OwnerHandler.sendMessage(message);
				        	return 1;
	        			}
	        		} 
	        	}
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    		bSucceed = false;
    	}
      
      return bSucceed ? 1 : 0;
  }  

    /**
     * Mirror of the ON variant, differing only in the expected Cmd; it sends the same 917 and 915
     * messages.
     */
    private int parsingRecStatusPrerecOffResponse(HttpEntity entity) {
        boolean  bSucceed = true;
        try {
      		int eventType;
  	      	InputStream inputStream = entity.getContent();

  	      	m_XmlPullParser.setInput(inputStream, null);
  	      	eventType = m_XmlPullParser.getEventType();

  	      	while (eventType != XmlPullParser.START_TAG) {
  	      		eventType = m_XmlPullParser.next();
  	        }

  	        if (m_XmlPullParser.getName().equalsIgnoreCase("Function")) {
  	        	while ((eventType = m_XmlPullParser.nextTag()) == XmlPullParser.START_TAG) {
  	        		String TagName = m_XmlPullParser.getName();

          			if (TagName.contentEquals("Cmd")) {
  	        			int cmd = Integer.parseInt(m_XmlPullParser.nextText());

  	        			if (cmd != NovatekConstant.WIFIAPP_CMD_GET_RECORD_STATE_PREREC_OFF) {
  	        				return 0;
  	        			}
  	        		} else if (TagName.contentEquals("Status")) {
  	        			int status = Integer.parseInt(m_XmlPullParser.nextText());
  	        			if( status == 1) {                    
  				        	Message message = m_OwnerHandler.obtainMessage(917);
  				        	m_OwnerHandler.sendMessage(message);
        		        	return 1;
  	        			} else {
  				        	Message message = m_OwnerHandler.obtainMessage(915);
  				        	m_OwnerHandler.sendMessage(message);
        		        	return 1;
  	        			}
  	        		} 
  	        	}
  	        }
      	} catch (Exception e) {
      		e.printStackTrace();
      		bSucceed = false;
      	}
        
        return bSucceed ? 1 : 0;
    } 
    
    /**
     * Status 0 sends message 919 and any other value sends 918; both return 1 at once, so the
     * status value never makes the command fail.
     */
    private int parsingPreRecStateResponse(HttpEntity entity) {
        boolean  bSucceed = true;
        try {
      		int eventType;
  	      	InputStream inputStream = entity.getContent();

  	      	m_XmlPullParser.setInput(inputStream, null);
  	      	eventType = m_XmlPullParser.getEventType();

  	      	while (eventType != XmlPullParser.START_TAG) {
  	      		eventType = m_XmlPullParser.next();
  	        }

  	        if (m_XmlPullParser.getName().equalsIgnoreCase("Function")) {
  	        	while ((eventType = m_XmlPullParser.nextTag()) == XmlPullParser.START_TAG) {
  	        		String TagName = m_XmlPullParser.getName();

          			if (TagName.contentEquals("Cmd")) {
  	        			int cmd = Integer.parseInt(m_XmlPullParser.nextText());

  	        			if (cmd != NovatekConstant.WIFIAPP_CMD_GET_PRERECORD_STATE) {
  	        				return 0;
  	        			}
  	        		} else if (TagName.contentEquals("Status")) {
  	        			String value = m_XmlPullParser.nextText(); 
  	        			int status = Integer.parseInt(value);
  	        			if( status == 0) {                    
  				        	Message message = m_OwnerHandler.obtainMessage(919);
  				        	m_OwnerHandler.sendMessage(message);
        		        	return 1;
  	        			} else {
  				        	Message message = m_OwnerHandler.obtainMessage(918);
  				        	m_OwnerHandler.sendMessage(message);
        		        	return 1;
  	        			}
  	        		}
  	        	}
  	        }
      	} catch (Exception e) {
      		e.printStackTrace();
      		bSucceed = false;
      	}
        
        return bSucceed ? 1 : 0;
    }
    
    /**
     * The reply is a series of Cmd and Status pairs. Each Status is stored in the CameraSettings
     * field chosen by the Cmd read before it. For example, Cmd 9014 followed by Status 1 sets Beep
     * to 1. A Status before any Cmd, or after an unknown Cmd, is ignored. Fields that no pair
     * mentions keep CameraSettings' defaults.
     */
    private int parsingCurStatusResponse(HttpEntity entity) {
    	boolean  bSucceed = true;
    	try {
    		int eventType;
	      	InputStream inputStream = entity.getContent();

	      	m_XmlPullParser.setInput(inputStream, null);
	      	eventType = m_XmlPullParser.getEventType();

	      	while (eventType != XmlPullParser.START_TAG) {
	      		eventType = m_XmlPullParser.next();
	        }

	      	int curCmd = 0;
	        if (m_XmlPullParser.getName().equalsIgnoreCase("Function")) {
	        	// A new object replaces m_CamSettings only when the root is Function; otherwise
	        	// the old settings stay.
	        	m_CamSettings = new CameraSettings();
	        	while ((eventType = m_XmlPullParser.nextTag()) == XmlPullParser.START_TAG) {
	        		String TagName = m_XmlPullParser.getName();

        			if (TagName.contentEquals("Cmd")) {
	        			curCmd = Integer.parseInt(m_XmlPullParser.nextText());
	        		} else if (TagName.contentEquals("Status")) {
	        			int status = Integer.parseInt(m_XmlPullParser.nextText());

	        			switch(curCmd) {
		    			case NovatekConstant.WIFIAPP_CMD_DATEIMPRINT:
		    				m_CamSettings.DateImprint = status;
		    		        break;
		    			case NovatekConstant.WIFIAPP_CMD_SYSRESET:
		    				m_CamSettings.SysReset = status;
		    		        break;
		    			case NovatekConstant.WIFIAPP_CMD_POWEROFF:
		    				m_CamSettings.PowerMode = status;
		    		        break;
		    			case NovatekConstant.WIFIAPP_CMD_LIVE_FRAMERATE:
		    				m_CamSettings.LiveFps = status;
		    		        break;
		    			case NovatekConstant.WIFIAPP_CMD_LIVE_BITRATE:
		    				m_CamSettings.LiveBitrate = status;
		    		        break;
		    			case NovatekConstant.WIFIAPP_CMD_REC_QUALITY:
		    				m_CamSettings.RecQuality = status;
		    		        break;
		    			case NovatekConstant.WIFIAPP_CMD_MOVIE_REC_SIZE:
		    				m_CamSettings.RecSize = status;
		    		        break;
		    			case NovatekConstant.WIFIAPP_CMD_REC_LOOP:
		    				m_CamSettings.CyclicRec = status;
		    		        break;
		    			case NovatekConstant.WIFIAPP_CMD_REC_CHUNK_MIN:
		    				m_CamSettings.RecChunkTime = status;
		    		        break;
		    			case NovatekConstant.WIFIAPP_CMD_SET_PRERECORD:
		    				m_CamSettings.PreRecord = status;
		    		        break;
		    			case 9009:
		    				m_CamSettings.LedPower = status;
		    		        break;
		    			case 9016:
		    				m_CamSettings.LedLowPower = status;
		    			    break;
		    			case 9010:
		    				m_CamSettings.LedRecording = status;
		    		        break;
		    			case 9011:
		    				m_CamSettings.LedSnapshot = status;
		    		        break;
		    			case 9012:
		    				m_CamSettings.LedFlash = status;
		    		        break;
		    			case 9013:
		    				m_CamSettings.LedWiFi = status;
		    		        break;
		    			case 9014:
		    				m_CamSettings.Beep = status;
		    		        break;
		    			case 9015:
		    				m_CamSettings.Vibration = status;
		    		        break;
		    			case NovatekConstant.WIFIAPP_CMD_SET_IR_MODE:
		    				m_CamSettings.IrMode = status;
		                    break;
		    			case NovatekConstant.WIFIAPP_CMD_SET_THRESHOLD_LIGHT_ON:
		    				m_CamSettings.IrLightOnThreshold = status;
		                    break;
		    			case NovatekConstant.WIFIAPP_CMD_SET_THRESHOLD_LIGHT_OFF:
		    				m_CamSettings.IrLightOffThreshold = status;
		                    break;
		    			case NovatekConstant.WIFIAPP_CMD_SET_IR_DELAY:
		    				m_CamSettings.IrDelay = status;
		                    break;
		    			case NovatekConstant.WIFIAPP_CMD_SET_SAMPLING_TIMES:
		    				m_CamSettings.IrSamplingTimes = status;
		                    break;
		    	        case NovatekConstant.WIFIAPP_CMD_SET_CALCULATE_MODE:
		    	        	m_CamSettings.IrCalculateMode = status;
		    				break;
		    	        default:
		    	        	break;
	        			}
	        		}

	        		m_XmlPullParser.require(XmlPullParser.END_TAG, null, TagName);
	        	}
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    		bSucceed = false;
    	}

    	return bSucceed ? 1 : 0;
    }

    @Override
	public int parsingNotification(InputStream inputStream) {
    	boolean  bSucceed = true;
    	try {
    		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser(); // the reader thread's own: replies are parsed meanwhile
    		int eventType;
	      	parser.setInput(inputStream, null);
	      	eventType = parser.getEventType();

	      	while (eventType != XmlPullParser.START_TAG) {
	      		eventType = parser.next();
	        }

	        if (parser.getName().equalsIgnoreCase("Function")) {
	        	int cmd = 0;
	        	while ((eventType = parser.nextTag()) == XmlPullParser.START_TAG) {
	        		String TagName = parser.getName();

        			if (TagName.contentEquals("Cmd")) {
	        			cmd = Integer.parseInt(parser.nextText());

	        			if (cmd != NovatekConstant.WIFIAPP_CMD_NOTIFY_STATUS) {
	        				return 0;
	        			}
	        		} else if (TagName.contentEquals("Status")) {
	        			String value = parser.nextText();
	        			NovatekConstant.Notification status = NovatekConstant.Notification.fromInteger(Integer.parseInt(value));

	        			switch(status) {
		    			case RTSP_STARTED:
		    		        {
		    					Message message = m_OwnerHandler.obtainMessage(902);
		    					m_OwnerHandler.sendMessage(message);
		    		        }
		    		        break;
		    			case RTSP_STOP:
		    		        {
		    					Message message = m_OwnerHandler.obtainMessage(903);
		    					m_OwnerHandler.sendMessage(message);
		    		        }
		    		        break;
		    			case WIFI_SWITCH_OFF:
		    		        {
		    					Message message = m_OwnerHandler.obtainMessage(904);
		    					m_OwnerHandler.sendMessage(message);
		    		        }
		    		        break;
		    			case POWER_OFF:
		    		        {
		    					Message message = m_OwnerHandler.obtainMessage(905);
		    					m_OwnerHandler.sendMessage(message);
		    		        }
		    		        break;
		    			case BATTERY_LOW:
		    		        {
		    					Message message = m_OwnerHandler.obtainMessage(906);
		    					m_OwnerHandler.sendMessage(message);
		    		        }
		    		        break;
		    			case STORAGE_FULL:
		    		        {
		    					Message message = m_OwnerHandler.obtainMessage(907);
		    					m_OwnerHandler.sendMessage(message);
		    		        }
		    		        break;
		    			case RECORD_START:
		    		        {
		    					Message message = m_OwnerHandler.obtainMessage(910);
		    					m_OwnerHandler.sendMessage(message);
		    		        }
		                    break;
		    			case RECORD_STOP:
		                    {
		    					Message message = m_OwnerHandler.obtainMessage(911);
		    					m_OwnerHandler.sendMessage(message);
		                    }
		    		        break;
		    			case PRERECORD_STATE_PREVIEW:
		                    {
		    					Message message = m_OwnerHandler.obtainMessage(912);
		    					m_OwnerHandler.sendMessage(message);
		                    }
		    		        break;
		    			case PRERECORD_STATE_RECORD:
		                    {
		    					Message message = m_OwnerHandler.obtainMessage(913);
		    					m_OwnerHandler.sendMessage(message);
		                    }
		    		        break;
		    			case PRERECORD_STATE_OTHER:
		                    {
		    					Message message = m_OwnerHandler.obtainMessage(914);
		    					m_OwnerHandler.sendMessage(message);
		                    }
		    		        break;
		    			default:
		    				break;
	        			}
	        		}

	        		parser.require(XmlPullParser.END_TAG, null, TagName);
	        	}
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    		bSucceed = false;
    	}

    	return bSucceed ? 1 : 0;
    }

	@Override
	public void NotifyStateChanged(int state) {
		// A negative state closes the queue by resetting to 500 and tells the owner with message
		// 500. A command already in flight still completes through m_Handler.
		if (state < 0) {
			m_NotifyState = 500;
			Message message = m_OwnerHandler.obtainMessage(500);
			m_OwnerHandler.sendMessage(message);
		} else {
			m_NotifyState = state;
			// Only 503 reopens the queue. processTask is posted to the owner handler's thread
			// rather than run on the caller's thread, so queued commands are sent from that
			// looper.
			if (m_NotifyState == 503) {
				m_OwnerHandler.post(new Runnable() {
					@Override
					public void run() {
						processTask();
					}
					
				});
			}
		}
	}
	
}
