/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs the Google Play services app
 * of a device. It holds only the members this project calls and renders no map tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: a new target, and a new zoom unless zoom is null.
 */
public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
