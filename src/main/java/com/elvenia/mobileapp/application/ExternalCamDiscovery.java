/*
 * Finds wireless body cameras and opens a live view or a recorded-file list for the one the user
 * picks. onStart reads the preferences and picks one of four connection modes. In WIFI mode it
 * sweeps an address range with pings or a UDP wake-up broadcast. In WIFI_DIRECT mode it lists
 * peers from the bound ExternalCameraObserverService. In AP and AP_MANUAL modes the phone runs a
 * hotspot and the scan reads the ARP table or broadcasts the wake-up. Every scan and probe task is
 * kept in mCameraScanningAsyncTaskList, and when that list empties checkScanStatus sends
 * UPDATE_DEVICE_LIST so the handler can fill the adapter with indexes into m_WifiCamList. A
 * repeating 30-second countdown sends SCAN_DEVICES, and the camera screens open only after
 * CheckUserAccount has reported back through the same handler.
 */
package com.elvenia.mobileapp.application;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.PromptBehavior;
import com.elvenia.bodycam.sdk.WifiCamDetail;
import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.preferences.PreferencesManager;
import com.elvenia.mobileapp.headless.cameraobserver.ExternalCameraObserverService;
import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.Utils;
import com.elvenia.mobileapp.lib.WebAPI;
import com.elvenia.mobileapp.lib.WebService;
import com.elvenia.mobileapp.lib.XmlParser;
import com.elvenia.mobileapp.lib.externalcam.Diamante.DiamanteConstants;
import com.elvenia.mobileapp.lib.externalcam.Diamante.RemoteCam;
import com.elvenia.mobileapp.lib.externalcam.Diamante.connectivity.IChannelListener;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;
import com.elvenia.mobileapp.wirelesscam.CameraNameDialog;
import com.elvenia.mobileapp.wirelesscam.Matrix.LiveFragment;
import com.elvenia.mobileapp.wirelesscam.Matrix.RecordingFragment;
import com.elvenia.mobileapp.wirelesscam.TetherSetupDialog;
import com.elvenia.mobileapp.wirelesscam.WifiManagerExtended;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.NoSuchPaddingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

/**
 * Handles both on-screen buttons through onClick. The list-selection callbacks are implemented but
 * do nothing; taps on a row are wired per view in WifiCamsAdapter.getView.
 */
public class ExternalCamDiscovery extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener{
    private static final String TAG = "ExternalCamDiscovery";
    private static final boolean VERBOSE = true; // lots of logging
    /**
     * Format pattern for one line of /proc/net/arp, with the IP address filled in by
     * getHardwareAddress. It expects HW type 0x1, a one-digit hex flags field, a MAC made of
     * colons and hex digits, a "*" mask and a one-word device name. Group 1 captures the MAC.
     */
    private static final String MAC_RE = "^%s\\s+0x1\\s+0x[0-9]\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$";
    private static final int TIMEOUT = 1000; // milliseconds
    /**
     * scanDevicesUsingArp runs this for a camera that did not answer InetAddress.isReachable. The
     * process exit status counts as reachable only when it is 0.
     */
    private static final String CMD = "/system/bin/ping -q -n -w 10 -c 500 -i 0.2 %s"; // -q quiet, -n numeric output only, -w deadline in seconds, -c packet count, -i seconds between sending each packet
    /**
     * Number of discovery datagrams the wake-up scan broadcasts. Each one is followed by its own
     * loop that reads replies.
     */
    private static final int SEND_WAKEUP_COUNT = 5;
    /**
     * Receive timeout on the wake-up socket. The first timeout after a broadcast ends that round's
     * reply loop, so a round with no replies still waits about one second.
     */
    private static final int READ_TIME_OUT = 1000;
    /**
     * Largest number of ping tasks the sweep starts at once. Each finished task starts the next
     * address, so the sweep stays at 16 parallel probes or fewer.
     */
    private static final int MAX_ASYNCTASK_NUM = 16;
    /**
     * Scan Interval in miliseconds
     */
    private static final int SCAN_INTERVAL_MS = 30000;
    /**
     * Timeout of the camera HTTP requests in milliseconds
     */
    public static final int TIMEOUT_MS = 10000;
    /**
     * Message codes for m_Handler. SCAN_DEVICES and UPDATE_DEVICE_LIST come from the scan
     * machinery, No_Response arms the connection timeout, and Activity_Finish closes the screen.
     */
    private static final int SCAN_DEVICES = 20;
    public static final int UPDATE_DEVICE_LIST = 21;
    public static final int No_Response = 23;
    private static final int Activity_Finish = 600;
    /**
     * MAC placeholder that getHardwareAddress returns when the ARP table has no entry. A ping
     * probe that gets it back reports the address as not found.
     */
    public static final String NOMAC = "00:00:00:00:00:00";
    /**
     * IP placeholder for Wi-Fi Direct peers that have no known address yet. ContainsCam skips the
     * IP comparison for a field holding this constant.
     */
    public static final String NOIP = "UNKNOWN";

    /**
     * Hotspot state codes. They are compared with the EXTRA_WIFI_STATE value of the hotspot state
     * broadcast and with WifiManagerExtended.getWifiApState.
     */
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_FAILED = 14;

    private LayoutInflater m_LayoutInflater;
    /**
     * Wi-Fi on/off state captured in onCreate, before any mode switching. changeToWifi turns it
     * back on or off to match when the screen is closed.
     */
    private boolean m_WifiState;
    /**
     * Socket of the running wake-up scan. It is kept as a field so that onStop can close it and
     * unblock a pending receive.
     */
    private DatagramSocket socket;
    private TextView mSecondsUntilNextScan;

    /**
     * Hotspot configuration built by setWifiTetheringEnabled. The hotspot broadcast receiver
     * reuses it when it re-enables the hotspot after a disable.
     */
    WifiConfiguration mWifiConfiguration;
    /**
     * Tells the Wi-Fi Direct "connected" broadcast handler which screen to open. A null value
     * means no screen is opened when the connection arrives.
     */
    CameraAction mcamaction;



    private enum CameraAction { goLive,queryFiles }
    /**
     * Set only in WIFI_DIRECT mode, once the service is bound. mBound gates the Wi-Fi Direct
     * status receiver so that it ignores broadcasts before the service is available.
     */
    ExternalCameraObserverService mExternalCameraObserverService = null;
    boolean mBound = false;
    /**
     * Interface that owns this phone's Wi-Fi address. Each ping probe sends through it, so probes
     * stay on the scanned network.
     */
    NetworkInterface m_NetworkInterface = null; // network interface used by the ping scan
    SharedPreferences m_SharedPreferences = null;
    WifiManagerExtended m_WifiManagerEx = null;
    /**
     * Every scan or probe task that has been launched and has not finished. Tasks are added before
     * they execute and removed in their completion callback, so an empty list means the current
     * scan is over. onStop cancels and clears it when closing.
     */
    ArrayList<AsyncTask> mCameraScanningAsyncTaskList = new ArrayList<>();
    private ListView m_ListView = null;
    /**
     * Every camera found by the current scan. The adapter does not hold WifiCamDetail objects,
     * only Integer indexes into this list, so the two must be cleared together.
     */
    private ArrayList<WifiCamDetail> m_WifiCamList = new ArrayList<>();
    private Button m_ScanButton = null;
    private Button m_SetupAPButton = null;
    private WifiCamsAdapter m_CamArrayAdapter = null;
    private String m_sAPSSID = "";
    private String m_sAPPassword = "";
    /**
     * Set to true only by back or home navigation. onStop checks it to decide whether to tear down
     * the hotspot, tasks and socket. Opening a camera screen resets it so that leaving for that
     * screen keeps everything running.
     */
    private boolean m_bClosed = false;
    /**
     * When true, the first list update connects straight to the first default camera. onStart
     * turns it off if the "fast started" preference is already set.
     */
    private boolean m_bFastStart = false;
    /**
     * When false, canDisplayCamera hides every camera whose IsDefault flag is not set.
     */
    private boolean mbShowAllCameras = false;
    private CountDownTimer mScanCountDown = null;
    /**
     * Listener for the "Hide" button of the hotspot progress dialog. It adds nothing to the
     * button's own dismissal of the dialog.
     */
    private DialogInterface.OnClickListener mDialogCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            return;
        }
    };
    /**
     * Whether the hotspot is up. WIFI mode also sets it to true, and the AP state receiver updates
     * it from the enabled and disabled broadcasts.
     */
    private boolean m_IsTetherEnabled = false;
    private ProgressBar m_ProgressBar = null;
    /**
     * True while the camera name dialog is open. Both canInitiateScanning and startNewScan refuse
     * to start a scan until one of the dialog's callbacks clears it.
     */
    private boolean m_bShowCameraDetails = false;
    /**
     * Guards m_bScanning, which can be checked or changed from task callbacks and the handler.
     * startNewScan performs its test-and-set under this lock.
     */
    private Object mScanLock = new Object();
    private boolean m_bScanning = false;
    private String m_sPrefixString = null;
    /**
     * Next host number the ping sweep will hand to a new task. It starts at range minimum + 16 and
     * is increased by each finished probe until it passes the range maximum.
     */
    private int m_iCurMaxTaskNum = 0;
    private String m_sIpAddress = null;
    /**
     * MAC of the first configured external camera, or null. When it is set, the scans add only
     * cameras whose MAC appears, case-insensitively, inside this string.
     */
    private String m_PreferenceCamMac = null;
    private PreferencesManager pref;
    private boolean m_bCheckCredential = false;
    private CheckUserAccount m_CheckUserAccount = null;
    /**
     * Counts how many failed logins sent the user to the settings screen. checkSettings shows the
     * limit dialog once it reaches 3.
     */
    private int m_iCheckCredentials = 0;
    /**
     * List index of a camera whose live view is waiting for the credential check, or -1. The
     * categories result messages retry the action with it.
     */
    private int m_iAttemptToConnectCamIdx = -1;
    /**
     * Same as the index above, but for a pending file-list request.
     */
    private int m_iAttemptToFileListCamIdx = -1;
    /**
     * Host numbers swept in WIFI mode. onStart fills both from the last octet of the configured
     * start and stop addresses.
     */
    private int m_LocalNetworkRangeMin = 1; // start ip addr - defaults to 1
    private int m_LocalNetworkRangeMax = 255; // end ip addr - defaults to 255
    /**
     * True after the user has been sent to the system tether settings. It makes onResume restart
     * the countdown, and on close onStop sends the user back there to turn the hotspot off.
     */
    private boolean m_bSetupAPManual = false;
    private AuthenticationContext m_AuthContext = null;
    private String m_sUserId = null; 
    private ProgressDialog m_ProgressDialog = null;
    /**
     * Starts as AP but is recomputed from the preferences in each onStart, before any receiver is
     * registered.
     */
    private MviewConstant.CAMERA_CONNECTION_MODE mCameraConnectionMode = MviewConstant.CAMERA_CONNECTION_MODE.AP;
    /**
     * Kept false until the delayed step in setWifiTetheringEnabled runs, so hotspot broadcasts
     * that arrive earlier are ignored.
     */
    private boolean mCanProcessWifiApBroadcast = false;
    static {
        // Allows vector drawables from resources to be used by the support library's compat views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    /**
     * Writes each stored MAC and name to the debug log with its index. A JSON read error is caught
     * and printed.
     */
    public static void printCamList(JSONArray mac_list, JSONArray name_list){
        try {
            for (int i = 0; i < mac_list.length(); i++) {
                Log.d(TAG,"mac " + i + " " + mac_list.getString(i));
            }
            for (int i = 0; i < name_list.length(); i++) {
                Log.d(TAG,"name " + i + " " + name_list.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Wi-Fi Direct peers, taken from the service when it binds and again on each "device
     * available" broadcast. onStop sets it to null.
     */
    public ArrayList<WifiP2pDevice> mavailableDevices;
    /**
     * Two cameras count as the same when their MACs are equal or their IPs are equal. A field that
     * holds the NOMAC or NOIP constant itself is left out of the comparison, so two peers both at
     * NOIP match only by MAC.
     */
    public static boolean ContainsCam(Collection<WifiCamDetail> camlist,WifiCamDetail cam)
    {
        for (WifiCamDetail o : camlist)
            if ((o.MAC_Address != NOMAC && cam.MAC_Address != NOMAC && o.MAC_Address.equals(cam.MAC_Address)) || (o.IP_Address != NOIP && cam.IP_Address != NOIP && o.IP_Address.equals(cam.IP_Address)))
                return true;
        return false;
    }
    /**
     * Returns the first index whose MAC equals the given camera's MAC, or -1. IP addresses are not
     * compared.
     */
    public static int getCamindex(ArrayList<WifiCamDetail> camlist,WifiCamDetail cam)
    {
        for (int i=0;i<camlist.size();i++)
            if (camlist.get(i).MAC_Address.equals(cam.MAC_Address))
                return i;
        return (-1);
    }
    /**
     * Looks up the MAC of an IP address in the kernel ARP table. It returns NOMAC when the IP is
     * null, when no line matches, or when the file cannot be read, and ignores errors while
     * closing the file.
     */
    public static String getHardwareAddress(String ip) {
        String macAddress = NOMAC;
        BufferedReader br = null;
        try {
            if (ip != null) {
                // Dots in the IP are escaped so that each one matches only a literal dot.
                // Unescaped, "." would match any character on the line.
                Pattern p = Pattern.compile(String.format(MAC_RE, ip.replace(".", "\\.")));
                br = new BufferedReader(new FileReader("/proc/net/arp"));
                String line;
                while ((line = br.readLine()) != null) {
                    Matcher matcher = p.matcher(line);
                    if (matcher.matches()) {
                        macAddress = matcher.group(1);
                        break;
                    }
                }
            }
        } catch (IOException e) {
            if (VERBOSE)
            Log.d(TAG,"Can't open/read file ARP: " + e.getMessage());
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
            }
        }
        return macAddress;
    }
    /**
     * Returns the first IPv4 address found on an interface that is up, has a hardware address and
     * is not loopback, virtual or point-to-point. It returns null when no interface qualifies.
     */
    public static String getWifiIp() throws SocketException {
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            NetworkInterface intf = en.nextElement();
            if (intf.isLoopback() || intf.isVirtual() || !intf.isUp() || intf.isPointToPoint()){
                continue;
            }
            if (intf.getHardwareAddress() == null) continue; // filter wifi p2p interfaces
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                // A 4-byte address is IPv4, so IPv6 addresses on the same interface are skipped.
                if (inetAddress.getAddress().length == 4) {
                    if(VERBOSE) {Log.d(TAG,"IP address : " +inetAddress.getHostAddress());}
                    return inetAddress.getHostAddress();
                }
            }
        }
        return null;
    }

    /**
     * Starts one scan of the kind that suits the current mode and the camera type. It does nothing
     * while a scan is running or the name dialog is open.
     */
    private void initiateCameraDiscovery()
    {
        if(canInitiateScanning())
        {
            if(mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI)
            {
                if(OncallBodycam.isMatrixCamera(PreferenceManager.getDefaultSharedPreferences(getBaseContext())))
                {
                        scanDevicesUsingWakeUp();
                }
                else
                    scanDevicesUsingPing();
            }
            else if(mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI_DIRECT)
            {
                // Wi-Fi Direct discovery only asks the service for peers. The list itself is
                // rebuilt when the service's "device available" broadcast arrives.
                if(mExternalCameraObserverService != null) {
                    mExternalCameraObserverService.startWifiPeerDiscovery();
                }
            }
            else {
                if(OncallBodycam.isMatrixCamera(PreferenceManager.getDefaultSharedPreferences(getBaseContext())))
                {
                        scanDevicesUsingWakeUp();
                }
                else
                    startScanningDevicesUsingArp();
            }
            // Restarts the 30-second cycle, so a manual Scan press also pushes the next automatic
            // scan back by a full interval.
            stopScanCountDown();
            startScanCountDown();
        }
    }


    /**
     * Must clear both lists. An adapter entry left behind would be an index into the emptied
     * camera list.
     */
    private void clearListView()
    {
            m_WifiCamList.clear();
            m_CamArrayAdapter.clear();
    }

    /**
     * The condition reduces to "no dialog or the current one is not showing", so repeated
     * hotspot-disabled broadcasts do not stack dialogs.
     */
    private void showApConfigurationProgressDialogIfNotShowing(Context ctx, String title, String message, boolean indeterminate, DialogInterface.OnClickListener cancelListener){
        if(mApConfigurationProgressDialog == null || (mApConfigurationProgressDialog != null && mApConfigurationProgressDialog.isShowing() == false)) {
            showApConfigurationProgressDialog(ctx, title, message, indeterminate, cancelListener);
        }
    }
    /**
     * Cancels any earlier dialog first, so only one hotspot dialog exists at a time. No dialog is
     * made when the activity is finishing. The dialog cannot be cancelled by back or an outside
     * tap, and it gets a "Hide" button only when a listener is passed.
     */
    private  void showApConfigurationProgressDialog(Context ctx, String title, String message, boolean indeterminate, DialogInterface.OnClickListener cancelListener){
        dismissApConfigurationProgressDialogIfShowing();
        if(!isFinishing()) {
            mApConfigurationProgressDialog = new ProgressDialog(ctx);
            mApConfigurationProgressDialog.setTitle(title);
            mApConfigurationProgressDialog.setMessage(message);
            mApConfigurationProgressDialog.setCancelable(false);
            if(cancelListener != null) {
                mApConfigurationProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Hide", cancelListener);
            }
            mApConfigurationProgressDialog.setIndeterminate(indeterminate);
            mApConfigurationProgressDialog.show();
        }
    }
    /**
     * Cancels the dialog and drops the reference, so the show methods build a new one next time.
     */
    private void dismissApConfigurationProgressDialogIfShowing()
    {
        if(mApConfigurationProgressDialog != null){
            mApConfigurationProgressDialog.cancel();
            mApConfigurationProgressDialog = null;
        }
    }
    private ProgressDialog mApConfigurationProgressDialog;
    /**
     * Builds the screen and registers m_Handler with ApplicationObserver for scan messages. It
     * takes the SSID, password and MAC from the first configured external camera into the tether
     * preferences, and records the Wi-Fi state to restore later.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Window win = getWindow();
        // Keeps the screen on while this activity is in front, so that scans and the countdown
        // stay visible.
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.wifidiscovery);
        pref = new PreferencesManager(getBaseContext());

        m_ScanButton = (Button)findViewById(R.id.ScanButton);
        m_SetupAPButton = (Button)findViewById(R.id.SetupAPButton);
        m_ProgressBar = (ProgressBar)findViewById(R.id.DiscoveryProgressBar);
        m_ListView = (ListView)findViewById(R.id.WifiCamListView);
        m_ProgressBar.setVisibility(View.INVISIBLE);
        m_bScanning = false;

        //custom progress bar color
        m_ProgressBar.setMax(100);
        m_ProgressBar.setIndeterminate(true);

        // The same colour filter goes on both the spinner and the progress drawable, because
        // either may be drawn depending on the indeterminate flag.
        m_ProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.app_blue2_mots), PorterDuff.Mode.SRC_IN);
        m_ProgressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.app_blue2_mots), PorterDuff.Mode.SRC_IN);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Body Worn Camera ");
        if (Build.VERSION.SDK_INT >= 21) {
            win.setStatusBarColor(ContextCompat.getColor(this,R.color.primary_dark));
        }
        ApplicationObserver.getInstance().setWifiCamScanHandler(m_Handler);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Only the first entry of the configured camera list is used. When the list is null, none
        // of the tether preferences below are written, but commit still runs.
        ArrayList<MviewConstant.ExternalCam> camList = ApplicationObserver.getInstance().getExternalCameras();
        if (camList!=null) {
            MviewConstant.ExternalCam cam = camList.get(0);
            if (cam!=null) {
                m_PreferenceCamMac = cam.MacId;
                editor.putString("wificam_tether_ssid_pref", cam.SSID);
                editor.putString("wificam_tether_password_pref", cam.Password);
                editor.putBoolean("wificam_tether_remember_details_pref", true);
                m_sAPSSID = cam.SSID;
                m_sAPPassword = cam.Password;
            }
        }
        // commit writes the preferences synchronously, so setupAP in onStart reads the new SSID
        // and password.
        editor.commit();

        m_bCheckCredential = false;
        // CheckUserAccount reports each stage of the credential check as a message to m_Handler.
        m_CheckUserAccount = new CheckUserAccount(this, m_Handler);

        m_WifiManagerEx = new WifiManagerExtended(this);
        // Recorded here, before onStart can enable Wi-Fi or start a hotspot, so changeToWifi
        // restores the state the user had.
        m_WifiState = m_WifiManagerEx.isWifiEnabled();

        mavailableDevices = new ArrayList<WifiP2pDevice>();
        mconnectedDevice = null;
        mconnectedWifiP2pInfo = null;
    }

    /**
     * Only the manual-hotspot flow restarts the countdown here, after the user comes back from the
     * system settings. Other modes restart it in onStart.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (m_bSetupAPManual == true)
            startScanCountDown();

    }
    /**
     * Picks the connection mode, sets up the list, registers the mode's receivers and starts the
     * first scan. Mode order: the Wi-Fi Direct preference wins, then skip-tether (WIFI), then
     * manual tether (AP_MANUAL), else AP.
     */
    @Override
    protected void onStart() {
        super.onStart();
        m_LayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        m_bFastStart = m_SharedPreferences.getBoolean("wificam_fast_start_pref", false);
        mbShowAllCameras = pref.mDefaultPreferences.GetShowAllCamPreference();
        if(VERBOSE){
            Log.d(TAG,"SHOW ALL FLAG : "+ mbShowAllCameras);
        }
        boolean skipTether = pref.mDefaultPreferences.GetSkipTether();
        boolean manualTether = pref.mDefaultPreferences.GetManualTether();
        if(pref.mDefaultPreferences.GetWifiDirect()){
            mCameraConnectionMode = MviewConstant.CAMERA_CONNECTION_MODE.WIFI_DIRECT;
        }else if(skipTether){
            mCameraConnectionMode = MviewConstant.CAMERA_CONNECTION_MODE.WIFI;
        }else if(manualTether){
            mCameraConnectionMode = MviewConstant.CAMERA_CONNECTION_MODE.AP_MANUAL;
        }else{
            mCameraConnectionMode = MviewConstant.CAMERA_CONNECTION_MODE.AP;
        }

        m_ScanButton.setOnClickListener(this);
        // Fast start happens once: it stays on only if the "fast started" preference is not yet
        // set.
        if (m_bFastStart == true)
            m_bFastStart = !m_SharedPreferences.getBoolean("wificam_fast_started_pref", false);
        // A fresh adapter on each start, so a returning user begins with an empty list until the
        // next scan.
        m_CamArrayAdapter = new WifiCamsAdapter(this, R.layout.cam_listview);
        m_ListView.setAdapter(m_CamArrayAdapter);
        m_ListView.setOnItemSelectedListener(this);

        // WIFI and WIFI_DIRECT modes need Wi-Fi on. It is switched on from a worker thread so this
        // method does not wait for the call.
        if(!m_WifiManagerEx.isWifiEnabled()&&((mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI)||(mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI_DIRECT))){
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    m_WifiManagerEx.setWifiEnabled(true);
                }
            }).start();
        }

        if(mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI)
        {
            String start_range = pref.mDefaultPreferences.GetSkipTetherStartRange();
            String end_range = pref.mDefaultPreferences.GetSkipTetherStopRange();
            m_sPrefixString = start_range.substring(0, start_range.lastIndexOf('.')+1);
            String sIdx = start_range.substring(start_range.lastIndexOf('.')+1);
            String eIdx = end_range.substring(end_range.lastIndexOf('.')+1);
            m_LocalNetworkRangeMin = Integer.parseInt(sIdx);
            m_LocalNetworkRangeMax = Integer.parseInt(eIdx);
            Log.d(TAG,"m_bSkipTether: " + m_sPrefixString + " " + m_LocalNetworkRangeMin + "-" + m_LocalNetworkRangeMax);
            m_IsTetherEnabled = true;
            m_SetupAPButton.setVisibility(View.INVISIBLE);

            // The scan starts here, so the initiateCameraDiscovery call at the end of onStart is
            // refused by canInitiateScanning while this scan runs. Only the countdown restart
            // after it takes effect.
            if(OncallBodycam.isMatrixCamera(PreferenceManager.getDefaultSharedPreferences(getBaseContext())))
            {
                    scanDevicesUsingWakeUp();
            }
            else
                scanDevicesUsingPing();

            // Registered only in WIFI mode. onStop unregisters it under the same condition.
            registerReceiver(mWifiSupplicantConnectionChangedReceiver, new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));

        }else if(mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI_DIRECT)
        {
            m_SetupAPButton.setVisibility(View.INVISIBLE);
            m_ScanButton.setVisibility(View.VISIBLE);

            // Binding triggers onServiceConnected, which runs the first Wi-Fi Direct scan. onStop
            // unbinds on every stop and onStart binds again.
            Intent intent = new Intent(this, ExternalCameraObserverService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

            //To update device status information
            IntentFilter DeviceStatusIntentFilter = new IntentFilter();
            // The observer service sends these four actions. WifiDirectDeviceStatusChangedReceiver
            // handles each one only while the service is bound.
            DeviceStatusIntentFilter.addAction("com.elvenia.mobileapp.OncallWiFiPro.action.wifi_direct_device_available");
            DeviceStatusIntentFilter.addAction("com.elvenia.mobileapp.OncallWiFiPro.action.wifi_direct_device_connected");
            DeviceStatusIntentFilter.addAction("com.elvenia.mobileapp.OncallWiFiPro.action.wifi_direct_device_disconnected");
            DeviceStatusIntentFilter.addAction("com.elvenia.mobileapp.OncallWiFiPro.action.wifi_direct_device_failed_to_connected");
            registerReceiver(WifiDirectDeviceStatusChangedReceiver, DeviceStatusIntentFilter);

        }else {
            // Reset so that hotspot broadcasts are ignored until setWifiTetheringEnabled's delayed
            // step runs again.
            mCanProcessWifiApBroadcast = false;
            // Registered in both AP modes. onStop's else branch unregisters it under the same
            // condition.
            registerReceiver(WifiAPStateChangedReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
            // With a configured camera the setup button is hidden. Otherwise it gets its click
            // listener, which opens the tether dialog or the settings.
            if(m_PreferenceCamMac!=null) {
                m_SetupAPButton.setVisibility(View.INVISIBLE);
            }
            else {
                m_SetupAPButton.setOnClickListener(this);
            }
            // Only clears the flag when the hotspot is off. A hotspot that is already on keeps the
            // flag's current value, which on a fresh start is still false, so setupAP is called
            // below.
            if(!m_WifiManagerEx.isWifiApEnabled()) {
                m_IsTetherEnabled = false;
            }

            if(m_IsTetherEnabled==false)
            {
                if( mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.AP_MANUAL)
                {
                    // The user is sent to the system tether settings once per activity instance.
                    // The toast shows first and the settings open after 2 seconds on the timer
                    // thread.
                    if(m_bSetupAPManual==false) {
                        Toast.makeText(this, "Please set up the mobile hotspot.", Toast.LENGTH_SHORT).show();
                        Timer timer = new Timer();
                        TimerTask myTask = new TimerTask() {
                            public void run() {
                                setupAPviaSettings();
                            }
                        };
                        timer.schedule(myTask, 2000);
                        m_bSetupAPManual = true;
                    }
                }
                else{
                    // setupAP(false) shows the tether dialog only when the SSID or password is
                    // missing. Otherwise it brings the hotspot up directly.
                    setupAP(false);
                }
            }
            else
            {
                // check if mobile data is on
                if(!ApplicationObserver.getInstance().checkMobileConnection(getApplicationContext()))
                {
                    // With the hotspot up, traffic to the server has to go over mobile data, so
                    // the user is warned when mobile data is off.
                    Toast.makeText(getBaseContext(), "Internet connection over mobile is off. You won't be able to broadcast or upload files to server.", Toast.LENGTH_LONG).show();
                }

            }
        }

        // In a hotspot mode discovery starts here only when the hotspot is already marked up.
        // Otherwise the AP enabled broadcast starts the countdown later.
        if( (mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI) || (mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI_DIRECT) || m_IsTetherEnabled == true)
        {
            initiateCameraDiscovery();
            startScanCountDown();
        }
    }

    /**
     * The countdown stops whenever the screen is covered. In non-manual modes it resumes only
     * through onStart, a Scan press or a broadcast.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopScanCountDown();
    }
    
    /**
     * Clears all pending handler messages so that queued scans and list updates do not run while
     * the screen is stopped. Receivers are unregistered to mirror onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(m_Handler != null) {
            m_Handler.removeCallbacksAndMessages(null);
        }

        if((mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI_DIRECT) || (mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI)){
            if(mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI) {
                unregisterReceiver(mWifiSupplicantConnectionChangedReceiver);
            }
        }
        else {
            unregisterReceiver(WifiAPStateChangedReceiver);
        }

        if(VERBOSE)
        {
            Log.d(TAG,"========== onStop " + m_bClosed);
        }

        // The full teardown runs only when the user left with back or home. Leaving for a camera
        // screen keeps the hotspot and the state.
        if(m_bClosed==true)
        {
            // In manual mode the app cannot switch the hotspot off itself, so the user is sent
            // back to the system tether settings.
            if(m_bSetupAPManual==true) {
                if(VERBOSE)
                {
                    Log.d(TAG, "Please turn off the mobile hotspot.");
                }
                Toast.makeText(this, "Please turn off the mobile hotspot.", Toast.LENGTH_SHORT).show();
                setupAPviaSettings();
                m_bSetupAPManual= false;
            }
            else {
                // changeToWifi turns the hotspot off and restores the saved Wi-Fi state. It runs
                // on a worker thread because onStop runs on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        changeToWifi();
                    }
                }).start();
            }
            m_bCheckCredential = false;
            // Cancelling with interrupt and then clearing the list makes removeScanAsyncTask
            // return false for late finishers. They then neither chain new probes nor report.
            for (AsyncTask task : mCameraScanningAsyncTaskList) {
                task.cancel(true);
            }
            mCameraScanningAsyncTaskList.clear();
            m_CheckUserAccount.clean();
            // Closing the socket unblocks a wake-up task stuck in receive. The task catches the
            // failure and returns null.
            if(socket!=null) {
                socket.close();
            }
        }
        if (mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI_DIRECT)
        {
            mconnectedDevice =null;
            mavailableDevices=null;
            mconnectedWifiP2pInfo=null;
            // Hands automatic camera connection back to the service while this screen is not
            // showing. onServiceConnected turns it off again.
            ExternalCameraObserverService.autoConnectWithCamera = true;
            unbindService(mConnection);
            mBound= false;
            unregisterReceiver(WifiDirectDeviceStatusChangedReceiver);
        }
            if(VERBOSE)
            {
                Log.d(TAG,"========== onStop -- ends" +m_bClosed );

            }

    }

    /**
     * Lets CheckUserAccount cancel its dialog before the activity window goes away.
     */
    @Override
    protected void onDestroy(){
        if(m_CheckUserAccount != null){
            m_CheckUserAccount.cancelDialog();
            m_CheckUserAccount = null;
        }
        super.onDestroy();
    }

    /**
     * Replaces any running countdown with a new 30-second one. The work is posted to the main
     * thread because some callers run elsewhere.
     */
    private void startScanCountDown()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                stopScanCountDown();
                // Each tick shows the remaining seconds on the Scan button. onFinish sends
                // SCAN_DEVICES and restarts the same timer, so scans repeat every 30 seconds until
                // stopScanCountDown.
                mScanCountDown = new CountDownTimer(SCAN_INTERVAL_MS, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        // Example: 8999 ms left gives 8, shown as "Scan {08}". Values above 9 are
                        // shown as they are.
                        int seconds = (int)millisUntilFinished / 1000;
                        m_ScanButton.setText("Scan {" + ((seconds>9)?seconds:("0"+seconds)) + "}");
                    }

                    @Override
                    public void onFinish()
                    {
                        Message msg = m_Handler.obtainMessage(SCAN_DEVICES);
                        m_Handler.sendMessage(msg);
                        start();
                    }
                }.start();
            }
        });
    }

    /**
     * The field is cleared at once on the calling thread, while the cancel is posted to the main
     * thread. A later start then replaces the timer instead of reusing a cancelled one.
     */
    private void stopScanCountDown()
    {
        final CountDownTimer cdt = mScanCountDown;
        mScanCountDown = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(cdt != null) {

                    cdt.cancel();
                }
            }
        });
    }
    /**
     * Disables the hotspot if it is on, using an empty configuration, and then sets Wi-Fi back to
     * the state saved in onCreate.
     */
    private void changeToWifi(){
        WifiConfiguration config = new WifiConfiguration();
        if( m_WifiManagerEx.isWifiApEnabled() ){
            m_WifiManagerEx.setWifiApEnabled(config,false);
        }
        m_WifiManagerEx.setWifiEnabled(m_WifiState);

    }
    /**
     * In Wi-Fi Direct mode the service drops the connections this screen made and searches for
     * peers again before the activity closes. m_bClosed makes onStop do the full teardown.
     */
    @Override
    public void onBackPressed() {
        if (mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI_DIRECT) {
            if(mExternalCameraObserverService!=null){
                mExternalCameraObserverService.clearNonAutoConnections();
                mExternalCameraObserverService.startWifiPeerDiscovery();
            }
        }
        m_bClosed = true;
        finish();

    }

    /**
     * The toolbar home button closes the screen the same way back does. Every menu item returns
     * true, including the ones that do nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:

                if (mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI_DIRECT) {
                    if(mExternalCameraObserverService!=null){
                        mExternalCameraObserverService.clearNonAutoConnections();
                        mExternalCameraObserverService.startWifiPeerDiscovery();
                    }
                }
                m_bClosed = true;
                finish();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Scan starts discovery at once. The setup button either sends the user to the system tether
     * settings after 2 seconds (AP_MANUAL) or forces the tether dialog open through setupAP(true).
     */
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.ScanButton:
            {
                initiateCameraDiscovery();
            }
            break;
            case R.id.SetupAPButton:
            {
                if(mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.AP_MANUAL)
                {
                    Timer timer = new Timer();
                    TimerTask myTask = new TimerTask() {
                        public void run() {
                            setupAPviaSettings();
                        }
                    };
                    timer.schedule(myTask, 2000);
                    m_bSetupAPManual = true;
                }
                else
                {
                    setupAP(true);
                }
            }
            break;
            default:
                break;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Adds one found camera, named from the stored MAC/name lists, to m_WifiCamList. Outside Wi-Fi
     * Direct it shows the camera in the adapter at once; Wi-Fi Direct cameras appear only on
     * UPDATE_DEVICE_LIST. The finally block always runs checkScanStatus, which ends the scan once
     * no tasks are left.
     */
    private void updateDeviceListNoTether(String addr, String mac,String version, int id, String name,boolean isconnected) {

        String cam_list = m_SharedPreferences.getString("wificam_name_list", null);
        String cam_mac_list = m_SharedPreferences.getString("wificam_mac_list", null);
        String default_mac = m_SharedPreferences.getString("wificam_default_mac_pref", "");
        try {

            JSONArray mac_list = null;
            JSONArray name_list = null;
            // The name list is parsed only when a MAC list is stored. The two are always written
            // together by doPositiveClick_CameraNameDialog.
            if (cam_mac_list != null) {
                mac_list = new JSONArray(cam_mac_list);
                name_list = new JSONArray(cam_list);
                printCamList(mac_list,name_list);

            } else {
                mac_list = new JSONArray();
                name_list = new JSONArray();
            }

            addNewCam(mac_list,name_list,cam_mac_list,default_mac,addr,mac,version,id,name,isconnected);

            if(mCameraConnectionMode != MviewConstant.CAMERA_CONNECTION_MODE.WIFI_DIRECT) {
                // addNewCam appends, so a successful add leaves the new camera at the last index.
                // getPosition stops the same index from being added twice.
                int lastCameraIndex = (m_WifiCamList.size() - 1);
                if(canDisplayCamera(lastCameraIndex)) {
                    if (m_CamArrayAdapter.getPosition(lastCameraIndex) < 0) {
                        m_CamArrayAdapter.add(lastCameraIndex);
                    }
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Exception " + e.getMessage());
        }
        finally
        {
            checkScanStatus();
        }
    }
    /**
     * Registers the version probe before executing it, so the scan cannot be marked finished while
     * the probe is pending. The camera-type preference picks which probe runs.
     */
    private void LaunchCheckCameraVersionAsyncTask(String ipAdress, String macAddress,  Executor exec,String name)
    {
        if(OncallBodycam.isMatrixCamera(PreferenceManager.getDefaultSharedPreferences(getBaseContext()))){
        CheckAmbaVersionAsyncTask task = new CheckAmbaVersionAsyncTask(ipAdress,macAddress,name);
            mCameraScanningAsyncTaskList.add(task);
            task.executeOnExecutor(exec);
        }
        else {
            CheckOnCallVersionAsyncTask task = new CheckOnCallVersionAsyncTask(ipAdress, macAddress,name);
            mCameraScanningAsyncTaskList.add(task);
            task.executeOnExecutor(exec);
        }

    }

    /**
     * With "show all" off, only default cameras are listed. The index must be valid for
     * m_WifiCamList.
     */
    private boolean canDisplayCamera(int i){
        if((mbShowAllCameras == false)&&(m_WifiCamList.get(i).IsDefault==false)){
            if(VERBOSE){
                Log.d(TAG," Ignore Camera " +m_WifiCamList.get(i).Name +" Show All camera " +mbShowAllCameras +" Default "+ m_WifiCamList.get(i).IsDefault) ;
            }
            return false;
        }
        return true;
    }
    /**
     * Trimmed and case-insensitive. Wi-Fi Direct compares with the configured Wi-Fi Direct camera
     * name; other modes compare with the user name plus "-camera", so user "unit7" matches a
     * camera named "UNIT7-CAMERA".
     */
    private boolean checkIsDefault(String cameraName){


        boolean ret;
        if(mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI_DIRECT) {
            ret = cameraName.trim().equalsIgnoreCase((pref.mDefaultPreferences.GetWifiDirectCameraName().trim()));
        }else{
            ret = cameraName.trim().equalsIgnoreCase((pref.mDefaultPreferences.GetUserName().trim()+"-camera"));
        }

        return ret;
    }
    /**
     * Builds a WifiCamDetail and appends it. An empty discovered name is replaced by the IP.
     * IsDefault comes from the name, and a stored entry with the same MAC replaces the shown name
     * and also sets IsDefault when that MAC is the saved default. Original_Name keeps the
     * discovered name. Any exception is printed and nothing is added.
     */
    private void addNewCam(JSONArray mac_list,JSONArray name_list,String cam_mac_list,String default_mac,String ip_address,String mac,String version, int id,String name,boolean isconnected){
        try {
            WifiCamDetail wificam = new WifiCamDetail();
            wificam.IP_Address = ip_address;
            if(name.trim().isEmpty()){
                name = ip_address;
            }
            wificam.Name = name;
            wificam.Original_Name=name;
            wificam.MAC_Address = mac;
            wificam.Type = id;
            wificam.IsConnected=isconnected;
            if (version != null) {
                wificam.Version = version;
            }
            wificam.IsDefault = checkIsDefault(wificam.Name);
            // Stops at the shorter list. MACs match exactly and case-sensitively, and a later
            // match overrides an earlier one.
            for (int i = 0; i < mac_list.length() && i < name_list.length(); i++)
                if (mac_list.getString(i).contentEquals(mac)) {
                    wificam.Name = name_list.getString(i);
                    wificam.IsDefault |= default_mac.contentEquals(mac);
                }
            if(VERBOSE) {
                Log.d("addNewCam", "scanDevices " + ip_address+" "+mac+" Mode "+ mCameraConnectionMode+ "Camera Name " + wificam.Name+" User name "+ pref.mDefaultPreferences.GetUserName() +" wifiDirect Name "+ pref.mDefaultPreferences.GetWifiDirectCameraName()+" Checking if camera matches with configured name"+  wificam.IsDefault);
            }
            m_WifiCamList.add(wificam);
        }catch(Exception e){

            e.printStackTrace();

        }
    }
    /**
     * Reads /proc/net/arp and adds each reachable, MAC-bearing entry to the camera list with no
     * version and an empty name, so the entry is named by its IP. It runs inside
     * ScanDevicesAsyncTaskUsingArp's background step, and any exception ends the whole read.
     */
    public void scanDevicesUsingArp() {
        BufferedReader br = null;
        try {
            String cam_list = m_SharedPreferences.getString("wificam_name_list", null);
            String cam_mac_list = m_SharedPreferences.getString("wificam_mac_list", null);
            String default_mac = m_SharedPreferences.getString("wificam_default_mac_pref", "");

            JSONArray mac_list = null;
            JSONArray name_list = null;
            if (cam_mac_list != null) {
                mac_list = new JSONArray(cam_mac_list);
                name_list = new JSONArray(cam_list);
            } else {
                mac_list = new JSONArray();
                name_list = new JSONArray();
            }

            br = new BufferedReader(new FileReader("/proc/net/arp"));
            Pattern pattern = Pattern.compile(MviewConstant.IPADDRESS_PATTERN);

            String line;
            while((line=br.readLine())!=null){
                // Columns are split on runs of spaces: field 0 is the IP and field 3 is the MAC.
                // The header line fails the IP pattern and is skipped.
                String[] splitted = line.split(" +");
                if (splitted!=null && splitted.length>=4) {

                    Matcher matcher = pattern.matcher(splitted[0]);
                    if (matcher.find()) {
                        boolean isReachable = false;
                        String ip_address = matcher.group();
                        String mac=  splitted[3];
                        // Each "." matches any character, so any 17-character value with colons in
                        // those places passes.
                        if (mac.matches("..:..:..:..:..:..")){
                            // For this camera type an unanswered first probe is followed by the
                            // ping command, which is limited to 10 seconds by its -w option, and
                            // then by one more 1-second probe.
                            if(OncallBodycam.isMatrixCamera(PreferenceManager.getDefaultSharedPreferences(getBaseContext()))) {
                                isReachable = InetAddress.getByName(splitted[0]).isReachable(1000);
                                if(isReachable==false)
                                {
                                    Process p = null;
                                    try {
                                        p = Runtime.getRuntime().exec(String.format(CMD, ip_address));
                                        int status = p.waitFor();
                                        isReachable = (status == 0);
                                    } catch (Exception e) {
                                    } finally {
                                        if (p != null) {
                                            p.destroy();
                                        }
                                    }
                                    if(isReachable==false)
                                    isReachable = InetAddress.getByName(splitted[0]).isReachable(1000);
                                }

                            } else {
                                isReachable = InetAddress.getByName(splitted[0]).isReachable(1000);
                            }
                            if (isReachable){
                                // A null preferred MAC accepts every camera. Otherwise the entry's
                                // MAC must appear inside the preferred MAC, ignoring case.
                                if((m_PreferenceCamMac==null)||(m_PreferenceCamMac.toLowerCase().contains(mac.toLowerCase()))){

                                addNewCam(mac_list,name_list,cam_mac_list,default_mac,ip_address,mac,null,-1,"",false);

                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(br!=null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Only claims the scanning flag here. The task's pre-execute step shows the progress bar and
     * clears the list.
     */
    private void startScanningDevicesUsingArp()
    {
        if (startNewScan()) {
            ScanDevicesAsyncTaskUsingArp task = new ScanDevicesAsyncTaskUsingArp();
            mCameraScanningAsyncTaskList.add(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
     /**
      * Read-only check. startNewScan repeats it and sets the flag under the same lock, so two
      * callers cannot both start a scan.
      */
     private boolean canInitiateScanning()
     {
         synchronized (mScanLock) {
             return ((m_bScanning == false)&&(m_bShowCameraDetails == false));
         }
     }

     private boolean startNewScan() {
         synchronized (mScanLock) {
             if (m_bScanning == false && m_bShowCameraDetails == false) {
                 m_bScanning = true;
                 return true;
             }
             return false;
         }
     }

     /**
      * Returns false when the task was no longer tracked, for example after onStop cleared the
      * list. Callers then skip chaining and status updates.
      */
     private boolean removeScanAsyncTask(AsyncTask task)
     {
         return mCameraScanningAsyncTaskList.remove(task);
     }

     /**
      * Once the flag is set and no tasks remain, it clears the flag and sends UPDATE_DEVICE_LIST.
      * Later calls only log, because the flag is already false.
      */
     private void checkScanStatus()
     {
         synchronized (mScanLock) {
             if(m_bScanning == true) {
            if(mCameraScanningAsyncTaskList.size() == 0) {
                         if (VERBOSE) {
                             Log.d(TAG, "checkScanStatus all Scan Async Task-STOP");
                         }
                         m_bScanning = false;
                         Message msg = m_Handler.obtainMessage(UPDATE_DEVICE_LIST);
                         m_Handler.sendMessage(msg);
                     }
                 }
            else
            {
                if(VERBOSE)
                    Log.d(TAG, "checkScanStatus -ALready stopped");
            }
             }

    }

    /**
     * Prepare the AsyncTask parameters and start scan
     */
    public void scanDevicesUsingPing()
    {
        // Starts one probe for each of the first 16 addresses in the range, skipping this phone's
        // own address. Example: range 250–255 starts 6 tasks and sets the next number to 266,
        // which is past the maximum, so no task chains.
        if (startNewScan()) {
            clearListView();

            try {
                // Without a Wi-Fi IPv4 address no task is launched, and the finally block's
                // checkScanStatus ends the scan at once.
                m_sIpAddress = getWifiIp();
                if (m_sIpAddress != null) {
                    m_NetworkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(m_sIpAddress));
                    m_ProgressBar.setVisibility(View.VISIBLE);
                    // Set to min + 16 even when fewer tasks started, because the range was shorter
                    // or this phone's address was skipped.
                    m_iCurMaxTaskNum = m_LocalNetworkRangeMin + MAX_ASYNCTASK_NUM;                   
                    for (int i=0; i < MAX_ASYNCTASK_NUM; i++) {
                        if (m_LocalNetworkRangeMin + i <= m_LocalNetworkRangeMax) {
                            String addr = m_sPrefixString + Integer.toString(m_LocalNetworkRangeMin + i);                         
                            if (!addr.equals(m_sIpAddress)) {
                                ScanDevicesAsyncTaskNoTether task = new ScanDevicesAsyncTaskNoTether(addr);
                                mCameraScanningAsyncTaskList.add(task);
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
            finally
            {
               // Runs even when tasks were launched. Then the list is not empty and the call only
               // leaves the scan running.
               checkScanStatus();
            }
        }
    }
    /**
     * One background task does the whole broadcast exchange. The version probes it launches keep
     * the scan open until they finish.
     */
    public void scanDevicesUsingWakeUp()
    {
        if (startNewScan()) {
            clearListView();

            try{

                m_ProgressBar.setVisibility(View.VISIBLE);
                ScanDevicesAsyncTaskUsingWakeUp task = new ScanDevicesAsyncTaskUsingWakeUp();
                mCameraScanningAsyncTaskList.add(task);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch(Exception e)
            {
                m_ProgressBar.setVisibility(View.INVISIBLE);
            }
            finally
            {

                checkScanStatus();
            }
        }

    }
    public void scanDevicesUsingWifiDirect()
     {
         // Clears the list here and again in the task's pre-execute step, then lists Wi-Fi Direct
         // peers on a worker thread.
         if (startNewScan()) {
             clearListView();

             try{

                 m_ProgressBar.setVisibility(View.VISIBLE);
                 ScanDevicesAsyncTaskUsingWifiDirect task = new ScanDevicesAsyncTaskUsingWifiDirect();
                 mCameraScanningAsyncTaskList.add(task);
                 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
             }catch(Exception e)
             {
                 m_ProgressBar.setVisibility(View.INVISIBLE);
             }
             finally
             {
                 checkScanStatus();
             }
         }

     }

    /**
     * Does nothing unless Utils.checkTetheringPermissions passes. The countdown stops so no scan
     * runs while the hotspot changes. A missing SSID or password, or a press of the setup button,
     * opens the tether dialog prefilled with the stored values. Otherwise the hotspot is brought
     * up only when it is not already marked up.
     */
    private void setupAP(boolean setupbuttonpressed)
    {
        if(Utils.checkTetheringPermissions(this,this.getPackageName())){
            stopScanCountDown();
            String ssid = m_SharedPreferences.getString("wificam_tether_ssid_pref", "");
            String password = m_SharedPreferences.getString("wificam_tether_password_pref", "");
            Boolean remSettings = m_SharedPreferences.getBoolean("wificam_tether_remember_details_pref", false);

            m_sAPSSID = ssid;
            m_sAPPassword = password;
            if(ssid.isEmpty() || password.isEmpty()) {

                FragmentTransaction ft = this.getFragmentManager().beginTransaction();
                android.app.Fragment prev = this.getFragmentManager().findFragmentByTag("TetherDialogFragment");
                if (prev != null) {
                    ft.remove(prev);
                }

                TetherSetupDialog dialog =  TetherSetupDialog.newInstanceWithDetails(ssid, password, remSettings);
                dialog.setCancelable(false);
                dialog.show(this.getFragmentManager(), "TetherDialogFragment");
            }
            else
            {
                if (setupbuttonpressed) {
                    FragmentTransaction ft = this.getFragmentManager().beginTransaction();
                    android.app.Fragment prev = this.getFragmentManager().findFragmentByTag("TetherDialogFragment");
                    if (prev != null) {
                        ft.remove(prev);
                    }

                    TetherSetupDialog dialog =  TetherSetupDialog.newInstanceWithDetails(ssid, password, remSettings);
                    dialog.setCancelable(false);
                    dialog.show(this.getFragmentManager(), "TetherDialogFragment");

                } else if(m_IsTetherEnabled==false) {
                    // Runs without a dialog because the stored SSID and password are both present.
                    setWifiTetheringEnabled(true,ssid,password);

                }
            }

        }
    }
    /**
     * Opens the system tether settings screen through an explicit component name. It is called
     * from timer threads as well as from onStop.
     */
    private void setupAPviaSettings(){
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
        startActivity(intent);
    }
    /**
     * method to enable and disable wifi tethering
     *
     * @param enable
     * whether to enable
     */
    private void setWifiTetheringEnabled(boolean enable, String ssid, String passw) {
        // Wi-Fi is switched off first. The hotspot work is then delayed by 5 seconds behind a
        // progress dialog.
        if( m_WifiManagerEx.isWifiEnabled() ){
            m_WifiManagerEx.setWifiEnabled(false);
        }
        m_WifiManagerEx.getWifiApConfiguration();
         mWifiConfiguration = new WifiConfiguration();
        mWifiConfiguration.preSharedKey = passw;
        mWifiConfiguration.SSID = ssid;
        showApConfigurationProgressDialog(this, "Hotspot", "Configuring", true, null);
        // If the hotspot is on, it is switched off; the DISABLED broadcast then re-enables it in
        // AP mode with mWifiConfiguration after 2 more seconds. If it is already disabled, the
        // configuration is applied and the hotspot enabled directly. In any other state, such as
        // still disabling, the runnable does nothing more.
        m_Handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                // Set first so that the DISABLED broadcast caused by the switch-off below is
                // handled.
                mCanProcessWifiApBroadcast = true;
                if (m_WifiManagerEx.isWifiApEnabled()) {
                    m_WifiManagerEx.setWifiApEnabled(null, false);
                }
                else if(m_WifiManagerEx.getWifiApState() == WIFI_AP_STATE_DISABLED)
                {
                    m_WifiManagerEx.setWifiApConfiguration(mWifiConfiguration);
                    m_WifiManagerEx.setWifiApEnabled(mWifiConfiguration, enable);
                }
            }
        }, 5000);

    }
     @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    /**
     * Callback from the tether dialog. It brings the hotspot up when both fields are filled and
     * always saves the values with the remember flag.
     */
    public void doPositiveClick_TetherSettingsDialog(String ssid, String password, boolean remSettings) {
        m_sAPSSID = ssid;
        m_sAPPassword = password;
        if(ssid.isEmpty() || password.isEmpty())
        {
            // should not cause as we've already checked
        }
        else
        {   // else setup tether
            setWifiTetheringEnabled(true,ssid,password);

        }
        Log.d(TAG, "OK tether " + ssid + " " + remSettings);

        saveTetherDetails(ssid,password, remSettings);

    }

    /**
     * pos is an index into m_WifiCamList, as the adapter passes getItem(position). Setting the
     * flag blocks scans until the dialog calls one of the name-dialog callbacks.
     */
    public void showCameraDetails(int pos)
    {
        if(pos < m_WifiCamList.size()) {
            m_bShowCameraDetails = true;
            WifiCamDetail detail = m_WifiCamList.get(pos);
            // The last argument is true unless the Matrix preference is set.
            CameraNameDialog dialog = CameraNameDialog.newInstanceWithDetails(detail.MAC_Address, detail.IP_Address, detail.Name, detail.Version, detail.IsDefault,(!(pref.mDefaultPreferences.GetIsMatrix())));
            dialog.setCancelable(false);
            dialog.show(this.getFragmentManager(), "CameraNameDialogFragment");
        }
    }
    /**
     * Opens the live view of camera pos, or first starts the credential check and stores pos so
     * that a categories result can retry. Clearing m_bClosed keeps onStop from tearing down the
     * hotspot while the camera screen is open. In WIFI_DIRECT mode only "Matrix" versions are
     * handled.
     */
    public void startConnectionToCamera(int pos)
    {
        m_bClosed = false;
        Intent viewing_intent;
        if(pos < m_WifiCamList.size()) {
            WifiCamDetail detail = m_WifiCamList.get(pos);

            if(mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI_DIRECT)
            {

            if(detail.Version.contains("Matrix"))
            {
                // The Wi-Fi Direct connection goes ahead only after credentials have passed.
                // Automatic connection is turned off so the service does not race this manual
                // request.
                if(m_bCheckCredential)
                {
                    if (VERBOSE) Log.d("WIFI-DEBUG","m_bCheckCredential");
                    ExternalCameraObserverService.autoConnectWithCamera =false;
                    // The picked camera is the configured one and a session is still starting. A
                    // worker thread checks once a second until the session is established, then
                    // restarts the connection with the goLive action.
                    if(detail.Name.trim().equalsIgnoreCase(pref.mDefaultPreferences.GetWifiDirectCameraName().trim())&&mExternalCameraObserverService.IsSessionInprogress()) {
                        if (VERBOSE)
                            Log.d("WIFI-DEBUG", "Camera Matches and session in progress");
                        mcamaction = null;
                        if( m_ProgressDialog == null || (m_ProgressDialog != null && m_ProgressDialog.isShowing() == false)) {
                            m_ProgressDialog = ProgressDialog.show(this, "",
                                    "Connecting to " + detail.Name +
                                            " ...", true);
                            m_ProgressDialog.setCancelable(false);
                            m_ProgressDialog.setCanceledOnTouchOutside(false);
                        }
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    while (!mExternalCameraObserverService.IsSessionEstablished()) {
                                        if (VERBOSE)
                                            Log.d("WIFI-DEBUG", "waiting for the session to get established");
                                        sleep(1000);
                                    }
                                    mcamaction = CameraAction.goLive;
                                    if (mconnectedDevice != null) {
                                        if (VERBOSE)
                                            Log.d("WIFI-DEBUG", "Stopping connected camera");

                                        mExternalCameraObserverService.StopCameraSession();
                                        // cancelpreviousconnection is true only when switching to
                                        // a camera with a different MAC from the connected one.
                                        if(mconnectedDevice.MAC_Address.equalsIgnoreCase(detail.MAC_Address)) {
                                            ConnectToExternalCamera(detail, false);
                                        }else{
                                            ConnectToExternalCamera(detail, true);
                                        }
                                    }else{
                                        ConnectToExternalCamera(detail,false);
                                    }
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                }

                            }
                        }.start();

                    } else if (mExternalCameraObserverService.IsSessionInprogress()) {
                        // A session for some other camera is still starting, so the request is
                        // refused and no action is left pending.
                        if (VERBOSE)
                            Log.e("WIFI-DEBUG", "Session in progress");
                        Toast.makeText(this, "Please wait till your prefered camera get connected and then try again ...", Toast.LENGTH_SHORT).show();
                        mcamaction=null;
                    } else {
                        if (VERBOSE)
                            Log.d("WIFI-DEBUG", "No session in progress");
                        // No session in progress: the current session, if any, is stopped and the
                        // connection is requested at once. The progress dialog is shown after the
                        // request.
                        mcamaction = CameraAction.goLive;

                        if (mconnectedDevice != null) {
                            mExternalCameraObserverService.StopCameraSession();
                            if(!mconnectedDevice.MAC_Address.equalsIgnoreCase(detail.MAC_Address)) {
                                ConnectToExternalCamera(detail, true);
                            }else{
                                ConnectToExternalCamera(detail, false);
                            }
                        }else {
                            ConnectToExternalCamera(detail, false);
                        }
                        if( m_ProgressDialog == null || (m_ProgressDialog != null && m_ProgressDialog.isShowing() == false)) {
                            m_ProgressDialog = ProgressDialog.show(this, "",
                                    "Connecting to " + detail.Name +
                                            " ...", true);
                            m_ProgressDialog.setCancelable(false);
                            m_ProgressDialog.setCanceledOnTouchOutside(false);
                        }
                    }
                }
                else
                {   if (VERBOSE) Log.d("WIFI-DEBUG","Need to check Credential");
                    // The index is stored before the check. Handler codes GET_CATEGORIES_SUCCESS
                    // and GET_CATEGORIES_FAILED call this method again with it once the credentials
                    // pass.
                    m_iAttemptToConnectCamIdx = pos;
                    checkCredential();
                }
            }

            }else {
                // Outside Wi-Fi Direct the screen is chosen by substrings of the version: "PC"
                // with Type 0 opens without a credential check, while other "PC" types, "Matrix"
                // and all other versions need the check first.
                mcamaction = CameraAction.goLive;
                if (detail.Version.contains("PC")) {
                    if(detail.Type == 0) {//Lite
                        viewing_intent = new Intent(this, com.elvenia.mobileapp.wirelesscam.Lite.LiveFragment.class);
                        viewing_intent.putExtra("CamIPAddress", detail.IP_Address);
                        viewing_intent.putExtra("CamName", detail.Name);
                        startActivity(viewing_intent);
                        m_iAttemptToConnectCamIdx = -1;
                    } else {//Pro
                        if (m_bCheckCredential) {
                        viewing_intent = new Intent(this, com.elvenia.mobileapp.wirelesscam.Pro.LiveFragment.class);
                        viewing_intent.putExtra("CamIPAddress", detail.IP_Address);
                        viewing_intent.putExtra("CamName", detail.Name);
                        startActivity(viewing_intent);
                            Toast.makeText(this, "WiFi-Pro camera starting ...", Toast.LENGTH_SHORT).show();
                        m_iAttemptToConnectCamIdx = -1;
                        } else {
                            m_iAttemptToConnectCamIdx = pos;
                            checkCredential();
                        }
                    }
                } else if(detail.Version.contains("Matrix")){       
                    if (m_bCheckCredential) {
                        viewing_intent = new Intent(this, LiveFragment.class);
                        viewing_intent.putExtra("CamIPAddress", detail.IP_Address);
                        viewing_intent.putExtra("CamName", detail.Name);
                        startActivity(viewing_intent);
                        m_iAttemptToConnectCamIdx = -1;
                    } else {
                        m_iAttemptToConnectCamIdx = pos;
                        checkCredential();
                    }
                }
                else {
                    if (m_bCheckCredential) {
                        viewing_intent = new Intent(this, com.elvenia.mobileapp.wirelesscam.Firecam.LiveFragment.class);
                        viewing_intent.putExtra("CamIPAddress", detail.IP_Address);
                        viewing_intent.putExtra("CamName", detail.Name);
                        startActivity(viewing_intent);
                        m_iAttemptToConnectCamIdx = -1;
                    } else {
                        m_iAttemptToConnectCamIdx = pos;
                        checkCredential();
                    }
                }


               }
        }
    }
    /**
     * Cleared by each connection attempt. The connected or failed broadcast sets it, and so does
     * the No_Response timer, which reports a failure only if it is still false when the timer
     * ends.
     */
    private boolean isResponding=false;
    private int noResponsAfterConnectingTimeout = 30000; // milliseconds to wait for the camera after connecting
    /**
     * Connects to external camera using WifiDirect
     */
    public void ConnectToExternalCamera(WifiCamDetail camDetails,boolean cancelpreviousconnection)
    {
        // A camera already marked connected gets a locally sent "connected" broadcast, so the
        // receiver opens the chosen screen at once. Every call also sends No_Response, which arms
        // a 30-second timeout. The method is called from the worker threads above as well as the
        // main thread.
        isResponding = false;
        if(camDetails.IsConnected){
            Intent eventsintentupdation = new Intent();
            eventsintentupdation.setAction("com.elvenia.mobileapp.OncallWiFiPro.action.wifi_direct_device_connected");
            sendBroadcast(eventsintentupdation);
        }else {
            mExternalCameraObserverService.ConnectToExternalCamera(camDetails,cancelpreviousconnection);
        }

        Message msg = m_Handler.obtainMessage(No_Response);
        m_Handler.sendMessage(msg);
    }

    /**
     * Informational alert. Its OK button only closes it.
     */
    private void showUnsupportedFeatureDialogue()
    {
        new AlertDialog.Builder(this)
                .setTitle("Unsupported Feature")
                .setMessage("File browsing and preview for Matrix camera is not supported yet .")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }})
                .show();
    }
    public void startQueryFileList(int pos)
    {
        // Versions containing "Matrix" only get the unsupported-feature alert. For the others,
        // outside Wi-Fi Direct, "PC" with Type 0 opens the file list directly; other "PC" types
        // and all remaining versions need the credential check, and pos is stored for the retry.
        m_bClosed = false;
        Intent intent;
        if(pos < m_WifiCamList.size()) {
            WifiCamDetail detail = m_WifiCamList.get(pos);

            if(detail.Version.contains("Matrix")) {

                showUnsupportedFeatureDialogue();

            }
            else{

            if(mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI_DIRECT){

                if(detail.Version.contains("Matrix")) {
                    if(m_bCheckCredential)
                    {
                        if (VERBOSE) Log.d("WIFI-DEBUG","m_bCheckCredential");
                        ExternalCameraObserverService.autoConnectWithCamera =false;
                        if(detail.Name.trim().equalsIgnoreCase(pref.mDefaultPreferences.GetWifiDirectCameraName().trim())&&mExternalCameraObserverService.IsSessionInprogress()) {
                            if (VERBOSE)
                                Log.d("WIFI-DEBUG", "Camera Matches and session in progress");
                            mcamaction = null;

                            if( m_ProgressDialog == null || (m_ProgressDialog != null && m_ProgressDialog.isShowing() == false)) {
                                m_ProgressDialog = ProgressDialog.show(this, "",
                                        "Connecting to " + detail.Name +
                                                " ...", true);
                                m_ProgressDialog.setCancelable(false);
                                m_ProgressDialog.setCanceledOnTouchOutside(false);
                            }
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        while (!mExternalCameraObserverService.IsSessionEstablished()) {
                                            if (VERBOSE)
                                                Log.d("WIFI-DEBUG", "waiting for the session to get established");
                                            sleep(1000);
                                        }
                                        mcamaction = CameraAction.queryFiles;
                                        if (mconnectedDevice != null) {
                                            if (VERBOSE)
                                                Log.d("WIFI-DEBUG", "Stopping connected camera");

                                            mExternalCameraObserverService.StopCameraSession();
                                            if(mconnectedDevice.MAC_Address.equalsIgnoreCase(detail.MAC_Address)) {
                                                ConnectToExternalCamera(detail, false);
                                            }else{
                                                ConnectToExternalCamera(detail, true);
                                            }
                                        }else{
                                            ConnectToExternalCamera(detail,false);
                                        }
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt();
                                    }

                                }
                            }.start();

                        } else if (mExternalCameraObserverService.IsSessionInprogress()) {
                            if (VERBOSE)
                                Log.e("WIFI-DEBUG", "Session in progress");
                            Toast.makeText(this, "Please wait till your prefered camera get connected and then try again ...", Toast.LENGTH_SHORT).show();
                            mcamaction=null;
                        } else {
                            if (VERBOSE)
                                Log.d("WIFI-DEBUG", "No session in progress");
                            mcamaction = CameraAction.queryFiles;
                            if (mconnectedDevice != null) {
                                mExternalCameraObserverService.StopCameraSession();
                                if(!mconnectedDevice.MAC_Address.equalsIgnoreCase(detail.MAC_Address)) {
                                    ConnectToExternalCamera(detail, true);
                                }else{
                                    ConnectToExternalCamera(detail, false);
                                }
                            }else {
                                ConnectToExternalCamera(detail, false);
                            }
                            if( m_ProgressDialog == null || (m_ProgressDialog != null && m_ProgressDialog.isShowing() == false)) {
                                m_ProgressDialog = ProgressDialog.show(this, "",
                                        "Connecting to " + detail.Name +
                                                " ...", true);
                                m_ProgressDialog.setCancelable(false);
                                m_ProgressDialog.setCanceledOnTouchOutside(false);
                            }
                        }
                    }
                    else
                    {
                        if (VERBOSE) Log.d("WIFI-DEBUG","Need to check Credential");
                        m_iAttemptToFileListCamIdx = pos;
                        checkCredential();
                    }
                }
            }else {
                mcamaction = CameraAction.queryFiles;
                if (detail.Version.contains("PC")) {
                    if(detail.Type == 0) {//Lite
                        {
                            intent = new Intent(this, com.elvenia.mobileapp.wirelesscam.Lite.RecordingFragment.class);
                            intent.putExtra("CamIPAddress", detail.IP_Address);
                            intent.putExtra("CamMACAddress", detail.MAC_Address);
                            m_iAttemptToFileListCamIdx = -1;
                            startActivity(intent);
                        }
                    } else {
                        if (m_bCheckCredential) {
                            {
                                intent = new Intent(this, com.elvenia.mobileapp.wirelesscam.Pro.RecordingFragment.class);
                                intent.putExtra("CamIPAddress", detail.IP_Address);
                                intent.putExtra("CamMACAddress", detail.MAC_Address);
                                m_iAttemptToFileListCamIdx=-1;
                                startActivity(intent);
                            }
                        } else {
                            m_iAttemptToFileListCamIdx = pos;
                            checkCredential();
                        }
                    }
                }
                else if(detail.Version.contains("Matrix"))
                {
                    {
                        intent = new Intent(this, RecordingFragment.class);
                        intent.putExtra("CamIPAddress", detail.IP_Address);
                        intent.putExtra("CamMACAddress", detail.MAC_Address);
                        m_iAttemptToFileListCamIdx=-1;
                        startActivity(intent);
                    }
                }
                else {
                    if (m_bCheckCredential) {
                        {
                            intent = new Intent(this, com.elvenia.mobileapp.wirelesscam.Firecam.RecordingFragment.class);
                            intent.putExtra("CamIPAddress", detail.IP_Address);
                            intent.putExtra("CamMACAddress", detail.MAC_Address);
                            m_iAttemptToFileListCamIdx=-1;
                            startActivity(intent);
                        }
                    } else {
                        m_iAttemptToFileListCamIdx = pos;
                        checkCredential();
                    }
                }
               }
            }
        }

    }
    /**
     * Saves the tether SSID, password and remember flag with a synchronous commit. setupAP and
     * onCreate read the same keys.
     */
    private void saveTetherDetails(String ssid, String passw, boolean remSettings)
    {
        SharedPreferences.Editor editor = m_SharedPreferences.edit();
        editor.putString("wificam_tether_ssid_pref" , ssid);
        editor.putString("wificam_tether_password_pref" , passw);
        editor.putBoolean("wificam_tether_remember_details_pref" , remSettings);
        editor.commit();
        return;
    }


    /**
     * Callback from the camera name dialog. It updates the saved default camera and clears the
     * scan block. When a name is given or the camera is made default, it stores the name in the
     * MAC/name lists and updates the matching in-memory camera.
     */
    public void doPositiveClick_CameraNameDialog(String MACAddress, String name, boolean isDefault){
        if (isDefault){
            SharedPreferences.Editor editor = m_SharedPreferences.edit();
            editor.putString("wificam_default_mac_pref" , MACAddress);
            editor.putString("wificam_default_name_pref" , name);
            editor.commit();
        } else if (m_SharedPreferences.getString("wificam_default_mac_pref", "").contains(MACAddress)){
            SharedPreferences.Editor editor = m_SharedPreferences.edit();
            editor.putString("wificam_default_mac_pref" , "");
            editor.putString("wificam_default_name_pref" , "");
            editor.commit();
        }
         m_bShowCameraDetails = false;

        if(!name.isEmpty() || isDefault == true)
        {
            boolean changed = false;
            String cam_list = m_SharedPreferences.getString("wificam_name_list", null);
            String cam_mac_list = m_SharedPreferences.getString("wificam_mac_list", null);
            try {
                JSONArray mac_list = null;
                JSONArray name_list = null;
                if (cam_mac_list != null) {
                    mac_list = new JSONArray(cam_mac_list);
                    name_list = new JSONArray(cam_list);
                    for (int i = 0; i < mac_list.length(); i++) {
                        if (mac_list.getString(i).contains(MACAddress)) {
                             Log.d(TAG,"mac list has " + MACAddress + " at pos " + i);
                            // An existing MAC is renamed only when the name list has an entry at
                            // the same index. Either way it counts as changed, so nothing is
                            // appended.
                            if (name_list.length() > i) {
                                Log.d(TAG,"name list has " + name_list.getString(i));
                                if (!name_list.getString(i).contentEquals(name)) {
                                    name_list.put(i, name);
                                }
                                Log.d(TAG,"set name list " + i + " name " + name);
                                changed = true;
                                break;
                            }  else {
                                Log.d(TAG,"mac list has " + MACAddress + " at pos " + i + " but not in name list");
                            }
                        }
                    }
                    if (!changed)  {
                        // Only a list of exactly 100 entries overwrites slot 0 instead of growing.
                        // Example: a 100th-entry list gets the new MAC and name at index 0, and
                        // length stays 100.
                        if(mac_list.length()==100){
                             Log.d(TAG,"add to list at pos 0 " + MACAddress + " " + name);
                            mac_list.put(0,MACAddress);
                            name_list.put(0,name);
                        }else{
                        Log.d(TAG,"add to list at end " + MACAddress + " " + name);
                        mac_list.put(MACAddress);
                        name_list.put(name);
                        }
                    }
                } else {
                    // First save ever: both lists start with this one entry.
                    changed = true;
                    mac_list = new JSONArray();
                    mac_list.put(MACAddress);
                    name_list = new JSONArray();
                    name_list.put(name);
                }

                for (int i = 0; i < mac_list.length(); i++) {
                    Log.d(TAG,"mac " + i + " "  + mac_list.get(i));
                }
                for (int i = 0; i < name_list.length(); i++) {
                    Log.d(TAG,"name " + i + " "  + name_list.get(i));
                }

                SharedPreferences.Editor editor = m_SharedPreferences.edit();
                editor.putString("wificam_mac_list", mac_list.toString());
                editor.putString("wificam_name_list", name_list.toString());
                editor.commit();

                // Only the first in-memory camera whose MAC contains the given MAC is updated, and
                // the adapter redraws it.
                for (int i = 0;i < m_WifiCamList.size();i++)
                {
                    if (m_WifiCamList.get(i).MAC_Address.contains(MACAddress))
                    {
                          m_WifiCamList.get(i).Name = name;
                          m_WifiCamList.get(i).IsDefault = isDefault;
                          m_CamArrayAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } catch (Exception e) {
                    Log.d(TAG," Exception while setting camera name " + e.getMessage());
            }
        }
    }

    public void doNegativeClick_CameraNameDialog()
    {
        m_bShowCameraDetails = false;
    }

    /**
     * Asks a camera for its version over HTTP. The version string is parsed from the response body
     * on status 200, and null is returned on any other status or exception. Both connect and read
     * timeouts are TIMEOUT_MS.
     */
    private class CheckOnCallVersionAsyncTask extends AsyncTaskSafe<Void, Void, String>
    {
        private String camIpAddress = null;
        private String camMacAddress = null;
        private String camName = null;
        public CheckOnCallVersionAsyncTask(String ipAdress, String macAddress, String name)
        {
            camIpAddress = ipAdress;
            camMacAddress = macAddress;
            camName = name;
        }
        @Override
        protected String doInBackgroundSafe(Void... params) {
            // Request the Amba camera's version information
            Uri.Builder builder = new Uri.Builder();
            // The request goes to the camera's root path at camIpAddress with the query
            // custom=1&cmd=3012.
            builder.scheme("http")
                    .authority(camIpAddress)
                    .appendPath(""); //http://192.168.42.1/?custom=1&cmd=3012

            builder.appendQueryParameter("custom", "1");
            builder.appendQueryParameter("cmd", "3012"); //0x0bc4

            String url = builder.build().toString();

            HttpGet request = new HttpGet(url);
            HttpParams my_httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(my_httpParams, TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(my_httpParams, TIMEOUT_MS);

            try
            {
                DefaultHttpClient httpclient = new DefaultHttpClient(my_httpParams);
                HttpResponse resp = httpclient.execute(request);
                if(resp.getStatusLine().getStatusCode() == 200) {
                    return XmlParser.parsingExternalCamVersion(resp.getEntity());
                }
            }
            catch (HttpHostConnectException e)
            {
                e.printStackTrace();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Outside WIFI mode it updates the listed camera with this IP: a null version removes it,
         * a "PC" version starts the function-type probe, and any other version gets " Firecam"
         * appended. In WIFI mode the camera is not listed yet, so a non-null version either adds
         * it or starts the probe.
         */
        @Override
        protected void onPostExecuteSafe(String result) {
            // The chained probe is added before checkScanStatus runs, so a camera still being
            // probed keeps the scan open.
            mCameraScanningAsyncTaskList.remove(this);

            if(mCameraConnectionMode != MviewConstant.CAMERA_CONNECTION_MODE.WIFI) {
                for (int i = 0; i < m_WifiCamList.size(); i++) {
                    if (m_WifiCamList.get(i).IP_Address.contentEquals(camIpAddress)) {
                        if (result == null) {
                            m_WifiCamList.remove(i);
                            break;
                        } else {
                            m_WifiCamList.get(i).Version = result;
                            if (result.contains("PC")) {
                                GetFunctionTypeAsyncTask task = new GetFunctionTypeAsyncTask(camIpAddress, camMacAddress, result, "");
                                mCameraScanningAsyncTaskList.add(task);
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            } else {
                                m_WifiCamList.get(i).Version += " Firecam";
                            }
                            break;
                        }
                    }
                }
            }
            else {
                if (result != null) {
                    if (result.contains("PC")) {
                        GetFunctionTypeAsyncTask task = new GetFunctionTypeAsyncTask(camIpAddress, camMacAddress, result, "");
                        mCameraScanningAsyncTaskList.add(task);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else {
                        updateDeviceListNoTether(camIpAddress, camMacAddress, result, -1, camName,false);
                    }
                } 
            }
            checkScanStatus();
            return;
        }
    }
    /**
     * Version probe for this camera type. The background step sends no request and returns the
     * version field as it stands, which the constructor sets to "Matrix" and onChannelEvent can
     * change. The completion callback adds the camera in WIFI and both AP modes, and in
     * WIFI_DIRECT mode updates or removes the listed entry by IP.
     */
    private class CheckAmbaVersionAsyncTask extends AsyncTaskSafe<Void, Void, String> implements IChannelListener {
        private static final int RX_TIMEOUT = 10000; // milliseconds
        private  Context mContext;
        private String version = null;
        private String camIpAddress = null;
        private String camMacAddress = null;
        private String camName = null;
        private RemoteCam mRemoteCam;
        /**
         * Lock that onChannelEvent uses to set the version and notify any thread waiting on it.
         */
        private final Object mRxLock = new Object();
        public CheckAmbaVersionAsyncTask(String ipAdress,String macAddress,String name)
        {
            version = "Matrix";
            camIpAddress = ipAdress;
            camMacAddress = macAddress;
            camName = name;
            mContext = getApplicationContext();
        }
        private String getWifiIpAddr() {
            final WifiManager wm = (WifiManager) mContext.getSystemService(WIFI_SERVICE);
            final int address = wm.getConnectionInfo().getIpAddress();
            return String.format("%d.%d.%d.%d",
                    (address & 0xff),
                    (address >> 8 & 0xff),
                    (address >> 16 & 0xff),
                    (address >> 24));
        }
        @Override
        protected String doInBackgroundSafe(Void... params) {
            return version;
        }

        @Override
        protected void onPostExecuteSafe(String result) {
            mCameraScanningAsyncTaskList.remove(this);

            if( (mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI) || (mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.AP) || (mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.AP_MANUAL))
            {
                if (result != null) {
                    updateDeviceListNoTether(camIpAddress, camMacAddress, result, -1, camName,false);
                }
            }
            else {
                // Every entry with the IP is visited; unlike the HTTP probe there is no break
                // after the first match.
                for (int i = 0; i < m_WifiCamList.size(); i++) {
                    if (m_WifiCamList.get(i).IP_Address.contentEquals(camIpAddress)) {
                        if (result == null) {
                            m_WifiCamList.remove(i);                        
                        } else {
                            m_WifiCamList.get(i).Version = result;
                        }
                    }
                }
            }
            checkScanStatus();
            return;
        }

        /**
         * A channel timeout sets the version to null and a session start sets it to "Matrix". In
         * both cases one thread waiting on mRxLock is woken; other events change nothing.
         */
        @Override
        public void onChannelEvent(DiamanteConstants.AmbaEvent type, Object... param) {
            if(VERBOSE)
            {
                Log.d(TAG, "Type = " + type);
            }
        boolean notify = false;
            synchronized (mRxLock) {
        switch (type) {
            case CMD_CHANNEL_ERROR_TIMEOUT:
                version = null;
                notify = true;
                break;
            case CMD_CHANNEL_EVENT_START_SESSION:
                 version = "Matrix";
                notify = true;
                break;
            default:
                break;
                }
                if (notify) {
                    mRxLock.notify();
                }
            }
        }
    }
    /**
     * Second HTTP probe for "PC" cameras. It fetches a function-type number that the code treats
     * as 0 = Lite and 1 = Pro, and returns -1 on any failure or a non-200 status.
     */
    private class GetFunctionTypeAsyncTask extends AsyncTaskSafe<Void, Void, Integer>
    {
        private String camIpAddress = null;
        private String camMacAddress = null;
        private String camVersion = null;
        private String camName=null;
        public GetFunctionTypeAsyncTask(String ip, String mac, String version,String name)
        {
            camIpAddress = ip;
            camMacAddress = mac;
            camName = name;
            camVersion = version;
        }
        @Override
        protected Integer doInBackgroundSafe(Void... params) {
            // Request the Amba camera's function type
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("http")
                    .authority(camIpAddress)
                    .appendPath(""); //http://192.168.42.1/?custom=1&cmd=9021

            // Same endpoint as the version probe, with cmd=9021.
            builder.appendQueryParameter("custom", "1");
            builder.appendQueryParameter("cmd", "9021"); //0x233d

            String url = builder.build().toString();

            HttpGet request = new HttpGet(url);

            try
            {

                HttpParams my_httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(my_httpParams, TIMEOUT_MS);
                HttpConnectionParams.setSoTimeout(my_httpParams, TIMEOUT_MS);
                DefaultHttpClient httpclient = new DefaultHttpClient(my_httpParams);
                HttpResponse resp = httpclient.execute(request);
                if(resp.getStatusLine().getStatusCode() == 200) {
                    return XmlParser.parsingExternalCamFunctionType(resp.getEntity());
                }
            }
            catch (HttpHostConnectException e)
            {
                e.printStackTrace();
                return -1;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return -1;
            }

            return -1;
        }

        @Override
        protected void onPostExecuteSafe(Integer result) {
            mCameraScanningAsyncTaskList.remove(this);
            // In WIFI mode the camera is added now with the suffixed version and Type set to the
            // result, even when that is -1. Example: "X PC" with result 1 becomes "X PC Pro",
            // which startConnectionToCamera sends to the Pro screen.
            if(mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI)
            {
                if(result == 0)//lite
                {
                    camVersion =camVersion+" Lite";
                }
                else if(result == 1)//pro
                {
                    camVersion += " Pro";

                }
                updateDeviceListNoTether(camIpAddress, camMacAddress, camVersion, result,camName,false);
            }
            else {
                // In other modes the listed entry's Type and Version change only when the probe
                // succeeded.
                if (result != -1) {
                    for (int i = 0; i < m_WifiCamList.size(); i++) {
                        if (m_WifiCamList.get(i).IP_Address.contentEquals(camIpAddress)) {
                            m_WifiCamList.get(i).Type = result;
                            if (result == 0)//lite
                            {

                                m_WifiCamList.get(i).Version += " Lite";

                            } else if (result == 1)//pro
                            {
                                m_WifiCamList.get(i).Version += " Pro";

                            }
                            break;
                        }
                    }
                }
            }
            checkScanStatus();
            return;
        }
    }

    /**
     * Probes one address of the ping sweep. The result is true only when the host answers and the
     * ARP table then holds a MAC for it.
     */
    private class ScanDevicesAsyncTaskNoTether extends AsyncTaskSafe<Void, Void, Boolean>
    {
        String mIPAddress = null;
        String mHardwareAddress = null;

        public ScanDevicesAsyncTaskNoTether(String ipAddress) {
            mIPAddress = ipAddress;
            mHardwareAddress = NOMAC;
            return;
        }
        @Override
        protected void onPostExecuteSafe(Boolean result) {
            // A task that is no longer tracked, for example after onStop cleared the list, neither
            // launches a version probe nor chains the next address.
            if(removeScanAsyncTask(this)) {
                if (result == true) {
                    if(VERBOSE)
                    {
                        Log.d(TAG,"add to list " + mIPAddress + " mac " + mHardwareAddress);
                    }
                    // The version probe is registered before checkScanStatus below, so the scan
                    // stays open for it.
                    if((m_PreferenceCamMac == null) || (m_PreferenceCamMac.toLowerCase().contains(mHardwareAddress.toLowerCase())))
                    LaunchCheckCameraVersionAsyncTask(mIPAddress, mHardwareAddress,AsyncTask.THREAD_POOL_EXECUTOR,"");
                }
                // Keeps the sweep at 16 tasks or fewer. Example: range 1–40 starts 1–16, and each
                // finished probe starts 17, 18 and so on until the counter reaches 41. This
                // phone's own address is skipped but still consumes a number.
                if (m_iCurMaxTaskNum <= m_LocalNetworkRangeMax)
                {
                    String addr = m_sPrefixString + Integer.toString(m_iCurMaxTaskNum);
                    if (!addr.equals(m_sIpAddress)) {
                        ScanDevicesAsyncTaskNoTether task = new ScanDevicesAsyncTaskNoTether(addr);
                        mCameraScanningAsyncTaskList.add(task);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    m_iCurMaxTaskNum++;
                }
                checkScanStatus();
            }
            return;
        }
        @Override
        protected Boolean doInBackgroundSafe(Void... params) {
            try {
                boolean isReachable = false;
                InetAddress inetaddr = InetAddress.getByName(mIPAddress);
                // Probe through the Wi-Fi interface with a TTL of 1 and a 5-second timeout. The
                // ARP entry it creates is what getHardwareAddress reads next.
                isReachable = inetaddr.isReachable(m_NetworkInterface, 1, 5000);
                if (isReachable)
                {
                    mHardwareAddress = getHardwareAddress(mIPAddress);
                    if (!NOMAC.equals(mHardwareAddress))
                    {
                        if(VERBOSE)
                        {
                            Log.d(TAG, "found using ping #1 " + mIPAddress + " mac " + mHardwareAddress);
                        }
                        return true;
                    }
                }
                else
                {
                    if(VERBOSE)
                    {
                        Log.d(TAG, " ping failed  " + mIPAddress);
                    }
                }
             } catch (Exception e)
             {

            }
            return false;
         }        
    }
    /**
     * Wake-up scan. It broadcasts the text "amba discovery" to UDP port 7877 from local port 7878
     * and treats every reply as a camera. The reply's sender gives the IP, the ARP table gives the
     * MAC and the payload gives the name.
     */
    private class ScanDevicesAsyncTaskUsingWakeUp extends AsyncTaskSafe<Void, Void, ArrayList<WifiCamDetail>>
    {
        /**
         * Cameras seen by this scan, used only to drop repeated replies across the broadcast
         * rounds.
         */
        ArrayList<WifiCamDetail> camlist = new ArrayList<>();
        @Override
        protected ArrayList<WifiCamDetail> doInBackgroundSafe(Void... params) {
            try {
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String cmd = "amba discovery";                
                InetAddress bcAddr = null;
                if(m_WifiManagerEx.isWifiApEnabled() == true) {
                    InetAddress myip = m_WifiManagerEx.getIpAddress();
                    if( myip != null)
                        bcAddr = m_WifiManagerEx.getBroadcast(myip);
                    if(bcAddr == null) 
                        bcAddr = InetAddress.getByName("192.168.43.255");
                }
                else {
                    bcAddr = InetAddress.getByName("255.255.255.255");
                }
                if(VERBOSE)
                    Log.d(TAG, "bcAddr is " + bcAddr.toString());
                    // Stored in the field so onStop can close it. A failure to bind the port lands
                    // in the catch, which returns null.
                    socket = new DatagramSocket(7878);
                    socket.setReuseAddress(true);
                    socket.setBroadcast(true);
                if(VERBOSE)
                    Log.d(TAG, "created socket " + socket.toString());                
                // Five rounds. Each round sends the datagram and reads up to 255 replies until a
                // receive times out.
                for (int i=0;i<SEND_WAKEUP_COUNT;i++) {
                    DatagramPacket packet = new DatagramPacket(cmd.getBytes(),cmd.length(), bcAddr, 7877);
                    if(VERBOSE)
                        Log.d(TAG, "created packet " + packet.toString());
                    socket.send(packet);
                    byte[] buf = new byte[1024];
                    socket.setSoTimeout(READ_TIME_OUT);
                    DatagramPacket packet1 = new DatagramPacket(buf, buf.length);
                    for (int j=0;j<255;++j) { // add loop counter to avoid receiving our own broadcast packet
                        try {
                            socket.receive(packet1);
                            byte[] reply = Arrays.copyOf(buf, packet1.getLength());
                            final WifiCamDetail wificam = new WifiCamDetail();
                            wificam.IP_Address = packet1.getAddress().toString().replace("/", "");
                            wificam.MAC_Address = getHardwareAddress(packet1.getAddress().toString().replace("/", ""));
                            // The "name:" prefix is removed wherever it appears. Example: a reply
                            // "name:CAM01" gives the name "CAM01".
                            wificam.Name = new String(reply, "UTF-8").replace("name:","");
                            if ((!ContainsCam(camlist,wificam))) {
                                camlist.add(wificam);
                                if(VERBOSE)
                                    Log.d(TAG,"add to list " + wificam.IP_Address + " MAC " + wificam.MAC_Address + " Name= "+wificam.Name);
                                // The version probe is launched through runOnUiThread, so the task
                                // list and the AsyncTask execute call run on the main thread
                                // rather than this worker.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        LaunchCheckCameraVersionAsyncTask(wificam.IP_Address,wificam.MAC_Address,AsyncTask.THREAD_POOL_EXECUTOR,wificam.Name);
                                    }
                                });
                            }
                        } catch (SocketTimeoutException e) {
                            break;
                        }
                    }
                }
                socket.close();
            }
            catch(Exception e)
            {
                // Any failure, including a socket closed by onStop, closes the socket and returns
                // null. The completion callback does not use the result.
                if(socket!=null) {
                    socket.close();
                }
                return null;
            }
            return camlist;
        }
        @Override
        protected void onPostExecuteSafe(ArrayList<WifiCamDetail> result) {
            if(removeScanAsyncTask(this)) {
                checkScanStatus();
            }
        }
    }    
    /**
     * Builds the camera list from the Wi-Fi Direct peer list. It keeps peers whose name starts
     * with "matrix-" in any letter case, skips NOMAC peers, and applies the preferred-MAC filter.
     */
    private class ScanDevicesAsyncTaskUsingWifiDirect extends AsyncTaskSafe<Void, Void, Void>
    {
        ArrayList<WifiCamDetail> camlistsource = new ArrayList<>();
        @Override
        protected void onPreExecuteSafe() {
            clearListView();

        }

        @Override
        protected Void doInBackgroundSafe(Void... params) {

            try {
                if( mavailableDevices.size() != 0 ) {
                    m_ProgressBar.setVisibility(View.VISIBLE);
                    for (WifiP2pDevice device : mavailableDevices) {
                        WifiCamDetail wificam = new WifiCamDetail();
                        wificam.IP_Address = NOIP;
                        wificam.MAC_Address = device.deviceAddress;
                        wificam.Name = device.deviceName;
                        if (!ContainsCam(camlistsource, wificam)) {
                            // Case-insensitive check of the first 7 characters of the name.
                            if (wificam.Name.regionMatches(true, 0, "matrix-", 0, 7)) {
                                camlistsource.add(wificam);
                                if (VERBOSE) {
                                    Log.d(TAG, "Adding to list : IP = " + wificam.IP_Address + ", MAC = " + wificam.MAC_Address + ", Device Name = " + wificam.Name);
                                }
                                if (!NOMAC.equals(wificam.MAC_Address)) {
                                    // Peer address rules: the connected peer is marked connected,
                                    // with the group owner address as its IP when P2P info exists
                                    // and NOIP otherwise. A different peer is not connected and
                                    // keeps NOIP. With no known connected peer but P2P info
                                    // present, the peer is marked connected with the group owner
                                    // address.
                                    if (m_PreferenceCamMac != null) {
                                        if (m_PreferenceCamMac.toLowerCase().contains(wificam.MAC_Address.toLowerCase())) {
                                            if (mconnectedDevice != null) {
                                                if (mconnectedDevice.MAC_Address.toLowerCase().contains(device.deviceAddress.toLowerCase())) {
                                                    if (mconnectedWifiP2pInfo != null) {
                                                        updateDeviceListNoTether(mconnectedWifiP2pInfo.groupOwnerAddress.getHostAddress(), wificam.MAC_Address, "Matrix", -1, wificam.Name, true);

                                                    } else {
                                                        updateDeviceListNoTether(wificam.IP_Address, wificam.MAC_Address, "Matrix", -1, wificam.Name, true);
                                                    }
                                                } else {
                                                    updateDeviceListNoTether(wificam.IP_Address, wificam.MAC_Address, "Matrix", -1, wificam.Name, false);
                                                }
                                            } else if (mconnectedWifiP2pInfo != null) {
                                                updateDeviceListNoTether(mconnectedWifiP2pInfo.groupOwnerAddress.getHostAddress(), wificam.MAC_Address, "Matrix", -1, wificam.Name, true);
                                            } else {
                                                updateDeviceListNoTether(wificam.IP_Address, wificam.MAC_Address, "Matrix", -1, wificam.Name, false);
                                            }
                                        }
                                    } else {
                                        if (mconnectedDevice != null) {
                                            if (mconnectedDevice.MAC_Address.toLowerCase().contains(device.deviceAddress.toLowerCase())) {
                                                if (mconnectedWifiP2pInfo != null) {
                                                    updateDeviceListNoTether(mconnectedWifiP2pInfo.groupOwnerAddress.getHostAddress(), wificam.MAC_Address, "Matrix", -1, wificam.Name, true);

                                                } else {
                                                    updateDeviceListNoTether(wificam.IP_Address, wificam.MAC_Address, "Matrix", -1, wificam.Name, true);
                                                }
                                            } else {
                                                updateDeviceListNoTether(wificam.IP_Address, wificam.MAC_Address, "Matrix", -1, wificam.Name, false);
                                            }
                                        } else if (mconnectedWifiP2pInfo != null) {
                                            updateDeviceListNoTether(mconnectedWifiP2pInfo.groupOwnerAddress.getHostAddress(), wificam.MAC_Address, "Matrix", -1, wificam.Name, true);
                                        } else {
                                            updateDeviceListNoTether(wificam.IP_Address, wificam.MAC_Address, "Matrix", -1, wificam.Name, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
            }

            return null;
        }
        @Override
        protected void onPostExecuteSafe(Void result) {
            if(removeScanAsyncTask(this)) {
                checkScanStatus();
            }
        }
    }

    /**
     * ARP scan. The pre-execute step shows progress and clears the list, the background step reads
     * the table, and the completion callback starts a version probe for every camera found.
     */
    private class ScanDevicesAsyncTaskUsingArp extends AsyncTaskSafe<Void, Void, Void> {
        @Override
        protected void onPreExecuteSafe() {
            m_ProgressBar.setVisibility(View.VISIBLE);
            clearListView();
        }

        @Override
        protected void onPostExecuteSafe(Void result) {
            if(removeScanAsyncTask(this)) {
                // The probes are launched before checkScanStatus, so the list update waits for
                // them. In AP modes their callbacks update or remove these entries by IP rather
                // than adding new ones.
                for (int i = 0; i < m_WifiCamList.size(); i++) {
                    LaunchCheckCameraVersionAsyncTask(m_WifiCamList.get(i).IP_Address, m_WifiCamList.get(i).MAC_Address, AsyncTask.THREAD_POOL_EXECUTOR,"");
                }
                checkScanStatus();
            }
        }

        @Override
        protected Void doInBackgroundSafe(Void... params) {
            scanDevicesUsingArp();
            return null;
        }
    }
    /**
     * Adapter whose items are Integer indexes into m_WifiCamList. add and getPosition rely on
     * Integer equality, so each camera index appears once. Rows are inflated from cam_listview and
     * keep their views in a holder stored as the view tag.
     */
    private class WifiCamsAdapter extends ArrayAdapter<Integer>
    {
        public WifiCamsAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId, R.id.DeviceDisplayName);
        }

        protected class LiveDeviceHolder
        {
            TextView displayName;
            ImageButton liveButton;
            ImageButton fileButton;
            ImageButton connectedButton;
        }

        /**
         * One shared holder field, reassigned on every getView call. It is valid only within that
         * call.
         */
        LiveDeviceHolder m_LiveDeviceHolder;
        @Override
        public View getView(final int position,  View convertView, ViewGroup parent)
        {
          if(convertView == null)
            {
                convertView = m_LayoutInflater.inflate(R.layout.cam_listview,null);
                m_LiveDeviceHolder = new LiveDeviceHolder();
                m_LiveDeviceHolder.displayName = (TextView)convertView.findViewById(R.id.DeviceDisplayName);
                m_LiveDeviceHolder.liveButton = (ImageButton)convertView.findViewById(R.id.LiveCamButton);
                m_LiveDeviceHolder.fileButton = (ImageButton)convertView.findViewById(R.id.FileListButton);
                m_LiveDeviceHolder.connectedButton = (ImageButton)convertView.findViewById(R.id.ConnectedButton);
                convertView.setTag(m_LiveDeviceHolder);

            }
            else
            {
                m_LiveDeviceHolder = (LiveDeviceHolder)convertView.getTag();
            }
            // Compares the row position with the camera list size. The camera index itself comes
            // from getItem.
            if(position < m_WifiCamList.size())
            {
                try {

                    // The click listeners call getItem(position) again when tapped, so they act on
                    // whatever index that row holds at tap time.
                    int cameraIndex = getItem(position);
                    final WifiCamDetail wificam = m_WifiCamList.get(cameraIndex);

                    m_LiveDeviceHolder.displayName.setText(wificam.Name);
                    // The connected icon shows for cameras with IsConnected set, which is set by
                    // the Wi-Fi Direct scan and the status receiver.
                    m_LiveDeviceHolder.connectedButton.setVisibility(wificam.IsConnected ? View.VISIBLE : View.INVISIBLE);

                    if (VERBOSE) {
                        Log.d(TAG,"getView Called! Camera Index "+cameraIndex+" Camera Name "+wificam.Name);
                    }

                    m_LiveDeviceHolder.displayName.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showCameraDetails(getItem(position));
                        }
                    });
                    m_LiveDeviceHolder.liveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startConnectionToCamera(getItem(position));
                        }
                    });
                    m_LiveDeviceHolder.fileButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startQueryFileList(getItem(position));
                        }
                    });
                }catch(IndexOutOfBoundsException e){
                    if(VERBOSE){
                        Log.d(TAG," Exception in GetView Error : " + e.getMessage() +" Stack Trace " + e.getStackTrace());
                    }
                    convertView=null;
                }
            }

            return convertView;
        }
    }
    /**
     * WIFI mode only. When the supplicant connects, the list is cleared, a scan is queued and the
     * countdown restarts. When it disconnects, the list is cleared and the countdown stops.
     */
    private BroadcastReceiver mWifiSupplicantConnectionChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if((mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.WIFI) && intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
            {
                Boolean bConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                if(bConnected)
                {
                    clearListView();
                    Message msg = m_Handler.obtainMessage(SCAN_DEVICES);
                    m_Handler.sendMessage(msg);
                    startScanCountDown();
                }
                else
                {
                    clearListView();
                    stopScanCountDown();
                }
            }
        }
    };
    /**
     * Follows the hotspot state. DISABLED re-enables the hotspot in AP mode after 2 seconds with
     * the saved configuration, ENABLED clears the list and restarts the countdown, and FAILED only
     * closes the dialog. ENABLING and DISABLING are ignored.
     */
    private BroadcastReceiver WifiAPStateChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            // The sticky last broadcast delivered on registration is skipped. So is every
            // broadcast before setWifiTetheringEnabled's delayed step sets the flag.
            if(!isInitialStickyBroadcast() && mCanProcessWifiApBroadcast ) {
                switch (state) {
                    case WIFI_AP_STATE_DISABLING:
                        break;
                    case WIFI_AP_STATE_DISABLED:
                        m_IsTetherEnabled = false;
                        showApConfigurationProgressDialogIfNotShowing(ExternalCamDiscovery.this, "Hotspot", "Configuring", true, mDialogCancelListener);
                        if(mCameraConnectionMode == MviewConstant.CAMERA_CONNECTION_MODE.AP) {
                            // Only in AP mode. In AP_MANUAL mode the user enables the hotspot in
                            // the system settings.
                            m_Handler.postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    m_WifiManagerEx.setWifiApConfiguration(mWifiConfiguration);
                                    m_WifiManagerEx.setWifiApEnabled(mWifiConfiguration, true);
                                }
                            }, 2000);


                        }
                        break;
                    case WIFI_AP_STATE_ENABLING:

                        break;
                    case WIFI_AP_STATE_ENABLED:
                        dismissApConfigurationProgressDialogIfShowing();
                        clearListView();
                        m_IsTetherEnabled = true;
                        Toast.makeText(context, "Tether mode is on. Please turn on the wireless camera.", Toast.LENGTH_LONG).show();
                        // The first scan after the hotspot comes up runs when this countdown
                        // finishes, 30 seconds later.
                        startScanCountDown();
                        // check if mobile data is on
                        if(!ApplicationObserver.getInstance().checkMobileConnection(getApplicationContext()))
                        {
                            Toast.makeText(context, "Internet connection over mobile is off. You won't be able to broadcast or upload files to server.", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case WIFI_AP_STATE_FAILED:
                        dismissApConfigurationProgressDialogIfShowing();
                        break;
                }
            }
        }
    };
    // Message Handler for scan updates and the results of the user account check
    private Handler m_Handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            
            // The CheckUserAccount codes come from CheckUserAccount; the others come from this
            // activity.
            switch (msg.what)
            {
            // Ignored while a scan still runs. Otherwise the spinner hides and every displayable
            // camera index not yet in the adapter is added. With fast start on, the first default
            // camera is connected and the loop stops.
            case UPDATE_DEVICE_LIST: {
                synchronized (mScanLock)
                {
                    if( m_bScanning == true)
                        break; // block if scanning is still running. typically scan is run every 30 secs until it is canceled

                }
                m_ProgressBar.setVisibility(View.INVISIBLE);
                if(VERBOSE){
                    Log.d(TAG," Update camera list "+ m_WifiCamList.size());
                }
                for(int i = 0; i < m_WifiCamList.size(); i++) {

                    if(canDisplayCamera(i)){

                        if(m_CamArrayAdapter.getPosition(i)<0)
                            m_CamArrayAdapter.add(i);
                        if (m_bFastStart == true)
                            if(m_WifiCamList.get(i).IsDefault == true) {
                                startConnectionToCamera(i);
                                break;
                        }
                    }
                }
            }
            break;
            case SCAN_DEVICES: {

                initiateCameraDiscovery();
            }
            break;

            // Closes the activity without setting m_bClosed, so onStop skips the full teardown.
            case Activity_Finish:
                finish();
                break;
            // One-shot 30-second timer; tick and finish intervals are equal, so onTick does no
            // work. If no connected or failed broadcast set isResponding in that time, it closes
            // the dialog, shows a failure toast and restarts peer discovery. Each attempt starts
            // its own timer.
            case No_Response:{
                new CountDownTimer(noResponsAfterConnectingTimeout, noResponsAfterConnectingTimeout) {
                    /**
                     * Callback fired on regular interval.
                     * @param millisUntilFinished The amount of time until finished.
                     */
                    public void onTick(long millisUntilFinished)
                    {
                    }

                    /**
                     * Callback fired when the time is up.
                     */
                    public void onFinish()
                    {
                        if(!isResponding)
                        {
                            isResponding=true;
                            if(m_ProgressDialog!=null) {
                                m_ProgressDialog.dismiss();
                            }
                            Toast.makeText(ExternalCamDiscovery.this, "Failed to Connect , Please try again !", Toast.LENGTH_SHORT).show();
                            mExternalCameraObserverService.startWifiPeerDiscovery();
                        }
                    }
                }.start();

            }
            break;

            // USER_CREDENTIAL_SUCCESS and TANDCACCEPT_SUCCESS continue the account check by
            // fetching categories.
            case CheckUserAccount.USER_CREDENTIAL_SUCCESS:   
                m_CheckUserAccount.getCategories();
                break;  
                
            // CONNECTION_FAILED, USER_CREDENTIAL_FAILED and USER_NOT_FOUND are login failures and
            // count toward the three redirects in checkSettings. GETTANDC_FAILED, TANDC_DISAGREED
            // and TANDCACCEPT_FAILED only show a message.
            case CheckUserAccount.CONNECTION_FAILED:            
                Toast.makeText(ExternalCamDiscovery.this,
                        "Failed to connect to server. Please check your server settings or your network connection.",
                        Toast.LENGTH_SHORT).show();
                checkSettings();
                break;
            case CheckUserAccount.USER_CREDENTIAL_FAILED:
                Toast.makeText(ExternalCamDiscovery.this,
                                "Password is wrong",
                                Toast.LENGTH_SHORT).show();
                checkSettings();
                break;   
            case CheckUserAccount.USER_NOT_FOUND:
                Toast.makeText(ExternalCamDiscovery.this,
                                "User is not found.",
                                Toast.LENGTH_SHORT).show();
                checkSettings();
                break;  
            case CheckUserAccount.GETTANDC_FAILED:
                Toast.makeText(ExternalCamDiscovery.this,
                                "Failed to get Term and Condition from server.",
                                Toast.LENGTH_SHORT).show();
                break;      
            case CheckUserAccount.TANDC_DISAGREED:
                Toast.makeText(ExternalCamDiscovery.this,
                                "Login failed as you have disagreed Term and Condition.",
                                Toast.LENGTH_SHORT).show();
                break;     
                
           case CheckUserAccount.TANDCACCEPT_SUCCESS:
                m_CheckUserAccount.getCategories();
                break;
            case CheckUserAccount.TANDCACCEPT_FAILED:
                Toast.makeText(ExternalCamDiscovery.this,
                                "Login failed as Term and Condition hasn't been agreed.",
                                Toast.LENGTH_SHORT).show();
                break;
            // GET_CATEGORIES_SUCCESS and GET_CATEGORIES_FAILED both mark the credentials as
            // checked. They then retry whichever action checkCredential interrupted, using the
            // index saved before the check. A saved index is cleared back to -1 only when the
            // retried action actually opens a screen.
            case CheckUserAccount.GET_CATEGORIES_SUCCESS: {
                // When both indexes are set, the live view is retried first, then the file list.
                m_bCheckCredential = true;         
                if(m_iAttemptToConnectCamIdx != -1) {
                    startConnectionToCamera(m_iAttemptToConnectCamIdx);                
                }; 
                if(m_iAttemptToFileListCamIdx != -1) {
                    startQueryFileList(m_iAttemptToFileListCamIdx);   
                }
            }
            break;
            case CheckUserAccount.GET_CATEGORIES_FAILED: {
                m_bCheckCredential = true; 
                if(m_iAttemptToConnectCamIdx != -1) {
                    startConnectionToCamera(m_iAttemptToConnectCamIdx);                
                }; 
                if(m_iAttemptToFileListCamIdx != -1) {
                    startQueryFileList(m_iAttemptToFileListCamIdx); 
                }
            }
            break; 

            default:
                break;
            } 
        }
    };
    /**
     * Loads the WebAPI or WebService settings, chosen by the webapi preference, which defaults to
     * true. With Azure AD enabled it asks ADAL for a token, and on success getCallback's callback
     * runs CheckUserAccount.checkCredential. Otherwise it needs both a user name and password, or
     * the user is sent to the settings screen.
     */
    private void checkCredential()
    {      
        boolean bUseAAD = m_SharedPreferences.getBoolean("aad_pref", false);
        String sAccount = m_SharedPreferences.getString("username_pref", "");
        String sPassword = m_SharedPreferences.getString("password_pref", "");
        if (m_SharedPreferences.getBoolean("webapi_pref", true)) {
            WebAPI.getInstance().loadSettings(getApplicationContext());
        } else {
            WebService.getInstance().loadSettings(getApplicationContext());
        }
        if(bUseAAD)
        {
            String authority_url = getResources().getString(R.string.AADAuthorityUrl);
            try {
                // The third argument turns on authority validation in ADAL. An exception here is
                // only printed.
                m_AuthContext = new AuthenticationContext(this, authority_url, true);

            }catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }
            String sWebServicesURL = m_SharedPreferences.getString("webservice_url_pref", "");            
            String resourceId = sWebServicesURL;
            Boolean useSSL= m_SharedPreferences.getBoolean("ssl_pref", true);
            if(useSSL) {
                resourceId = "https://" + resourceId + "/";
            } else {
                resourceId = "http://" + resourceId + "/";
            }
            String clientId = getResources().getString(R.string.AADClientId);
            String redirectUrl = getResources().getString(R.string.AADRedirectUrl);
            // The token cache is emptied first, so the request cannot be answered from a token
            // already cached.
            clearTokens();
            m_AuthContext.acquireToken(this, resourceId, clientId, redirectUrl, sAccount, PromptBehavior.REFRESH_SESSION, "", getCallback()); 
        }
        else
        {
            if( false == sAccount.isEmpty() && false == sPassword.isEmpty())
            {
                m_CheckUserAccount.checkCredential();
            }
            else
            {
                Toast.makeText(this, "Please enter username and password of your account!", Toast.LENGTH_LONG).show();
                startUserSettings(); 
            }
        }
    }

    /**
     * Failed logins send the user to the settings screen until the counter reaches 3. Example:
     * failures one to three redirect with the counter at 0, 1 and 2; the fourth shows the dialog
     * instead. Nothing in this class resets the counter.
     */
    private void checkSettings()
    {
        if(m_iCheckCredentials < 3)
        {
            m_iCheckCredentials++;
            startUserSettings(); 
        }
        else
        {
            DialogFragment credentialCheckDialog = new CredentialCheckDialogFragment();
            credentialCheckDialog.show(getFragmentManager(), "CredentialCheckDialogFragment");            
        }
    }

    /**
     * Shown after three redirects. The positive button only dismisses the dialog. The negative one
     * also opens the settings through the hosting activity, so this dialog must be shown from
     * ExternalCamDiscovery.
     */
    public static class CredentialCheckDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    
            builder.setMessage("Maximal trial of credential check reached. You would like to")
                   .setPositiveButton("Call support.", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.dismiss();
                       }
                   })
                   .setNegativeButton("Check the server settings.", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ((ExternalCamDiscovery) getActivity()).startUserSettings(); 
                       }
                   });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
    /**
     * Opens the Settings screen, where the user edits the account and server preferences read
     * above.
     */
    public void startUserSettings() {
        Intent intent = new Intent(this, Settings.class);
        startActivity(intent);
    }
        //Azure AD Callback
    private AuthenticationCallback<AuthenticationResult> getCallback() {
        // On success the access token goes to WebAPI, the user id is kept, and the normal account
        // check starts, which reports back through m_Handler. On error only a toast is shown and
        // no pending action is retried.
        return new AuthenticationCallback<AuthenticationResult>() {
            @Override
            public void onError(Exception exc) {
                Toast.makeText(ExternalCamDiscovery.this, "ExternalCamDiscoverygetToken Error:" + exc.getMessage(), Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onSuccess(AuthenticationResult result) {                           
                Log.d("ExternalCamDiscoverygetToken", "Token expired on: " + result.getExpiresOn());
                Log.d("ExternalCamDiscoverygetToken", "Tenant id : " + result.getTenantId());
                Toast.makeText(ExternalCamDiscovery.this, "Token is returned", Toast.LENGTH_SHORT).show();
                WebAPI.getInstance().putAuthenticationToken(result.getAccessToken());
                if(result.getUserInfo() != null)
                {
                    Log.d("ExternalCamDiscoverygetToken", "User info userid:" + result.getUserInfo().getUserId() + " displayableId:" + result.getUserInfo().getDisplayableId());
                    m_sUserId = result.getUserInfo().getUserId();
                }
                m_CheckUserAccount.checkCredential();
            }
        };
    }
    /**
     * Empties the ADAL token cache when a context exists.
     */
    public void clearTokens(){
        if(m_AuthContext != null && m_AuthContext.getCache() != null) {
            m_AuthContext.getCache().removeAll();
        }
    }
    /**
     * Passes every activity result to ADAL so that its interactive sign-in can finish.
     */
    @Override
    protected void onActivityResult(int requestCode,  int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);    
        if(m_AuthContext != null) {
            m_AuthContext.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Connected Wi-Fi Direct camera and its group info, copied from the service when it binds and
     * when the connected broadcast arrives. Both are cleared on disconnect and in onStop.
     */
    public WifiCamDetail mconnectedDevice;
    public WifiP2pInfo mconnectedWifiP2pInfo;
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        // On binding it copies the service's connection state and peer list, turns off automatic
        // connection and runs a Wi-Fi Direct scan. If P2P info exists and the connected device's
        // original name matches the configured camera name, the session is re-established. mBound
        // is set last, so the status receiver ignores broadcasts until then.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the observer service, cast the IBinder and get its instance
            ExternalCameraObserverService.MatrixDetectorBinder binder = (ExternalCameraObserverService.MatrixDetectorBinder) service;
            mExternalCameraObserverService = binder.getService();
            mconnectedDevice = mExternalCameraObserverService.connectedDeviceDetails;
            mconnectedWifiP2pInfo = mExternalCameraObserverService.connectedWifiP2pInfo;
            mavailableDevices = mExternalCameraObserverService.availableDevices;
            ExternalCameraObserverService.autoConnectWithCamera =false;
            scanDevicesUsingWifiDirect();
            if(mconnectedWifiP2pInfo!=null&&mconnectedDevice.Original_Name.trim().equalsIgnoreCase(pref.mDefaultPreferences.GetWifiDirectCameraName().trim())){
                mExternalCameraObserverService.ReEstablishSession(mconnectedWifiP2pInfo);
            }
            mBound = true;
        }

        // When the service connection is lost, the cached state is dropped and automatic
        // connection with peer discovery is handed back to the service.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mconnectedDevice =null;
            mavailableDevices=null;
            mconnectedWifiP2pInfo=null;
            ExternalCameraObserverService.autoConnectWithCamera = true;
            mExternalCameraObserverService.startWifiPeerDiscovery();
            mBound= false;
        }
    };
    /**
     * Handles the Wi-Fi Direct status broadcasts, only while bound. "available" refreshes the
     * peers and rescans, and "connected" marks the list and opens the pending screen. "failed"
     * reports and rediscovers, and "disconnected" marks every camera offline.
     */
    private  BroadcastReceiver WifiDirectDeviceStatusChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentaction = intent.getAction();

            if(mBound==true) {

                if (intentaction.equals("com.elvenia.mobileapp.OncallWiFiPro.action.wifi_direct_device_available")) {

                    mavailableDevices= mExternalCameraObserverService.availableDevices;

                    if (VERBOSE){ Log.d("DeviceStausUpdate","DEVICE_AVAILABLE_INTENT"); }

                    // The rescan is refused while another scan is still running.
                    scanDevicesUsingWifiDirect();

                } else if (intentaction.equals("com.elvenia.mobileapp.OncallWiFiPro.action.wifi_direct_device_connected")) {

                    if (VERBOSE){ Log.d("DeviceStausUpdate", "DEVICE_CONNECTED_STATUS");  }
                    // Setting isResponding stops the pending No_Response timer from reporting a
                    // failure.
                    isResponding = true;
                    if(m_ProgressDialog!=null) {
                        m_ProgressDialog.dismiss();
                    }
                    mconnectedWifiP2pInfo = mExternalCameraObserverService.connectedWifiP2pInfo;
                    mconnectedDevice= mExternalCameraObserverService.connectedDeviceDetails;

                    if(VERBOSE)
                    {
                        Log.d("DeviceStausUpdate","wifiP2pInfo :" + new Gson().toJson(mconnectedWifiP2pInfo));
                    }
                    // The screens open only when a group has formed with this phone as the client,
                    // so groupOwnerAddress is the camera's address.
                    if (mconnectedWifiP2pInfo.groupFormed == true && mconnectedWifiP2pInfo.isGroupOwner == false) {
                        if(mconnectedDevice !=null){
                            for (int i=0;i<m_WifiCamList.size();i++){
                                // Only the row whose MAC contains the connected MAC is marked
                                // connected and given the owner address. Every other row is marked
                                // offline.
                                if(m_WifiCamList.get(i).MAC_Address.contains(mconnectedDevice.MAC_Address)){
                                    m_WifiCamList.get(i).IsConnected=true;
                                    m_WifiCamList.get(i).IP_Address= mconnectedWifiP2pInfo.groupOwnerAddress.getHostAddress();
                                    if(VERBOSE){ Log.d("DeviceStausUpdate", "Device Online " +m_WifiCamList.get(i).Name);}
                                }
                                else{
                                    m_WifiCamList.get(i).IsConnected=false;
                                    if(VERBOSE){ Log.d("DeviceStausUpdate", "Device Offline " +m_WifiCamList.get(i).Name);}
                                }
                                m_CamArrayAdapter.notifyDataSetChanged();
                            }
                        }
                        if(VERBOSE){Log.d("DeviceStausUpdate", "wifiP2pInfo : Address = " + mconnectedWifiP2pInfo.groupOwnerAddress.getHostAddress());}


                        Intent viewing_intent;
                        // mcamaction, set by startConnectionToCamera or startQueryFileList, picks
                        // the screen. The matching pending index is cleared because the action is
                        // now done.
                        if (mcamaction == CameraAction.goLive) {
                            viewing_intent = new Intent(ExternalCamDiscovery.this, LiveFragment.class);
                            viewing_intent.putExtra("CamIPAddress", mconnectedWifiP2pInfo.groupOwnerAddress.getHostAddress());
                            viewing_intent.putExtra("CamName", mconnectedDevice.Name);
                            m_iAttemptToConnectCamIdx = -1;
                            startActivity(viewing_intent);
                        } else if (mcamaction == CameraAction.queryFiles) {
                            viewing_intent = new Intent(ExternalCamDiscovery.this, RecordingFragment.class);
                            viewing_intent.putExtra("CamIPAddress", mconnectedWifiP2pInfo.groupOwnerAddress.getHostAddress());
                            viewing_intent.putExtra("CamMACAddress", mconnectedDevice.MAC_Address);
                            viewing_intent.putExtra("CamName", mconnectedDevice.Name);
                            m_iAttemptToFileListCamIdx = -1;
                            startActivity(viewing_intent);
                        }
                    }
                } else if (intentaction.equals("com.elvenia.mobileapp.OncallWiFiPro.action.wifi_direct_device_failed_to_connected")) {
                    if (VERBOSE){ Log.d("DeviceStausUpdate","DEVICE_FAILED_TO_CONNECT"); }
                    // Also stops the No_Response timer from reporting a failure for this attempt.
                    isResponding = true;
                    if(m_ProgressDialog!=null) {
                        m_ProgressDialog.dismiss();
                    }
                    Toast.makeText(ExternalCamDiscovery.this, "Failed to Connect , Please try again !", Toast.LENGTH_SHORT).show();
                    mExternalCameraObserverService.startWifiPeerDiscovery();
                } else if (intentaction.equals("com.elvenia.mobileapp.OncallWiFiPro.action.wifi_direct_device_disconnected")) {
                    if (VERBOSE){ Log.d("DeviceStausUpdate", "DEVICE_DISCONNECTED"); }
                    // Every listed camera goes offline, and its IP is set to an empty string
                    // rather than NOIP.
                    mconnectedWifiP2pInfo=null;
                    mconnectedDevice=null;
                    for (int i=0;i<m_WifiCamList.size();i++){
                        m_WifiCamList.get(i).IsConnected=false;
                        m_WifiCamList.get(i).IP_Address="";
                        if(VERBOSE){ Log.d("DeviceStausUpdate", "Device Offline " +m_WifiCamList.get(i).Name);}
                        m_CamArrayAdapter.notifyDataSetChanged();

                    }

                }
            }
        }
    };
}
