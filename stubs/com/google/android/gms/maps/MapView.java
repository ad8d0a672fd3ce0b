/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs the Google Play services app
 * of a device. It holds only the members this project calls and renders no map tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds one GoogleMap, whose markers and info window are this view's children. A click or a long
 * click on the view itself is a click on the map at the point last pressed.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private float pressedX = Float.NaN;
    private float pressedY = Float.NaN;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.onMapClick(pressedX, pressedY);
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                map.onMapLongClick(pressedX, pressedY);
                return true;
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /**
     * Hands the callback its map once this view is attached, as the real map does when ready.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pressedX = event.getX();
            pressedY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.placeViews();
    }
}
