// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.manager.P3;

import dji.midware.data.config.P3.ProductType;

public class ProductManager {
    private static final ProductManager INSTANCE = new ProductManager();
    public static ProductManager getInstance() { return INSTANCE; }
    public ProductType getProductType() { return null; }
}
