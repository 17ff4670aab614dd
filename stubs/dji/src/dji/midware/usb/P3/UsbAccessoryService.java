// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.usb.P3;

public class UsbAccessoryService {
    private static final UsbAccessoryService INSTANCE = new UsbAccessoryService();
    public void destroy() {}
    public static UsbAccessoryService getInstance() { return INSTANCE; }
    public static void release() {}
}
