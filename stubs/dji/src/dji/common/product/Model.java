// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.product;

public enum Model {
    UnknownAircraft, Phantom_3_Advanced, Phantom_3_Standard, Phantom_3_4K, Osmo, Osmo_Pro, Phantom_4, Matrice_100, MavicPro;
}
