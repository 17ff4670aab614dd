// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.product;

import dji.sdksharedlib.hardware.HardwareConnectionMonitor;
import dji.thirdparty.eventbus.EventBus;

/**
 * The type of the product on the link; None until one is attached.
 */
public class ProductTypeManager {
    public enum ProductType { Inspire, None, OSMO, OSMOMobile, P3x, P4, Test3Type }

    private static final ProductTypeManager INSTANCE = new ProductTypeManager();
    private volatile ProductType productType = ProductType.None;

    public static ProductTypeManager getInstance() { return INSTANCE; }
    public ProductType getProductType() { return productType; }
    public ProductType getDefaultProductType() { return ProductType.None; }

    /** The link side: a product of this type was attached (None: detached); posts the connection event. */
    public void setProductType(ProductType type) {
        productType = type;
        EventBus.getDefault().post(new HardwareConnectionMonitor.HardwareConnectionEvent());
    }
}
