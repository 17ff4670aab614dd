// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.manager.P3;

import dji.midware.product.ProductTypeManager;

public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();

    public static ServiceManager getInstance() { return INSTANCE; }
    public static void Destroy() {}
    public boolean isConnected() { return ProductTypeManager.getInstance().getProductType() != ProductTypeManager.ProductType.None; }
    public void setSupportOnlyForBluetoothDevice(boolean support) {}
}
