// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.listener;

import dji.common.error.DJIError;

public interface CompletionListener {
    void onFails(DJIError a0);
    void onSuccess();
}
