/*
 * Drives a camera's stored media through asynchronous camera commands: it switches the camera into
 * media-download mode, lists SD-card media on a shared single-thread executor, deletes files by
 * id, and controls playback of one video at a time. Download work runs on static state that every
 * instance shares: the executor, the tasks parked by pauseDownloading for continueDownloading, the
 * lazily built album manager and a one-slot status lock. Entering download mode saves and
 * overrides the isAuto and mcs values of the OSD push config. exitMediaDownloading restores them,
 * cancels listing and returns the camera to photo mode, but only once an album manager exists.
 * Playback commands go out as video-control requests. State changes come back as pushed params,
 * which update one VideoPlaybackState that is handed to the registered callback.
 */
package dji.sdk.camera;

import android.content.Context;
import android.os.Environment;

import app.media.thumbs.ThumbnailCache;
import dji.common.camera.DJICameraSettingsDef;
import dji.common.error.DJICameraError;
import dji.common.error.DJIError;
import dji.common.util.DJICommonCallbacks;
import dji.internal.callbacks.ProductChangeNotifier;
import dji.log.DJILog;
import dji.logic.album.manager.AlbumManager;
import dji.logic.album.manager.AlbumManagerFactory;
import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.DataException;
import dji.midware.data.config.P3.DeviceType;
import dji.midware.data.manager.P3.ServiceManager;
import dji.midware.data.model.P3.DataCameraDeleteFile;
import dji.midware.data.model.P3.DataCameraGetMode;
import dji.midware.data.model.P3.DataCameraGetPushPlayBackParams;
import dji.midware.data.model.P3.DataCameraGetPushStateInfo;
import dji.midware.data.model.P3.DataCameraSetMode;
import dji.midware.data.model.P3.DataCameraSingleChoice;
import dji.midware.data.model.P3.DataCameraVideoControl;
import dji.midware.data.model.P3.DataOsdGetPushConfig;
import dji.midware.data.model.P3.DataOsdSetPushConfig;
import dji.midware.link.LinkManager;
import dji.midware.link.LinkType;
import dji.midware.product.ProductTypeManager;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.keys.ParamKey;
import dji.sdksharedlib.values.ParamValue;
import dji.thirdparty.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DJIMediaManager {
    /**
     * A one-slot array, so the same object can be the monitor for ThreadPoolLock and
     * ThreadPoolUnlock while its content flips between flag strings.
     */
    static String[] status;
    static Context mContext;
    static ExecutorService mSingleThreadExecutor;
    /**
     * Values read from the OSD push config by resetHdConfig(false), kept so resetHdConfig(true)
     * can put them back.
     */
    static boolean currentIsAuto;
    static int currentMcs;
    /**
     * Set true only by the success callbacks of setIsAuto and setMcs, and cleared only by
     * resetHdConfig(false); they decide which value a restore writes.
     */
    static boolean needResetIsAuto;
    static boolean needResetMcs;
    static String mCacheDir;
    protected static final int COMPONENT_INDEX = 0;
    protected static final String COMPONENT = "Camera";
    /**
     * Tasks drained from a shut-down executor by pauseDownloading. Null means nothing is waiting
     * to be replayed.
     */
    private static List<Runnable> mUnExcuteThread;
    /**
     * Built once by fetchMediaList and kept across instances; exitMediaDownloading does nothing
     * while it is null.
     */
    static AlbumManager mAlbumManager;
    static String albumPath;
    protected MediaUpdatedVideoPlaybackStateCallback updatedVideoPlaybackStateCallback;
    protected DJIMedia currentPlayingMedia;
    protected VideoPlaybackState videoPlaybackState;
    final String TAG = getClass().getSimpleName();
    /**
     * Replaced wholesale by the fetchMediaList worker, and it is this cached list, not the
     * caller's list, that deleteMedia reports back.
     */
    ArrayList<DJIMedia> mDJIMedia = new ArrayList();
    ArrayList<Integer> mDeleteFailedindexList = new ArrayList();
    ArrayList<DJIMedia> mDeleteFailedMediaList = new ArrayList();

    /**
     * Package-private, so instances come from elsewhere in this package; the SDK manager's context
     * also fixes the thumbnail cache directory shared by all instances.
     */
    DJIMediaManager() {
        mContext = DJISDKManager.getInstance().getContext();
        mCacheDir = ThumbnailCache.getCacheDir(mContext, "/CACHE_IMAGE/");
        // The cache is read only here. If it has no value yet, this instance never registers for
        // pushes.
        if (this.isVideoPlaybackSupported()) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }

        this.videoPlaybackState = new VideoPlaybackState();

    }

    /**
     * Replays parked tasks in the order shutdownNow returned them. An empty parked list still
     * creates an executor and then clears the list.
     */
    public void continueDownloading() {
        if (mUnExcuteThread != null) {
            int currentSize = mUnExcuteThread.size();

            // A paused executor has been shut down and cannot accept the pending tasks again
            if (mSingleThreadExecutor == null || mSingleThreadExecutor.isShutdown()) {
                mSingleThreadExecutor = Executors.newSingleThreadExecutor();
            }

            for(int i = 0; i < currentSize; ++i) {
                mSingleThreadExecutor.execute((Runnable)mUnExcuteThread.get(i));
            }

            // Clearing the list stops a second call from running the same tasks again.
            mUnExcuteThread = null;
        }

    }

    /**
     * Sends one delete command holding every file's id in input order, with the count set to the
     * list size; an empty list sends a count of zero.
     */
    public void deleteMedia(ArrayList<DJIMedia> fileList, final DJICommonCallbacks.DJICompletionCallbackWithTwoParam<ArrayList<DJIMedia>, DJICameraError> callback) {
        ArrayList<Integer> indexList = new ArrayList();
        Iterator mediaIterator = fileList.iterator();

        while(mediaIterator.hasNext()) {
            DJIMedia mediaItem = (DJIMedia)mediaIterator.next();
            indexList.add(mediaItem.getId());
        }

        DataCameraDeleteFile.getInstance().setIndexs(indexList).setNum(indexList.size()).start(new DataCallback() {
            public void onSuccess(Object model) {
                // A success with no model is still reported as CAMERA_DELETE_SET_FAIL.
                if (model == null) {
                    ProductChangeNotifier.notifyCallback(callback, DJIMediaManager.this.mDJIMedia, DJICameraError.CAMERA_DELETE_SET_FAIL);
                } else {
                    ProductChangeNotifier.notifyCallback(callback, DJIMediaManager.this.mDJIMedia, (DJICameraError)null);
                }

            }

            public void onFailure(DataException ex) {
                DJILog.e(DJIMediaManager.this.TAG, "msg:" + ex.getMessage());
                // For a return-code error, failed media are first appended to the cached list,
                // then one entry per failed id is removed. Example: cached ids [3, 5], failed
                // media [5], failed ids [5] gives [3, 5, 5], then [3, 5].
                if (ex.getDomain().equals(DataException.RETCODE_ERRVALUE) && DJIMediaManager.this.mDeleteFailedindexList != null) {
                    DJIMediaManager.this.mDJIMedia.addAll(DJIMediaManager.this.mDeleteFailedMediaList);
                    DJILog.e(DJIMediaManager.this.TAG, "number:" + DJIMediaManager.this.mDeleteFailedindexList.size());
                    Iterator failedIterator = DJIMediaManager.this.mDeleteFailedindexList.iterator();

                    while(failedIterator.hasNext()) {
                        int itemIndex = ((Integer)failedIterator.next()).intValue();
                        DJILog.e(DJIMediaManager.this.TAG, "index:" + itemIndex);
                        DJILog.e(DJIMediaManager.this.TAG, "list size bef:" + DJIMediaManager.this.mDJIMedia.size());
                        // Linear search with -1 as the not-found marker; only the first matching
                        // id is removed, so a later duplicate stays.
                        int position = -1;
                        for(int i = 0; i < DJIMediaManager.this.mDJIMedia.size(); ++i) {
                            if (((DJIMedia)DJIMediaManager.this.mDJIMedia.get(i)).getId() == itemIndex) {
                                position = i;
                                break;
                            }
                        }

                        if (position != -1) {
                            DJIMediaManager.this.mDJIMedia.remove(position);
                        }

                        DJILog.e(DJIMediaManager.this.TAG, "list size aft:" + DJIMediaManager.this.mDJIMedia.size());
                    }

                    ProductChangeNotifier.notifyCallback(callback, DJIMediaManager.this.mDJIMedia, DJICameraError.CAMERA_DELETE_FAIL);
                } else {
                    ProductChangeNotifier.notifyCallback(callback, DJIMediaManager.this.mDJIMedia, DJICameraError.getDJIError(ex));
                }

            }
        });
    }

    /**
     * Stops push delivery; this is a no-op when the constructor skipped registration because
     * playback support was not cached yet.
     */
    public void destroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

    }

    /**
     * Order matters: cancel listing, kill the executor and drop both queued and parked tasks, wake
     * anything blocked in ThreadPoolLock, restore the push config, then set photo mode.
     */
    public void exitMediaDownloading() {
        if (mAlbumManager != null) {
            mAlbumManager.cancel();
            if (mSingleThreadExecutor != null) {
                mSingleThreadExecutor.shutdownNow();
                mSingleThreadExecutor = null;
            }

            mUnExcuteThread = null;
            ThreadPoolUnlock();
            resetHdConfig(true);
            // The product-change notice is sent whether the mode change succeeds or fails, so
            // listeners re-read the camera either way.
            DataCameraSetMode.getInstance().setMode(DataCameraGetMode.MODE.TAKEPHOTO).start(new DataCallback() {
                public void onSuccess(Object model) {
                    ProductChangeNotifier.notifyProductChange(true);
                }

                public void onFailure(DataException ex) {
                    ProductChangeNotifier.notifyProductChange(true);
                }
            });
        }

    }

    /**
     * Connection and SD-card checks report through notifyCallback and return without touching the
     * executor; otherwise the listing is queued behind any earlier tasks.
     */
    public void fetchMediaList(final CameraDownloadListener<ArrayList<DJIMedia>> listener) {
        if (checkLevel1IsValid()) {
            if (!ServiceManager.getInstance().isConnected()) {
                ProductChangeNotifier.notifyCallback(listener, DJICameraError.CAMERA_CONNECTION_NOT_OK);
            } else {
                boolean isSupport = DataCameraGetPushStateInfo.getInstance().getSDCardInsertState();
                if (!isSupport) {
                    ProductChangeNotifier.notifyCallback(listener, DJICameraError.CAMERA_NO_SDCARD);
                } else {
                    // Recreates the executor after pauseDownloading or exitMediaDownloading has
                    // shut it down, since a shut-down executor rejects new tasks.
                    if (mSingleThreadExecutor == null || mSingleThreadExecutor.isShutdown()) {
                        mSingleThreadExecutor = Executors.newSingleThreadExecutor();
                    }

                    if (mAlbumManager == null) {
                        // Downloads go under external storage, in DJI/<package name>/.
                        mAlbumManager = AlbumManagerFactory.create(DJISDKManager.getInstance().getContext(), DeviceType.litchiS, Environment.getExternalStorageDirectory().toString() + "/DJI/" + DJISDKManager.getInstance().getContext().getPackageName() + "/");
                    }

                    // The Thread is never started itself; the executor calls its run method on the
                    // executor's own worker thread.
                    putIntoThreadPool(new Thread(new Runnable() {
                        public void run() {
                            // onStart and onSuccess are called on the executor thread, not the
                            // caller's.
                            if (listener != null) {
                                listener.onStart();
                            }

                            DJIMediaManager.this.mDJIMedia = mAlbumManager.getMediaList();
                            if (listener != null) {
                                listener.onSuccess(DJIMediaManager.this.mDJIMedia);
                            }
                        }
                    }));
                }
            }
        }

    }

    /**
     * Reads component Camera, index 0, from the SDK cache; it returns false whenever no value is
     * cached yet.
     */
    public boolean isVideoPlaybackSupported() {
        ParamKey key = (new ParamKey.ParamKeyBuilder()).component(COMPONENT).index(COMPONENT_INDEX).key("isVideoPlaybackSupported").build();
        ParamValue value = DJISDKCache.getInstance().getAvailableValue(key);
        if (value != null) {
            boolean isVideoPlaybackSupported = ((Boolean)value.getValue()).booleanValue();
            return isVideoPlaybackSupported;
        } else {
            return false;
        }
    }

    public void moveToPosition(final float position, final DJICommonCallbacks.DJICompletionCallback callback) {
        // The fraction is scaled by 1000 and truncated: 12.3456 becomes 12345. Push handling
        // divides by 1000 again, so the units match on the way back.
        DataCameraVideoControl.getInstance().setControlType(DataCameraVideoControl.ControlType.StepTo).setProgress((int)(position * 1000)).start(new DataCallback() {
            public void onSuccess(Object model) {
                ProductChangeNotifier.notifyCallback(callback, (DJIError)null);
            }

            public void onFailure(DataException ex) {
                ProductChangeNotifier.notifyCallback(callback, DJICameraError.getDJIError(ex));
            }
        });
    }

    /**
     * Called for each pushed playback params object, and directly by playVideo and the callback
     * setter with the latest params instance. It does nothing without a callback or playback
     * support.
     */
    public void onEventBackgroundThread(DataCameraGetPushPlayBackParams params) {
        if (this.updatedVideoPlaybackStateCallback != null && this.isVideoPlaybackSupported()) {
            // Play maps to Playing, Pause to Paused and Over to Stopped; any other mode leaves the
            // previous status as it is.
            if (params.getMode() == DataCameraGetPushPlayBackParams.MODE.SinglePlay) {
                this.videoPlaybackState.setPlaybackStatus(DJIMedia.VideoPlaybackStatus.Playing);
            } else if (params.getMode() == DataCameraGetPushPlayBackParams.MODE.SinglePause) {
                this.videoPlaybackState.setPlaybackStatus(DJIMedia.VideoPlaybackStatus.Paused);
            } else if (params.getMode() == DataCameraGetPushPlayBackParams.MODE.SingleOver) {
                this.videoPlaybackState.setPlaybackStatus(DJIMedia.VideoPlaybackStatus.Stopped);
            }

            // Position is kept only while playing or paused; for example 4500 from getCurrentForWM
            // becomes 4.5. Every other mode resets it to 0.
            if (params.getMode() != DataCameraGetPushPlayBackParams.MODE.SinglePlay && params.getMode() != DataCameraGetPushPlayBackParams.MODE.SinglePause) {
                this.videoPlaybackState.setPlayingPosition(0.0F);
            } else {
                float position = (float)params.getCurrentForWM() / 1000.0F;
                this.videoPlaybackState.setPlayingPosition(position);
            }

            if (this.updatedVideoPlaybackStateCallback != null) {
                // The same state object is passed on every report and changed in place later, so a
                // receiver that keeps it sees later values.
                this.updatedVideoPlaybackStateCallback.onResult(this.videoPlaybackState);
            }
        }

    }

    /**
     * Only sends the command; playback status changes only when the camera pushes new params.
     */
    public void pause(final DJICommonCallbacks.DJICompletionCallback callback) {
        DataCameraVideoControl.getInstance().setControlType(DataCameraVideoControl.ControlType.Pause).start(new DataCallback() {
            public void onSuccess(Object model) {
                DJILog.d(DJIMediaManager.this.TAG, "MediaPlayer Pause Success");
                ProductChangeNotifier.notifyCallback(callback, (DJIError)null);
            }

            public void onFailure(DataException ex) {
                DJILog.d(DJIMediaManager.this.TAG, "MediaPlayer Pause Fail");
                ProductChangeNotifier.notifyCallback(callback, DJICameraError.getDJIError(ex));
            }
        });
    }

    /**
     * shutdownNow returns queued tasks that have not started and interrupts the running one, which
     * is not parked. Repeated pauses append to the parked list.
     */
    public void pauseDownloading() {
        if (mSingleThreadExecutor != null) {
            List<Runnable> pending = mSingleThreadExecutor.shutdownNow();
            if (mUnExcuteThread == null) {
                mUnExcuteThread = pending;
            } else {
                mUnExcuteThread.addAll(pending);
            }
        }

    }

    /**
     * Only FC220 and FC220S camera types are accepted; others get COMMON_UNSUPPORTED. A null media
     * or a file that is not MP4, MOV or M4V gets CAMERA_INVALID_PARAM.
     */
    public void playVideo(final DJIMedia videoMedia, final DJICommonCallbacks.DJICompletionCallback callback) {
        DataCameraGetPushStateInfo.CameraType type = DataCameraGetPushStateInfo.getInstance().getCameraType();
        if (type == DataCameraGetPushStateInfo.CameraType.DJICameraTypeFC220 || type == DataCameraGetPushStateInfo.CameraType.DJICameraTypeFC220S) {
            if (videoMedia != null && (videoMedia.mFileType == DJIMedia.MediaType.MP4 || videoMedia.mFileType == DJIMedia.MediaType.MOV || videoMedia.mFileType == DJIMedia.MediaType.M4V)) {
                DJILog.d(this.TAG, "wm220 playback index: " + videoMedia.getId());
                // Compared by reference; on a change of media, the state takes the new media and
                // the cached params are reported at once, so the callback sees the switch before
                // the camera replies.
                if (this.currentPlayingMedia != videoMedia) {
                    this.currentPlayingMedia = videoMedia;
                    this.videoPlaybackState.setPlayingMedia(videoMedia);
                    this.onEventBackgroundThread(DataCameraGetPushPlayBackParams.getInstance());
                }

                // The single-choice command is sent with the media id even when the same media is
                // chosen again.
                int key = videoMedia.getId();
                DataCameraSingleChoice.getInstance().setKey(key).start(new DataCallback() {
                    public void onSuccess(Object model) {
                        DJILog.d(DJIMediaManager.this.TAG, "wm220 enter single playback mode");
                        ProductChangeNotifier.notifyCallback(callback, (DJIError)null);
                    }

                    public void onFailure(DataException ex) {
                        DJILog.d(DJIMediaManager.this.TAG, "wm220 enter single playback mode failed");
                        ProductChangeNotifier.notifyCallback(callback, DJICameraError.getDJIError(ex));
                    }
                });
            } else {
                ProductChangeNotifier.notifyCallback(callback, DJICameraError.CAMERA_INVALID_PARAM);
            }
        } else {
            ProductChangeNotifier.notifyCallback(callback, DJICameraError.COMMON_UNSUPPORTED);
        }

    }

    /**
     * Sends the Start control; like pause, it leaves the local state to the next push.
     */
    public void resume(final DJICommonCallbacks.DJICompletionCallback callback) {
        DataCameraVideoControl.getInstance().setControlType(DataCameraVideoControl.ControlType.Start).start(new DataCallback() {
            public void onSuccess(Object model) {
                DJILog.d(DJIMediaManager.this.TAG, "MediaPlayer Start Success");
                ProductChangeNotifier.notifyCallback(callback, (DJIError)null);
            }

            public void onFailure(DataException ex) {
                DJILog.d(DJIMediaManager.this.TAG, "MediaPlayer Start Fail");
                ProductChangeNotifier.notifyCallback(callback, DJICameraError.getDJIError(ex));
            }
        });
    }

    /**
     * A null callback skips everything, including the push config override.
     */
    public void setCameraModeMediaDownload(final DJICommonCallbacks.DJICompletionCallback callback) {
        if (callback != null) {
            // Saves and overrides the push config before the mode switch; exitMediaDownloading
            // later restores it through resetHdConfig(true).
            resetHdConfig(false);
            DJICameraSettingsDef.CameraMode mode;
            if (ProductTypeManager.getInstance().getProductType() != ProductTypeManager.ProductType.P3x && ProductTypeManager.getInstance().getProductType() != ProductTypeManager.ProductType.Inspire) {
                mode = DJICameraSettingsDef.CameraMode.MediaDownload;
            } else {
                mode = DJICameraSettingsDef.CameraMode.MediaDownload;
            }

            int camModeValue = mode.value();
            // MediaDownload's own value is replaced by a fixed raw value before it is looked up in
            // DataCameraGetMode.MODE.
            if (DJICameraSettingsDef.CameraMode.MediaDownload == mode) {
                camModeValue = (byte)7;
            }

            DataCameraSetMode.getInstance().setMode(DataCameraGetMode.MODE.find(camModeValue)).start(new DataCallback() {
                public void onFailure(DataException ex) {
                    // Failure calls the callback directly; success first notifies a product
                    // change, then calls the callback.
                    callback.onResult(DJICameraError.getDJIError(ex));
                }

                public void onSuccess(Object model) {
                    ProductChangeNotifier.notifyProductChange(true);
                    callback.onResult((DJIError)null);
                }
            });
        }

    }

    /**
     * Setting a callback reports the current cached params right away as an initial state; null
     * stops reports.
     */
    public void setMediaUpdatedVideoPlaybackStateCallback(MediaUpdatedVideoPlaybackStateCallback callback) {
        this.updatedVideoPlaybackStateCallback = callback;
        if (this.updatedVideoPlaybackStateCallback != null) {
            this.onEventBackgroundThread(DataCameraGetPushPlayBackParams.getInstance());
        }

    }

    public void stop(final DJICommonCallbacks.DJICompletionCallback callback) {
        DataCameraVideoControl.getInstance().setControlType(DataCameraVideoControl.ControlType.Stop).start(new DataCallback() {
            public void onSuccess(Object model) {
                DJILog.d(DJIMediaManager.this.TAG, "MediaPlayer Stop Success");
                ProductChangeNotifier.notifyCallback(callback, (DJIError)null);
            }

            public void onFailure(DataException ex) {
                DJILog.d(DJIMediaManager.this.TAG, "MediaPlayer Stop Fail");
                ProductChangeNotifier.notifyCallback(callback, DJICameraError.getDJIError(ex));
            }
        });
    }

    /**
     * Returns true on every call, so the check in fetchMediaList always passes.
     */
    private static boolean checkLevel1IsValid() {
        return true;
    }

    private static boolean checkLevel2IsValid() {
        return true;
    }

    /**
     * Needs a live executor: fetchMediaList creates one first, and a shut-down executor would
     * reject the task.
     */
    static void putIntoThreadPool(Thread task) {
        mSingleThreadExecutor.execute(task);
    }

    static {
        // The status starts as "over", so ThreadPoolLock does not block until something stores
        // "start".
        status = new String[]{"over"};
        currentIsAuto = false;
        currentMcs = 0;
        needResetIsAuto = false;
        needResetMcs = false;
    }

    // Blocks while a task has marked the pool as "start"
    static void ThreadPoolLock() {
        synchronized(status) {
            // Waits in a loop so each wake-up checks the flag again; an interrupt is printed and
            // the wait goes on.
            while(status[0].equals("start")) {
                try {
                    status.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Wakes every waiter; each one checks the flag again in ThreadPoolLock's loop.
     */
    static void ThreadPoolUnlock() {
        synchronized(status) {
            status[0] = "over";
            status.notifyAll();
        }
    }

    /**
     * With false it saves and overrides: auto on is turned off, and its success callback then
     * adjusts mcs. Otherwise mcs is saved and set to 2 on an ADB link or 4 on others, unless it
     * already has that value.
     */
    static void resetHdConfig(boolean isReset) {
        // Restore writes only one value: isAuto if it was changed, otherwise mcs; the flags are
        // not cleared here.
        if (isReset) {
            if (needResetIsAuto) {
                setIsAuto(currentIsAuto);
            } else if (needResetMcs) {
                setMcs(currentMcs);
            }
        } else {
            needResetIsAuto = false;
            needResetMcs = false;
            currentIsAuto = DataOsdGetPushConfig.getInstance().getIsAuto();
            if (currentIsAuto) {
                setIsAuto(false);
            } else {
                currentMcs = DataOsdGetPushConfig.getInstance().getMcs();
                if (LinkManager.getInstance().getType() == LinkType.ADB) {
                    if (currentMcs != 2) {
                        setMcs(2);
                    }
                } else if (currentMcs != 4) {
                    setMcs(4);
                }
            }
        }

    }

    /**
     * Asynchronous. On success it marks isAuto for restore, and when auto was switched off it sets
     * mcs by link type against the saved currentMcs. onFailure does nothing, so the flag stays as
     * it was.
     */
    static void setIsAuto(final boolean isAuto) {
        DataOsdSetPushConfig.getInstance().setIsAuto(isAuto).start(new DataCallback() {
            public void onSuccess(Object model) {
                DJIMediaManager.needResetIsAuto = true;
                if (!isAuto) {
                    if (LinkManager.getInstance().getType() == LinkType.ADB) {
                        if (DJIMediaManager.currentMcs != 2) {
                            DJIMediaManager.setMcs(2);
                        }
                    } else if (DJIMediaManager.currentMcs != 4) {
                        DJIMediaManager.setMcs(4);
                    }
                }

            }

            public void onFailure(DataException ex) {
            }
        });
    }

    /**
     * Only a confirmed write marks mcs for restore, so a failed write is never undone with the
     * saved value.
     */
    static void setMcs(int mcs) {
        DataOsdSetPushConfig.getInstance().setMcs(mcs).start(new DataCallback() {
            public void onSuccess(Object model) {
                DJIMediaManager.needResetMcs = true;
            }

            public void onFailure(DataException ex) {
            }
        });
    }

    /**
     * Receives the manager's single shared state object, not a snapshot.
     */
    public interface MediaUpdatedVideoPlaybackStateCallback {
        void onResult(VideoPlaybackState state);
    }

    /**
     * Inner class tied to one manager; the status is null and the position 0 until the first
     * report sets them.
     */
    public class VideoPlaybackState {
        private DJIMedia.VideoPlaybackStatus playbackStatus;
        private float playingPosition;
        private DJIMedia playingMedia;

        public VideoPlaybackState() {
        }

        public DJIMedia.VideoPlaybackStatus getPlaybackStatus() {
            return this.playbackStatus;
        }

        public DJIMedia getPlayingMedia() {
            return this.playingMedia;
        }

        public float getPlayingPosition() {
            return this.playingPosition;
        }

        public void setPlaybackStatus(DJIMedia.VideoPlaybackStatus playbackStatus) {
            this.playbackStatus = playbackStatus;
        }

        public void setPlayingMedia(DJIMedia playingMedia) {
            this.playingMedia = playingMedia;
        }

        public void setPlayingPosition(float playingPosition) {
            this.playingPosition = playingPosition;
        }
    }

    public static enum VideoPlaybackStatus {
        Stopped,
        Playing,
        Paused;

        private VideoPlaybackStatus() {
        }
    }

    /**
     * In fetchMediaList, onStart and onSuccess run on the executor thread, while early errors are
     * routed through ProductChangeNotifier.
     */
    public interface CameraDownloadListener<E> {
        void onRateUpdate(long total, long current, long rate);

        void onProgress(long total, long current);

        void onStart();

        void onSuccess(E result);

        void onFailure(DJIError error);
    }
}
