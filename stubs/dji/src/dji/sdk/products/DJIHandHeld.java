// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.products;

import dji.sdk.base.DJIBaseProduct;

public class DJIHandHeld extends DJIBaseProduct {
}
