/*
 * Stand-in for Google Play services' MarkerOptions (com.google.android.gms.maps.model, not served
 * by any registry here): the position of a marker to add.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
