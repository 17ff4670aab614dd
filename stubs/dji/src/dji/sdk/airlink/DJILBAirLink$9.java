// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.airlink;

import dji.common.error.DJIError;
import dji.common.util.DJICommonCallbacks;
import dji.internal.callbacks.ProductChangeNotifier;
import dji.sdksharedlib.callback.SetValueCallback;

public class DJILBAirLink$9 implements SetValueCallback {
    final DJICommonCallbacks.DJICompletionCallback callback;
    public DJILBAirLink$9(DJILBAirLink owner, DJICommonCallbacks.DJICompletionCallback callback) { this.callback = callback; }
    public void onSuccess() { ProductChangeNotifier.notifyCallback(callback, null); }
    public void onFails(DJIError error) { ProductChangeNotifier.notifyCallback(callback, error); }
}
