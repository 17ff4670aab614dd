// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.network.callback;

public interface NetworkCallback {
    void onFailure();
    void onSuccess(Object a0);
}
