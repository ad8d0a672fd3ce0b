/*
 * Shows each memory in the activity's shared list as a map marker and turns gestures into
 * navigation. Tapping a marker zooms to it and opens its info window, tapping the window opens the
 * details screen, long-pressing the window offers deletion, and long-pressing the map starts a new
 * memory at that point. The map arrives asynchronously in onMapReady, which registers the
 * listeners, creates markerMap and draws the first markers, so populateMap, addToMapPopulation and
 * focusOnLastMemory depend on it having run. Each marker first gets a plain icon that
 * MarkerImageLoader later replaces with one showing the memory's first item image.
 */
package hr.bradazo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class MapsFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowLongClickListener, GoogleMap.OnMapClickListener {

    private GoogleMap map;
    private MapView mapView;
    private MainActivity mainActivity;
    /**
     * Links each marker to its memory for the click handlers; the same instance is given to
     * MemoryInfoWindowAdapter, so it must be cleared in place rather than replaced.
     */
    private HashMap<Marker, Memory> markerMap;
    /**
     * Zoom to return to when the open info window closes.
     */
    private float previousZoom;
    /**
     * Marker whose info window is open, or null when none is.
     */
    private Marker infoWindowMarker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.fragment_maps, container, false);
        mainActivity = (MainActivity)getActivity();
        mapView = fragmentView.findViewById(R.id.map);
        // MapView needs its host's lifecycle passed on by hand: onCreate here, onDestroy and
        // onLowMemory below, and onResume once the map is ready.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        mapView.onResume();
        markerMap = new HashMap<>();

        MemoryInfoWindowAdapter infoWindowAdapter = new MemoryInfoWindowAdapter(getContext(), markerMap);
        map.setInfoWindowAdapter(infoWindowAdapter);
        map.setOnInfoWindowCloseListener(infoWindowAdapter);
        // The new-memory screen is started from the activity, so its result arrives in
        // MainActivity.onActivityResult under ADD_MEMORY, with the pressed coordinates as extras.
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                Intent intent = new Intent(mainActivity, EditMemoryActivity.class);
                intent.putExtra("latitude", latLng.latitude);
                intent.putExtra("longtitude", latLng.longitude);
                mainActivity.startActivityForResult(intent, MainActivity.ADD_MEMORY);
            }
        });
        map.setOnInfoWindowClickListener(this);
        map.setOnInfoWindowLongClickListener(this);
        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(this);

        previousZoom = map.getCameraPosition().zoom;

        populateMap();
        focusOnLastMemory();

    }

    /**
     * Animates to the newest memory's location at zoom 3, a wide view; with no memories the target
     * is 0,0.
     */
    public void focusOnLastMemory()
    {
        CameraUpdate point = CameraUpdateFactory.newLatLngZoom(getLocationFromLastMemoryByDate(), 3);
        map.animateCamera(point);
    }

    /**
     * Keeps the memory with the latest date, starting from a date in year 1 so any real date wins;
     * because after is strict, equal dates keep the earlier one in list order, e.g. dates in 2019,
     * 2020 and 2020 yield the first 2020 location.
     */
    private LatLng getLocationFromLastMemoryByDate()
    {
        ArrayList<Memory> memories = mainActivity.memories;

        Calendar lastDate = Calendar.getInstance();
        lastDate.set(1, 1, 1);
        LatLng location = new LatLng(0.0, 0.0);
        for (Memory memory : memories)
        {
            if (memory.date.after(lastDate))
            {
                lastDate = memory.date;
                location = memory.location;
            }
        }
        return location;
    }

    /**
     * Adds the marker with the plain icon at once and records it in markerMap; the image icon
     * follows asynchronously when the memory has items.
     */
    public void addToMapPopulation(Memory memory)
    {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(memory.location)
                .icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(memory)));

        Marker marker = map.addMarker(markerOptions);

        // The loader starts itself and swaps in the image icon once it is ready
        if (memory.memoryItems.size() > 0) {
            new MarkerImageLoader(getContext(), marker, memory);
        }

        markerMap.put(marker, memory);
    }

    /**
     * map.clear removes all markers, so markerMap is cleared with it to keep the two in step.
     */
    public void populateMap()
    {
        map.clear();
        markerMap.clear();

        ArrayList<Memory> memories = mainActivity.memories;
        for (int i = 0; i < memories.size(); i++)
        {
            Memory memory = memories.get(i);

            addToMapPopulation(memory);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Memory memory = markerMap.get(marker);
        Intent intent = new Intent(getContext(), MemoryDetailsActivity.class);
        intent.putExtra("id", memory.memoryId);
        mainActivity.startActivityForResult(intent, MainActivity.VIEW_MEMORY);
    }

    private Bitmap createMarkerBitmap(Memory memory) {
        return createMarkerBitmap(memory, null);
    }

    /**
     * Renders the memory_marker layout off-screen: measuring with UNSPECIFIED gives the layout its
     * natural size, which becomes the bitmap size; without imageBitmap the layout's own image
     * stays.
     */
    private Bitmap createMarkerBitmap(Memory memory, Bitmap imageBitmap) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View markerView = inflater.inflate(R.layout.memory_marker, null);
        if (imageBitmap != null) {
            ImageView imageView = markerView.findViewById(R.id.memoryMarkerImage);
            imageView.setImageBitmap(imageBitmap);
        }
        markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
        markerView.buildDrawingCache();
        Bitmap markerBitmap = Bitmap.createBitmap(markerView.getMeasuredWidth(), markerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(markerBitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        markerView.draw(canvas);

        return markerBitmap;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Tapping the marker whose window is open closes it and restores the zoom; returning true
        // here and below stops the map's default marker handling.
        if (infoWindowMarker != null && infoWindowMarker.equals(marker)) {
            marker.hideInfoWindow();
            onHideInfoWindow();
            return true;
        }

        // The zoom is captured only when no window is open, so moving from one marker to another
        // still returns to the zoom from before the first tap.
        if (infoWindowMarker == null) {
            previousZoom = map.getCameraPosition().zoom;
        }

        infoWindowMarker = marker;

        // Below zoom 9 the camera zooms in to 11 over 500 ms; at 9 or more it only pans, e.g. zoom
        // 4 becomes 11 while zoom 12 stays 12.
        if (map.getCameraPosition().zoom < 9) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 11), 500, null);
        }
        else
        {
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 500, null);
        }

        marker.showInfoWindow();
        return true;
    }

    /**
     * Confirms before deleting; removeMemory in MainActivity then redraws every marker.
     */
    @Override
    public void onInfoWindowLongClick(Marker marker) {
        Memory memory = markerMap.get(marker);

        new AlertDialog.Builder(mainActivity)
                .setTitle("Delete Memory?")
                .setMessage("Are you sure you want to delete the memory '" + memory.title + "'?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mainActivity.removeMemory(memory);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Loads the first item's image with Glide, blocking on the result on the background thread,
     * and builds the marker bitmap there; onPostExecute sets it as the icon on the UI thread, and
     * a failed load leaves the plain icon.
     */
    private class MarkerImageLoader extends AsyncTask<String, Void, Bitmap> {

        private Memory memory;
        private Context context;
        private Marker marker;

        public MarkerImageLoader(Context context, Marker marker, Memory memory)
        {
            this.context = context;
            this.memory = memory;
            this.marker = marker;
            if (memory.memoryItems.size() > 0) {
                execute(memory.memoryItems.get(0).path);
            }
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            FutureTarget<Bitmap> bitmap = Glide.with(context).asBitmap().load(strings[0]).submit();
            try {
                Bitmap imageBitmap = bitmap.get();
                return createMarkerBitmap(memory, imageBitmap);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Only a tap that closes an open window restores the zoom; otherwise the user's zoom stays.
        if (infoWindowMarker != null) {
            onHideInfoWindow();
        }
    }

    /**
     * Zooms back to previousZoom around the current camera centre, not the centre from before the
     * marker was tapped.
     */
    private void onHideInfoWindow()
    {
        infoWindowMarker = null;
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, previousZoom), 500, null);
    }
}
