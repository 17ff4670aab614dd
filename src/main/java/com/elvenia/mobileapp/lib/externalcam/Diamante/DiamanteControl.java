/*
 * Adapts a camera reached over Wi-Fi to the AbstractCameraControl interface by forwarding each
 * call to a RemoteCam and turning the camera's channel callbacks into Handler messages for the
 * owner. setHandler must run first: it stores the owner Handler and Context, fills in SSID and
 * local IP from the current Wi-Fi connection when none was given, and builds the RemoteCam with
 * this object as its listener. Requests leave through RemoteCam, and replies return through
 * onChannelEvent, which routes them by channel to the command, data or stream handlers. The cached
 * file listing and the static download retry counter are the state that requests and callbacks
 * share.
 */
package com.elvenia.mobileapp.lib.externalcam.Diamante;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvenia.mobileapp.lib.externalcam.AbstractCameraControl;
import com.elvenia.mobileapp.lib.externalcam.CameraSettings;
import com.elvenia.mobileapp.lib.externalcam.Diamante.connectivity.IChannelListener;
import com.elvenia.mobileapp.lib.externalcam.NFile;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

public class DiamanteControl extends AbstractCameraControl implements IChannelListener {
	private static final String TAG = DiamanteControl.class.getSimpleName();

	private final int MSG_SUCCEED = 0;
	private final int MSG_FAILED = 1;
	private final int DOWNLOAD_SUCCEED = 2;
	private final int DOWNLOAD_FAILED = 3;
	private static final int TAKE_PHOTO = 1;
	private static final int START_RECORDING = 2;
	private static final int STOP_RECORDING = 3;
	private static final int DOWNLOAD_FILE_TO_PHONE = 4;
	private static final int DOWNLOAD_FILE_TO_UPLOAD = 5;
	private static final int SET_AP = 6;
	private static final int SETTINGS = 7;
	private static final int ULTILITY = 8;

	private static final String SETTING_TYPE_CAMERA_CLOCK = "camera_clock";

	protected RemoteCam mRemoteCam;
	String mIPAddress = null;
	String mLocalIPAddress = null;
	String mSSID = null;
	int m_CurrentCommand = 0;
	XmlPullParser m_XmlPullParser = null;
	int m_Action = -1;
	String m_sSnapFilename = null;
	String m_sSnapFilePath = null;
	String m_sDownloadFilename = null;
	Handler m_OwnerHandler = null;
	ArrayList<Integer> m_SelectedFiles = new ArrayList<Integer>();
	String m_sVersion = "";
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat m_DateFormater = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat m_TimeFormater = new SimpleDateFormat("HH:mm:ss");
	private ArrayList<String> m_DownloadFileFragList = new ArrayList<String>();
	int m_NotifyState = 500;
	int m_iMovieTime = 0;

	Context m_Context = null;
	boolean m_bFileLocatedInternal = false;

	/**
	 * Static, so one counter serves every instance. It is reset to -1 by a TAKE_PHOTO response or
	 * a PHOTO_TAKEN notification and pre-incremented on each download failure, so after a reset
	 * the first failure reports 0 and the second reports 1.
	 */
	private static int mDownloadRetryCount = -1;
	
	boolean m_bTestEncryption = false;
	boolean m_bShutdownCamera = false;
	
	/**
	 * Replaced wholesale by getCamSettings, so preRecordStatus reports whatever the last
	 * getCamSettings call converted, not a live value.
	 */
	public CameraSettings mCamSettings = new CameraSettings();


	public DiamanteControl(String ipAddr) {
		mIPAddress = ipAddr;
	}
	
	public DiamanteControl(String ipAddr, String ssid, String localIpAddr) {
		mIPAddress = ipAddr;
		mSSID = ssid;
		mLocalIPAddress = localIpAddr;
	}

	private String getLogTag() {
		// Element 0 of the new Throwable's trace is getLogTag itself and element 1 is its caller,
		// so the result names the calling class, method and line as "Class.method:line".
		StackTraceElement[] elems = new Throwable().fillInStackTrace().getStackTrace();
		return elems[1].getClassName() + "." + elems[1].getMethodName() + ":" + elems[1].getLineNumber();
	}

	private String createSetting(String type, String param) {
		// Builds a JSON member pair without the enclosing braces, e.g. type "a" and param "b" give
		// "type":"a","param":"b".
		return "\"type\":\"" + type + "\",\"param\":\"" + param + "\"";
	}

	private String getWifiIpAddr() {
		WifiManager wifiManager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();

		// getIpAddress packs the IPv4 address with its first group in the lowest byte, so the
		// groups are read low byte to high. The & 0xff after each shift also drops the sign bits
		// that >> copies in from a negative int.
		String ipString = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
				(ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
		return ipString;
	}

	@Override
	public void setHandler(Handler handler, Context context, boolean bInternal) {
		m_OwnerHandler = handler;
		m_Context = context;
		m_bFileLocatedInternal = bInternal;

		// If no SSID was given, take SSID and local IP from the current Wi-Fi connection
		WifiManager wifiManager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
		// Only when no SSID was passed to the constructor; the three-argument constructor's SSID
		// and local IP are kept as given.
		if (null == mSSID) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			mSSID = wifiInfo.getSSID();
			// Android reports a readable SSID wrapped in double quotes, which are stripped here.
			mSSID = mSSID.replace("\"", "");
			mLocalIPAddress = getWifiIpAddr(); 
		}

		// Every forwarding method below dereferences mRemoteCam, so none may be called before this
		// line has run. Registering this object as channel listener is what routes all camera
		// replies into onChannelEvent.
		mRemoteCam = new RemoteCam(context, mIPAddress, 7878, 8787);
		mRemoteCam.setChannelListener(this).setConnectivity(3)
				.setDownloadDirectory("/sdcard/mviewRecording/").setWifiInfo(mSSID, "0.0.0.0");
	}

	@Override
	public void start() {
		// Only sends the request; the device info arrives later through onChannelEvent.
		mRemoteCam.getAllDeviceInfo();
	}

	@Override
	public void close() {
		// Waits for the session to stop before disposing. The listener is detached so late
		// callbacks no longer reach this object, and mRemoteCam is null afterwards, so any further
		// call throws NullPointerException until setHandler runs again.
		mRemoteCam.stopSessionAwait();
		mRemoteCam.dispose();
		mRemoteCam.setChannelListener(null);
		mRemoteCam = null;
	}

	@Override
	public void startSession() {
		mRemoteCam.startSession();
	}

	@Override
	public void startSessionAwait() {
		mRemoteCam.startSessionAwait();
	}

	@Override
	public void stopSession() {
		mRemoteCam.stopSession();
	}

	@Override
	public void stopSessionAwait() {
		mRemoteCam.stopSessionAwait();
	}

	@Override
	public void setCommandRxTimeout(int iMSeconds) {
		mRemoteCam.setCommandRxTimeout(iMSeconds);
	}

	@Override
	public void startRecord() {
		mRemoteCam.startRecord();
		
		try {
			// Blocks the calling thread for one second after the start request; an interruption is
			// swallowed and the method returns early.
			Thread.sleep(1000);
		} catch (Exception e) {
			
		}
	}

	@Override
	public void stopRecord() {
		mRemoteCam.stopRecord();
	}

	@Override
	public void stopRecordAwait() {
		mRemoteCam.stopRecordAwait();
	}

	@Override
	public void startViewFinder(boolean do4CRVideo) {
		mRemoteCam.startVF();
	}

	@Override
	public void startViewFinderAwait(boolean do4CRVideo) {
		mRemoteCam.startVFAwait();
	}

	@Override
	public void stopViewFinder() {
		mRemoteCam.stopVF();
	}

	@Override
	public void stopViewFinderAwait() {
		mRemoteCam.stopVFAwait();
	}

	@Override
	public void setLiveBitrate(int bitrate) {
		mRemoteCam.setBitRate(bitrate);
	}

	@Override
	public void setLiveFramerate(int frate) {
		throw new UnsupportedOperationException("Matrix does not support setting framerate.");
	}

	@Override
	public void setRecordingSize(int recSizeIdx) {
		// The index is mapped to the camera's description string through the RecSize table and
		// sent as a setting; the quality, chunk time and on/off setters below work the same way
		// with their own tables.
		mRemoteCam.setSetting(DiamanteConstants.SETTING_TYPE_VIDEO_RESOLUTION, DiamanteConstants.RecSize.map.fromValueToDesc(recSizeIdx));
	}

	@Override
	public void setRecordingQuality(int recQualityIdx) {
		mRemoteCam.setSetting(DiamanteConstants.SETTING_TYPE_VIDEO_QUALITY, DiamanteConstants.RecQuality.map.fromValueToDesc(recQualityIdx));
	}

	@Override
	public void setRecordingChunkTime(int chunkingTime) {
		mRemoteCam.setSetting(DiamanteConstants.SETTING_TYPE_VIDEO_SPLIT, DiamanteConstants.ChunkTime.map.fromValueToDesc(chunkingTime));
	}

	@Override
	public void setSystemReset() {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public void setAPSettings(String _name, String _password) {
		throw new UnsupportedOperationException("Setting Access Point settings Not Supported.");
	}

	@Override
	public void setPreRecordState(int _state) {
		mRemoteCam.setSetting(DiamanteConstants.SETTING_TYPE_VIDEO_PRE_RECORD, DiamanteConstants.OnOff.map.fromValueToDesc(_state));
	}

	@Override
	public void setStdDefVideoState(int _state) {
		mRemoteCam.setSetting(DiamanteConstants.SETTING_TYPE_STD_DEF_VIDEO, DiamanteConstants.OnOff.map.fromValueToDesc(_state));
	}

	@Override
	public void setLedPower(int _state) {
		throw new UnsupportedOperationException("Setting Led Power Not Supported.");
	}

	@Override
	public void setLedLowPower(int _state) {
		throw new UnsupportedOperationException("Setting Led Low Power Not Supported.");
	}

	@Override
	public void setLedRecording(int _state) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public void setLedSnapshot(int _state) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public void setLedFlash(int _state) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public void setLedWifi(int _state) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public void setBeep(int _state) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public void setVibration(int _state) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public void setIrMode(int mode) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public void setLightOnThreshold(int threshold) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public void setLightOffThreshold(int threshold) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public void setIrDelay(int delay) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public void setIrSamplingTimes(int times) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public void setPowerMode(int _mode) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public void setDateTime(Date _date) {
		// A fresh formatter per call gives a 19-character string with the date and 24-hour time
		// separated by a space, in the device's default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String dateStr = formatter.format(_date);

		mRemoteCam.setSetting(SETTING_TYPE_CAMERA_CLOCK, dateStr);
	}

	@Override
	public void getFirmwareVersion() {
		mRemoteCam.getDevInfo();
	}

	@Override
	public void getStatus() {
		mRemoteCam.getStatus();
	}

	@Override
	public void getPreRecStatus() {
		mRemoteCam.getSetting(DiamanteConstants.SETTING_TYPE_VIDEO_PRE_RECORD);
	}

	@Override
	public void getBatteryLevel() {
		mRemoteCam.retrieveBatteryLevel();
	}

	@Override
	public void getRecordingStatus(int prevStatus) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public void getMovieMaxRecordingTime() {
		mRemoteCam.getRecordTime();
	}

	@Override
	public int preRecordStatus() {
		return mCamSettings.PreRecord;
	}

	@Override
	public void getMovieRecordingTime() {
		mRemoteCam.getRecordTime();
	}

	@Override
	public void rtspControl(boolean on) {
		// The RTSP switch is only the view finder start or stop.
		if (on)
			mRemoteCam.startVF();
		else
			mRemoteCam.stopVF();
	}

	@Override
	public void takeSnap() {
		mRemoteCam.takePhoto();
	}

	@Override
	public void downloadFile(String strFileName, boolean dontMove) {
		// The local name is everything after the last '/', e.g. "DIR/A.MP4" is saved as "A.MP4" in
		// the app's files directory. With no slash, lastIndexOf returns -1, so substring(0) keeps
		// the whole name.
		if (!dontMove) // for upload: into the app's files, where the upload service reads it
			mRemoteCam.getFile(strFileName, m_Context.getFilesDir() + "/" + strFileName.substring(strFileName.lastIndexOf('/') + 1));
		else
		mRemoteCam.getFile(strFileName);
	}
	
	@Override
	public void downloadFile(String strFileName, String strOutDirectory) {
		mRemoteCam.getFile(strFileName, strOutDirectory);
	}

	@Override
	public void downloadFile(int iFileNumber, boolean dontMove) {
		// The index refers to the last listing received, so an index past its end throws
		// IndexOutOfBoundsException.
		downloadFile(m_Filelist.get(iFileNumber).path, dontMove);
	}

	@Override
	public void deleteAllFiles() {
		// Iterates the cached listing; the deletes are only requests, and the list itself changes
		// only when the LS response arrives.
		for (NFile f : fileList())
			mRemoteCam.deleteFile(f.path);
		getFileList(); // queued after the deletes, so the list comes back without them
	}

	@Override
	public void deleteFile(String strFileName) {
		mRemoteCam.deleteFile(strFileName);
	}

	@Override
	public void deleteFile(boolean[] selectedFiles) {
		// The flags are matched by position to the cached listing; a flag set past the listing's
		// end throws IndexOutOfBoundsException.
		for (int isel = 0; isel < selectedFiles.length; isel++) {
			if (selectedFiles[isel]) {
				mRemoteCam.deleteFile(fileList().get(isel).path);
			}
		}
		getFileList();
	}
	
	private ArrayList<NFile> m_Filelist = new ArrayList<NFile>();
	
	@Override
	public ArrayList<NFile> fileList() {
		return m_Filelist;
	}
	
	private String getFileDir() {
		// The same directory is used to request the listing and to rebuild each entry's path in
		// the LS response, so both agree as long as sdCardDirectory does not change in between.
		return mRemoteCam.sdCardDirectory() + "100MEDIA/";
	}
	
	@Override
	public void getFileList() {
		mRemoteCam.listDir(getFileDir());
	}
	
	@Override
	public String getFilePath(int pos) {
		return getFileDir() + m_Filelist.get(pos).name; 
	}
	
	@Override
	public NFile getFile(int pos) {
		return m_Filelist.get(pos); 
	}

	@Override
	public String getDownloadFragmentList() {
		return null;
	}

	@Override
	public void NotifyStateChanged(int _state) {
	}

	@Override
	public CameraSettings getCamSettings() {
		// Converts whatever settings RemoteCam currently holds; retrieveCamSettings or
		// retrieveCamSettingsAwait must run first for them to be current.
		mCamSettings = mRemoteCam.getSettings().toCameraSettings();
		return mCamSettings;
	}

	public void retrieveCamSettings() {
		mRemoteCam.getAllSettings();
	}

	@Override
	public void retrieveCamSettingsAwait() {
		mRemoteCam.getAllSettingsAwait();
	}

	@Override
	public int parsingNotification(InputStream in) {
		return 0;
	}

	private void handleCmdChannelCmdResp(DiamanteConstants.AmbaEvent event, Object... values) {
		// values[0] must be an AmbaResponse, otherwise the cast throws ClassCastException. Message
		// ids not listed in the switch produce no message.
		Models.AmbaResponse resp = (Models.AmbaResponse) values[0];
		Message m;
		switch (resp.resp.msgId) {
		case GET_DEVINFO:
			 m = m_OwnerHandler.obtainMessage(142);
			m_OwnerHandler.sendMessage(m);
			break;
			
		case TAKE_PHOTO:
			mDownloadRetryCount = -1;
			
			// The photo response carries the camera-side path in param, which is handed to the
			// owner under PATH.
			Models.AmbaRespParam r = (Models.AmbaRespParam) resp.resp;

			m = m_OwnerHandler.obtainMessage(113);
			Bundle b = new Bundle();
			b.putString(PATH, r.param);
			m.setData(b);
			m_OwnerHandler.sendMessage(m);
			break;

		case GET_FILE:
			// A successful GET_FILE sends nothing here; completion is reported by the
			// GET_FILE_COMPLETE notification and the data channel's finish event. A failure
			// reports the requested path and bumps the retry count shared with the data channel.
			if (!resp.resp.rval.isOK()) {
				Models.AmbaReqGetFile  req = (Models.AmbaReqGetFile) resp.req;
				m = m_OwnerHandler.obtainMessage(130);
				b = new Bundle();
				b.putString(PATH, req.param); 
				b.putInt(DOWNLOAD_RETRY_COUNT, ++mDownloadRetryCount);
				m.setData(b);
				m_OwnerHandler.sendMessage(m);
			}
			break;

		case RECORD_START:
			m = m_OwnerHandler.obtainMessage(114);
			m_OwnerHandler.sendMessage(m);
			break;

		case RECORD_STOP:
			m = m_OwnerHandler.obtainMessage(116);
			m_OwnerHandler.sendMessage(m);
			break;

		case BATTERY_LEVEL:
			int curBatLevel = mRemoteCam.getBatteryLevel();
			m = m_OwnerHandler.obtainMessage(920);
			b = new Bundle();
			b.putString(BATTER_LEVEL, String.valueOf(curBatLevel));
			m.setData(b);
			m_OwnerHandler.sendMessage(m);
			break;

		case DEL:
			m = m_OwnerHandler.obtainMessage(127);
			m_OwnerHandler.sendMessage(m);
			break;

		case LS:
			// On failure the method returns before clearing, so the previous listing stays in
			// m_Filelist.
			if (!resp.resp.rval.isOK()) {
				m = m_OwnerHandler.obtainMessage(125);
				m_OwnerHandler.sendMessage(m);
				return;
			}
			
			Models.AmbaRespListFile  respLS = (Models.AmbaRespListFile) resp.resp;
			
			// Cleared and refilled from the response, with each entry's path built from the
			// current file directory, so getFile and downloadFile by index see only this listing.
			m_Filelist.clear();
			
			for (NFile f : respLS.listing) {
				f.path = getFileDir() + f.name;
				m_Filelist.add(f);
			}
			
			m = m_OwnerHandler.obtainMessage(124);
			
			m_OwnerHandler.sendMessage(m);
			break;
			
		case GET_SETTING:
			if (!resp.resp.rval.isOK()) {
				return;
			}
			
			Models.AmbaRespTypeParam r1 = (Models.AmbaRespTypeParam) resp.resp;
			// Only the two setting types below produce a message; any other type is ignored.
			switch (r1.type) {
			case DiamanteConstants.SETTING_TYPE_VIDEO_PRE_RECORD:
				// Any value other than the ON description, off or unexpected, sends the second
				// message.
				if (r1.param.equals(DiamanteConstants.OnOff.ON.getDesc()))
					m = m_OwnerHandler.obtainMessage(918);
				else
					m = m_OwnerHandler.obtainMessage(919);
				m_OwnerHandler.sendMessage(m);
				break;
			case DiamanteConstants.SETTING_TYPE_APP_STATUS:
				m = m_OwnerHandler.obtainMessage(129);
				b = new Bundle();
				b.putString(APP_STATUS, r1.param);
				m.setData(b);
				m_OwnerHandler.sendMessage(m);
				break;
			}
			break;
		}
	}
	
	public void handleCmdChannelNotification(DiamanteConstants.AmbaEvent event, Object... values) {
		Models.AmbaResponse resp = (Models.AmbaResponse) values[0];
		// values[0] must be an AmbaResponse whose resp is a notification, otherwise a cast throws
		// ClassCastException.
		Models.AmbaRespNotification nresp = (Models.AmbaRespNotification) resp.resp;
		Message m;
		switch (nresp.type) {
		case PHOTO_TAKEN:
			// A new photo starts a fresh download, so the next failure reports 0 again.
			mDownloadRetryCount = -1;
			break;
			
		case GET_FILE_COMPLETE:
			m = m_OwnerHandler.obtainMessage(131);
			m_OwnerHandler.sendMessage(m);
			break;

		case VF_START:
			m = m_OwnerHandler.obtainMessage(138);
			m_OwnerHandler.sendMessage(m);
			break;

		case VF_STOP:
			m = m_OwnerHandler.obtainMessage(139);
			m_OwnerHandler.sendMessage(m);
			break;

		case STARTING_VIDEO_RECORD:
			m = m_OwnerHandler.obtainMessage(140);
			m_OwnerHandler.sendMessage(m);
			break;

		case VIDEO_RECORD_COMPLETE:
			m = m_OwnerHandler.obtainMessage(141);
			m_OwnerHandler.sendMessage(m);
			break;

		case DISCONNECT_SHUTDOWN:
			m = m_OwnerHandler.obtainMessage(186);
			m_OwnerHandler.sendMessage(m);
			break;
		}
	}
	
	private void handleCmdChannelEvent(DiamanteConstants.AmbaEvent event, Object... values) {
		// Error events are checked first, so they never reach response or notification handling.
		if (event.isCmdChannelErrorEvent()) {
			handleCmdChannelError(event, values);
			return;
		}

		switch (event) {
		case CMD_CHANNEL_EVENT_CMD_RESP:
			handleCmdChannelCmdResp(event, values);
			break;
		case CMD_CHANNEL_EVENT_CMD_NOTIFICATION:
			handleCmdChannelNotification(event, values);
			break;
			
		}
	}

	private void handleCmdChannelError(DiamanteConstants.AmbaEvent event, Object... values) {
		// Every error sends the same message first; only an invalid token also invalidates the
		// session on RemoteCam.
		Message m = m_OwnerHandler.obtainMessage(5000);
		m_OwnerHandler.sendMessage(m);

		switch (event) {
		case CMD_CHANNEL_ERROR_INVALID_TOKEN:
			mRemoteCam.invalidateSession();
			break;
		default:
			break;
		}
	}

	private void handleDataChannelEvent(DiamanteConstants.AmbaEvent event, Object... values) {
		Message m;
		switch (event) {
		case DATA_CHANNEL_EVENT_GET_PROGRESS:
			m = m_OwnerHandler.obtainMessage(134);
			// values[0] is unboxed to an int, so a null progress value would throw
			// NullPointerException.
			m.arg1 = (Integer) values[0];
			m_OwnerHandler.sendMessage(m);
			break;

		case DATA_CHANNEL_EVENT_GET_FINISH: { // ON FILE DONE
			m = m_OwnerHandler.obtainMessage(135);
			Bundle b = new Bundle();
			b.putString(PATH, (String) values[0]);
			m.setData(b);
			m_OwnerHandler.sendMessage(m);
			}
			break;

		case DATA_CHANNEL_EVENT_GET_FAILED: // ON FAIL DOWNLOAD 
			m = m_OwnerHandler.obtainMessage(130);
			Bundle b = new Bundle();
			 b.putString(PATH, (String) values[0]); 
			 // Increments the same static counter as a failed GET_FILE response, so one failing
			 // file can raise it on both paths.
			 b.putInt(DOWNLOAD_RETRY_COUNT, ++mDownloadRetryCount);
			m.setData(b);
			m_OwnerHandler.sendMessage(m);
			break;
		}
	}
	
	private void handleStreamChannelEvent(DiamanteConstants.AmbaEvent event, Object... values) {
		switch (event) {
		case STREAM_CHANNEL_EVENT_BUFFERING:
			break;
		}
	}

	@Override
	public void onChannelEvent(DiamanteConstants.AmbaEvent event, Object... values) {
		// Each event is routed to one handler by its channel; an event that belongs to none of the
		// three channels is dropped.
		if (event.isCmdChannelEvent()) {
			handleCmdChannelEvent(event, values);
		} else if (event.isDataChannelEvent()) {
			handleDataChannelEvent(event, values);
		} else if (event.isStreamChannelEvent()) {
			handleStreamChannelEvent(event, values);
		} else {
			// Unknown event types are ignored
		}		
	}
}
