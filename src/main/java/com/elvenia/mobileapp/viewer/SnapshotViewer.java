/*
 * Shows the snapshots from SnapshotManager as a grid of thumbnails and opens SnapshotSingleView
 * for a tapped one. The grid is rebuilt on each resume and on configuration changes. Snapshots
 * that arrive while the screen is visible are added through m_Handler. m_bCloseApp separates
 * navigation inside the app from the user leaving it: onPause starts a countdown only when the
 * flag is false. When the countdown ends, the app's viewer handler is sent a termination message
 * and this screen finishes.
 */
package com.elvenia.mobileapp.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.ApplicationObserver;
import com.elvenia.mobileapp.application.mViewMain;
import com.elvenia.mobileapp.lib.ImageAdapter;
import com.elvenia.mobileapp.lib.streaming.SnapshotManager;

public class SnapshotViewer extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	static {
	    // Lets AppCompat widgets load vector drawables from resources. It is set once, when the
	    // class loads.
	    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	private static final String TAG = "SnapshotViewer";
	private GridView m_Gallery = null;
	private ImageAdapter m_ImageAdapter = null;
	private SnapshotManager m_SnapshotManager = null;
	private int m_GalleryItemBackground = 0;
	private int m_iThumbnailWidth = 80;
	private int m_iThumbnailHeight = 60;
	private int m_iSnapshotNum = 0;
	private float m_fDensity = 0;
    private boolean m_bCloseApp = false;
    private CountDownTimer m_TimoutTimer = null;

    private ImageButton m_LiveButton = null;
    private ImageButton m_SnapGalleryButton = null;
    private ImageButton m_GPSButton = null;
    private final Handler m_Handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// a new snapshot is available
			case 53: {
				m_iSnapshotNum = m_SnapshotManager.getNumOfSnapshot();
				byte[] image = m_SnapshotManager.getSnapshot(0);
				if (image != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0,
							image.length);
					if (bitmap != null) {
						m_ImageAdapter.addThumbnail(bitmap);
					}
				}
			}
				break;

            // timeout
            case 600:{
                // Setting the flag first stops the onPause triggered by finish() from starting
                // another countdown.
                m_bCloseApp = true;
                Handler viewerHandler = ApplicationObserver.getInstance().getAndroidViewerHandler();
                if (viewerHandler!=null) { //Now signal the viewer for termination
                    Message viewerMsg = viewerHandler.obtainMessage(600);
                    viewerHandler.sendMessage(viewerMsg);

                }
                finish();

            }
                break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		m_SnapshotManager = SnapshotManager.getInstance();
		// Registers with ApplicationObserver so other parts of the app can reach this gallery's
		// handler.
		ApplicationObserver.getInstance().setSnapshotGalleryHandler(m_Handler);
	    setupUI();
	}
		
	private void setupUI() {
		setContentView(R.layout.gallery);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_top);
	    setSupportActionBar(mToolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP);
	    actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("SnapShot Gallery");
		
		//Get screen dimension
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
	    int height = size.y;
		
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    m_fDensity = getResources().getDisplayMetrics().density;
		m_Gallery = (GridView)findViewById(R.id.Gallery);
		// Sizes thumbnails at a 4:3 ratio from the screen height. For a 1080x1920 portrait screen,
		// height is 240, width is 320 and there are 3 columns. For 1920x1080 landscape, height is
		// 216, width is 288, and (1920-80)/288 gives 6 columns.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			//calculate to make full screen
			m_iThumbnailHeight  = height/8;
			m_iThumbnailWidth  = m_iThumbnailHeight*4/3;
			int iNumCol = width/m_iThumbnailWidth;
			m_Gallery.setNumColumns(iNumCol);
			
		}
		else{
			//calculate to make full screen
			m_iThumbnailHeight  = height/5;
			m_iThumbnailWidth  = m_iThumbnailHeight*4/3;
			int iNumCol = (width-80)/m_iThumbnailWidth;
			m_Gallery.setNumColumns(iNumCol);
		}
		m_Gallery.setHorizontalSpacing(3);
		m_Gallery.setVerticalSpacing(3);
		// A new adapter starts empty, so after each setupUI the grid must be refilled with
		// fillupGallery.
		m_ImageAdapter = new ImageAdapter(this);
		m_ImageAdapter.setThumbnailSize(m_iThumbnailWidth, m_iThumbnailHeight);
        m_Gallery.setAdapter(m_ImageAdapter);
        m_Gallery.setOnItemClickListener(this);
        
		TypedArray typeArray = obtainStyledAttributes(R.styleable.SnapshotGallery);
		m_GalleryItemBackground = typeArray.getResourceId(0, 0);
		typeArray.recycle();
		
		// Setup buttons:
        m_LiveButton = (ImageButton)findViewById(R.id.LiveButton);
        m_SnapGalleryButton = (ImageButton)findViewById(R.id.SnapGalleryButton);
        m_GPSButton = (ImageButton)findViewById(R.id.GPSButton);
        m_LiveButton.setOnClickListener(this);
        m_SnapGalleryButton.setOnClickListener(this);
        // The GPS button gets a listener only when the camera reports GPS; otherwise it is shown
        // deactivated and taps do nothing.
        if (m_SnapshotManager.getCameraGPS()){
            m_GPSButton.setOnClickListener(this);
        } else {
            m_GPSButton.setActivated(false);
        }


        // Dims the gallery's own button using ImageView's integer alpha, which runs from 0 to 255.
        m_SnapGalleryButton.setAlpha(80);

	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // Returning here from the single view or another screen clears the flag so the next pause
        // can start the countdown again.
        m_bCloseApp = false;
        if(m_ImageAdapter != null)  
        	m_ImageAdapter.notifyDataSetChanged();    
        m_SnapshotManager.setHandler(m_Handler);
        // onPause cleared all thumbnails, so refilling here does not duplicate entries. The
        // manager handler is set first so later snapshots arrive as messages.
        fillupGallery();
        if(m_TimoutTimer!= null){
        	m_TimoutTimer.cancel();
        }
        m_TimoutTimer = null;
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        if(m_TimoutTimer!= null){
        	m_TimoutTimer.cancel();
        }
        m_TimoutTimer = null;
	}

    @Override
    protected void onPause() {
    	// Detaches from the manager and drops queued new-snapshot messages so no thumbnail is
    	// added after the grid is cleared.
    	m_SnapshotManager.resetHandler();
		m_Handler.removeMessages(53);
		clearSnapshots();
        super.onPause();
        // Runs only when the pause was not caused by in-app navigation. The flag is then set so
        // another pause before the next resume does not start a second timer.
        if(! m_bCloseApp){
	        m_bCloseApp = true;
	        if ( mViewMain.m_iTimeoutInSec > 0){
	            setResult(600);
	            String message = "m-View mobile application will close after "+mViewMain.m_iTimeoutInSec+" seconds.";
	            Toast.makeText(this, message, Toast.LENGTH_SHORT ).show();
	            // For example, a timeout of 30 gives 30000 ms with 1000 ms ticks. onResume cancels
	            // the timer if the user returns first.
	            m_TimoutTimer =  new CountDownTimer(mViewMain.m_iTimeoutInSec*1000, 1000) {

	                public void onTick(long millisUntilFinished) {
	                    // nothing to do on each tick
	                }

	                public void onFinish() {
	                    Handler viewerHandler = ApplicationObserver.getInstance().getAndroidViewerHandler();
	                    if (viewerHandler!=null) { //Now signal the viewer for termination
	                        Message viewerMsg = viewerHandler.obtainMessage(600);
	                        viewerHandler.sendMessage(viewerMsg);

	                    }
	                    finish();
	                }
	            }.start();
	        }
        }
    }
	
    @Override
    protected void onStop() {
    	super.onStop();
    }
	    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// This is called when the Home (Up) button is pressed
				// in the action bar.
				m_bCloseApp = true;
				finish();
				break;

			default:
				break;
		}// switch
		// Every item is reported as handled, including unknown ones.
		return true;
	}// onOption
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.GPSButton:
			// Without camera GPS this case has no break and falls through to the Live branch, so
			// the gallery closes.
			if (m_SnapshotManager.getCameraGPS()){
				m_bCloseApp = true;
				Intent gps_intent = new Intent(this, GPSViewer.class);
				startActivity(gps_intent);
				finish();
				break;
			}
		case R.id.LiveButton:
			m_bCloseApp = true;
			finish();
			break;
		}
	}
	
	public void fillupGallery(){
			m_iSnapshotNum = m_SnapshotManager.getNumOfSnapshot();
			// Walks from the highest index down to 0, skipping entries that are null or fail to
			// decode. With zero snapshots only the toast is shown.
			for(int i=m_iSnapshotNum-1; i>=0 ;i--){
				byte[] image = m_SnapshotManager.getSnapshot(i);
				if (image != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0,
							image.length);
					if (bitmap != null) {
						m_ImageAdapter.addThumbnail(bitmap);
					}
				}
			}
			if(m_iSnapshotNum <=0 ){
				Toast.makeText(this,"Creating snapshot.", Toast.LENGTH_SHORT ).show();
			}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // setupUI recomputes the column count and makes a new adapter, so the gallery must be
        // refilled.
        setupUI();
        fillupGallery();
	}
	    
	/**
	 * These fields are overwritten the next time setupUI runs.
	 */
	public void setupSnapshotSize(int witdth, int height, float density){
		m_iThumbnailWidth = witdth;
		m_iThumbnailHeight = height;
		m_fDensity = density;
	}
	
	public void clearSnapshots(){
		m_ImageAdapter.clearThumbnails();
	}
	
    public void showSnapshotView(int iIndex){
		// m_iSnapshotNum is the count from the last fill or new-snapshot message. The flag keeps
		// the pause caused by opening the single view from starting the timeout.
		if(iIndex < m_iSnapshotNum){
	        m_bCloseApp = true;
			Intent viewing_intent = new Intent(this, SnapshotSingleView.class);
			// Uses the "SnapshotId" key that SnapshotSingleView reads in onCreate.
			viewing_intent.putExtra("SnapshotId", iIndex);
			startActivity(viewing_intent);
		}
		else
		{
			Toast.makeText(this, "Error: Snapshot nr. "+iIndex+" does not exist", Toast.LENGTH_SHORT ).show();
		}
    }
    	    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        m_bCloseApp = true;
        finish();
    }

	@Override
	public void onItemClick(AdapterView parent, View v,
			int position, long id) {
			// The grid position is passed directly as the snapshot index.
			showSnapshotView(position);
	}

}
