// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class TerrainFollowRequest {
    private static final TerrainFollowRequest INSTANCE = new TerrainFollowRequest();
    public static TerrainFollowRequest getInstance() { return INSTANCE; }
    public int getResult() { return 0; }
    public TerrainFollowRequest setHeight(float a0) { return this; }
    public void start(DataCallback a0) {}
}
