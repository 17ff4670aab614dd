/*
 * Shows one snapshot full screen with pinch zoom, taken either from a file path or by index from
 * the shared SnapshotManager. onCreate picks the mode: m_iSnapshotId stays -1 only when a path
 * extra is given, and -1 then marks path mode everywhere else. showSnapshot loads and decodes the
 * bytes and, in index mode, records the new index. The TouchImageView posts swipe messages to
 * m_Handler to step between snapshots. When sharing is enabled, each shown image rebuilds the
 * share intent, which in index mode writes a temporary JPEG that is deleted on the next share or
 * in onDestroy.
 */
package com.elvenia.mobileapp.viewer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.streaming.SnapshotManager;
import com.elvenia.mobileapp.lib.ui.TouchImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

public class SnapshotSingleView extends Activity {
	public static final String EXTRA_SNAPSHOT_ID = "com.elvenia.SnapshotSingleView.extra.SNAPSHOT_ID";
    public static final String EXTRA_SNAPSHOT_PATH = "com.elvenia.SnapshotSingleView.extra.SNAPSHOT_PATH";
    // ---ShareActionProvider reference---
    private ShareActionProvider m_ShareActionProvider;
    public static final String EXTRA_SNAPSHOT_SHARABLE = "com.elvenia.SnapshotSingleView.extra.SNAPSHOT_SHARABLE";
    
	private SnapshotManager m_SnapshotManager = null;
    private TouchImageView m_TouchImageView = null;
    File mShareableFile;

	private CountDownTimer m_TimoutTimer= null;
    private static final String TAG = "SnapshotSingleView";
	private int m_iSnapshotId = -1;
	private int m_iMaxSnapshotNum = -1;
	private String m_sSnapshotPath = null;
	private boolean  m_SnapshotSharable = false;
	
	/**
	 * Receives messages from the TouchImageView once setHandler is called in onCreate. In path
	 * mode there is only one image, so all messages are ignored.
	 */
	private final Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		  	if(m_iSnapshotId == -1)
		  		return;
		   	switch (msg.what) {
		   	// show next snapshot
		   	case 72:
		   		// The new index is range-checked in showSnapshot, so stepping past either end
		   		// leaves the current image in place.
		   		showSnapshot(m_iSnapshotId+1);
		   		break;
		   		
		   	// show previous snapshot
		   	case 73:
		   		showSnapshot(m_iSnapshotId-1);
		   		break;
		   	}
		}
	};
    
    @Override
	public void  onCreate(Bundle icicle){
		super.onCreate(icicle);
		m_TouchImageView = new TouchImageView(this);
	    ActionBar actionBar = getActionBar();
	    
	    // Show the Up button in the action bar.
	    actionBar.setDisplayHomeAsUpEnabled(true);
	     
	    Intent intent = getIntent();
	    // An index extra wins over a path. With neither extra, the id becomes 0 so the view falls
	    // back to the first snapshot held by the manager.
	    m_iSnapshotId = intent.getIntExtra("SnapshotId", -1);
	    if(m_iSnapshotId == -1){
	    	m_sSnapshotPath = intent.getStringExtra("SnapshotPath");
	    	if(m_sSnapshotPath == null){	    		
	    		m_iSnapshotId = 0;
	    	}
	    	else{
	    		//Just for testing
	    		Log.e(TAG, "============== SnapshotSingleView onStart  " + m_sSnapshotPath);
	    	}
	    }
	    m_SnapshotSharable = intent.getBooleanExtra("SnapshotSharable", false);
	    // The manager is fetched only in index mode; path mode never touches m_SnapshotManager.
	    if(m_iSnapshotId != -1){
		    m_SnapshotManager = SnapshotManager.getInstance();
		    m_iMaxSnapshotNum = m_SnapshotManager.getNumOfSnapshot();
	    }
		// Runs before setContentView, so the first image is already set when the view is attached.
		setupUI();
        m_TouchImageView.setMaxZoom(4f);
	    m_TouchImageView.setHandler(m_Handler);
	    setContentView(m_TouchImageView);
	}
    
    @Override
    protected void onDestroy() {
    	// Detaches the handler so no swipe message reaches a destroyed activity, then releases the
    	// bitmap and removes any temporary share file.
    	m_TouchImageView.setHandler(null);
    	m_TouchImageView.setImageBitmap(null);
    	m_TouchImageView = null;
    	deleteSharableFile();
        super.onDestroy();
    }

	private void setupUI(){
	    showSnapshot(m_iSnapshotId);
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        if(m_TimoutTimer!= null){
        	m_TimoutTimer.cancel();
        }
        m_TimoutTimer = null;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Takes the index to show, not the current one. m_iSnapshotId changes only after the new image
     * decodes, so a failed load keeps the old index.
     */
    private void showSnapshot(int iSnapshotId){
    	byte[] image = null;
    	if(m_iSnapshotId == -1){
    	    RandomAccessFile f = null;
    	    try {
        	   	 Log.e(TAG, "============== access file " + m_sSnapshotPath);
	    		 f = new RandomAccessFile(m_sSnapshotPath, "r");
	    		 // Reads the whole file into one array. On any exception the stack trace is
	    		 // printed and image may stay null, so nothing is displayed.
	    		 image = new byte[(int)f.length()];
	    		 f.read(image);
	    	} catch (Exception e) {
				e.printStackTrace();
	    	} finally {
	    		if(f != null) {
	    			try {
	    				f.close();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
	    		}
	    	}
	    }
		else {
			// Re-reads the count on each call because the manager may gain snapshots while this
			// view is open. Valid indices are 0 to count-1.
			m_iMaxSnapshotNum = m_SnapshotManager.getNumOfSnapshot();
			if(iSnapshotId < m_iMaxSnapshotNum && iSnapshotId >= 0){
	    		image = m_SnapshotManager.getSnapshot(iSnapshotId);
	    	}
		}
    	
        if(image != null)
        {
        	Bitmap pic = BitmapFactory.decodeByteArray(image, 0,image.length);
        	if(pic != null){
        		m_TouchImageView.setImageBitmap(pic);
        		if(m_iSnapshotId != -1)
        		{
        			m_iSnapshotId = iSnapshotId;
        			// The number counts down from the index. With 5 snapshots, index 0 shows
        			// "Snapshot number 5" and index 4 shows "Snapshot number 1".
        			String message = "Snapshot number "+(m_iMaxSnapshotNum - iSnapshotId);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT ).show();
        		}
        		// The provider exists only after onCreateOptionsMenu, which runs after onCreate.
        		// The first display therefore skips this step, and the menu builds its own intent.
        		if(m_SnapshotSharable && m_ShareActionProvider != null)
        			m_ShareActionProvider.setShareIntent(createShareIntent());
        	}
        } 	
   }
    
	    @Override
	    public void onBackPressed() {
	        super.onBackPressed();
	        finish();
	    }

    /**
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
 	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupUI();
	}
 	
 	  
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean bRet = false;
    	// When sharing is off, no menu is inflated and false is returned, so neither share nor
    	// save is offered.
    	if(m_SnapshotSharable){
    		// Inflate menu resource file.
            getMenuInflater().inflate(R.menu.snapshot_view_menu, menu);
            // Locate MenuItem with ShareActionProvider
            MenuItem item = menu.findItem(R.id.snap_share);
            // Fetch and store ShareActionProvider
            m_ShareActionProvider = (ShareActionProvider) item.getActionProvider();
            // Set history different from the default share history file.
            m_ShareActionProvider.setShareHistoryFileName("share_history.xml");
            // Set the share intent of the share action provider.
            m_ShareActionProvider.setShareIntent(createShareIntent());
            bRet = true;
    	}
        return bRet;
    }
 
    /**
     * Deletion failures are caught here so they never escape into onDestroy or createShareIntent.
     */
    private void deleteSharableFile(){
    	if (mShareableFile != null) {
            try {
                // If we were unable to delete it, throw an exception.
                if (!mShareableFile.delete()) {
                    throw new RuntimeException(
                            "Unable to delete the file.");
                }
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append("Error: ");
                sb.append(e.getMessage());
                sb.append("\nStack trace: ");
                sb.append(Log.getStackTraceString(e));
            }
        }
    }
    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
 
        Uri uri;
        // For each shared instance, create a new file
        deleteSharableFile();
        if(m_iSnapshotId == -1 ){
        	if(m_sSnapshotPath != null) {
        		Log.e(TAG, "============== createShareIntent  " + m_sSnapshotPath);
            	uri = Uri.fromFile(new File(m_sSnapshotPath));
        	}
        	else{
        		// With no path, the intent is returned without an EXTRA_STREAM.
        		return shareIntent;
        	}
        }
        else{
        	Log.e(TAG, "== createShareIntent  " + m_iSnapshotId);
	       	byte[] image = m_SnapshotManager.getSnapshot(m_iSnapshotId);
	       	// For example, account "cam1" at index 2 gives "cam1_snapshot_2.jpg". Write errors are
	       	// only printed, so the URI is still attached even if the file is incomplete.
	       	String name = m_SnapshotManager.getCurrentViewAccount()+"_snapshot_" +m_iSnapshotId + ".jpg";
	        mShareableFile = new File("/sdcard/mviewRecording/" + "/" + name);
	        FileOutputStream fileOut = null;
	        try {
		        	fileOut = new FileOutputStream(mShareableFile);
		        	fileOut.write(image);
			} catch (FileNotFoundException e) {
					e.printStackTrace();
			} catch (IOException e) {
					e.printStackTrace();
			} finally {
					if(fileOut != null) {
						try {
							fileOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
			}
	        uri = Uri.fromFile(mShareableFile);
        }
        if (uri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        return shareIntent;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case android.R.id.home:
    			finish();
    			return true;
    		case R.id.snap_save:{
	    		// In path mode the image already exists on disk, so saving only reports where it
	    		// is.
	    		if(m_iSnapshotId == -1 && m_sSnapshotPath != null){
	    	    	Toast.makeText(this,"Save snapshot into "+m_sSnapshotPath, Toast.LENGTH_SHORT ).show();
	    			return true;
	    		}
	    	    Date date = new Date();
	    	    String accountName = m_SnapshotManager.getCurrentViewAccount();
	    	    // Uses the same countdown numbering as the toast in showSnapshot. The file name
	    	    // also includes the account and the current date formatted by
	    	    // MviewConstant.g_DateFormater.
	    	    int num = m_iMaxSnapshotNum - m_iSnapshotId;
	    	    String dateString  = MviewConstant.g_DateFormater.format(date);
	    	    String filename = "/sdcard/mviewRecording/"+accountName+"_Snapshot_"+num+"_" +dateString+".jpg";
	    	    File path = new File(filename);
	    	    BufferedOutputStream output = null;
	    	    boolean bWritten = false;
	    		 try {
	    			 output = new BufferedOutputStream(new FileOutputStream(path));
	    			 byte[] image = m_SnapshotManager.getSnapshot(m_iSnapshotId);
	    			 output.write(image, 0, image.length);
	    			 bWritten = true;
	    			 
	    		 } catch (IOException e) {
	    			 e.printStackTrace();
	    		 } finally 
	    		 {
	    			 if(output != null)
	    			 {
	    				 try {
	    					// close the output stream
	    					 output.close();
	    					 // The success toast appears only if the write finished and the stream
	    					 // then closed without error.
	    					 if(bWritten)
	    						 Toast.makeText(this,"Save snapshot into "+filename, Toast.LENGTH_SHORT ).show();
	    				 } catch (IOException e) {
	    					e.printStackTrace();
	    				 }
	    			 }
	    		 }
    		}
	    		break;
    		default:
    			break;
    	}
    	
        // The save branch breaks out to here, so the item is also passed to the framework.
        return super.onOptionsItemSelected(item);
    }

}
