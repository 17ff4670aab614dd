// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.util;

import dji.common.error.DJIError;

public class DJICommonCallbacks {
    public interface DJICompletionCallback {
        void onResult(DJIError a0);
    }
    public interface DJICompletionCallbackWith<T> {
        void onFailure(DJIError a0);
        void onSuccess(T a0);
    }
    public interface DJICompletionCallbackWithThreeParam<X, Y, Z> {
        void onFailure(DJIError a0);
        void onSuccess(X a0, Y a1, Z a2);
    }
    public interface DJICompletionCallbackWithTwoParam<X, Y> {
        void onFailure(DJIError a0);
        void onSuccess(X a0, Y a1);
    }
}
