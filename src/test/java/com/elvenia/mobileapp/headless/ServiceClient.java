package com.elvenia.mobileapp.headless;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Another app's side of a headless service: it binds through the manifest's entry (Robolectric
 * makes the service as the system would and hands its binder to bindService), sends Messenger
 * commands with a replyTo and reads the replies.
 */
class ServiceClient {
	final ServiceController<? extends Service> controller;
	private Messenger service;
	final List<Message> replies = new ArrayList<Message>();
	private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			replies.add(Message.obtain(msg));
		}
	});

	ServiceClient(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
		assertTrue(found.serviceInfo.exported);
		ComponentName name = new ComponentName(found.serviceInfo.packageName, found.serviceInfo.name);
		controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, controller.get().onBind(intent));
		app.bindService(intent, new ServiceConnection() {
			public void onServiceConnected(ComponentName n, IBinder binder) {
				service = new Messenger(binder);
			}

			public void onServiceDisconnected(ComponentName n) {
			}
		}, Context.BIND_AUTO_CREATE);
		ShadowLooper.idleMainLooper();
	}

	void send(int what, int arg2, Bundle data) throws Exception {
		replies.clear();
		Message msg = Message.obtain(null, what, 0, arg2);
		msg.replyTo = client;
		if (data != null)
			msg.setData(data);
		service.send(msg);
	}

	/** The first reply with this what and arg2 (any arg2 for -1), waiting up to 10 s. */
	Message await(int what, int arg2) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			for (Message m : replies)
				if (m.what == what && (arg2 == -1 || m.arg2 == arg2))
					return m;
			Thread.sleep(20);
		}
		List<String> got = new ArrayList<String>();
		for (Message m : replies)
			got.add(m.what + ":" + m.arg2);
		throw new AssertionError("no reply " + what + ":" + arg2 + " in " + got);
	}

	void unbind() {
		controller.unbind().destroy();
	}
}
