/*
 * Shows the phone-camera launcher, with three image buttons that open the broadcaster, local
 * recording and recordings-upload screens. An action-bar menu leads to the settings screens and to
 * an upload status view. onCreate first requests runtime permissions on Android 6.0 and later and
 * keeps the screen on. It then inflates the layout, makes this activity the click listener of the
 * buttons and installs the toolbar as the action bar. onClick and onOptionsItemSelected only build
 * intents and start activities.
 */
package com.elvenia.mobileapp.application;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.phonecam.AndroidBroadcaster;
import com.elvenia.mobileapp.phonecam.AndroidLocalRecService;
import com.elvenia.mobileapp.phonecam.AndroidUploadService;
import com.elvenia.mobileapp.phonecam.OnPhoneRecordings;
import com.elvenia.mobileapp.phonecam.ProfileSettings;
import com.elvenia.mobileapp.phonecam.RecordingSettings;

public class mViewOnPhoneCam extends AppCompatActivity implements View.OnClickListener {

	private static final String TAG = "mViewOnPhoneCam";

	private ImageButton m_LocalRecButton = null;
	private ImageButton m_BroadcasterButton = null;
	private ImageButton m_UploadButton = null;

	static {
		// Runs once when the class loads, before any onCreate, so AppCompat can inflate vector
		// drawables from resources on older platforms.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runtime permissions exist only from Android 6.0 on; requestPermissions returns at once,
		// so the screen keeps loading without waiting for the answer, and request code 1 labels
		// the result.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.VIBRATE,
					Manifest.permission.INTERNET,
							Manifest.permission.ACCESS_WIFI_STATE,
					Manifest.permission.WAKE_LOCK,
					Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
		}
		
		//keeps the screen from sleeping when app is running 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The layout must contain the three button ids and toolbar_top, since the findViewById
		// results are used without null checks.
		setContentView(R.layout.onphonecam_launcher);

		m_LocalRecButton = (ImageButton) findViewById(R.id.MainLocalRecButton);
		m_BroadcasterButton = (ImageButton) findViewById(R.id.MainBroadcasterButton);
		m_UploadButton = (ImageButton) findViewById(R.id.MainUploadButton);

		m_LocalRecButton.setOnClickListener(this);
		m_BroadcasterButton.setOnClickListener(this);
		m_UploadButton.setOnClickListener(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
		// Must come before getSupportActionBar, which returns null until a toolbar is installed.
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		// Shows the up arrow, which arrives in onOptionsItemSelected as android.R.id.home and
		// closes this screen.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("Phone Camera");

	}

	@Override
	public void onStart(){
		super.onStart();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar
		getMenuInflater().inflate(R.menu.onphone_launcher_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item reports true, and unknown items return whatever the superclass
		// decides.
		boolean itemSelected = true;

		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.BroadcastSettings:
				setBroadcastSettings();
				break;
			case R.id.ChatSettings:
				setChatSettings();
				break;
			case R.id.OnphoneUploadStatus: {
				// Launched with startActivity and the boolean extra UploadStatusCheck set to true.
				Intent upload_intent = new Intent(mViewOnPhoneCam.this, AndroidUploadService.class);
				upload_intent.putExtra("UploadStatusCheck", true);
				startActivity(upload_intent);
				break;
			}
			case R.id.RecordingSettings:
				setRecSettings();
				break;
			default:
				itemSelected = super.onOptionsItemSelected(item);
		}

		return itemSelected;
	}

	//Open ProfileSettings
	public void setBroadcastSettings(){
		Intent intent = new Intent(this, ProfileSettings.class);
		// Opens straight into this fragment with no header list; the target activity's
		// isValidFragment must accept this class name.
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ProfileSettings.GeneralSettings.class.getName());
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		startActivity(intent);
	}

	//Opens ChatSettings
	public void setChatSettings(){
		Intent intent = new Intent(this, ChatSettings.class);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ChatSettings.ChatViewSettings.class.getName());
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		startActivity(intent);
	}

	//Opens RecordingSettings
	public void setRecSettings(){
		Intent intent = new Intent(this, RecordingSettings.class);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, RecordingSettings.RecSettings.class.getName());
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, false);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// A view id that matches no case leaves intent null and starts nothing.
		switch (v.getId()) {
		case R.id.MainBroadcasterButton:
			intent = new Intent(this, AndroidBroadcaster.class);
			startActivity(intent);
			break;

		case R.id.MainLocalRecButton:
			intent = new Intent(this, AndroidLocalRecService.class);
			startActivity(intent);
			break;

		case R.id.MainUploadButton:
			intent = new Intent(this, OnPhoneRecordings.class);
			startActivity(intent);
			break;

		default:
			// nothing
			break;
		}

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

}
