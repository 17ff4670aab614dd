// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.callbacks;

import android.os.Handler;
import android.os.Looper;

import dji.common.error.DJIError;
import dji.common.util.DJICommonCallbacks.DJICompletionCallback;
import dji.common.util.DJICommonCallbacks.DJICompletionCallbackWith;
import dji.common.util.DJICommonCallbacks.DJICompletionCallbackWithThreeParam;
import dji.common.util.DJICommonCallbacks.DJICompletionCallbackWithTwoParam;
import dji.sdk.base.DJIBaseProduct;
import dji.sdk.camera.DJIMediaManager;
import dji.sdk.sdkmanager.DJISDKManager;

/**
 * Delivers results to the app's callbacks: on the calling thread, or on the UI thread once
 * setCallbackRunInUIThread(true). A null callback is skipped.
 */
@SuppressWarnings("unchecked")
public class ProductChangeNotifier {
    private static volatile boolean runInUIThread;

    public static void setCallbackRunInUIThread(boolean inUIThread) { runInUIThread = inUIThread; }
    public static void post(Runnable r) {
        if (runInUIThread && Looper.myLooper() != Looper.getMainLooper()) new Handler(Looper.getMainLooper()).post(r); else r.run();
    }

    public static void notifyProductChanged(DJISDKManager.DJISDKManagerCallback cb, Object oldProduct, Object product) {
        if (cb != null) post(() -> cb.onProductChanged((DJIBaseProduct) oldProduct, (DJIBaseProduct) product));
    }
    /** Nothing to tell: the stand-in keeps no product state apart from the product type. */
    public static void notifyProductChange(boolean changed) {}

    public static void invokeCallback(DJICompletionCallback cb, Object error) { if (cb != null) post(() -> cb.onResult((DJIError) error)); }
    public static void invokeCompletion(DJICompletionCallback cb, Object error) { invokeCallback(cb, error); }
    public static void notifyCallback(DJICompletionCallback cb, Object error) { invokeCallback(cb, error); }
    public static void notifyError(DJICompletionCallback cb, Object error) { invokeCallback(cb, error); }
    public static void dispatch(DJICompletionCallback cb, Object error) { invokeCallback(cb, error); }

    /** A DJIError goes to onFailure, any other value to onSuccess. */
    public static void dispatch(DJICompletionCallbackWith cb, Object result) {
        if (result instanceof DJIError) invokeFailure(cb, result); else invokeSuccess(cb, result);
    }
    public static void invokeSuccess(DJICompletionCallbackWith cb, Object value) { if (cb != null) post(() -> cb.onSuccess(value)); }
    public static void notifySuccess(DJICompletionCallbackWith cb, Object value) { invokeSuccess(cb, value); }
    public static void invokeFailure(DJICompletionCallbackWith cb, Object error) { if (cb != null) post(() -> cb.onFailure((DJIError) error)); }
    public static void notifyFailure(DJICompletionCallbackWith cb, Object error) { invokeFailure(cb, error); }
    public static void notifyError(DJICompletionCallbackWith cb, Object error) { invokeFailure(cb, error); }

    public static void invokeSuccess(DJICompletionCallbackWithTwoParam cb, Object a, Object b) { if (cb != null) post(() -> cb.onSuccess(a, b)); }
    public static void notifyCallback(DJICompletionCallbackWithTwoParam cb, Object a, Object b) { invokeSuccess(cb, a, b); }
    public static void invokeFailure(DJICompletionCallbackWithTwoParam cb, Object error) { if (cb != null) post(() -> cb.onFailure((DJIError) error)); }
    public static void notifyError(DJICompletionCallbackWithTwoParam cb, Object error) { invokeFailure(cb, error); }
    public static void notifyError(DJICompletionCallbackWithThreeParam cb, Object error) { if (cb != null) post(() -> cb.onFailure((DJIError) error)); }

    public static void notifyCallback(DJIMediaManager.CameraDownloadListener listener, Object error) { if (listener != null) post(() -> listener.onFailure((DJIError) error)); }
}
