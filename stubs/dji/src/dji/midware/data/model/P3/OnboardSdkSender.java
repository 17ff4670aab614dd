// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class OnboardSdkSender {
    private static final OnboardSdkSender INSTANCE = new OnboardSdkSender();
    public static OnboardSdkSender getInstance() { return INSTANCE; }
    public OnboardSdkSender setData(byte[] a0) { return this; }
    public void start(DataCallback a0) {}
}
