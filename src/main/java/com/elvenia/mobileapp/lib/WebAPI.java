package com.elvenia.mobileapp.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The second client for the app's server, used when the webapi_pref preference is on (the
 * default). Every call is a POST to {http|https}://server:port/api/<Method> with the user name and
 * password hash as form fields username and password, the other fields named as WebService names
 * them, and "Authorization: Bearer <token>" once an Azure AD token was put. The reply body:
 * <ul>
 * <li>XML documents for CheckCredentialsHashed, GetCategories, GetUserCamSettings and
 * GetLiveUsersDetailed, in UTF-8 with a byte order mark, which these methods hand over as read
 * (their callers drop that first character); GetValidExternalCameras is XML without the mark;</li>
 * <li>JSON for the rest: a string literal ("abc"), or true / false. CreateBroadcastOffline,
 * CreateViewerSessionByAccounts and UpdateRecordingMetadata hand over the JSON text (callers strip
 * the quotes, or look for true), the others its value.</li>
 * </ul>
 * A failed call (no connection, a status other than 200) gives null, false or 0.
 */
public class WebAPI {

	private static final String TAG = "WebAPI";
	private static WebAPI instance = null;

	private String m_sUrl;
	private String m_sAccount = "";
	private String m_sHashedPassword = "";
	private String m_sToken = null;

	protected WebAPI() {

	}

	/*
	 * Singleton object
	 */
	public static WebAPI getInstance() {
		if (instance == null) {
			instance = new WebAPI();
		}

		return instance;
	}

	public void loadSettings(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		try {
			loadSettings(sharedPreferences.getString("username_pref", ""),
					Utils.getStringHashPassword(sharedPreferences.getString("password_pref", "")),
					sharedPreferences.getString("webservice_url_pref", ""),
					Integer.parseInt(sharedPreferences.getString("http_port_pref", "")),
					sharedPreferences.getBoolean("ssl_pref", true));
		} catch (Exception ex) {
			Log.e(TAG, "settings not loaded", ex);
		}
	}

	public void loadSettings(String username, String password, String serviceURL, int httpPort, boolean useSSL) {
		m_sAccount = username;
		m_sHashedPassword = password;
		m_sUrl = (useSSL ? "https://" : "http://") + serviceURL + ":" + httpPort + "/api/";
	}

	/*
	 * Azure AD access token, sent with every later call
	 */
	public void putAuthenticationToken(String token) {
		m_sToken = token;
	}

	private static String enc(String value) throws UnsupportedEncodingException {
		return (value == null) ? "" : URLEncoder.encode(value, "UTF-8");
	}

	private String credentials() throws UnsupportedEncodingException {
		return "username=" + enc(m_sAccount) + "&password=" + enc(m_sHashedPassword);
	}

	/*
	 * POSTs the body to the method and returns the reply as text; null on any failure
	 */
	private String send(String method, String query, String contentType, InputStream body, long length) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(m_sUrl + method + query).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(length);
			conn.setRequestProperty("Content-Type", contentType);
			if (m_sToken != null)
				conn.setRequestProperty("Authorization", "Bearer " + m_sToken);

			byte[] buffer = new byte[65536];
			int read;
			OutputStream out = conn.getOutputStream();
			while ((read = body.read(buffer)) != -1)
				out.write(buffer, 0, read);
			out.close();

			if (conn.getResponseCode() != 200)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			while ((read = in.read(buffer)) != -1)
				reply.write(buffer, 0, read);
			in.close();
			return reply.toString("UTF-8");
		} catch (Exception ex) {
			Log.e(TAG, method + " failed", ex);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private String post(String method, String msg) {
		try {
			byte[] form = (credentials() + msg).getBytes("UTF-8");
			return send(method, "", "application/x-www-form-urlencoded; charset=UTF-8",
					new ByteArrayInputStream(form), form.length);
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	}

	private static boolean isTrue(String reply) {
		return reply != null && reply.trim().equals("true");
	}

	private static String jsonString(String reply) {
		try {
			return new Gson().fromJson(reply, String.class);
		} catch (Exception ex) {
			return null;
		}
	}

	public Boolean TandCsAccepted() {
		return isTrue(post("TandCsAccepted", ""));
	}

	public String GetTandC() {
		return jsonString(post("GetTandC", ""));
	}

	public String CheckCredentialsHashed() {
		return post("CheckCredentialsHashed", "");
	}

	public String GetCategories() {
		return post("GetCategories", "");
	}

	public String GetUserCamSettings() {
		return post("GetUserCamSettings", "");
	}

	public String GetLiveUsersDetailed() {
		return post("GetLiveUsersDetailed", "");
	}

	public String GetValidExternalCameras() {
		return post("GetValidExternalCameras", "");
	}

	/*
	 * params: recording id, name, description, tags (comma separated)
	 */
	public String UpdateRecordingMetadata(String[] params) {
		try {
			String msg = "&recordingId=" + Integer.parseInt(params[0])
					+ "&name=" + enc(params[1])
					+ "&desc=" + enc(params[2]);
			if (params[3] != null && !params[3].isEmpty()) {
				for (String tag : params[3].split(","))
					msg = msg + "&tags=" + enc(tag);
			} else {
				msg = msg + "&tags=" + enc(" ");
			}
			return post("UpdateRecordingMetadata", msg);
		} catch (Exception ex) {
			return "";
		}
	}

	public boolean CreatePhotoGeoData(long timestamp, double latitude, double longitude, double altitude,
			int locationAccuracy, int altitudeAccuracy, float direction, float yaw, float pitch, float roll) {
		return isTrue(post("CreatePhotoGeoData", "&timeToken=" + timestamp
				+ "&lat=" + latitude
				+ "&lon=" + longitude
				+ "&locationAccuracy=" + locationAccuracy
				+ "&alt=" + altitude
				+ "&altAccuracy=" + altitudeAccuracy
				+ "&direction=" + direction
				+ "&yaw=" + yaw
				+ "&pitch=" + pitch
				+ "&roll=" + roll));
	}

	public Boolean CreateExternalCamFile(String macid, String startDate, String endDate,
			long filesize, int cocactioncode, String comment, String actiondate) {
		try {
			return isTrue(post("CreateExternalCamFile", "&cameraMacID=" + enc(macid)
					+ "&fileStartDate=" + enc(startDate)
					+ "&fileEndDate=" + enc(endDate)
					+ "&fileSize=" + filesize
					+ "&cocActionCode=" + cocactioncode
					+ "&comment=" + enc(comment)
					+ "&actionDate=" + enc(actiondate)));
		} catch (UnsupportedEncodingException ex) {
			return false;
		}
	}

	public Boolean UpdateCOCActionLog(String macid, String startDate, int cocactioncode, String comment, String actiondate) {
		try {
			return isTrue(post("UpdateCOCActionLog", "&cameraMacID=" + enc(macid)
					+ "&fileStartDate=" + enc(startDate)
					+ "&cocActionCode=" + cocactioncode
					+ "&comment=" + enc(comment)
					+ "&actionDate=" + enc(actiondate)));
		} catch (UnsupportedEncodingException ex) {
			return false;
		}
	}

	/*
	 * A new, empty server file; its reference, or null
	 */
	public String CreateFile() {
		return jsonString(post("CreateFile", ""));
	}

	public boolean DeleteFile(String fileref) {
		try {
			return isTrue(post("DeleteFile", "&fileRef=" + enc(fileref)));
		} catch (UnsupportedEncodingException ex) {
			return false;
		}
	}

	/*
	 * Sends the whole file (given by path, or as file) into the server file in one call, as the
	 * request body; 1 when done, 0 on failure
	 */
	public int UploadFile(String fileRef, String path, File file) {
		File upload = (file != null) ? file : new File(path);
		InputStream in = null;
		try {
			in = new FileInputStream(upload);
			String query = "?" + credentials() + "&fileRef=" + enc(fileRef);
			return isTrue(send("UploadFile", query, "application/octet-stream", in, upload.length())) ? 1 : 0;
		} catch (Exception ex) {
			Log.e(TAG, "UploadFile failed", ex);
			return 0;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception ex) {
			}
		}
	}

	/*
	 * Registers an uploaded file as a recording; its guid, or null
	 */
	public String RegisterRecording(String fileRef, String name, String description,
			String mimeType, String tagsCSV, String startTime, String finishTime) {
		try {
			String msg = "&fileRef=" + enc(fileRef)
					+ "&name=" + enc((name != null) ? name.substring(name.lastIndexOf('/') + 1) : " ")
					+ "&description=" + enc(description)
					+ "&mimeType=" + enc(mimeType)
					+ "&startTime=" + enc(startTime)
					+ "&finishTime=" + enc(finishTime);
			if (tagsCSV != null) {
				for (String tag : tagsCSV.split(","))
					msg = msg + "&tags=" + enc(tag);
			} else {
				msg = msg + "&tags=";
			}
			return jsonString(post("RegisterRecording", msg));
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	}

	public Boolean UploadPhotoInBase64(byte[] data, String timeStamp, int contentLength,
			String contentType, String description, String comments, String categories) {
		try {
			return isTrue(post("UploadPhotoInBase64", "&timeStamp=" + enc(timeStamp)
					+ "&contentLength=" + contentLength
					+ "&contentType=" + enc(contentType)
					+ "&description=" + enc(description)
					+ "&tagsCSV=" + enc(comments)
					+ "&categoriesCSV=" + enc(categories)
					+ "&photoData=" + enc(Base64.encodeToString(data, Base64.DEFAULT))));
		} catch (UnsupportedEncodingException ex) {
			return false;
		}
	}

	public Boolean RegisterExternalCamFileAsPhoto(byte[] data, String timeStamp,
			int contentLength, String macid, String contentType, String name, String suburbAlias, String location,
			String isEvidence, String categoryID, String description, String tagsCSV) {
		try {
			return isTrue(post("RegisterExternalCamFileAsPhoto", "&timeStamp=" + enc(timeStamp)
					+ "&contentLength=" + contentLength
					+ "&contentType=" + enc(contentType)
					+ "&name=" + enc(name)
					+ "&cameraMacID=" + enc(macid)
					+ "&tagsCSV=" + enc(tagsCSV)
					+ "&photoDataInBase64=" + enc(Base64.encodeToString(data, Base64.DEFAULT))
					+ "&isEvidence=" + enc(isEvidence)
					+ "&categoryID=" + enc(categoryID)
					+ "&location=" + enc(location)
					+ "&suburbAlias=" + enc(suburbAlias)
					+ "&description=" + enc(description)
					+ "&classified=false"));
		} catch (UnsupportedEncodingException ex) {
			return false;
		}
	}

	public Boolean RegisterExternalCamFileAsRecording(String fileRef, String starttime,
			String stoptime, long fileSize, String macid, String contentType,
			String name, String suburbAlias, String location, String isEvidence,
			String categoryID, String description, String tagsCSV) {
		try {
			return isTrue(post("RegisterExternalCamFileAsRecording", "&fileRef=" + enc(fileRef)
					+ "&name=" + enc(name)
					+ "&description=" + enc(description)
					+ "&cameraMacID=" + enc(macid)
					+ "&mimeType=" + enc(contentType)
					+ "&tagsCSV=" + enc(tagsCSV)
					+ "&startTime=" + enc(starttime)
					+ "&finishTime=" + enc(stoptime)
					+ "&isEvidence=" + enc(isEvidence)
					+ "&categoryID=" + enc(categoryID)
					+ "&location=" + enc(location)
					+ "&suburbAlias=" + enc(suburbAlias)
					+ "&classified=false"));
		} catch (UnsupportedEncodingException ex) {
			return false;
		}
	}

	/*
	 * Opens a broadcast for this user; the JSON string of its RTSP password
	 */
	public String CreateBroadcastOffline(String ip, String platform) {
		try {
			return post("CreateBroadcastOffline", "&ip=" + enc(ip) + "&platform=" + enc(platform));
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	}

	/*
	 * Opens a viewing session on the account's broadcast; the JSON string of its id
	 */
	public String CreateViewerSessionByAccounts(String account, String ip, String platform) {
		try {
			return post("CreateViewerSessionByAccounts", "&account=" + enc(account)
					+ "&ip=" + enc(ip) + "&platform=" + enc(platform));
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	}
}
