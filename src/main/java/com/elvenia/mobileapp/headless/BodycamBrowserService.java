/*
 * Runs a bound Android service that finds Wi-Fi body cameras on the local network and lists a
 * camera's files for a client that talks to it through a Messenger. Client messages reach
 * mIncomingReceiver, which admits one command at a time and forwards it to IncomingHandler on a
 * separate looper thread. A scan either reads the kernel ARP table or pings a configured address
 * range, then asks each host found for its version over HTTP and, for versions containing "PC",
 * for its function type. These stages chain through AsyncTask callbacks that share mAsyncTaskList,
 * mWifiCamList and mWifiCheckNum, and mHandler sends the final list or file-list result to the
 * client of the latest command.
 */
package com.elvenia.mobileapp.headless;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.elvenia.bodycam.sdk.BodycamSdkConstants;
import com.elvenia.bodycam.sdk.WifiCamDetail;
import com.elvenia.mobileapp.application.ApplicationObserver;
import com.elvenia.mobileapp.application.ExternalCamDiscovery;
import com.elvenia.mobileapp.application.preferences.PreferencesManager;
import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.XmlParser;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

public class BodycamBrowserService extends Service {
    private static final boolean DEBUG = true;

    static final String TAG = BodycamBrowserService.class.getSimpleName();

    /**
     * Private message codes for mHandler: the scan timer sends SCAN_DEVICES, and the scan stages
     * send UPDATE_DEVICE_LIST when some of their work finishes.
     */
    private static final int SCAN_DEVICES = 20;
    private static final int UPDATE_DEVICE_LIST = 21;
    /**
     * Size of the first batch of ping probes. Each finished probe starts at most one more, so no
     * more than this many probes of the range are in flight at once.
     */
    private static final int MAX_ASYNCTASK_NUM = 16;

    private HandlerThread mIncomingHandlerThread;
    private IncomingHandler mIncomingHandler;
    private Messenger mMessenger;
    /**
     * Set while a scan runs; SCAN commands, timer ticks and scanDevicesUsingPing check it so that
     * a second scan does not start.
     */
    private boolean mIsScanning;
    private Timer mScanDeviceTimer;
    private ScanDeviceTimerTask mScanDeviceTimerTask;

    SharedPreferences mSharedPreferences;
    BodycamBrowser mBodycamBrowser;
    /**
     * Interface that owns the device's Wi-Fi address; the ping probes are sent through it.
     */
    NetworkInterface mNetworkInterface = null;

    /**
     * Scan-chain tasks that have not finished yet; each one removes itself at the start of its
     * completion callback, and in ping mode an empty list means the scan is over.
     */
    ArrayList<AsyncTask> mAsyncTaskList = new ArrayList<>();
    /**
     * Chooses ping-range scanning (true) over ARP-table scanning (false); it is read once in
     * onCreate, so one service instance always uses the same mode.
     */
    private boolean mSkipTether = false;
    /**
     * In ARP mode, the number of found cameras whose version or function-type check is still
     * pending; UPDATE_DEVICE_LIST finishes a command only when this is zero.
     */
    private int mWifiCheckNum = 0;
    private String mPrefixString = null;
    /**
     * Next host number that the ping chain will probe.
     */
    private int mCurMaxTaskNum = 0;
    /**
     * This device's own Wi-Fi address, which the ping range skips.
     */
    private String mIpAddress = null;
    /**
     * When non-null, only cameras whose MAC appears in this text, ignoring case, are kept.
     */
    private String mPreferenceCamMac = null;
    /**
     * Inclusive host-number bounds of the ping range; onCreate replaces these defaults with the
     * last numbers of the configured start and end addresses.
     */
    private int mLocalNetworkRangeMin = 1;
    private int mLocalNetworkRangeMax = 255;
    /**
     * Cameras found by the current scan; cleared when a scan starts and sent to the client as
     * parallel IP and name lists.
     */
    private ArrayList<WifiCamDetail> mWifiCamList = new ArrayList<WifiCamDetail>();
    /**
     * Guards mIsCommandInProgress, which is set when a command is admitted and cleared when its
     * result goes out.
     */
    private final Object commandLock = new Object();
    private boolean mIsCommandInProgress = false;
    /**
     * Reply target and command code of the latest admitted command; mHandler sends results to
     * mClient, and sends a camera list only while mCommand is SCAN.
     */
    private Messenger mClient = null;
    private int mCommand = -1;

    /**
     * Sends one reply whose what echoes the command, with arg1 set to 0, arg2 set to the status
     * code and details as the data bundle. A null replyTo, or a client whose process has gone
     * (RemoteException), drops the reply without notice.
     */
    private void sendStatus(final Messenger replyTo, final int msgReceived, final int statusCode, final Bundle details) {
        if (replyTo == null) return;

        try {
            final Message reply = Message.obtain(null, msgReceived, 0, statusCode);
            if (details != null) {
                reply.setData(details);
            }

            replyTo.send(reply);
        } catch (final RemoteException ignored) {
        }
    }

    /**
     * Handler behind the Messenger whose binder onBind returns; it only admits or rejects commands
     * and leaves the work to IncomingHandler.
     */
    final Handler mIncomingReceiver = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Only one client command runs at a time. A rejected command gets status
            // CMD_IN_PROGRESS back. The flag is cleared only when mHandler receives
            // UPDATE_DEVICE_LIST while mWifiCheckNum is zero.
            synchronized (commandLock) {
                if (mIsCommandInProgress) {
                    // Busy serving another request
                    sendStatus(msg.replyTo, msg.what, BodycamSdkConstants.CMD_IN_PROGRESS, null);
                } else {
                    mIsCommandInProgress = true;
                    // Message.obtain(msg) makes a copy because the looper recycles the original
                    // once this handler returns; the copy keeps what, replyTo and the data bundle.
                    mIncomingHandler.sendMessage(Message.obtain(msg));
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding starts periodic scanning before the binder is returned, so a bound client gets
        // scans every 15 seconds even if it never sends SCAN.
        startScanTimer();
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Client commands are handled on this dedicated looper thread, not on the thread that
        // delivers them.
        mIncomingHandlerThread = new HandlerThread("LocalServiceThread");
        mIncomingHandlerThread.start();
        mIncomingHandler = new IncomingHandler(mIncomingHandlerThread.getLooper());
        mMessenger = new Messenger(mIncomingReceiver);

        ApplicationObserver.getInstance().setWifiCamScanHandler(mHandler);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mSkipTether = mSharedPreferences.getBoolean("wificam_skip_tether_pref",
                false);
        String start_range = new PreferencesManager(this).mDefaultPreferences.GetSkipTetherStartRange();
        String end_range = new PreferencesManager(this).mDefaultPreferences.GetSkipTetherStopRange();
        mPrefixString = start_range.substring(0, start_range.lastIndexOf('.')+1);
        mLocalNetworkRangeMin = Integer.parseInt(start_range.substring(start_range.lastIndexOf('.')+1));
        mLocalNetworkRangeMax = Integer.parseInt(end_range.substring(end_range.lastIndexOf('.')+1));
        // The browser gets mHandler, whose 124 and 125 cases finish a LIST_FILES command.
        mBodycamBrowser = new BodycamBrowser(getApplicationContext(), mHandler);
    }

    @Override
    public void onDestroy() {
        // Stops the command thread's looper; the scan timer is cancelled in onUnbind.
        mIncomingHandlerThread.quit();

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (mScanDeviceTimerTask != null) {
            mScanDeviceTimerTask.cancel();
        }
        // A cancelled Timer rejects new tasks, so it is set to null here and the next
        // startScanTimer creates a fresh one.
        if (mScanDeviceTimer != null) {
            mScanDeviceTimer.cancel();
            mScanDeviceTimer = null;
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Runs admitted commands on mIncomingHandlerThread; each command records its reply target and
     * code before anything else.
     */
    private class IncomingHandler extends Handler {
        IncomingHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Because these fields are overwritten for every command, results always go to the
            // sender of the latest command.
            mClient = msg.replyTo;
            mCommand = msg.what;
            switch (msg.what) {
                // SCAN starts a scan unless one is running; the mode follows mSkipTether.
                case BodycamSdkConstants.BrowserService.Command.SCAN:
                    // If a scan is already running, nothing new starts; since mCommand is now
                    // SCAN, that scan's final UPDATE_DEVICE_LIST reports its list to this client.
                    if (!mIsScanning) {
                        if (mSkipTether) {
                            scanDevicesUsingPing();
                        } else {
                            new ScanDevicesAsyncTaskUsingArp().executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    break;
                case BodycamSdkConstants.BrowserService.Command.LIST_FILES:
                    // LIST_FILES expects the camera address under CAM_IP_ADDRESS in the message
                    // data.
                    String ipAddress = msg.getData().getString(BodycamSdkConstants.DATA_BODYCAM_IP_ADDRESS);
                    // The browser is pointed at the camera first and then asked for the file list
                    // asynchronously; the command stays in progress until mHandler gets 124 or
                    // 125.
                    mBodycamBrowser.InitializeBodycamBrowser(ipAddress);
                    mBodycamBrowser.getFileListAsync();
                    break;
            }
        }
    }

    /**
     * Reuses an existing Timer after purging its cancelled tasks, and schedules a tick 50 ms from
     * now and then every 15000 ms. Each call adds one more repeating task, and only the latest one
     * is kept in mScanDeviceTimerTask.
     */
    private void startScanTimer() {
        if (mScanDeviceTimer==null) {
            mScanDeviceTimer = new Timer();
        }
        mScanDeviceTimer.purge();
        mScanDeviceTimerTask = new ScanDeviceTimerTask();
        mScanDeviceTimer.schedule(mScanDeviceTimerTask, 50, 15000);
    }

    /**
     * Runs on the Timer's own thread, so it only posts SCAN_DEVICES and lets mHandler start the
     * scan.
     */
    private class ScanDeviceTimerTask extends TimerTask {
        @Override
        public void run() {
            Message m = mHandler.obtainMessage(SCAN_DEVICES);
            mHandler.sendMessage(m);
        }
    }

    /**
     * Starts the ping chain: clears earlier results, finds the Wi-Fi interface and launches the
     * first batch of probes; ScanDevicesAsyncTaskNoTether.onPostExecuteSafe launches the rest. The
     * scan ends with UPDATE_DEVICE_LIST only when mAsyncTaskList becomes empty.
     */
    public void scanDevicesUsingPing() {
        if (!mIsScanning) {
            mIsScanning = true;
            mWifiCamList.clear();

            try {
                mIpAddress = ExternalCamDiscovery.getWifiIp();
                // With no Wi-Fi address there is nothing to scan; the finally block then reports
                // an empty list if no task is pending.
                if (mIpAddress == null) {
                    mIsScanning = false;
                }
                else {
                    mNetworkInterface = NetworkInterface.getByInetAddress(
                            InetAddress.getByName(mIpAddress));

                    // Start the first batch of pings; each finished task starts the next address
                    mCurMaxTaskNum = mLocalNetworkRangeMin + MAX_ASYNCTASK_NUM;
                    // The first batch covers host numbers min to min+15, capped at max. E.g. min 1
                    // and max 10 start probes for 1 to 10, minus the device's own number, and set
                    // mCurMaxTaskNum to 17, which is above max, so no further probes are chained.
                    for (int i = 0; i < MAX_ASYNCTASK_NUM; i++) {
                        if ((mLocalNetworkRangeMin + i)<=mLocalNetworkRangeMax) {
                            String ipAddress = mPrefixString + Integer.toString(mLocalNetworkRangeMin + i);
                            if (!ipAddress.equals(mIpAddress)) {
                                ScanDevicesAsyncTaskNoTether asyncTaskNoTether = new ScanDevicesAsyncTaskNoTether(ipAddress);
                                mAsyncTaskList.add(asyncTaskNoTether);
                                asyncTaskNoTether.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
               }
            }
            catch (Exception e) {
            }
            finally {
                // If nothing was started (no address, min above max, or an exception before the
                // first task), the scan ends here so that the client still gets a reply.
                if (mAsyncTaskList.size() == 0) {
                    mIsScanning = false;
                    mHandler.sendEmptyMessage(UPDATE_DEVICE_LIST);
                }
            }
        }
    }

    /**
     * Adds one found camera to mWifiCamList and records it in the saved parallel lists, where
     * index i of mac_list and index i of name_list describe the same camera. The name defaults to
     * the IP and is replaced by the saved name when the MAC is already known; in that case the
     * camera is also marked default if its MAC equals default_mac.
     */
    private void addNewCam(JSONArray mac_list , JSONArray name_list, String cam_mac_list,
                           String default_mac, String ip_address, String mac, String version)
    {
        try {
            WifiCamDetail wifiCamDetail = new WifiCamDetail();
            wifiCamDetail.IP_Address = ip_address;
            wifiCamDetail.Name = ip_address;
            wifiCamDetail.MAC_Address = mac;
            if (version != null) {
                wifiCamDetail.Version = version;
            }

            // cam_mac_list is the raw saved text; null means nothing has been saved yet, so there
            // are no names to look up.
            if (cam_mac_list != null)
            {
                boolean found = false;
                for (int i = 0; i < mac_list.length(); i++) {
                    if (mac_list.getString(i).contentEquals(mac)) {
                        wifiCamDetail.Name = name_list.getString(i);
                        if (default_mac.contentEquals(mac)) {
                            wifiCamDetail.IsDefault = true;
                        }
                        found = true;
                    }
                }
                if (found == false) {
                    // E.g. with exactly 10 saved cameras, a new MAC overwrites entry 0 and the
                    // list stays at 10; with 3 saved, the list grows to 4.
                    if (mac_list.length() == 10) {
                        mac_list.put(0, mac);
                        name_list.put(0, ip_address);
                    } else {
                        mac_list.put(mac);
                        name_list.put(ip_address);
                    }
                }

                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString("wificam_mac_list", mac_list.toString());
                editor.putString("wificam_name_list", name_list.toString());
                editor.commit();
            }
            else
            {
                mac_list.put(mac);
                name_list.put(ip_address);

                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString("wificam_mac_list", mac_list.toString());
                editor.putString("wificam_name_list", name_list.toString());
                editor.commit();

            }
            // An exception from the JSON calls skips this line, so that camera is left out of the
            // results.
            mWifiCamList.add(wifiCamDetail);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads /proc/net/arp line by line and keeps a line when its first column matches
     * MviewConstant.IPADDRESS_PATTERN, its fourth column has the colon-separated MAC shape and the
     * host answers within 30 ms. Any exception stops the reading, but cameras already added stay
     * in the list.
     */
    public void scanDevicesUsingArp() {
        String line;
        BufferedReader reader = null;
        try {
            String cam_list = mSharedPreferences.getString(
                    "wificam_name_list", null);
            String cam_mac_list = mSharedPreferences.getString(
                    "wificam_mac_list", null);
            String default_mac  = mSharedPreferences.getString(
                    "wificam_default_mac_pref", "");
            final JSONArray name_list;
            final JSONArray mac_list;
            // The saved lists are parsed so that found MACs can take their saved names; when
            // nothing is saved, both lists start empty.
            if (cam_mac_list != null) {
                mac_list = new JSONArray(cam_mac_list);
                name_list = new JSONArray(cam_list);
            } else {
                mac_list = new JSONArray();
                name_list = new JSONArray();
            }

            reader = new BufferedReader(new FileReader("/proc/net/arp"));
            String reg_string = MviewConstant.IPADDRESS_PATTERN;
            Pattern pattern = Pattern.compile(reg_string);
            while ((line = reader.readLine()) != null) {
                // The file separates columns with runs of spaces; column 0 holds the IP address
                // and column 3 the hardware address.
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4) {
                    Matcher matcher = pattern.matcher(splitted[0]);
                    if (matcher.find()) {
                        String ip_address = matcher.group();
                        String mac = splitted[3];
                        if (mac.matches("..:..:..:..:..:..")) {
                            // The 30 ms reachability test drops table entries for hosts that no
                            // longer answer.
                            if (InetAddress.getByName(splitted[0]).isReachable(30))
                            {
                                // A null mPreferenceCamMac accepts every camera; otherwise the MAC
                                // must appear inside it, ignoring case.
                                if (mPreferenceCamMac == null ||
                                        mPreferenceCamMac.toLowerCase().contains(mac.toLowerCase()))
                                {
                                    addNewCam(mac_list,name_list, cam_mac_list, default_mac, ip_address, mac, null);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Records a checked camera in ping mode: reloads the saved lists, adds the camera through
     * addNewCam, then ends the scan if no task is left. Callers remove their own task from
     * mAsyncTaskList first, so the check in finally sees only the other tasks.
     */
    private void updateDeviceListNoTether(String ip_address, String mac, String version, int type)
    {
        String cam_list = mSharedPreferences.getString(
                "wificam_name_list", null);
        String cam_mac_list = mSharedPreferences.getString(
                "wificam_mac_list", null);
        String default_mac  = mSharedPreferences.getString(
                "wificam_default_mac_pref", "");
        final JSONArray name_list;
        final JSONArray mac_list;
        try {
            if (cam_mac_list != null) {
                mac_list = new JSONArray(cam_mac_list);
                name_list = new JSONArray(cam_list);
                ExternalCamDiscovery.printCamList(mac_list, name_list);
            } else {
                mac_list = new JSONArray();
                name_list = new JSONArray();
            }
            addNewCam(mac_list, name_list, cam_mac_list, default_mac, ip_address, mac, version);
        }
        catch(Exception e)
        {
        }
        finally {
            if (mAsyncTaskList.size() == 0) {
                mIsScanning = false;
                mHandler.sendEmptyMessage(UPDATE_DEVICE_LIST);
            }
        }
    }

    /**
     * Runs the ARP scan: marks the scan as running and clears results, reads the table in the
     * background, then starts one CheckVersionAsyncTask per camera found. mWifiCheckNum starts at
     * the camera count and each finished check lowers it, so the command ends when the last
     * check's UPDATE_DEVICE_LIST sees zero.
     */
    private class ScanDevicesAsyncTaskUsingArp extends AsyncTaskSafe<Void, Void, Void> {

        @Override
        protected void onPreExecuteSafe() {
            mIsScanning = true;
            mWifiCamList.clear();
        }

        @Override
        protected void onPostExecuteSafe(Void result) {
            mWifiCheckNum = mWifiCamList.size();
            // With no cameras found, the update goes out at once and reports an empty list.
            if (mWifiCheckNum == 0) {
                Message m = mHandler.obtainMessage(UPDATE_DEVICE_LIST);
                mHandler.sendMessage(m);
            } else {
                // These checks are not added to mAsyncTaskList; ARP mode tracks them only through
                // mWifiCheckNum.
                for (int i = 0; i < mWifiCamList.size(); i++) {
                    CheckVersionAsyncTask checkVersionAsyncTask;
                    checkVersionAsyncTask = new CheckVersionAsyncTask(
                            mWifiCamList.get(i).IP_Address,mWifiCamList.get(i).MAC_Address);
                    checkVersionAsyncTask.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        @Override
        protected Void doInBackgroundSafe(Void... params) {
            scanDevicesUsingArp();
            return null;
        }
    }

    /**
     * Probes one address of the ping range; the task succeeds only if the host answers and a
     * hardware address other than NOMAC is found for it.
     */
    private class ScanDevicesAsyncTaskNoTether extends AsyncTaskSafe<Void, Void, Boolean> {
        String mIPAddress;
        String mHardwareAddress;

        public ScanDevicesAsyncTaskNoTether(final String ipAddress)  {
            mIPAddress  = ipAddress;
            // NOMAC stays as the address when the host does not answer or no address is found.
            mHardwareAddress = ExternalCamDiscovery.NOMAC;
        }


        @Override
        protected void onPostExecuteSafe(final Boolean success) {
            mAsyncTaskList.remove(this);

            // A responding host goes on to a version check, filtered by mPreferenceCamMac as on
            // the ARP path. That check joins mAsyncTaskList before the end check below, so the
            // scan stays open until it finishes.
            if (success) {
                if (mPreferenceCamMac != null)
                {
                    if (mPreferenceCamMac.toLowerCase().contains(mHardwareAddress.toLowerCase()))
                    {
                        CheckVersionAsyncTask checkVersionAsyncTask = new
                                CheckVersionAsyncTask(
                                mIPAddress, mHardwareAddress);

                        mAsyncTaskList.add(checkVersionAsyncTask);
                        checkVersionAsyncTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                else
                {
                    CheckVersionAsyncTask checkVersionAsyncTask = new
                            CheckVersionAsyncTask(
                            mIPAddress, mHardwareAddress);

                    mAsyncTaskList.add(checkVersionAsyncTask);
                    checkVersionAsyncTask.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            // Each finished probe starts the next host number, so up to 16 stay in flight. With
            // the default range, mCurMaxTaskNum starts at 17 and the chain stops after the end
            // address, which is probed too. The device's own address is
            // skipped but still advances the counter, so that branch of the chain ends.
            if (mCurMaxTaskNum <= mLocalNetworkRangeMax) {
                String ipAddress = mPrefixString + Integer.toString(mCurMaxTaskNum);
                if (!ipAddress.equals(mIpAddress)) {
                    ScanDevicesAsyncTaskNoTether asyncTaskNoTether = new ScanDevicesAsyncTaskNoTether(ipAddress);
                    mAsyncTaskList.add(asyncTaskNoTether);
                    asyncTaskNoTether.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
                mCurMaxTaskNum++;
            }

            // The scan ends only when no probe or check is pending; otherwise a later task's
            // callback ends it.
            if (mAsyncTaskList.size() == 0) {
                mIsScanning = false;
                mHandler.sendEmptyMessage(UPDATE_DEVICE_LIST);
            }
        }

        @Override
        protected Boolean doInBackgroundSafe(final Void... unused) {
            try {
                // One probe with TTL 1 and a 5000 ms timeout through the Wi-Fi interface; any
                // exception counts as not found.
                if (InetAddress.getByName(mIPAddress).isReachable(mNetworkInterface,1, 5000)) {
                    mHardwareAddress = ExternalCamDiscovery.getHardwareAddress(mIPAddress);
                    if (!ExternalCamDiscovery.NOMAC.equals(mHardwareAddress)) {
                        return true;
                    }
                }
            } catch (Exception ex) {
            }
            return false;
        }
    }

    /**
     * Asks a camera for its version with an HTTP GET to its IP carrying custom=1 and cmd=3012, and
     * XmlParser reads the version from the reply; a non-200 status or any exception gives null.
     */
    private class CheckVersionAsyncTask extends AsyncTaskSafe<Void, Void, String> {

        private String camIpAddress;
        private String camMacAddress;

        public CheckVersionAsyncTask(String ipAdress, String macAddress) {
            camIpAddress = ipAdress;
            camMacAddress = macAddress;
        }
        @Override
        protected void onPostExecuteSafe(String camVersion) {
            mAsyncTaskList.remove(this);
            // In ARP mode the camera is already in mWifiCamList. A null version removes it, a
            // version containing PC goes on to a function-type check, and any other version gets "
            // Firecam" appended. Every outcome except the PC one lowers mWifiCheckNum, and an
            // update is posted in all cases.
            if (!mSkipTether) {
                GetFunctionTypeAsyncTask getFunctionTypeAsyncTask;
                boolean found = false;
                for (int i = 0; i < mWifiCamList.size(); i++) {
                    if (mWifiCamList.get(i).IP_Address.contentEquals(camIpAddress)) {
                        found = true;
                        if (camVersion == null) {
                            mWifiCamList.remove(i);
                            mWifiCheckNum--;
                        } else {
                            mWifiCamList.get(i).Version = camVersion;
                            if (camVersion.contains("PC")) {
                                getFunctionTypeAsyncTask = new GetFunctionTypeAsyncTask(camIpAddress, camMacAddress, camVersion);
                                mAsyncTaskList.add(getFunctionTypeAsyncTask);
                                getFunctionTypeAsyncTask.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                mWifiCamList.get(i).Version += " Firecam";
                                mWifiCheckNum--;
                            }
                        }
                        break;
                    }
                }
                // A camera that is no longer in the list still counts as checked, so the count can
                // reach zero.
                if (found == false) {
                    mWifiCheckNum--;
                }

                Message m = mHandler.obtainMessage(UPDATE_DEVICE_LIST);
                mHandler.sendMessage(m);
            }
            else {
                // In ping mode a camera that gives no version is not recorded at all; if its check
                // was the last task, the scan ends here.
                if (camVersion != null ) {
                    if (camVersion.contains("PC")) {
                        GetFunctionTypeAsyncTask getFunctionTypeAsyncTask;
                        getFunctionTypeAsyncTask = new GetFunctionTypeAsyncTask(
                                camIpAddress, camMacAddress, camVersion);
                                mAsyncTaskList.add(getFunctionTypeAsyncTask);
                        getFunctionTypeAsyncTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // Non-PC versions are recorded right away; updateDeviceListNoTether also
                        // ends the scan if this was the last task.
                        updateDeviceListNoTether(camIpAddress, camMacAddress,
                                camVersion, -1);
                    }
                } else if (mAsyncTaskList.size() == 0) {
                    mIsScanning = false;
                    mHandler.sendEmptyMessage(UPDATE_DEVICE_LIST);
                }
            }
        }

        @Override
        protected String doInBackgroundSafe(Void... params) {
            String cameraVersion = null;
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("http").authority(camIpAddress).appendPath("");
            builder.appendQueryParameter("custom", "1");
            builder.appendQueryParameter("cmd", "3012");
            Uri httpUri = builder.build();
            final String url = httpUri.toString();

            HttpGet versionRequest = new HttpGet(url);
            try {
                // Each request uses its own new DefaultHttpClient.
                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpResponse versionResponse = httpClient.execute(versionRequest);
                int statusCode = versionResponse.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity httpEntity = versionResponse.getEntity();
                    cameraVersion = XmlParser.parsingExternalCamVersion(httpEntity);
                }
            }
            catch (HttpHostConnectException e) {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return cameraVersion;
        }
    }

    /**
     * Asks a PC-version camera for its function type with cmd=9021; a result of 0 appends " Lite"
     * to the version and 1 appends " Pro", and -1 means the request failed or the reply was not
     * 200.
     */
    private class GetFunctionTypeAsyncTask extends AsyncTaskSafe<Void, Void, Integer> {
        private String camIpAddress;
        private String camMacAddress;
        private String camVersion;

        public GetFunctionTypeAsyncTask(String ipAdress, String macAddress,String version) {
            camIpAddress = ipAdress;
            camMacAddress = macAddress;
            camVersion = version;
        }

        @Override
        protected void onPostExecuteSafe(Integer result) {
            mAsyncTaskList.remove(this);

            // Ping mode records the camera even when the request failed, since -1 leaves the
            // version unchanged; e.g. version "V2 PC" with result 1 is saved as "V2 PC Pro".
            if (mSkipTether) {
                if (result == 0) {
                    camVersion += " Lite";
                }
                else if (result == 1) {
                    camVersion += " Pro";
                }
                updateDeviceListNoTether(camIpAddress, camMacAddress, camVersion, result);
            }
            else {
                // ARP mode stores the type on the matching list entry only for a successful
                // answer, and lowers the check count in every case so that the command can finish.
                if (result != -1) {
                    for (int i = 0; i < mWifiCamList.size(); i++) {
                        if (mWifiCamList.get(i).IP_Address.contentEquals(camIpAddress)) {
                            mWifiCamList.get(i).Type = result;
                            if (result == 0) {
                                mWifiCamList.get(i).Version += " Lite";
                            } else if (result == 1) {
                                mWifiCamList.get(i).Version += " Pro";
                            }
                            break;
                        }
                    }
                }

                mWifiCheckNum--;
                Message m = mHandler.obtainMessage(UPDATE_DEVICE_LIST);
                mHandler.sendMessage(m);
            }
        }

        @Override
        protected Integer doInBackgroundSafe(Void... params) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("http").authority(camIpAddress).appendPath("");
            builder.appendQueryParameter("custom", "1");
            builder.appendQueryParameter("cmd", "9021");
            Uri httpUri = builder.build();
            final String url = httpUri.toString();
            HttpGet getFunctionTypeRequest = new HttpGet(url);
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpResponse getFunctionResponse = httpClient.execute(getFunctionTypeRequest);
                int statusCode = getFunctionResponse.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity httpEntity = getFunctionResponse.getEntity();
                    return XmlParser.parsingExternalCamFunctionType(httpEntity);
                }
            }
            catch (HttpHostConnectException e) {
                e.printStackTrace();
                return -1;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return -1;
        }
    }

    /**
     * Created without a looper argument, so it runs on the thread that creates the service; it
     * starts timer scans, finishes commands when the scan work is done, and forwards file-list
     * results.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case SCAN_DEVICES:
                    // Timer scans take the path mSkipTether picks, and start none while
                    // a scan runs.
                    if (mSkipTether)
                        scanDevicesUsingPing();
                    else if (!mIsScanning)
                    new ScanDevicesAsyncTaskUsingArp().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case UPDATE_DEVICE_LIST:
                    // mWifiCheckNum never changes while mSkipTether is set, so in ping mode every
                    // UPDATE_DEVICE_LIST finishes the command; in ARP mode, updates that arrive
                    // before the last check are ignored.
                    if (mWifiCheckNum == 0) {
                        synchronized (commandLock) {
                            mIsScanning = false;
                            mIsCommandInProgress = false;
                        }
                        // Scans started by the timer end here without a reply unless a SCAN
                        // command is waiting; resetting mCommand makes sure the list is sent once
                        // per SCAN.
                        if (mCommand == BodycamSdkConstants.BrowserService.Command.SCAN) {
                            mCommand = -1;
                            ArrayList<String> ips = new ArrayList<String>();
                            ArrayList<String> names = new ArrayList<String>();
                            // IPs and names go out as parallel lists under two keys, where index i
                            // of each list describes the same camera.
                            for (WifiCamDetail cam : mWifiCamList) {
                                ips.add(cam.IP_Address);
                                names.add(cam.Name);
                            }
                            Bundle cams = new Bundle();
                            cams.putStringArrayList(BodycamSdkConstants.DATA_BODYCAM_IP_ADDRESS, ips);
                            cams.putStringArrayList("CAM_NAME", names);
                            sendStatus(mClient, BodycamSdkConstants.BrowserService.Command.SCAN, BodycamSdkConstants.CMD_SUCCESS, cams);
                        }
                    }
                    break;
                case 124:
                case 125:
                    // The camera's file list (or its failure) from BodycamBrowser.
                    synchronized (commandLock) {
                        mIsCommandInProgress = false;
                    }
                    sendStatus(mClient, BodycamSdkConstants.BrowserService.Command.LIST_FILES, msg.what == 124 ? BodycamSdkConstants.CMD_SUCCESS : BodycamSdkConstants.CMD_FAIL, msg.getData());
                    break;
            }
        }
    };
}
