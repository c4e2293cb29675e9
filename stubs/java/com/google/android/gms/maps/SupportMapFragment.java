/*
 * Stand-in for Google Play services' SupportMapFragment (com.google.android.gms.maps, not served
 * by any registry here). No map renderer is rebuilt: its view is a plain light green block, and
 * getMap() gives the one GoogleMap this fragment keeps.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFB5D3A0);
        return view;
    }

    /**
     * This always gives the same map and never null; the real getMap can return null.
     */
    public GoogleMap getMap() {
        return map;
    }
}
