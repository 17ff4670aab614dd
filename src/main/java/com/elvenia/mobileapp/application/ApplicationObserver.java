package com.elvenia.mobileapp.application;

import java.util.ArrayList;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.TreeNode;

/**
 * Holds what the screens share while the app runs: the user's categories and external cameras
 * from the login, and the handlers through which one screen reaches another.
 */
public class ApplicationObserver {
	private static ApplicationObserver m_Instance = null;

	private ArrayList<TreeNode> m_Categories = null;
	private ArrayList<MviewConstant.ExternalCam> m_ExternalCameras = new ArrayList<MviewConstant.ExternalCam>();

	private Handler m_mViewMobileHandler = null;
	private Handler m_LiveCamerasHandler = null;
	private Handler m_AndroidViewerHandler = null;
	private Handler m_SnapshotGalleryHandler = null;
	private Handler m_WifiCamScanHandler = null;

	public static synchronized ApplicationObserver getInstance() {
		if (m_Instance == null)
			m_Instance = new ApplicationObserver();
		return m_Instance;
	}

	public ArrayList<TreeNode> getCategories() {
		return m_Categories;
	}

	public void setCategories(ArrayList<TreeNode> categories) {
		m_Categories = categories;
	}

	public void addExternalCam(MviewConstant.ExternalCam cam) {
		m_ExternalCameras.add(cam);
	}

	/** The cameras the server allows the user, or null when there are none. */
	public ArrayList<MviewConstant.ExternalCam> getExternalCameras() {
		return m_ExternalCameras.isEmpty() ? null : m_ExternalCameras;
	}

	/** True when the phone has a connected mobile data network. */
	public boolean checkMobileConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnected();
	}

	/** True when any network is connected. */
	public boolean checkNetworkConnectivity(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public Handler getmViewMobileHandler() {
		return m_mViewMobileHandler;
	}

	public void setmViewMobileHandler(Handler handler) {
		m_mViewMobileHandler = handler;
	}

	public Handler getLiveCamerasHandler() {
		return m_LiveCamerasHandler;
	}

	public void setLiveCamerasHandler(Handler handler) {
		m_LiveCamerasHandler = handler;
	}

	public Handler getAndroidViewerHandler() {
		return m_AndroidViewerHandler;
	}

	public void setAndroidViewerHandler(Handler handler) {
		m_AndroidViewerHandler = handler;
	}

	public void setSnapshotGalleryHandler(Handler handler) {
		m_SnapshotGalleryHandler = handler;
	}

	public Handler getWifiCamScanHandler() {
		return m_WifiCamScanHandler;
	}

	public void setWifiCamScanHandler(Handler handler) {
		m_WifiCamScanHandler = handler;
	}
}
