// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.interfaces;

public interface DataCallback extends dji.midware.callback.DataCallback {
}
