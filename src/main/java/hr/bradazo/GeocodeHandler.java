/*
 * Looks up a place name for one location with the platform Geocoder on an AsyncTask worker, then
 * writes the name on the main thread into the targets set through the builder. findPlace passes
 * only the location to the task. The view, the memory and both flags are read from the handler
 * when the task finishes. A found name goes to the view and to memory.place, and it reaches the
 * database only when storePlace is set.
 */
package hr.bradazo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

/**
 * Finds the place name of a location in the background and delivers it into a TextView and/or a
 * Memory, e.g. GeocodeHandler.with(context).intoTextView(view, true).findPlace(location).
 */
public class GeocodeHandler
{
    private Context context;
    private TextView textView;
    private boolean showCoordinates;
    private Memory memory;
    private boolean storePlace;

    private GeocodeHandler(Context context)
    {
        this.context = context;
    }

    public static GeocodeHandler with(Context context)
    {
        return new GeocodeHandler(context);
    }

    /**
     * @param showCoordinates When true, the view shows the coordinates if no place is found.
     */
    public GeocodeHandler intoTextView(TextView textView, boolean showCoordinates)
    {
        this.textView = textView;
        this.showCoordinates = showCoordinates;
        return this;
    }

    /**
     * @param storePlace When true, the found place is also stored with MemoryHandler.updatePlace.
     */
    public GeocodeHandler intoMemory(Memory memory, boolean storePlace)
    {
        this.memory = memory;
        this.storePlace = storePlace;
        return this;
    }

    public void findPlace(LatLng location)
    {
        // Every call starts its own task. execute must run on the main thread, and AsyncTasks
        // started this way run one at a time.
        new PlaceLoader(location).execute();
    }

    private class PlaceLoader extends AsyncTask<Void, Void, String>
    {
        private LatLng location;

        PlaceLoader(LatLng location)
        {
            this.location = location;
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            try
            {
                List<Address> addresses = new Geocoder(context)
                        .getFromLocation(location.latitude, location.longitude, 1);
                // At most one result is requested. A null or empty list, or an IOException such as
                // no network, ends in null.
                if (addresses != null && !addresses.isEmpty())
                {
                    Address address = addresses.get(0);
                    // Prefers "locality, country", e.g. "Zagreb, Croatia". Otherwise it uses the
                    // first address line, which may itself be null and then counts as no place
                    // found.
                    if (address.getLocality() != null && address.getCountryName() != null)
                        return address.getLocality() + ", " + address.getCountryName();
                    return address.getAddressLine(0);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String place)
        {
            // With no place, the memory is left alone, and the view changes only when
            // showCoordinates is set, e.g. to "45.5, 16.25".
            if (place == null)
            {
                if (textView != null && showCoordinates)
                    textView.setText(location.latitude + ", " + location.longitude);
                return;
            }

            if (textView != null)
                textView.setText(place);

            if (memory != null)
            {
                memory.place = place;
                if (storePlace)
                    new MemoryHandler(context).updatePlace(memory);
            }
        }
    }
}
