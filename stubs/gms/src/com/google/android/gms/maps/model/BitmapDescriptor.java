/*
 * Stand-in for Google Play services' maps (not served by any registry reachable here): only the
 * members the app calls.
 */
package com.google.android.gms.maps.model;

/** A marker icon, kept as its drawable resource id. */
public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
