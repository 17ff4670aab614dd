// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.base;

import dji.common.product.Model;
import dji.midware.media.DJIVideoDataRecver;
import dji.midware.product.ProductTypeManager;
import dji.midware.product.ProductTypeManager.ProductType;
import dji.sdk.airlink.DJIAirLink;
import dji.sdk.camera.DJICamera;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The connected product as the link identifies it (ProductTypeManager), with its camera and air link.
 */
public abstract class DJIBaseProduct {
    public static class DJIBaseProductListener {
        public void onComponentChange(DJIComponentKey key, DJIBaseComponent oldComponent, DJIBaseComponent newComponent) {}
    }
    public static class DJIComponentKey {}
    public interface DJIVersionCallback {
        void onProductVersionChange(String oldVersion, String newVersion);
    }

    private DJICamera camera;
    private DJIAirLink airLink;

    public Model getModel() {
        switch (ProductTypeManager.getInstance().getProductType()) {
            case P4: return Model.Phantom_4;
            case P3x: return Model.Phantom_3_Advanced;
            case OSMO: return Model.Osmo;
            default: return Model.UnknownAircraft;
        }
    }
    public boolean isConnected() { return ProductTypeManager.getInstance().getProductType() != ProductType.None; }
    public synchronized DJICamera getCamera() { if (camera == null) camera = new DJICamera(); return camera; }
    public synchronized DJIAirLink getAirLink() { if (airLink == null) airLink = new DJIAirLink(); return airLink; }
    /** The stand-in has no firmware package. */
    public String getFirmwarePackageVersion() { return null; }
    public void setDJIVersionCallback(DJIVersionCallback callback) {}
    public synchronized void destroy() { if (airLink != null) airLink.destroy(); }

    /**
     * The product's video link: sends an H.264 stream to the SDK in 16 KiB chunks, as the
     * link delivers it, on the caller's thread. Returns the bytes sent.
     */
    public long sendVideo(InputStream h264) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        for (int n; (n = h264.read(buffer)) > 0; total += n) {
            DJIVideoDataRecver.getInstance().onVideoRecv(Arrays.copyOf(buffer, n), n);
        }
        return total;
    }
}
