/*
 * Stand-in for Google Play services' maps (not served by any registry reachable here): only the
 * members the app calls.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A fragment whose view is a plain text view showing its map's markers and camera. */
public class MapFragment extends Fragment {
    private final GoogleMap m_Map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        m_Map.setView(view);
        return view;
    }

    /** Calls back on the main thread once the caller's current work is done. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(m_Map);
            }
        });
    }
}
