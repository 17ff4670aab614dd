/*
 * Base Android activity for a live broadcaster screen. It builds the layout with a texture
 * preview, snapshot, chat and recording buttons, a zoom slider and a snapshot gallery. A raw NV21
 * frame arrives through a subscription, is JPEG-encoded on a background task and stored
 * newest-first in a vector; then a thumbnail is shown and geo data may be posted. On leaving,
 * updateMetaData steps through the server recordings, showing one details dialog per recording
 * whose buttons call back into it, and finishes the activity when none remain. Snapshot capture
 * depends on m_JPEGFrameBuffer, the video size and mSnapshotSubscription being set before frames
 * are delivered.
 */
package com.elvenia.mobileapp.phonecam;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.YuvImage;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.ImageAdapter;
import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.WebAPI;
import com.elvenia.mobileapp.lib.WebService;
import com.elvenia.mobileapp.lib.broadcaster.IBroadcaster;
import com.elvenia.mobileapp.lib.broadcaster.Model.ServerRecording;
import com.elvenia.mobileapp.lib.codec.AMREncoder;
import com.elvenia.mobileapp.lib.codec.H264Encoder;
import com.elvenia.mobileapp.lib.codec.JPEGEncoder;
import com.elvenia.mobileapp.lib.ui.VerticalSeekBar;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;
import com.elvenia.mobileapp.phonecam.chat.ChatWindow;
import com.elvenia.mobileapp.phonecam.chat.CustomChatAdapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import rx.Subscription;
import rx.functions.Action1;

public abstract class AbstractBroadcasterActivity extends Activity implements
        TextureView.SurfaceTextureListener,
        View.OnClickListener,
        View.OnTouchListener,
        AdapterView.OnItemClickListener,
        SeekBar.OnSeekBarChangeListener,
        ChatWindow.OnChatMessageListener {

    private static final String TAG = AbstractBroadcasterActivity.class.getSimpleName();
    /**
     * Captured once when the class is first loaded and shared by every instance, not reset per
     * activity.
     */
    public static long gSystemTime = System.currentTimeMillis();
    public boolean m_bSurfaceCreated = false;

    public int m_iBroadcastingMode = 0;
    public boolean m_bMuteAudio = false;
    public boolean m_bUseDefaultRecName = false;
    public String m_sDefaultRecName = "";
    public boolean m_bIsChatOn = false;
    public ServerRecording m_ServerRec = null;

    protected YuvImage m_YUVImage = null;
    protected byte[] m_JPEGFrameBuffer = null;
    /**
     * Together with m_bSendingSnapshot this gates capture: a frame is taken only while
     * m_bTakeSnapshot is set and no encoding is in progress, and JPEGEncodingTask clears both
     * flags when it finishes.
     */
    protected boolean m_bTakeSnapshot = false;
    protected boolean m_bSendingSnapshot = false;
    protected int m_iVideoWidth = 0;
    protected int m_iVideoHeight = 0;
    /**
     * Holds encoded JPEG bytes with the newest at index 0, because the encoding task always
     * inserts at the front; it starts with room for 10 and grows by 10.
     */
    protected Vector<byte[]> m_SnapshotVector = new Vector<>(10, 10);
    /**
     * Counts successful encodings and is the bound showSnapshotView checks indexes against.
     */
    protected int m_iSnapshotNum = 0;
    protected ImageAdapter m_ImageAdapter = null;
    protected int m_iThumbnailWidth = 120;
    protected int m_iThumbnailHeight = 80;
    protected boolean m_bCompassEnabled = false;
    protected Location m_LastLocation = null;

    protected int m_iDisplayWidth = 1280;
    protected int m_iDisplayHeight = 800;

    protected int m_iStatusHeight = 0;
    protected LayoutInflater m_LayoutInflater;
    protected boolean m_bUseGPS = false;
    protected boolean m_bZoomVisible = false;
    protected boolean m_bUseWebAPI;


    protected MenuItem m_BroadcasterStatus = null;
    protected MenuItem m_ViewerStatus = null;
    protected MenuItem m_AudioStatus = null;

    /**
     * Stays -1 until a snapshot is opened; saveSnapshot reads it as the vector index and adds one
     * for the file name.
     */
    protected int m_CurrSnapshotViewing = -1;

    protected android.widget.Button m_SnapshotButton = null;
    protected android.widget.Button m_ChatButton = null;
    protected android.widget.Button m_RecordingButton = null;

    protected int m_iNumFocusAreas = 0;
    protected VerticalSeekBar m_ZoomSeekBar = null;
    protected Button m_PlusButton = null;
    protected Button m_MinusButton = null;

    protected SurfaceHolder m_SurfaceHolder = null;

    protected SharedPreferences m_SharedPreferences = null;
    protected LocationManager m_LocationManager = null;

    protected SensorManager m_SensorManager = null;
    protected Sensor m_SensorAccelerometer = null;
    protected Sensor m_SensorMagnetometer = null;
    protected float[] m_GravityMatrix;
    protected float[] m_GeomagneticMatrix;

    protected int m_iCameraId = 0;
    protected int m_iVideoEnc = 2;
    protected int m_iAudioEnc = 1;
    protected int m_iProfileId = 0;
    protected int m_iVidFramerate = 10;
    protected int m_iVidBitrate = 192000;
    protected int m_iAudBitrate = 24000;
    protected int m_iAudSamplerate = 8000;
    protected int m_iNumVievers = 0;
    protected boolean m_bUseFrontCam = false;
    protected boolean m_bAutoRecord = false;
    protected String m_sUsername = "";

    protected int m_iMaxZoomValue = 0;
    protected boolean mIsZoomSupported = false;

    protected int m_iEncVidWidth = 320;
    protected int m_iEncVidHeight = 240;
    protected int m_ViewWidth = 320;
    protected int m_ViewHeight = 240;
    protected CountDownTimer m_ZoomTimoutTimer = null;

    protected H264Encoder m_VideoProcessing = H264Encoder.getInstance();
    protected AMREncoder m_AudioProcessing = AMREncoder.getInstance();
    protected boolean m_bVideoEncInit = false;
    protected boolean m_bAudioEncInit = false;
    protected boolean m_bServerRecording = false;
    protected boolean m_bServerRecordingStarted = false;
    protected boolean m_bOnStoppingActivity = false;

    protected GridView m_Gallery = null;
    protected int m_GalleryItemBackground = 0;
    protected int m_iCreateSurfaceTrial = 0;

    protected int m_ServerRecNum = 0;
    protected int m_ServerRecIdx = 0;
    /**
     * Formats recording start and end times as 24-hour hours:minutes:seconds for the recording
     * dialog title.
     */
    protected SimpleDateFormat m_PostFormater = new SimpleDateFormat("HH:mm:ss");

    protected CustomChatAdapter m_CustomChatAdapter = null;
    protected ProgressDialog m_ProgressDialog = null;

    protected boolean m_bShowQuickGuideChecked = false;
    protected CountDownTimer m_ReconnectTimer = null;
    protected int m_iReconnecting = 0;

    protected boolean m_bAudioEnabled = false;
    protected int m_iAutoReconnect = 0;
    protected boolean m_bChatEnabled = false;
    protected int m_SensorCount = 0;
    protected int m_iByteSent = 0;
    protected int m_iByteReceived = 0;

    protected int m_iFramerateInMilis = 99;
    private static final long GPS_UPDATE_TIME = 20000;
    private static final float GPS_MIN_DIS = 5.0f;
    protected RotationInfo m_RotationInfo = new RotationInfo();
    protected TextureView mVideoSurface = null;

    protected IBroadcaster mBroadcaster;
    protected Subscription mSnapshotSubscription = null;
    /**
     * Runs for each raw frame the subscription emits. It copies exactly m_JPEGFrameBuffer.length
     * bytes, so each frame must be at least that long or arraycopy throws. The sending flag is set
     * before encoding starts so that later frames are ignored until the task completes, and
     * unsubscribing afterwards limits each subscription to one snapshot.
     */
    protected Action1<byte[]> onSnapshotTakenAction = new Action1<byte[]>() {
        @Override
        public void call(byte[] snapshot) {
            if (m_bTakeSnapshot && !m_bSendingSnapshot) {
                System.arraycopy(snapshot, 0, m_JPEGFrameBuffer, 0, m_JPEGFrameBuffer.length);
                m_bSendingSnapshot = true;
                // Null strides make YuvImage assume unpadded rows derived from the width, so the
                // buffer must be tightly packed NV21 of m_iVideoWidth by m_iVideoHeight.
                m_YUVImage = new YuvImage(m_JPEGFrameBuffer, ImageFormat.NV21, m_iVideoWidth, m_iVideoHeight, null);
                new JPEGEncodingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mSnapshotSubscription.unsubscribe();
                mSnapshotSubscription = null;
            }
        }
    };

    /**
     * Scales the preview so the video keeps its aspect ratio inside the view. Example with a
     * 1280x800 view and 320x240 video: the ratio is 0.75 and 1280*0.75 = 960 is not below 800, so
     * the height limits: width 1066, height 800, xoff 107, yoff 0. With an 800x1280 view: 800*0.75
     * = 600 < 1280, so the size becomes 800x600, xoff 0 and yoff (1280-600)/4 = 170.
     */
    protected void adjustAspectRatio(int videoWidth, int videoHeight)  {
        int viewWidth = mVideoSurface.getWidth();
        int viewHeight = mVideoSurface.getHeight();
        double aspectRatio = (double)videoHeight / videoWidth;

        int newWidth, newHeight;
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            newWidth = viewWidth;
            newHeight = (int)(viewWidth * aspectRatio);
        } else {
            // limited by short height; restrict width
            newWidth = (int)(viewHeight / aspectRatio);
            newHeight = viewHeight;
        }
        int xoff = (viewWidth - newWidth) / 2;
        // Dividing the spare height by 4 rather than 2 places the image a quarter of the gap from
        // the top instead of centring it vertically.
        int yoff = (viewHeight - newHeight) / 4;

        Matrix txform = new Matrix();
        mVideoSurface.getTransform(txform);
        // setScale replaces whatever getTransform loaded, so repeated calls do not compound
        // earlier scaling; only this scale plus the translation remain.
        txform.setScale((float) newWidth / viewWidth, (float)newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        mVideoSurface.setTransform(txform);
    }

    /**
     * Order matters: setContentView must come before any findViewById, and setZoomVisible(false)
     * needs the slider and both buttons to be found first.
     */
    private void initLayout() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Overwrites the 1280x800 defaults with the real display size in pixels.
        m_iDisplayWidth = size.x;
        m_iDisplayHeight = size.y;

        // init layout
        setContentView(R.layout.dji_broadcaster_main);
        mVideoSurface = (TextureView)findViewById(R.id.VideoPreview);

        m_SnapshotButton = (android.widget.Button)findViewById(R.id.SnapshotButton);
        m_ChatButton = (android.widget.Button)findViewById(R.id.ChatButton);
        m_SnapshotButton.setOnClickListener(this);
        m_ChatButton.setOnClickListener(this);
        m_RecordingButton = (android.widget.Button)findViewById(R.id.RecordingButton);
        m_RecordingButton.setOnClickListener(this);

        m_ZoomSeekBar = (VerticalSeekBar)findViewById(R.id.CameraZoomSlider);
        m_ZoomSeekBar.setOnSeekBarChangeListener(this);
        m_PlusButton = (Button)findViewById(R.id.PlusButton);
        m_MinusButton = (Button)findViewById(R.id.MinusButton);
        setZoomVisible(false);

        m_ImageAdapter = new ImageAdapter(this);
        m_Gallery = (GridView)findViewById(R.id.BroadcastGallery);
        m_Gallery.setAdapter(m_ImageAdapter);
        m_Gallery.setOnItemClickListener(this);
        m_Gallery.setNumColumns(1);
        m_Gallery.setHorizontalSpacing(8);
        m_Gallery.setVerticalSpacing(8);

        TypedArray typeArray = obtainStyledAttributes(R.styleable.SnapshotGallery);
        // Takes the first attribute of the SnapshotGallery styleable as a resource id, with 0 when
        // it is not set; recycle returns the TypedArray for reuse.
        m_GalleryItemBackground = typeArray.getResourceId(0, 0);
        typeArray.recycle();

        if (mVideoSurface != null) {
            // Without this listener the texture callbacks this class implements would never be
            // delivered.
            mVideoSurface.setSurfaceTextureListener(this);
        }
    }

    /**
     * On API 23 and later all permissions are requested with request code 1, but the layout is
     * built right away without waiting for the user's answer.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.VIBRATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.WAKE_LOCK,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                    Manifest.permission.READ_PHONE_STATE
            }, 1);
        }

        initLayout();

        // Show the up navigation in the action bar.
        final ActionBar actionBar = getActionBar();
        // The activity theme must provide an action bar, since getActionBar's result is used
        // without a null check.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Writes the snapshot at m_CurrSnapshotViewing, which is already JPEG, to a file under a fixed
     * directory. With m_CurrSnapshotViewing 2 the name holds _Snapshot_3_ followed by the
     * formatted date. If the directory is missing, opening the stream throws an IOException that
     * is caught here. The failed flag ensures at most one error toast, and the success toast
     * appears only when both the write and the close succeed.
     */
    private void saveSnapshot() {
        BufferedOutputStream bos = null;
        boolean failed = false;
        Date date = new Date();
        String time_formatted = MviewConstant.g_DateFormater.format(date);
        //to save file
        String fileName = m_sUsername + "_Snapshot_" + (m_CurrSnapshotViewing + 1) + "_" + time_formatted;
        fileName = "/sdcard/mviewRecording/" + fileName + ".jpg";
        File file = new File(fileName);

        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            byte[] b = m_SnapshotVector.elementAt(m_CurrSnapshotViewing);
            bos.write(b, 0, b.length);
        } catch (IOException e1) {
            e1.printStackTrace();
            failed = true;
            Toast.makeText(this, "Error: could not save snapshot into " + fileName, Toast.LENGTH_SHORT).show();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                    if (!failed) {
                        Toast.makeText(this, "Save snapshot into " + fileName, Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                    if (!failed) {
                        Toast.makeText(this, "Error: could not save snapshot into " + fileName, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Shows the decoded snapshot in an untitled dialog. Cancel only dismisses it; Save writes the
     * snapshot selected by m_CurrSnapshotViewing and then dismisses.
     */
    private void snapshotDialog(Bitmap bitmap) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.snapshotview);

        ImageView snapshotview = (ImageView) dialog.findViewById(R.id.SnapshotView);
        snapshotview.setImageBitmap(bitmap);
        android.widget.Button cancelButton = (android.widget.Button) dialog.findViewById(R.id.CancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final android.widget.Button saveSnapButton = (android.widget.Button) dialog.findViewById(R.id.SaveSnapshotButton);
        saveSnapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveSnapshot();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Checks the position against the count of successful encodings and records it as the current
     * snapshot before the dialog opens, so a later Save writes this same entry.
     */
    private void showSnapshotView(int position) {
        if (position < m_iSnapshotNum) {
            byte[] b = m_SnapshotVector.elementAt(position);

            m_CurrSnapshotViewing = position;
            Bitmap m_SnapshotBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            snapshotDialog(m_SnapshotBitmap);
        } else {
            Toast.makeText(this, "Error: Snapshot nr. " + (position + 1) + "does not exist", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // The gallery position is used directly as the index into m_SnapshotVector.
        showSnapshotView(position);
    }

    private void sendChatMessage(String msg) {
        // mBroadcaster must still be set; updateMetaData nulls it once all recordings have been
        // handled.
        mBroadcaster.sendChatMessage(msg);
    }

    @Override
    public void onChatMessage(String msg) {
        sendChatMessage(msg);
    }

    /**
     * The arg array holds name, description and tags from the dialog. For each of the two
     * recording ids that is not -1, an update task is started with id, name, description and tags.
     * updateMetaData then moves on to the next recording or finishes, without waiting for these
     * tasks.
     */
    protected void doPositiveClick_RecordingDialog(String[] arg) {
        if (m_ServerRec.recId0 != -1) {
            String[] update_arg = new String[4];

            update_arg[0] = Integer.toString(m_ServerRec.recId0);
            update_arg[1] = arg[0];
            update_arg[2] = arg[1];
            update_arg[3] = arg[2];
            new UpdateRecMetadataAsyncTask().execute(update_arg);

        }
        if (m_ServerRec.recId1 != -1) {
            String[] update_arg = {Integer.toString(m_ServerRec.recId1),
                    arg[0], arg[1], arg[2]};
            new UpdateRecMetadataAsyncTask().execute(update_arg);
        }
        updateMetaData();
    }

    protected void doNegativeClick_RecordingDialog() {
        // Cancel skips the metadata update but still advances to the next recording.
        updateMetaData();
    }

    /**
     * The dialog's button handlers cast the host to DjiDroneBroadcasterActivity, so it must be
     * shown from that activity or a ClassCastException follows.
     */
    public static class RecordingDialog extends DialogFragment {
        /**
         * Start and end times are static, so all instances share them, and newInstance keeps
         * whatever values the last newInstanceWithDetails stored.
         */
        static String startTime;
        static String endTime;

        public static RecordingDialog newInstance() {
            RecordingDialog frag = new RecordingDialog();
            return frag;
        }

        public static RecordingDialog newInstanceWithDetails(String start, String end) {
            RecordingDialog frag = new RecordingDialog();
            startTime = start;
            endTime = end;
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater factory = LayoutInflater.from(getActivity());
            // The recording layout supplies the name, description and tags fields that the Ok
            // handler reads by id.
            final View textEntryView = factory.inflate(R.layout.recording, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle("Details for Recording from " + startTime + " to " + endTime)
                    .setView(textEntryView)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String[] arg = new String[3];
                            EditText editText;
                            editText = (EditText) textEntryView.findViewById(R.id.rec_name_edit);
                            arg[0] = editText.getText().toString();

                            editText = (EditText) textEntryView.findViewById(R.id.rec_desc_edit);
                            arg[1] = editText.getText().toString();

                            editText = (EditText) textEntryView.findViewById(R.id.rec_tags_edit);
                            arg[2] = editText.getText().toString();

                            ((DjiDroneBroadcasterActivity) getActivity())
                                    .doPositiveClick_RecordingDialog(arg);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            ((DjiDroneBroadcasterActivity) getActivity())
                                    .doNegativeClick_RecordingDialog();
                            dialog.dismiss();
                        }
                    });

            return builder.create();
        }
    }

    /**
     * Drives the metadata chain. When a default name or auto-record is in use, the index jumps to
     * the count, so no dialog is shown and cleanup runs at once. Otherwise, with two recordings:
     * index 0 shows a dialog and becomes 1; its button calls back here and shows recording 1; the
     * next answer reaches the else branch, which clears the server recordings, drops the
     * broadcaster and finishes the activity.
     */
    public void updateMetaData() {
        if (m_bUseDefaultRecName || m_bAutoRecord) {
            m_ServerRecIdx = m_ServerRecNum;
        }


        if (m_ServerRecIdx < m_ServerRecNum) {
            // Stores the recording in m_ServerRec, where doPositiveClick_RecordingDialog reads its
            // ids after the user answers.
            m_ServerRec = mBroadcaster.getServerRecording(m_ServerRecIdx);
            DialogFragment dialogRec = RecordingDialog.newInstanceWithDetails(m_PostFormater.format(m_ServerRec.startTime),
                    m_PostFormater.format(m_ServerRec.endTime));
            // Not cancelable, so the chain can only continue through the Ok or Cancel buttons.
            dialogRec.setCancelable(false);
            // Advanced before showing, so the callback that fires after the user answers already
            // points at the next recording.
            m_ServerRecIdx++;
            dialogRec.show(getFragmentManager(), "recordingdialog");
        } else {
            if (mBroadcaster != null) {
                mBroadcaster.clearServerRec();
                mBroadcaster = null;
            }
            finish();
        }
    }

    /**
     * Sends the metadata through WebAPI or WebService depending on m_bUseWebAPI. Success is shown
     * only when the lowercased reply contains "true" and not "false": a reply of True gives the
     * toast, while one holding both words, or a null reply, is passed over silently.
     */
    private class UpdateRecMetadataAsyncTask extends AsyncTaskSafe<String, Void, String> {
        @Override
        protected String doInBackgroundSafe(String... arg0) {
            String result = null;
            if (m_bUseWebAPI) {
                result = WebAPI.getInstance().UpdateRecordingMetadata(arg0);
            } else {
                result = WebService.getInstance().UpdateRecordingMetadata(arg0);
            }
            return result;
        }

        @Override
        protected void onPostExecuteSafe(String result) {
            if (result != null &&
                    !result.toLowerCase().contains("false") &&
                    result.toLowerCase().contains("true")) {
                Toast.makeText(AbstractBroadcasterActivity.this, "Recording details successfully saved", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Orientation values sent with each photo's geo data.
     */
    public class RotationInfo {
        public float yaw;
        public float pitch;
        public float roll;
    }

    private void setZoomVisible(boolean visible) {
        if (visible) {
            m_ZoomSeekBar.setVisibility(View.VISIBLE);
            m_PlusButton.setVisibility(View.VISIBLE);
            m_MinusButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the controls' layout space, so hiding them does not reflow the
            // screen.
            m_ZoomSeekBar.setVisibility(View.INVISIBLE);
            m_PlusButton.setVisibility(View.INVISIBLE);
            m_MinusButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A touch on the preview, while the zoom controls are hidden and zoom is supported, shows the
     * controls and starts a 10-second countdown with ignored 1-second ticks that hides them again.
     * The visible flag stops extra timers from being created while the controls are up. Returning
     * false leaves the event unconsumed for other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (v.getId()) {
            case R.id.VideoPreview:
                if (!m_bZoomVisible && mIsZoomSupported) {
                    setZoomVisible(true);
                    m_bZoomVisible = true;
                    m_ZoomTimoutTimer = new CountDownTimer(10000, 1000) {
                        public void onTick(long m) {
                        }

                        public void onFinish() {
                            setZoomVisible(false);
                            m_bZoomVisible = false;
                        }
                    };
                    m_ZoomTimoutTimer.start();
                }
        }
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    int m_iZoomvalue = 0;
    boolean m_bIsSamsungCamera = false;

    int[] surface_pixels = null;
    int surface_width = 0;
    int surface_height = 0;
    int contentViewTop = 0;

    /**
     * Posts the last location and rotation for the timestamp of the most recent JPEG. If the first
     * call returns false, the same call is made exactly once more, and the result of that second
     * call is not checked. Accuracy is truncated to int and passed twice, so 12.7 becomes 12 in
     * both places.
     */
    private class SendGeoDataTask extends AsyncTaskSafe<Void, Void, Void> {
        @Override
        protected Void doInBackgroundSafe(Void... arg0) {
            if (m_bUseWebAPI) {
                if (!WebAPI.getInstance().CreatePhotoGeoData(m_JPEGEncoder.getLastTS(),
                        m_LastLocation.getLatitude(),
                        m_LastLocation.getLongitude(),
                        m_LastLocation.getAltitude(),
                        (int) m_LastLocation.getAccuracy(),
                        (int) m_LastLocation.getAccuracy(),
                        0.0f,
                        m_RotationInfo.yaw,
                        m_RotationInfo.pitch,
                        m_RotationInfo.roll)) {
                    WebAPI.getInstance().CreatePhotoGeoData(m_JPEGEncoder.getLastTS(),
                            m_LastLocation.getLatitude(),
                            m_LastLocation.getLongitude(),
                            m_LastLocation.getAltitude(),
                            (int) m_LastLocation.getAccuracy(),
                            (int) m_LastLocation.getAccuracy(),
                            0.0f,
                            m_RotationInfo.yaw,
                            m_RotationInfo.pitch,
                            m_RotationInfo.roll);
                }
            } else {
                if (!WebService.getInstance().CreatePhotoGeoData(m_JPEGEncoder.getLastTS(),
                        m_LastLocation.getLatitude(),
                        m_LastLocation.getLongitude(),
                        m_LastLocation.getAltitude(),
                        (int) m_LastLocation.getAccuracy(),
                        (int) m_LastLocation.getAccuracy(),
                        0.0f,
                        m_RotationInfo.yaw,
                        m_RotationInfo.pitch,
                        m_RotationInfo.roll)) {
                    WebService.getInstance().CreatePhotoGeoData(m_JPEGEncoder.getLastTS(),
                            m_LastLocation.getLatitude(),
                            m_LastLocation.getLongitude(),
                            m_LastLocation.getAltitude(),
                            (int) m_LastLocation.getAccuracy(),
                            (int) m_LastLocation.getAccuracy(),
                            0.0f,
                            m_RotationInfo.yaw,
                            m_RotationInfo.pitch,
                            m_RotationInfo.roll);
                }
            }
            return null;
        }
    }

    /**
     * getLastTS on this encoder supplies the timestamp that ties the geo data to the last
     * snapshot.
     */
    private JPEGEncoder m_JPEGEncoder = JPEGEncoder.getInstance();

    private class JPEGEncodingTask extends AsyncTaskSafe<Void, Void, Boolean> {
        /**
         * Runs on the UI thread and clears both snapshot flags whatever the result, so the next
         * snapshot can be taken; the toast also appears on every result.
         */
        protected void onPostExecuteSafe(Boolean result) {
            m_bSendingSnapshot = false;
            m_bTakeSnapshot = false;
            Toast.makeText(AbstractBroadcasterActivity.this, "Snapshot taken", Toast.LENGTH_LONG).show();
            if (result) {
                // create thumbnail
                byte[] b = m_SnapshotVector.elementAt(0);
                m_iSnapshotNum++;
                Bitmap mSnapshotBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                m_ImageAdapter.addThumbnail(mSnapshotBitmap);

                // Geo data is sent only when compass use is enabled and a location has been
                // received.
                if (m_bCompassEnabled && m_LastLocation != null) {
                    new SendGeoDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        @Override
        protected Boolean doInBackgroundSafe(Void... arg0) {
            Boolean result = false;
            // Encodes the YuvImage stored by onSnapshotTakenAction; a null result counts as
            // failure and leaves the vector unchanged.
            byte[] b = m_JPEGEncoder.encoding(m_YUVImage);
            if (b != null) {
                result = true;
                // Inserting at the front shifts older snapshots up by one, so index n always holds
                // the (n+1)-th newest image.
                m_SnapshotVector.add(0, b);
            }
            return result;
        }
    }

}
