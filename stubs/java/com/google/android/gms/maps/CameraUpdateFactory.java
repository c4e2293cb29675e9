/*
 * Stand-in for Google Play services' CameraUpdateFactory (com.google.android.gms.maps, not served
 * by any registry here): the one factory DetailOrderActivity uses.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
