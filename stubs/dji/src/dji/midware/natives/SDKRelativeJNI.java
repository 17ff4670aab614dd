// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.natives;

public class SDKRelativeJNI {
    /** The broadcast action for an attached USB accessory (Android's own). */
    public static String native_getUsbAccessoryAttachedString() { return "android.hardware.usb.action.USB_ACCESSORY_ATTACHED"; }
}
