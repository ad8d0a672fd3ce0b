/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs the Google Play services app
 * of a device. It holds only the members this project calls and renders no map tiles.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
