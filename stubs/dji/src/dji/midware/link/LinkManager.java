// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.link;

public class LinkManager {
    private static final LinkManager INSTANCE = new LinkManager();
    public static LinkManager getInstance() { return INSTANCE; }
    public LinkType getType() { return null; }
}
