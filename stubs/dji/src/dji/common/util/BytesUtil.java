// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.util;

public class BytesUtil {
    public static byte getByte(Object a0) { return 0; }
}
