package com.elvenia.mobileapp.headless;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.elvenia.mobileapp.lib.externalcam.ICameraControl;
import com.elvenia.mobileapp.lib.externalcam.NFile;
import com.elvenia.mobileapp.lib.externalcam.Novatek.NovatekControl;

import java.util.ArrayList;

/**
 * Lists the files of one body camera for the browser service. The camera's reply comes back to
 * the owner's handler as message 124 (file list ready, with the files in its data) or 125 (failed,
 * also when the camera can't be reached).
 */
public class BodycamBrowser {
	static final String TAG = BodycamBrowser.class.getSimpleName();

	public static final String DATA_FILE_PATHS = "FILE_PATHS";
	public static final String DATA_FILE_SIZES = "FILE_SIZES";

	private final Context m_Context;
	private final Handler m_OwnerHandler;
	private ICameraControl m_CameraControl = null;

	/**
	 * Results of the camera control; the list is handed on and the camera link closed.
	 */
	private final Handler m_Handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 124: {
				ArrayList<NFile> files = m_CameraControl.fileList();
				ArrayList<String> paths = new ArrayList<String>();
				long[] sizes = new long[files.size()];
				for (int i = 0; i < files.size(); i++) {
					paths.add(files.get(i).path);
					sizes[i] = files.get(i).size;
				}
				Bundle bundle = new Bundle();
				bundle.putStringArrayList(DATA_FILE_PATHS, paths);
				bundle.putLongArray(DATA_FILE_SIZES, sizes);
				Message message = m_OwnerHandler.obtainMessage(124);
				message.setData(bundle);
				m_OwnerHandler.sendMessage(message);
				m_CameraControl.close();
				m_CameraControl = null;
				break;
			}
			case 500: // no connection to the camera: a failed list, answered once
				if (m_CameraControl == null)
					break;
			case 125:
				Log.d(TAG, "file list failed");
				m_OwnerHandler.sendEmptyMessage(125);
				m_CameraControl.close();
				m_CameraControl = null;
				break;
			}
		}
	};

	public BodycamBrowser(Context context, Handler handler) {
		m_Context = context;
		m_OwnerHandler = handler;
	}

	/**
	 * Points the browser at the camera at ipAddress.
	 */
	public void InitializeBodycamBrowser(String ipAddress) {
		if (m_CameraControl != null)
			m_CameraControl.close();
		m_CameraControl = new NovatekControl(ipAddress);
		m_CameraControl.setHandler(m_Handler, m_Context, true);
	}

	/**
	 * Asks the camera for its files; the answer comes as message 124 or 125.
	 */
	public void getFileListAsync() {
		m_CameraControl.getFileList();
	}
}
