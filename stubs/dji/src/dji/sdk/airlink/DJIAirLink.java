// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.airlink;

/**
 * The product's air link: a Lightbridge 2 with a secondary video output.
 */
public class DJIAirLink {
    static class Lightbridge extends DJILBAirLink {
        public boolean isLightbridge2() { return true; }
        public boolean isSecondaryVideoOutputSupported() { return true; }
    }

    private DJILBAirLink lbAirLink;

    public synchronized DJILBAirLink getLBAirLink() { if (lbAirLink == null) lbAirLink = new Lightbridge(); return lbAirLink; }
    public boolean isLBAirLinkSupported() { return true; }
    public synchronized void destroy() { if (lbAirLink != null) lbAirLink.Destroy(); }
}
