// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.logic.check;

public class ProductSupportChecker {
    private static final ProductSupportChecker INSTANCE = new ProductSupportChecker();
    public static ProductSupportChecker getInstance() { return INSTANCE; }
    public boolean isUnsupported(Object a0) { return false; }
}
