// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.manager.P3;

public class ProductTypeManager {
    private static final ProductTypeManager INSTANCE = new ProductTypeManager();
    public static ProductTypeManager getInstance() { return INSTANCE; }
    public Object getProductType() { return null; }
}
