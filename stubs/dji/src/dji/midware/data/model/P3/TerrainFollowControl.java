// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class TerrainFollowControl {
    private static final TerrainFollowControl INSTANCE = new TerrainFollowControl();
    public static TerrainFollowControl getInstance() { return INSTANCE; }
    public TerrainFollowControl pause() { return this; }
    public TerrainFollowControl resume() { return this; }
    public void start(DataCallback a0) {}
}
