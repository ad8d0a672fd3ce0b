/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs the Google Play services app
 * of a device. It holds only the members this project calls and renders no map tiles.
 */
package com.google.android.gms.maps.model;

import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker of the stand-in map, drawn as its icon in a child view of the MapView.
 */
public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final ImageView iconView;

    /**
     * Made by GoogleMap.addMarker, which also places iconView on the map.
     */
    public Marker(GoogleMap map, LatLng position, ImageView iconView) {
        this.map = map;
        this.position = position;
        this.iconView = iconView;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        iconView.setImageBitmap(iconDescriptor == null ? null : iconDescriptor.bitmap);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }
}
