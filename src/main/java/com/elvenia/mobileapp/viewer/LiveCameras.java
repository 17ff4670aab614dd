/*
 * Shows a list of online cameras fetched from a server and opens AndroidViewer for the one the
 * user taps. While the activity is started, a Timer posts MESSAGE_REFRESH to m_Handler every 12
 * seconds. refresh() then runs GetLiveUsersDetailedAsyncTask, which fetches XML through WebAPI or
 * WebService depending on the "webapi_pref" preference, parses it into m_LiveUserList and rebuilds
 * the list through updateDeviceList. A tap calls startViewing, which either launches the viewer
 * directly or first verifies the account with CheckViewingAllowanceAsyncTask. m_bCloseApp marks
 * deliberate exits, so that onPause starts a close countdown only when the user leaves the app
 * some other way.
 */
package com.elvenia.mobileapp.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.ApplicationObserver;
import com.elvenia.mobileapp.application.mViewMain;
import com.elvenia.mobileapp.lib.UserDetail;
import com.elvenia.mobileapp.lib.WebAPI;
import com.elvenia.mobileapp.lib.WebService;
import com.elvenia.mobileapp.lib.XmlParser;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LiveCameras extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private static final String ns = null;

    private static final String TAG = "LiveCameras";
    private LayoutInflater m_LayoutInflater;

    static {
        // Runs once when the class loads, so vector drawables from resources work through the
        // compat library for every instance.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Set in onStart from the "webapi_pref" preference, default false; when true, the WebAPI fetch
     * is used and the viewing allowance check is skipped.
     */
    private boolean m_bUseWebAPI;
    private ListView m_ListView = null;
    /**
     * True when the activity is being left on purpose (back, home, opening the viewer, close
     * request), so onPause does not arm the close countdown; onResume sets it back to false.
     */
    private boolean m_bCloseApp = false;
    private ProgressDialog m_ProgressDialog = null;
    /**
     * Created in onPause and cancelled in onResume and onDestroy.
     */
    private CountDownTimer m_TimoutTimer = null;
    /**
     * Exists only between onStart and onStop, so refreshing happens only while the activity is
     * visible.
     */
    private Timer m_RefreshTimer = null;
    /**
     * Its index order matches m_DevicesNames and the list row positions, so a row position selects
     * the same user here.
     */
    private Vector<UserDetail> m_LiveUserList = new Vector<UserDetail>();
    /**
     * Becomes true only when the LiveUsers element carries PTZAllowed="true" as its sole
     * attribute.
     */
    private boolean m_bPtzAllowed = false;
    private ApplicationObserver m_AppObserver = ApplicationObserver.getInstance();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.livecameras);

        m_ListView = (ListView) findViewById(R.id.livecameraslist);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setTitle("Live Cameras");

        // Lets other components post messages such as 600 to this screen; onDestroy unregisters
        // it.
        m_AppObserver.setLiveCamerasHandler(m_Handler);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back to the foreground cancels a pending close and re-arms the check for the next
        // pause.
        if(m_TimoutTimer != null)
            m_TimoutTimer.cancel();
        m_TimoutTimer = null;
        m_bCloseApp = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        m_LayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Covers keyboard or trackball selection; touch taps reach startViewing through the row
        // click listener set in the adapter.
        m_ListView.setOnItemSelectedListener(this);

        m_RefreshTimer = new Timer();
        // The delay of 0 makes the first refresh immediate, then it repeats every 12000 ms; the
        // task runs on the timer thread and only posts a message.
        m_RefreshTimer.schedule(new RefreshLiveCameras(), 0, 12 * 1000);

        // Read after scheduling but still in time: the first MESSAGE_REFRESH is handled on the
        // main thread only after onStart returns.
        m_bUseWebAPI = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("webapi_pref", false);
    }

    @Override
    protected void onDestroy() {
        // Drops queued toasts and stops the observer from delivering to a destroyed activity.
        m_Handler.removeMessages(MESSAGE_NO_LIVE_USERS);
        m_Handler.removeMessages(MESSAGE_CONNECTION_FAILED);
        m_AppObserver.setLiveCamerasHandler(null);

        super.onDestroy();

        if(m_TimoutTimer != null)
            m_TimoutTimer.cancel();
        m_TimoutTimer = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The flag is set before arming, so repeated pauses without a resume cannot start a second
        // countdown.
        if(!m_bCloseApp) {
            m_bCloseApp = true;
            if(mViewMain.m_iTimeoutInSec > 0) {
                // Uses the same code, 600, that the handler treats as a close request.
                setResult(600);
                Toast.makeText(LiveCameras.this, "m-View mobile application will close after "+mViewMain.m_iTimeoutInSec+" seconds.", Toast.LENGTH_SHORT).show();
                // For example, a timeout of 30 gives a 30000 ms countdown with 1000 ms ticks; the
                // ticks do nothing and only onFinish acts.
                m_TimoutTimer = new CountDownTimer(mViewMain.m_iTimeoutInSec*1000, 1*1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        // Asks the main screen to close as well, if it has a handler registered,
                        // then finishes this one.
                        Handler handler = m_AppObserver.getmViewMobileHandler();
                        if(handler != null) {
                            Message m = handler.obtainMessage(600);
                            handler.sendMessage(m);
                        }

                        LiveCameras.this.finish();
                    }
                };
                m_TimoutTimer.start();
            } else {
                Toast.makeText(LiveCameras.this, "m-View mobile application is still running.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(m_RefreshTimer != null) {
            m_RefreshTimer.cancel();
            m_RefreshTimer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button counts as a deliberate exit; the method returns true for every
                // item.
                m_bCloseApp = true;
                finish();
                break;
        }

        return true;
    }

    public void startViewingUser( String user, int position) {
        // Marked deliberate so that opening the viewer does not arm the close countdown in
        // onPause.
        m_bCloseApp = true;

        // The list is empty while a fetch is running because onPreExecuteSafe clears it.
        if(!m_LiveUserList.isEmpty()) {
            UserDetail userDetail = m_LiveUserList.elementAt(position);
            Intent viewing_intent = new Intent(this, AndroidViewer.class);
            viewing_intent.putExtra("LiveAccount", userDetail.username);
            viewing_intent.putExtra("LiveAccountDisplayName", userDetail.displayName);
            viewing_intent.putExtra("Longtitude", userDetail.longtitude);
            viewing_intent.putExtra("Latitude",userDetail.latitude);
            boolean ptz = false;
            // PTZ control is passed on only when both the server and the device allow it; for
            // example, allowed true and isPTZ false gives false.
            ptz = m_bPtzAllowed & userDetail.isPTZ;
            viewing_intent.putExtra("PTZAllowed",ptz);
            viewing_intent.putExtra("PresetNum", userDetail.numPresets);
            // The preset arrays are attached only when there is at least one preset.
            if(userDetail.numPresets > 0) {
                viewing_intent.putExtra("PresetNameList", userDetail.presetName);
                viewing_intent.putExtra("PresetIdxList", userDetail.presetIdx);
            }

            startActivity(viewing_intent);
        }
    }

    /**
     * Message codes handled by m_Handler; it also handles 600 as a request to close.
     */
    public static final int MESSAGE_NO_LIVE_USERS = 0;
    public static final int MESSAGE_CONNECTION_FAILED = 1;
    public static final int MESSAGE_VIEWING_NOT_ALLOWED = 2;
    public static final int MESSAGE_BROADCASTER_UNREACHABLE = 3;
    public static final int MESSAGE_REFRESH = 4;
    public static final int MESSAGE_VIEWING_SESSION_FAILED = 5;

    public void refresh() {
        // Skips a refresh while any progress dialog is showing, whether from a fetch or a viewing
        // check, so tasks do not overlap.
        if(m_ProgressDialog == null || !m_ProgressDialog.isShowing()) {
            new GetLiveUsersDetailedAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // Get XML string from those users, and then do the parsing when xml returned
        }
    }

    /**
     * Created during construction on the main thread, so its messages, including those posted from
     * the timer thread, run there.
     */
    private final Handler m_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MESSAGE_NO_LIVE_USERS:
                    Toast.makeText(LiveCameras.this, "No camera is online.", Toast.LENGTH_LONG).show();
                    break;
                case MESSAGE_CONNECTION_FAILED:
                    Toast.makeText(LiveCameras.this, "Connection to server failed. Please check internet connection and server settings.", Toast.LENGTH_LONG).show();
                    break;
                case MESSAGE_VIEWING_NOT_ALLOWED:
                    Toast.makeText(LiveCameras.this, "Maximum of viewing session reached. Please try to view this broadcast device later", Toast.LENGTH_LONG).show();
                    break;
                case MESSAGE_BROADCASTER_UNREACHABLE:
                    Toast.makeText(LiveCameras.this, "Broadcaster is unreachable.", Toast.LENGTH_LONG).show();
                    break;
                case MESSAGE_REFRESH:
                    refresh();
                    break;
                case MESSAGE_VIEWING_SESSION_FAILED:
                    Toast.makeText(LiveCameras.this, "Fail to initiate viewing session.", Toast.LENGTH_LONG).show();
                    break;
                // A close request from elsewhere: marked deliberate so onPause does not arm a
                // countdown, forwarded to the main screen, then this activity finishes.
                case 600:
                    m_bCloseApp = true;

                    Handler handler = m_AppObserver.getmViewMobileHandler();
                    if(handler != null) {
                        Message m = handler.obtainMessage(600);
                        handler.sendMessage(m);
                    }
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Marked deliberate before the default back handling so onPause skips the countdown.
        m_bCloseApp = true;

        super.onBackPressed();
        finish();
    }

    private class GetLiveUsersDetailedAsyncTask extends AsyncTaskSafe<Void, Void, String> {
        @Override
        protected void onPreExecuteSafe() {
            // Clearing the list here, on the main thread, keeps startViewingUser from indexing
            // stale entries during the fetch.
            m_ProgressDialog = ProgressDialog.show(LiveCameras.this, "", "", true);
            m_ProgressDialog.setCancelable(true);
            m_LiveUserList.clear();
        }

        @Override
        protected String doInBackgroundSafe(Void... params) {
            String result = null;

            if (m_bUseWebAPI) {
                result = WebAPI.getInstance().GetLiveUsersDetailed();
                // The WebAPI result has its first character dropped before parsing; the WebService
                // result is used as is.
                if (result != null)
                    result = result.substring(1,result.length());
            } else {
                result = WebService.getInstance().GetLiveUsersDetailed(); // Get XML string from those users.....
            }

            return result;
        }

        @Override
        protected void onPostExecuteSafe(String result) {
            // A null result means the fetch failed and a connection failure toast is shown; a
            // result with no User entries gives the no-camera toast.
            if(result != null) {
                getUserDetailedXMLparsing(result);
                if(m_LiveUserList.isEmpty()) {
                    Message m = m_Handler.obtainMessage(LiveCameras.MESSAGE_NO_LIVE_USERS);
                    m_Handler.sendMessage(m);
                }
            }
            else {
                Message m = m_Handler.obtainMessage(LiveCameras.MESSAGE_CONNECTION_FAILED);
                m_Handler.sendMessage(m);
            }

            // Runs in both cases, so a failed fetch leaves an empty list on screen.
            updateDeviceList();
            m_ProgressDialog.cancel();
        }
    }

    private class RefreshLiveCameras extends TimerTask {
        @Override
        public void run() {
            // Posted rather than called directly because refresh shows a dialog, which has to
            // happen on the main thread.
            Message msg = m_Handler.obtainMessage(MESSAGE_REFRESH);
            m_Handler.sendMessage(msg);
        }
    }

    /**
     * Walks the pull events while keeping a stack of open tags: a LiveUsers start can enable PTZ,
     * each User start builds a UserDetail, each Preset is added to the current user, and each User
     * end appends that user to m_LiveUserList. Parsing stops at the LiveUsers end tag. A parse or
     * IO error is printed, and users already appended stay in the list.
     */
    private void getUserDetailedXMLparsing(String xmlString) {

        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlString));

            int eventType = xpp.getEventType();
            Stack<String> tagStack = new Stack<String>();
            String start_tag;
            UserDetail user = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    start_tag = xpp.getName();
                    tagStack.push(start_tag);

                    if (start_tag.contentEquals("LiveUsers")) {
                        // PTZ is enabled only when the element has exactly one attribute, named
                        // PTZAllowed, with a value of "true" in any case.
                        if(xpp.getAttributeCount() == 1 && xpp.getAttributeName(0).contentEquals("PTZAllowed") && xpp.getAttributeValue(0).toLowerCase().contentEquals("true"))
                            m_bPtzAllowed = true;
                    } else if (start_tag.contentEquals("User")) {
                        user = XmlParser.parserUserDetail(xpp);
                    } else if (start_tag.contentEquals("Preset")) {
                        // A Preset that comes before any User is passed a null user.
                        XmlParser.parserPreset(xpp, user);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String endtag = xpp.getName();
                    String cur_tag = tagStack.peek();
                    if (cur_tag.contentEquals(endtag) != true) {
                        String error = "ERROR::::: End tag " + endtag + "  isnt equal last start tag " + cur_tag;
                    }

                    // Popped whether or not the names match.
                    tagStack.pop();

                    if(endtag.contentEquals("LiveUsers")) {
                        // Ends the walk once the list closes, so content after it is ignored.
                        break;
                    } else if(endtag.contentEquals("User")) {
                        // Users are added only on their end tag, so one cut off by a parse error
                        // is not added.
                        m_LiveUserList.add(user);
                        user = null;
                    }

                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private LiveDevicesAdapter m_DeviceArrayAdapter = null;
    private int m_NumDevices = 0;
    private String m_DevicesNames[] = null;

    /**
     * Replaces the adapter with a fresh one. The names are copied into m_DevicesNames, which
     * getView reads by position, so that array and the adapter list are kept the same length when
     * there are users.
     */
    public void updateDeviceList() {

        if(m_DeviceArrayAdapter != null) {
            m_DeviceArrayAdapter.clear();
            m_DeviceArrayAdapter = null;
        }

        if(m_LiveUserList.size() > 0) {
            m_NumDevices = m_LiveUserList.size();
            // For example, three users give a three-element array whose entries are their display
            // names in list order.
            m_DevicesNames = new String[m_NumDevices];

            for(int i = 0; i < m_NumDevices; i++)
                m_DevicesNames[i] = m_LiveUserList.elementAt(i).displayName;

            m_DeviceArrayAdapter = new LiveDevicesAdapter(this, R.layout.listview, new ArrayList<String>(Arrays.asList(m_DevicesNames)));
            m_ListView.setAdapter(m_DeviceArrayAdapter);
            m_ListView.setBackgroundColor(getResources().getColor(R.color.steam_mots));
            Toast.makeText(this, "Tap on the device name to view", Toast.LENGTH_SHORT).show();

        } else {
            m_DeviceArrayAdapter = new LiveDevicesAdapter(this, R.layout.listview, new ArrayList<String>());
            m_ListView.setAdapter(m_DeviceArrayAdapter); //clear list
        }
    }

    /**
     * The tapped position, shared with CheckViewingAllowanceAsyncTask; it stays -1 until the first
     * tap.
     */
    private int m_CurrPos = -1;
    public void startViewing(int pos )
    {
        m_CurrPos = pos;

        // In WebAPI mode the viewer opens without the server check.
        if(m_bUseWebAPI) {
            startViewingUser(m_DevicesNames[pos], pos);
        } else {
            new CheckViewingAllowanceAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        startViewing(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    private class CheckViewingAllowanceAsyncTask extends AsyncTaskSafe<Void, Void, String> {
        @Override
        protected void onPreExecuteSafe() {
            m_ProgressDialog = ProgressDialog.show(LiveCameras.this, "", "", true);
            m_ProgressDialog.setCancelable(true);
        }

        @Override
        protected String doInBackgroundSafe(Void... params) {
            // Runs on a background thread and reads the user at the position stored by
            // startViewing.
            UserDetail userDetail = m_LiveUserList.elementAt(m_CurrPos);
            return WebService.getInstance().VerifyViewingAccount(userDetail.username);
        }

        @Override
        protected void onPostExecuteSafe(String result) {
            // The dialog closes first; a null or empty result counts as the broadcaster being
            // unreachable, and a false parse result as viewing not allowed.
            m_ProgressDialog.cancel();
            if(result != null && !result.isEmpty()) {
                if(XmlParser.parsingVerifyViewingAccount(result)) {
                    startViewingUser(m_DevicesNames[m_CurrPos], m_CurrPos);
                } else {
                    Message m = m_Handler.obtainMessage(LiveCameras.MESSAGE_VIEWING_NOT_ALLOWED);
                    m_Handler.sendMessage(m);
                }
            }
            else {
                Message m = m_Handler.obtainMessage(LiveCameras.MESSAGE_BROADCASTER_UNREACHABLE);
                m_Handler.sendMessage(m);
            }
        }
    }

    private class LiveDevicesAdapter extends ArrayAdapter<String> {

        public LiveDevicesAdapter(Context context, int textViewResourceId, ArrayList<String> deviceNames) {
            super(context, textViewResourceId, deviceNames);
        }

        LiveDeviceHolder m_LiveDeviceHolder;
        /**
         * Reuses a recycled row through the holder stored in its tag; the holder field is
         * reassigned on each call.
         */
        public View getView(final int position, View row, ViewGroup parent) {


            if (row == null) {
                row = m_LayoutInflater.inflate(R.layout.listview, null);

                m_LiveDeviceHolder = new LiveDeviceHolder();
                m_LiveDeviceHolder.displayName = (TextView) row.findViewById(R.id.DeviceDisplayName);
                row.setTag(m_LiveDeviceHolder);
            } else {
                m_LiveDeviceHolder = (LiveDeviceHolder) row.getTag();
            }

            // The text comes from m_DevicesNames by position, not from the adapter's own list.
            m_LiveDeviceHolder.displayName.setText(m_DevicesNames[position]);

            // A new listener is set on each bind and captures this row's position, so a tap opens
            // that device.
            m_LiveDeviceHolder.displayName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startViewing(position);
                }
            });

            return row;
        }

        protected class LiveDeviceHolder {
            TextView displayName;
        }
    }

}
