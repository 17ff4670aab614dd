// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.airlink;

import dji.common.error.DJIError;
import dji.common.util.DJICommonCallbacks;
import dji.internal.callbacks.ProductChangeNotifier;
import dji.sdksharedlib.listener.GetValueCallback;
import dji.sdksharedlib.value.ParamValue;

public class DJILBAirLink$12 implements GetValueCallback {
    final DJICommonCallbacks.DJICompletionCallbackWith callback;
    public DJILBAirLink$12(DJILBAirLink owner, DJICommonCallbacks.DJICompletionCallbackWith callback) { this.callback = callback; }
    public void onSuccess(ParamValue value) { ProductChangeNotifier.notifySuccess(callback, value.getData()); }
    public void onFails(DJIError error) { ProductChangeNotifier.notifyFailure(callback, error); }
}
