/*
 * Stand-in for Google Play services' Marker (com.google.android.gms.maps.model, not served by any
 * registry here): a marker GoogleMap.addMarker has placed, with its position.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
