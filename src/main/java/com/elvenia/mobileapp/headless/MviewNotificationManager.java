/*
 * Keeps one ongoing notification, id 1, whose text is the last string passed to
 * UpdateNotification. getLiveNotification builds it from that text, and UpdateNotification posts
 * it again under the same id, replacing the earlier one. On Android 8 and later, the
 * low-importance channel is created in the singleton's constructor, before any notification can
 * use it.
 */
package com.elvenia.mobileapp.headless;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The ongoing notification of the body camera service: what the camera is doing now.
 */
public class MviewNotificationManager {
	private static final String CHANNEL_ID = "bodycam_service";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Created on first request and kept for the process; it is built from the application context,
	 * so it holds no activity.
	 */
	private static MviewNotificationManager m_Instance = null;

	private final Context m_Context;
	private final NotificationManager m_NotificationManager;
	/**
	 * Empty until the first update, so a notification built before then shows only its title.
	 */
	private String m_sText = "";

	private MviewNotificationManager(Context context) {
		m_Context = context;
		m_NotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			m_NotificationManager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, "Body camera", NotificationManager.IMPORTANCE_LOW));
		}
	}

	public static synchronized MviewNotificationManager getInstance(Context context) {
		if (m_Instance == null)
			m_Instance = new MviewNotificationManager(context.getApplicationContext());
		return m_Instance;
	}

	@SuppressWarnings("deprecation")
	public Notification getLiveNotification() {
		// Channels exist only from Android 8, so older versions use the deprecated constructor,
		// which the SuppressWarnings covers.
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(m_Context, CHANNEL_ID) : new Notification.Builder(m_Context);
		return builder.setSmallIcon(android.R.drawable.presence_video_online)
				.setContentTitle("Body camera")
				.setContentText(m_sText)
				.setOngoing(true)
				.build();
	}

	public void UpdateNotification(String text) {
		m_sText = text;
		m_NotificationManager.notify(NOTIFICATION_ID, getLiveNotification());
	}

	public void CancelNotification() {
		// This removes the notification only; m_sText keeps the last text for the next build.
		m_NotificationManager.cancel(NOTIFICATION_ID);
	}
}
