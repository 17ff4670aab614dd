// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.base;

public class RequestType {
    public static class Operation {
        public static Object GET;
    }
}
