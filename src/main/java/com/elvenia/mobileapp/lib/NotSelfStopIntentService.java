package com.elvenia.mobileapp.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Like IntentService, but each command is handed to onHandleIntent on the main thread as it
 * arrives, and the service does not stop itself: the subclass calls stopSelf when its own work
 * is done.
 */
public abstract class NotSelfStopIntentService extends Service {
	private final String mName;

	public NotSelfStopIntentService(String name) {
		mName = name;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
			onHandleIntent(intent);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract void onHandleIntent(Intent intent);

	@Override
	public String toString() {
		return mName;
	}
}
