/*
 * Stand-in for Google Play services' maps (not served by any registry reachable here): only the
 * members the app calls.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Keeps the markers and the camera it is given, and shows them as text (with each marker's icon)
 * in the map fragment's view.
 */
public final class GoogleMap {
    private final ArrayList<MarkerOptions> m_Markers = new ArrayList<MarkerOptions>();
    private CameraUpdate m_Camera = null;
    private TextView m_View = null;

    void setView(TextView view) {
        m_View = view;
        show();
    }

    public void clear() {
        m_Markers.clear();
        show();
    }

    public void addMarker(MarkerOptions options) {
        m_Markers.add(options);
        show();
    }

    public void moveCamera(CameraUpdate update) {
        m_Camera = update;
        show();
    }

    private void show() {
        if (m_View == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int icon = 0;
        for (MarkerOptions marker : m_Markers) {
            text.append(marker.getTitle()).append(' ').append(marker.getPosition()).append('\n');
            icon = marker.getIcon() != null ? marker.getIcon().resourceId : 0;
        }
        if (m_Camera != null) {
            text.append("centre ").append(m_Camera.target).append(", zoom ").append(m_Camera.zoom);
        }
        m_View.setText(text);
        m_View.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }
}
