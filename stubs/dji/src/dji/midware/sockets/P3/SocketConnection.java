// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.sockets.P3;

public class SocketConnection {
    private static final SocketConnection INSTANCE = new SocketConnection();
    public static SocketConnection getInstance() { return INSTANCE; }
    public boolean isConnected() { return false; }
}
