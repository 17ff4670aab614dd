/*
 * Stand-in for Google Play services' maps (not served by any registry reachable here): only the
 * members the app calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
