package com.elvenia.mobileapp.lib.externalcam.Diamante;

import android.content.Context;
import android.util.Log;

import com.elvenia.mobileapp.lib.externalcam.Diamante.DiamanteConstants.AmbaEvent;
import com.elvenia.mobileapp.lib.externalcam.Diamante.DiamanteConstants.AmbaMsgId;
import com.elvenia.mobileapp.lib.externalcam.Diamante.DiamanteConstants.AmbaNotification;
import com.elvenia.mobileapp.lib.externalcam.Diamante.DiamanteConstants.AmbaRval;
import com.elvenia.mobileapp.lib.externalcam.Diamante.connectivity.CmdChannel;
import com.elvenia.mobileapp.lib.externalcam.Diamante.connectivity.IChannelListener;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A Matrix camera over Wi-Fi: JSON commands on a CmdChannel over TCP (cmdPort) and file bytes on a
 * second TCP socket (dataPort). The sockets open with the first command. A command blocks until its
 * reply or the RX timeout, so the plain calls run in order on one worker thread and return at once;
 * the Await calls also wait until theirs is done. Replies that carry camera state (battery level,
 * all settings, media folder) are kept here before they go on to the listener.
 */
public class RemoteCam implements IChannelListener {
	private static final String TAG = RemoteCam.class.getSimpleName();
	private static final int CONNECT_TIMEOUT = 5000;

	private final String mIPAddress;
	private final int mCmdPort;
	private final int mDataPort;
	private volatile IChannelListener mListener;
	private int mConnectivity;
	private String mDownloadDirectory = "";
	private String mSSID;
	private String mWifiIPAddress;
	private volatile int mRxTimeout = -1;

	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	private volatile CmdChannel mChannel;
	private Socket mDataSocket;

	private volatile int mBatteryLevel = -1;
	private volatile Models.AmbaRespSettings mSettings;
	private volatile String mSdCardDirectory = "/tmp/SD0/DCIM/";
	// token of the open session, 0 when none
	private int mSession = 0;
	private final Object mSessionLock = new Object();

	// GET_FILE replies, passed from the channel's reader thread to the worker that waits for the size
	private final BlockingQueue<Models.AmbaRespBase> mGetFileReplies = new LinkedBlockingQueue<Models.AmbaRespBase>();
	private final Object mGetLock = new Object();
	private boolean mGetting = false;
	// the camera's get_file_complete, held back until the file is written here
	private Object[] mHeldCompletion = null;

	private interface Command {
		void run(CmdChannel channel) throws Exception;
	}

	public RemoteCam(Context context, String ipAddress, int cmdPort, int dataPort) {
		mIPAddress = ipAddress;
		mCmdPort = cmdPort;
		mDataPort = dataPort;
	}

	public RemoteCam setChannelListener(IChannelListener listener) {
		mListener = listener;
		return this;
	}

	public RemoteCam setConnectivity(int type) {
		mConnectivity = type;
		return this;
	}

	public RemoteCam setDownloadDirectory(String directory) {
		mDownloadDirectory = directory;
		return this;
	}

	public RemoteCam setWifiInfo(String ssid, String ipAddress) {
		mSSID = ssid;
		mWifiIPAddress = ipAddress;
		return this;
	}

	public void setCommandRxTimeout(int msecTimeout) {
		mRxTimeout = msecTimeout;
		CmdChannel channel = mChannel;
		if (channel != null)
			channel.setCommandRxTimeout(msecTimeout);
	}

	// Every queued command first opens the session, so these have nothing more to do.
	public void startSession() { queue(c -> {}); }

	public void startSessionAwait() { await(queue(c -> {})); }

	// Stopping never opens a connection just to close it.
	private final Runnable mStopSession = () -> {
		if (mChannel != null)
			mChannel.stopSession();
	};

	public void stopSession() { submit(mStopSession); }

	public void stopSessionAwait() { await(submit(mStopSession)); }

	public void invalidateSession() {
		synchronized (mSessionLock) {
			mSession = 0;
		}
		CmdChannel channel = mChannel;
		if (channel != null)
			channel.reset();
	}

	public void dispose() {
		mWorker.shutdownNow();
		CmdChannel channel = mChannel;
		mChannel = null;
		if (channel != null)
			channel.disconnect();
		closeDataSocket();
	}

	public void startRecord() { queue(c -> c.startRecord()); }

	public void stopRecord() { queue(c -> c.stopRecord()); }

	public void stopRecordAwait() { await(queue(c -> c.stopRecord())); }

	public void startVF() { queue(c -> c.resetViewfinder()); }

	public void startVFAwait() { await(queue(c -> c.resetViewfinder())); }

	public void stopVF() { queue(c -> c.stopViewfinder()); }

	public void stopVFAwait() { await(queue(c -> c.stopViewfinder())); }

	public void takePhoto() { queue(c -> c.takePhoto()); }

	public void getRecordTime() { queue(c -> c.getRecordTime()); }

	public void setBitRate(final int bitRate) { queue(c -> c.setBitRate(bitRate)); }

	public void setSetting(final String type, final String value) { queue(c -> c.setSetting(type, value)); }

	public void getSetting(final String type) { queue(c -> c.getSetting(type)); }

	/**
	 * Reads all settings again, then the app_status setting, whose reply is the status.
	 */
	public void getStatus() {
		queue(c -> {
			c.getAllSettings();
			c.getAppStatus();
		});
	}

	public void getDevInfo() { queue(c -> c.getDevInfo()); }

	public void getAllDeviceInfo() {
		queue(c -> {
			c.getDevInfo();
			c.getAllSettings();
			c.getBatteryLevel();
		});
	}

	public void retrieveBatteryLevel() { queue(c -> c.getBatteryLevel()); }

	/**
	 * The level from the last BATTERY_LEVEL reply, -1 before any.
	 */
	public int getBatteryLevel() {
		return mBatteryLevel;
	}

	public void getAllSettings() { queue(c -> c.getAllSettings()); }

	public void getAllSettingsAwait() { await(queue(c -> c.getAllSettings())); }

	/**
	 * The last GET_ALL reply, null before any.
	 */
	public Models.AmbaRespSettings getSettings() {
		return mSettings;
	}

	public void listDir(final String path) { queue(c -> c.listDir(path)); }

	public void deleteFile(final String path) { queue(c -> c.deleteFile(path)); }

	/**
	 * Fetches a camera file into the download directory under its own name.
	 */
	public void getFile(String path) {
		getFile(path, mDownloadDirectory + path.substring(path.lastIndexOf('/') + 1));
	}

	public void getFile(final String path, final String destination) {
		queue(c -> fetch(c, path, destination));
	}

	/**
	 * The camera's media folder as its device info gives it, ending in "/".
	 */
	public String sdCardDirectory() {
		return mSdCardDirectory;
	}

	private Future<?> submit(Runnable task) {
		try {
			return mWorker.submit(task);
		} catch (RejectedExecutionException e) {
			// disposed
			return null;
		}
	}

	private Future<?> queue(final Command command) {
		return submit(() -> {
			try {
				if (connect() && openSession(mChannel))
					command.run(mChannel);
			} catch (Exception e) {
				Log.w(TAG, "command failed: " + e);
			}
		});
	}

	private void await(Future<?> done) {
		try {
			if (done != null)
				done.get();
		} catch (Exception e) {
			Log.w(TAG, "await: " + e);
		}
	}

	private boolean connect() {
		if (mChannel != null)
			return true;
		Log.d(TAG, "connect " + mIPAddress + ":" + mCmdPort + " from " + mWifiIPAddress + " on " + mSSID + " (" + mConnectivity + ")");
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(mIPAddress, mCmdPort), CONNECT_TIMEOUT);
			CmdChannel channel = new SocketCmdChannel(socket);
			mChannel = channel;
			if (mRxTimeout >= 0)
				channel.setCommandRxTimeout(mRxTimeout);
			channel.startIO();
			forward(AmbaEvent.CMD_CHANNEL_EVENT_CONNECTED, mIPAddress);
			return true;
		} catch (IOException e) {
			forward(AmbaEvent.CMD_CHANNEL_ERROR_CONNECT, mIPAddress);
			return false;
		}
	}

	/**
	 * Starts a session unless one is open, and waits until its reply has been handled: the channel
	 * takes the token from the reply only after it releases the sender, so a command sent straight
	 * away could still carry token 0.
	 */
	private boolean openSession(CmdChannel channel) throws InterruptedException {
		synchronized (mSessionLock) {
			if (mSession > 0)
				return true;
		}
		// a timeout is reported by the channel
		if (!channel.startSession())
			return false;
		synchronized (mSessionLock) {
			long end = System.currentTimeMillis() + CONNECT_TIMEOUT;
			for (long left = CONNECT_TIMEOUT; mSession <= 0 && left > 0; left = end - System.currentTimeMillis())
				mSessionLock.wait(left);
			if (mSession > 0)
				return true;
		}
		// the camera refused the session
		forward(AmbaEvent.CMD_CHANNEL_ERROR_INVALID_TOKEN, 0);
		return false;
	}

	/**
	 * Asks for the file, then reads as many bytes as the reply's size from the data socket. A
	 * refused request is reported by the listener from its reply; a broken transfer as GET_FAILED.
	 */
	private void fetch(CmdChannel channel, String path, String destination) throws InterruptedException {
		mGetFileReplies.clear();
		synchronized (mGetLock) {
			mGetting = true;
		}
		boolean received = false;
		try {
			if (mDataSocket == null) {
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(mIPAddress, mDataPort), CONNECT_TIMEOUT);
				mDataSocket = socket;
			}
			if (!channel.getFile(path))
				return;
			Models.AmbaRespBase reply = mGetFileReplies.poll(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
			if (reply == null)
				throw new IOException("no reply");
			if (!reply.rval.isOK())
				return;
			int left = ((Models.AmbaRespGetFile) reply).size;
			InputStream in = mDataSocket.getInputStream();
			OutputStream out = new FileOutputStream(destination);
			try {
				byte[] buffer = new byte[32768];
				while (left > 0) {
					int count = in.read(buffer, 0, Math.min(buffer.length, left));
					if (count < 0)
						throw new EOFException(left + " bytes missing");
					out.write(buffer, 0, count);
					left -= count;
					forward(AmbaEvent.DATA_CHANNEL_EVENT_GET_PROGRESS, count);
				}
			} finally {
				out.close();
			}
			received = true;
			forward(AmbaEvent.DATA_CHANNEL_EVENT_GET_FINISH, destination);
		} catch (IOException e) {
			Log.w(TAG, "get " + path + ": " + e);
			// the data stream is out of step now
			closeDataSocket();
			forward(AmbaEvent.DATA_CHANNEL_EVENT_GET_FAILED, path);
		} finally {
			Object[] held;
			synchronized (mGetLock) {
				mGetting = false;
				held = mHeldCompletion;
				mHeldCompletion = null;
			}
			if (received && held != null)
				forward(AmbaEvent.CMD_CHANNEL_EVENT_CMD_NOTIFICATION, held);
		}
	}

	private void closeDataSocket() {
		try {
			if (mDataSocket != null)
				mDataSocket.close();
		} catch (IOException e) {
		}
		mDataSocket = null;
	}

	private void forward(AmbaEvent event, Object... values) {
		IChannelListener listener = mListener;
		if (listener != null)
			listener.onChannelEvent(event, values);
	}

	@Override
	public void onChannelEvent(AmbaEvent event, Object... values) {
		if (event == AmbaEvent.CMD_CHANNEL_EVENT_CMD_RESP) {
			Models.AmbaRespBase resp = ((Models.AmbaResponse) values[0]).resp;
			boolean ok = resp.rval.isOK();
			if (ok) {
				switch (resp.msgId) {
				case BATTERY_LEVEL:
					mBatteryLevel = ((Models.AmbaRespIntParam) resp).param;
					break;
				case GET_ALL:
					mSettings = (Models.AmbaRespSettings) resp;
					break;
				case GET_DEVINFO:
					String folder = ((Models.AmbaRespDeviceInfo) resp).mediaFolder;
					if (folder != null)
						mSdCardDirectory = folder.endsWith("/") ? folder : folder + "/";
					break;
				default:
					break;
				}
			}
			if (resp.msgId == AmbaMsgId.GET_FILE)
				mGetFileReplies.offer(resp);
			// the camera ended the session: the next command starts a new one
			if (resp.rval == AmbaRval.INVALID_SESSION)
				invalidateSession();
			if (resp.msgId == AmbaMsgId.START_SESSION || resp.msgId == AmbaMsgId.STOP_SESSION) {
				synchronized (mSessionLock) {
					mSession = resp.msgId == AmbaMsgId.START_SESSION && ok ? ((Models.AmbaRespIntParam) resp).param : 0;
					mSessionLock.notifyAll();
				}
			}
			forward(event, values);
			if (resp.msgId == AmbaMsgId.START_SESSION && ok)
				forward(AmbaEvent.CMD_CHANNEL_EVENT_START_SESSION, ((Models.AmbaRespIntParam) resp).param);
			else if (resp.msgId == AmbaMsgId.STOP_SESSION)
				forward(AmbaEvent.CMD_CHANNEL_EVENT_STOP_SESSION, values.length > 1 ? values[1] : 0);
			return;
		}
		if (event == AmbaEvent.CMD_CHANNEL_EVENT_CMD_NOTIFICATION
				&& ((Models.AmbaRespNotification) ((Models.AmbaResponse) values[0]).resp).type == AmbaNotification.GET_FILE_COMPLETE) {
			synchronized (mGetLock) {
				if (mGetting) {
					mHeldCompletion = values;
					return;
				}
			}
		}
		forward(event, values);
	}

	private class SocketCmdChannel extends CmdChannel {
		private final Socket mSocket;
		// bytes of a character split across reads wait here for the rest
		private final ByteBuffer mBytes = ByteBuffer.allocate(1024);
		private final CharsetDecoder mDecoder = Charset.forName("UTF-8").newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);

		SocketCmdChannel(Socket socket) {
			super(RemoteCam.this);
			mSocket = socket;
		}

		@Override
		protected void writeToChannel(byte[] buf) {
			try {
				OutputStream out = mSocket.getOutputStream();
				out.write(buf);
				out.flush();
			} catch (IOException e) {
				dropped();
				forward(AmbaEvent.CMD_CHANNEL_ERROR_BROKEN_CHANNEL, e.getMessage());
			}
		}

		// the connection is gone: the next command connects and opens a session again
		private void dropped() {
			if (mChannel == this)
				mChannel = null;
			disconnect();
			// the data connection went with it
			closeDataSocket();
			synchronized (mSessionLock) {
				mSession = 0;
			}
		}

		@Override
		protected String readFromChannel() {
			try {
				String text;
				do {
					int count = mSocket.getInputStream().read(mBytes.array(), mBytes.position(), mBytes.remaining());
					if (count < 0) {
						dropped();
						return null;
					}
					mBytes.position(mBytes.position() + count);
					mBytes.flip();
					CharBuffer chars = CharBuffer.allocate(mBytes.remaining());
					mDecoder.decode(mBytes, chars, false);
					mBytes.compact();
					chars.flip();
					text = chars.toString();
				} while (text.isEmpty());
				return text;
			} catch (IOException e) {
				dropped();
				return null;
			}
		}

		@Override
		public boolean disconnect() {
			try {
				mSocket.close();
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public InputStream getInputStream() {
			try {
				return mSocket.getInputStream();
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public OutputStream getOutputStream() {
			try {
				return mSocket.getOutputStream();
			} catch (IOException e) {
				return null;
			}
		}
	}
}
