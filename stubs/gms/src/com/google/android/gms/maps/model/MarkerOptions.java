/*
 * Stand-in for Google Play services' maps (not served by any registry reachable here): only the
 * members the app calls.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng m_Position;
    private String m_Title;
    private BitmapDescriptor m_Icon;

    public MarkerOptions position(LatLng position) {
        m_Position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        m_Title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        m_Icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return m_Position;
    }

    public String getTitle() {
        return m_Title;
    }

    public BitmapDescriptor getIcon() {
        return m_Icon;
    }
}
