/*
 * The launcher screen, which logs the user in and opens the app's other screens. On create it
 * applies the server and account setting defaults and publishes its handler through
 * ApplicationObserver. It then starts a login through CheckUserAccount, whose outcome arrives at
 * m_Handler as a message code. Success marks the user logged in and fetches categories and camera
 * settings; failure shows a status. A close message, or result 600 from the live camera list, ends
 * the activity. onRestart retries a login that has not yet succeeded, and onDestroy releases the
 * checker and withdraws the handler.
 */
package com.elvenia.mobileapp.application;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.WebAPI;
import com.elvenia.mobileapp.phonecam.DjiDroneBroadcasterActivity;
import com.elvenia.mobileapp.phonecam.ProfileSettings;
import com.elvenia.mobileapp.lib.WebService;
import com.elvenia.mobileapp.wirelesscam.WifiCamSettings;
import com.elvenia.mobileapp.viewer.LiveCameras;

/**
 * The launcher: logs the user in to the server and opens each part of the app.
 */
public class mViewMain extends AppCompatActivity implements View.OnClickListener {

	/** Seconds after which a viewing screen sent to the background closes the app; 0 = never. */
	public static int m_iTimeoutInSec = 0;
	/** Debug: the Pro camera path keeps its encryption test files on external storage. */
	public static boolean TEST_ENCRYPTION = false;

	/**
	 * Request code that lets onActivityResult pick out the live camera list's result.
	 */
	private static final int LIVE_CAMERAS_REQUEST = 1;

	private CheckUserAccount m_CheckUserAccount;
	private TextView m_StatusText;
	/**
	 * Set only by a success message and never reset here, so once it is true, onRestart no longer
	 * logs in.
	 */
	private boolean m_bLoggedIn = false;

	/**
	 * Created without a looper, so it binds to the looper of the thread that builds the activity.
	 * Results from CheckUserAccount arrive here, as do messages from other screens through
	 * ApplicationObserver.
	 */
	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Either success means the login is done: the status line shows the stored user name,
			// then the same checker fetches categories and camera settings.
			case CheckUserAccount.USER_CREDENTIAL_SUCCESS:
			case CheckUserAccount.TANDCACCEPT_SUCCESS:
				m_bLoggedIn = true;
				m_StatusText.setText(getString(R.string.main_logged_in,
						PreferenceManager.getDefaultSharedPreferences(mViewMain.this).getString("username_pref", "")));
				m_CheckUserAccount.getCategories();
				m_CheckUserAccount.GetUserCamSettings(true);
				break;
			case CheckUserAccount.CONNECTION_FAILED:
				showStatus("Failed to connect to server. Please check your server settings or your network connection.");
				break;
			case CheckUserAccount.USER_CREDENTIAL_FAILED:
				showStatus("Password is wrong");
				break;
			case CheckUserAccount.GETTANDC_FAILED:
				showStatus("Failed to get Term and Condition from server.");
				break;
			case CheckUserAccount.TANDCACCEPT_FAILED:
				showStatus("Login failed as Term and Condition hasn't been agreed.");
				break;
			case CheckUserAccount.CLOSE_ACTIVITY:
			// Code 600 ends the activity, just as result 600 from the live camera list does in
			// onActivityResult.
			case 600:
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// With readAgain false, the XML defaults are applied only if they were never applied
		// before, so values the user has changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.server_settings, false);
		PreferenceManager.setDefaultValues(this, R.xml.account_settings, false);
		m_StatusText = (TextView) findViewById(R.id.MainStatusText);
		for (int id : new int[] { R.id.MainSettingsButton, R.id.MainWifiCamSettingsButton, R.id.MainPhoneCamButton, R.id.MainBodycamButton, R.id.MainDroneButton, R.id.MainDroneSettingsButton, R.id.MainLiveButton })
			findViewById(id).setOnClickListener(this);
		// Published before the login starts, so other screens can post to this activity while it
		// lives.
		ApplicationObserver.getInstance().setmViewMobileHandler(m_Handler);
		// This must exist before login(), which calls checkCredential on it.
		m_CheckUserAccount = new CheckUserAccount(this, m_Handler);
		login();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Retries the login when returning to the screen, for example after the user has entered
		// credentials in Settings.
		if (!m_bLoggedIn)
			login();
	}

	@Override
	protected void onDestroy() {
		// The checker is cleaned and the shared handler cleared, so ApplicationObserver no longer
		// hands out this activity's handler.
		m_CheckUserAccount.clean();
		ApplicationObserver.getInstance().setmViewMobileHandler(null);
		super.onDestroy();
	}

	private void login() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty name or password stops here with a prompt, and no request is sent.
		if (prefs.getString("username_pref", "").isEmpty() || prefs.getString("password_pref", "").isEmpty()) {
			showStatus("Please enter username and password of your account!");
			return;
		}
		// webapi_pref, which is true when unset, picks which client loads the server settings
		// before the credential check.
		if (prefs.getBoolean("webapi_pref", true))
			WebAPI.getInstance().loadSettings(getApplicationContext());
		else
			WebService.getInstance().loadSettings(getApplicationContext());
		// The result comes back asynchronously to m_Handler, not as a return value.
		m_CheckUserAccount.checkCredential();
	}

	private void showStatus(String text) {
		m_StatusText.setText(text);
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.MainLiveButton:
			startActivityForResult(new Intent(this, LiveCameras.class), LIVE_CAMERAS_REQUEST);
			break;
		case R.id.MainSettingsButton:
			startActivity(new Intent(this, Settings.class));
			break;
		case R.id.MainWifiCamSettingsButton:
			startActivity(new Intent(this, WifiCamSettings.class));
			break;
		case R.id.MainPhoneCamButton:
			startActivity(new Intent(this, mViewOnPhoneCam.class));
			break;
		case R.id.MainBodycamButton:
			startActivity(new Intent(this, ExternalCamDiscovery.class));
			break;
		case R.id.MainDroneButton:
			startActivity(new Intent(this, DjiDroneBroadcasterActivity.class));
			break;
		case R.id.MainDroneSettingsButton:
			// Opens the profile settings directly at the drone broadcast fragment by naming it in
			// EXTRA_SHOW_FRAGMENT.
			startActivity(new Intent(this, ProfileSettings.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
					ProfileSettings.DjiBroadcastSettings.class.getName()));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result 600 from the live camera list closes the launcher; any other result or
		// request leaves it open.
		if (requestCode == LIVE_CAMERAS_REQUEST && resultCode == 600)
			finish();
	}
}
