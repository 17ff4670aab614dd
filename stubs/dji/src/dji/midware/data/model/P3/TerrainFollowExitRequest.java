// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class TerrainFollowExitRequest {
    private static final TerrainFollowExitRequest INSTANCE = new TerrainFollowExitRequest();
    public static TerrainFollowExitRequest getInstance() { return INSTANCE; }
    public void start(DataCallback a0) {}
}
