/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs the Google Play services app
 * of a device. It holds only the members this project calls and renders no map tiles.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the camera, the markers and the open info window of one MapView, places them with a plain
 * projection (256 pixels span 360 degrees at zoom 0), and turns clicks into the listeners' calls.
 */
public class GoogleMap {
    private final MapView mapView;
    private final LinkedHashMap<Marker, ImageView> markerViews = new LinkedHashMap<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private Marker infoWindowMarker;
    private FrameLayout infoWindow;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView iconView = new ImageView(mapView.getContext());
        final Marker marker = new Marker(this, options.getPosition(), iconView);
        marker.setIcon(options.getIcon());
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no listener is set or it returns false, this stub only opens the info
                // window, while the real map also moves the camera onto the marker.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
            }
        });
        markerViews.put(marker, iconView);
        mapView.addView(iconView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        placeViews();
        return marker;
    }

    public void clear() {
        closeInfoWindow();
        for (ImageView iconView : markerViews.values()) {
            mapView.removeView(iconView);
        }
        markerViews.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * Moves the camera at once; the duration is not used.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The zoom is used as given, with none of the minimum and maximum limits that the real map
        // applies.
        float zoom = update.zoom == null ? cameraPosition.zoom : update.zoom;
        cameraPosition = new CameraPosition(update.target, zoom);
        placeViews();
        // In this stub onFinish runs before animateCamera returns and onCancel is never called,
        // while the real map calls one of them later, when the animation ends or is interrupted.
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        infoWindowLongClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    /**
     * Called by Marker.showInfoWindow: opens the marker's window, or asks the adapter again for
     * the window that is already open, which keeps it open.
     */
    public void showInfoWindow(final Marker marker) {
        if (infoWindowMarker != marker) {
            closeInfoWindow();
        } else {
            mapView.removeView(infoWindow);
        }
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        infoWindow = new FrameLayout(mapView.getContext());
        if (window == null) {
            // The default frame around the adapter's contents, empty when there are none.
            infoWindow.setBackgroundColor(Color.WHITE);
            infoWindow.setPadding(12, 12, 12, 12);
            window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
        }
        if (window != null) {
            if (window.getParent() != null) {
                ((ViewGroup) window.getParent()).removeView(window);
            }
            infoWindow.addView(window);
        }
        infoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        infoWindow.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (infoWindowLongClickListener != null) {
                    infoWindowLongClickListener.onInfoWindowLongClick(marker);
                }
                return true;
            }
        });
        infoWindowMarker = marker;
        mapView.addView(infoWindow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        placeViews();
    }

    /**
     * Called by Marker.hideInfoWindow.
     */
    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            closeInfoWindow();
        }
    }

    private void closeInfoWindow() {
        if (infoWindowMarker == null) {
            return;
        }
        Marker closed = infoWindowMarker;
        mapView.removeView(infoWindow);
        infoWindow.removeAllViews();
        infoWindow = null;
        infoWindowMarker = null;
        if (infoWindowCloseListener != null) {
            infoWindowCloseListener.onInfoWindowClose(closed);
        }
    }

    void onMapClick(float x, float y) {
        closeInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(toLatLng(x, y));
        }
    }

    void onMapLongClick(float x, float y) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(toLatLng(x, y));
        }
    }

    private double pixelsPerDegree() {
        // Degrees turn into pixels at one fixed rate on both axes here, unlike the real map's
        // Mercator projection, where a degree of latitude covers more pixels the farther it lies
        // from the equator; at zoom 1 the rate is 256 * 2 / 360 ≈ 1.42 pixels per degree.
        return 256 * Math.pow(2, cameraPosition.zoom) / 360;
    }

    /**
     * The point under the given pixel of the map view, or the camera target when none is known.
     */
    private LatLng toLatLng(float x, float y) {
        LatLng target = cameraPosition.target;
        if (Float.isNaN(x) || Float.isNaN(y)) {
            return target;
        }
        double scale = pixelsPerDegree();
        return new LatLng(target.latitude - (y - mapView.getHeight() / 2f) / scale,
                target.longitude + (x - mapView.getWidth() / 2f) / scale);
    }

    /**
     * Puts each marker's icon with its bottom centre on its position, and the info window above
     * its marker.
     */
    void placeViews() {
        double scale = pixelsPerDegree();
        LatLng target = cameraPosition.target;
        for (Map.Entry<Marker, ImageView> entry : markerViews.entrySet()) {
            LatLng position = entry.getKey().getPosition();
            View iconView = entry.getValue();
            float x = (float) (mapView.getWidth() / 2f + (position.longitude - target.longitude) * scale);
            float y = (float) (mapView.getHeight() / 2f - (position.latitude - target.latitude) * scale);
            iconView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            iconView.setTranslationX(x - iconView.getMeasuredWidth() / 2f);
            iconView.setTranslationY(y - iconView.getMeasuredHeight());
            if (entry.getKey() == infoWindowMarker) {
                infoWindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                infoWindow.setTranslationX(x - infoWindow.getMeasuredWidth() / 2f);
                infoWindow.setTranslationY(iconView.getTranslationY() - infoWindow.getMeasuredHeight());
            }
        }
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
