/*
 * Stand-in for Google Play services' CameraUpdate (com.google.android.gms.maps, not served by any
 * registry here): the camera position that GoogleMap.moveCamera keeps.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
