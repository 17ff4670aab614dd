/*
 * A single shared instance, made on first use, holds the snapshot list, the gallery handler told
 * of new snapshots, and two plain settings: the account being viewed and whether its camera has
 * GPS. Every use of the list locks on the list itself, while the handler and the settings are
 * unlocked assignments. The gallery handler only hears of snapshots added while it is set, between
 * setHandler and resetHandler.
 */
package com.elvenia.mobileapp.lib.streaming;

import java.util.ArrayList;

import android.os.Handler;

import com.elvenia.mobileapp.application.ApplicationObserver;

/**
 * The JPEG snapshots of the camera being watched, newest first. Each new one is announced with
 * message 53 to the gallery's handler and to the viewer.
 */
public class SnapshotManager {
	public static final int SNAPSHOT_RECEIVED = 53;

	private static SnapshotManager m_Instance = null;

	private final ArrayList<byte[]> m_Snapshots = new ArrayList<byte[]>();
	private Handler m_Handler = null;
	private String m_sCurrentViewAccount = "";
	private boolean m_bCameraGPS = false;

	public static synchronized SnapshotManager getInstance() {
		if (m_Instance == null)
			m_Instance = new SnapshotManager();
		return m_Instance;
	}

	public void addSnapshot(byte[] jpeg) {
		synchronized (m_Snapshots) {
			// Each insert at 0 moves every earlier snapshot up one index, so an index held before
			// the call now points one snapshot older.
			m_Snapshots.add(0, jpeg);
		}
		notify(m_Handler);
		notify(ApplicationObserver.getInstance().getAndroidViewerHandler());
	}

	private static void notify(Handler handler) {
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(SNAPSHOT_RECEIVED));
	}

	/** The snapshot at index (0 is the newest), or null. */
	public byte[] getSnapshot(int index) {
		synchronized (m_Snapshots) {
			// An index outside the list gives null; with three snapshots, index 3 or -1 returns
			// null.
			return index >= 0 && index < m_Snapshots.size() ? m_Snapshots.get(index) : null;
		}
	}

	public int getNumOfSnapshot() {
		synchronized (m_Snapshots) {
			return m_Snapshots.size();
		}
	}

	public void clearSnapshots() {
		synchronized (m_Snapshots) {
			m_Snapshots.clear();
		}
	}

	public void setHandler(Handler handler) {
		m_Handler = handler;
	}

	public void resetHandler() {
		m_Handler = null;
	}

	public void setCurrentViewAccount(String account) {
		m_sCurrentViewAccount = account;
	}

	public String getCurrentViewAccount() {
		return m_sCurrentViewAccount;
	}

	public void setCameraGPS(boolean available) {
		m_bCameraGPS = available;
	}

	public boolean getCameraGPS() {
		return m_bCameraGPS;
	}
}
