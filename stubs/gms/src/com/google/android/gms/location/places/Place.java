/*
 * Stand-in for Google Play services' places (not served by any registry reachable here): only the
 * members the app calls.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getAddress();

    LatLng getLatLng();

    CharSequence getName();
}
