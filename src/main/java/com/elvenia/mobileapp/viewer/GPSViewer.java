/*
 * Shows one marker on a Google map at a camera position, starting from the latitude, longitude and
 * name in the launching intent and moving it whenever GPSManager posts message 70 to this
 * activity's Handler. putPoint stores the point in fields and redraws on the UI thread, so it can
 * be called before the map exists, and onMapReady then draws whatever point is stored. The handler
 * is attached in onCreate and onResume and detached in onPause. If the activity is paused without
 * a deliberate exit, a countdown of mViewMain.m_iTimeoutInSec seconds sends message 600 to the
 * viewer handler and finishes the activity.
 */
package com.elvenia.mobileapp.viewer;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.ApplicationObserver;
import com.elvenia.mobileapp.application.mViewMain;
import com.elvenia.mobileapp.lib.streaming.GPSManager;

public class GPSViewer extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback {
    private final static String TAG = "GPSViewer";
    static {
        // Runs once when the class loads, before any layout of this activity is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
	GPSManager m_GPSManager = null;
	GoogleMap m_MapView = null;
	
    /**
     * Set wherever the user leaves on purpose (home, back, Live, gallery), so onPause skips the
     * inactivity timeout; onResume clears it.
     */
    private boolean m_bCloseApp = false;
    private CountDownTimer m_TimoutTimer = null;

    private ImageButton m_LiveButton = null;
    private ImageButton m_SnapGalleryButton = null;
    private ImageButton m_GPSButton = null;
    
    private double m_dLatitude = 0;
    private double m_dLongitude = 0;
    private String m_CameraName = "";
	
    /**
     * Only message 70 does anything; it pulls the latest point from GPSManager.
     */
    private final Handler m_Handler = new Handler() {
		@Override
    	public void handleMessage(Message msg) {
	    	switch (msg.what) {
	    		case 70: // new GPS point available
	    			getNewCoordinates();
	    			break;
	    	}
    	}
    };

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		m_GPSManager = GPSManager.getInstance();
		if (m_GPSManager != null)
			m_GPSManager.setHandler(m_Handler);

		Intent intent = getIntent();
		// A missing extra gives 0, so the map would show latitude 0, longitude 0.
		m_dLatitude = intent.getDoubleExtra("dLatitude", 0);
		m_dLongitude = intent.getDoubleExtra("dLongitude", 0);
		// getStringExtra returns null when the extra is absent, and that null becomes the marker
		// title.
		m_CameraName = intent.getStringExtra("CameraName");

		setupUI();

	}
	
	/**
	 * Called from onCreate and again on every configuration change, so views and button fields are
	 * rebuilt each time.
	 */
	public void setupUI()
	{
		this.setContentView(R.layout.gpsviewer);
		//mapview in fragment
		
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("Maps");

		MapFragment mf = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapview));
		// The map arrives later through onMapReady; until then m_MapView stays null and putPoint
		// only stores coordinates.
		mf.getMapAsync(this);
		
		m_LiveButton = (ImageButton) findViewById(R.id.LiveButton);
        m_SnapGalleryButton = (ImageButton) findViewById(R.id.SnapGalleryButton);
        m_GPSButton = (ImageButton) findViewById(R.id.GPSButton);
        
        m_LiveButton.setOnClickListener(this);
        m_SnapGalleryButton.setOnClickListener(this);
        m_GPSButton.setOnClickListener(this);
        
        // The int overload takes 0 to 255, so 80 leaves the GPS button at about 31 percent
        // opacity.
        m_GPSButton.setAlpha(80);
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		m_MapView = map;
		// Draws the stored point, which a GPS message may already have replaced before the map was
		// ready.
		putPoint(m_dLatitude, m_dLongitude, m_CameraName, m_CameraName);		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// On first start the map is usually not ready, so this only stores the point; on a restart
		// it redraws it.
		putPoint(m_dLatitude, m_dLongitude, m_CameraName, m_CameraName);
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_TimoutTimer != null) {
            m_TimoutTimer.cancel();
        }
        m_TimoutTimer = null;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
        FragmentManager fm = getFragmentManager();
        MapFragment map_frag = (MapFragment) getFragmentManager().findFragmentById(R.id.mapview);
                
        if ( map_frag != null) {
        	FragmentTransaction ft = fm.beginTransaction();
        	ft.remove(map_frag);
        	ft.commit();
        	// Runs the removal immediately, so the old fragment is gone before setupUI inflates a
        	// layout declaring a map fragment with the same id.
        	fm.executePendingTransactions();
        }
        
        setupUI();  // must be called to setup new UI elements
        putPoint(m_dLatitude, m_dLongitude, m_CameraName, m_CameraName);
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	m_bCloseApp = true;
                finish();
                break;
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }
	
	@Override
	public void onClick(View v) {
	    switch(v.getId()) {
            case R.id.LiveButton:
            	m_bCloseApp = true;
	        	finish();
	        	break;            
            case R.id.SnapGalleryButton:
            	{
            	m_bCloseApp = true;
		        Intent gallery_intent = new Intent(this, SnapshotViewer.class);
		        startActivity(gallery_intent);
	        	// Finishing after the start keeps this map viewer off the back stack.
	        	finish();
            	}
	        	break;
	    }					
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		m_bCloseApp = false;
        if (m_TimoutTimer != null) {
            m_TimoutTimer.cancel();
        }
        // Returning to the activity cancels any running timeout.
        m_TimoutTimer = null;
		if (m_GPSManager != null)
			m_GPSManager.setHandler(m_Handler);
	}

	@Override
	protected void onPause() {
		m_GPSManager.resetHandler();
		// Drops queued updates so no redraw happens while paused.
		m_Handler.removeMessages(70);
		super.onPause();
		if(!m_bCloseApp) {
			// close application after timeout value, if no activity ...
			m_bCloseApp = true;
			// A timeout of zero or less disables automatic closing.
			if (mViewMain.m_iTimeoutInSec > 0) {
				// close app after timeout value ...
				setResult(600);
	
				Toast.makeText(this, "m-View mobile application will close after " + mViewMain.m_iTimeoutInSec + " seconds.",
						Toast.LENGTH_SHORT).show();
				// With a 30 second timeout this counts 30000 ms in 1000 ms ticks; the ticks do
				// nothing.
				m_TimoutTimer = new CountDownTimer(mViewMain.m_iTimeoutInSec * 1000, 1000) {
					public void onTick(long millisUntilFinished) {
						
					}
	
					public void onFinish() {
						Handler handler = ApplicationObserver.getInstance().getAndroidViewerHandler();
						if(handler != null)
						{
							Message msg = handler.obtainMessage(600);
							handler.sendMessage(msg);
						}
						finish();
					}
				}.start();
			}
		}
	}

	/**
	 * The id argument is not read. The Runnable reads the fields, not the arguments, so it draws
	 * the latest stored point. clear() leaves only this marker, and zoom 14 recenters on it.
	 */
	public void putPoint(double latitude, double longitude, String name, String id)
	{
		m_dLatitude = latitude;
		m_dLongitude = longitude;
		m_CameraName = name;

	    runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	    		LatLng new_point = new LatLng(m_dLatitude, m_dLongitude);
	            if (m_MapView != null)
	            {
	            	m_MapView.clear();
	            	
	            	m_MapView.addMarker(new MarkerOptions()
	        			.position(new_point)
	        			.title(m_CameraName)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.logo)));
	        		m_MapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new_point, 14));
	            }
	        }
		});
	}
	
	public void getNewCoordinates()
	{
		// Called from the handler when message 70 arrives; putPoint repeats the field assignments.
		m_dLatitude = m_GPSManager.getCurrentLatitude();
		m_dLongitude = m_GPSManager.getCurrentLongtitude();
		m_CameraName = m_GPSManager.getCameraName();
		putPoint(m_dLatitude, m_dLongitude, m_CameraName, m_CameraName);
	}

	@Override    
	public void onBackPressed() {
		super.onBackPressed();
    	// Sets the flag that keeps onPause from starting the timeout.
    	m_bCloseApp = true;
		finish();
	}

}
