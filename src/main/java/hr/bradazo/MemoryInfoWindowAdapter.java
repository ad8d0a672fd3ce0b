package hr.bradazo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * Class for custom info windows for map markers representing Memory objects.
 */
public class MemoryInfoWindowAdapter implements GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowCloseListener
{
    /**
     * Collection used for associating markers with Memory objects they represent.
     */
    private HashMap<Marker, Memory> markerMap;

    /**
     * Context representing the current Activity.
     */
    private Context context;

    /**
     * The LayoutInflater-inflated View that serves as window content.
     */
    private final View infoWindowView;

    /**
     * Currently active Marker with open InfoWindow.
     */
    private Marker activeMarker;

    /**
     * Creates an instance of MemoryInfoWindowAdapter class using the given Context.
     * @param context Context.
     * @param markerMap Collection used for associating Markers to Memory objects.
     */
    public MemoryInfoWindowAdapter(Context context, HashMap<Marker, Memory> markerMap)
    {
        // The map is kept by reference, so markers the caller adds later can still be looked up.
        this.markerMap = markerMap;
        this.context = context;

        // Since we will be using the same layout for every info window, we inflate it only once and
        // re-use the view instead.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, layout params from the root of the info-window layout are not
        // applied.
        infoWindowView = inflater.inflate(R.layout.memory_info_window, null);
    }

    @Override
    public View getInfoContents(Marker marker)
    {
        // showInfoWindow() on an already open marker calls this method again. Returning the view
        // as it is, instead of starting another loader, keeps that refresh from looping.
        if (marker.equals(activeMarker))
        {
            // In case the active marker's InfoWindow was previously opened - we prevent
            // setting its contents to avoid callback loop.
            return infoWindowView;
        }

        else
        {
            // In case incoming marker's InfoWindow constitutes a new contents replacement, we
            // must refresh its contents.
            activeMarker = marker;
        }

        // Each marker must be in markerMap; an unknown marker gives null and the next line would
        // throw.
        Memory linkedMemory = markerMap.get(marker);

        TextView markerTitle = infoWindowView.findViewById(R.id.memoryMarkerTitle);
        markerTitle.setText(linkedMemory.title);

        TextView markerDate = infoWindowView.findViewById(R.id.memoryMarkerDate);
        markerDate.setText(linkedMemory.getDateString());

        TextView markerLocation = infoWindowView.findViewById(R.id.memoryMarkerLocation);
        markerLocation.setText(linkedMemory.place);

        ImageView markerImage = infoWindowView.findViewById(R.id.memoryMarkerImage);

        // InfoWindow will show an available image if the memory has any items, or no image if
        // there are none.
        if (linkedMemory.memoryItems.size() > 0)
        {
            markerImage.setVisibility(View.VISIBLE);

            // Asynchronously load an image in the background and return null as view contents.
            new InfoWindowImageLoader(context, marker, linkedMemory, markerImage);
            // Returning null shows the default contents at first; the loader's onPostExecute
            // reopens the window once the bitmap is ready.
            return null;
        }

        else
        {
            // GONE instead of INVISIBLE, so the empty image takes up no space in the window.
            markerImage.setVisibility(View.GONE);
            return infoWindowView;
        }
    }

    @Override
    public View getInfoWindow(Marker marker)
    {
        // Returning null indicates that we want the default window frame, whereas
        // getInfoContents(Marker) method is used for creating custom contents.
        return null;
    }

    @Override
    public void onInfoWindowClose(Marker marker)
    {
        // Mark the close of InfoWindow by resetting the reference to currently open Marker.
        activeMarker = null;
    }

    /**
     * Asynchronous image loader container.<br>
     * This class is used as a container for performing image loading in the background and then
     * displaying the loaded image on stored ImageView and Marker.
     */
    private class InfoWindowImageLoader  extends AsyncTask<String, Void, Bitmap>
    {
        /**
         * Context representing the current Activity.
         */
        private Context context;

        /**
         * ImageView storing a reference to the ImageView used for displaying the thumbnail.
         */
        private ImageView imageView;

        /**
         * Marker storing a reference to the Marker which the associated ImageView represents.
         */
        private Marker marker;

        /**
         * Creates an instance of InfoWindowImageLoader using given Context, Marker, Memory and
         * ImageView, and starts loading the first item of the memory if it has any.
         * @param context Context representing the current Activity.
         * @param marker Marker storing a reference to the Marker which its InfoWindow represents.
         * @param memory Memory which contains the path to the image that is displayed as a thumbnail.
         * @param imageView ImageView storing a reference to this class's associated ImageView.
         */
        public InfoWindowImageLoader(Context context, final Marker marker,
                                     final Memory memory, ImageView imageView)
        {
            this.context = context;
            this.marker = marker;
            this.imageView = imageView;

            // Loading starts as soon as the loader is built; only the first item's path is used.
            if (memory.memoryItems.size() > 0)
                this.execute(memory.memoryItems.get(0).path);
        }

        /**
         * Asynchronous method for loading images in the background.
         * @param path Path of the image that's being loaded.
         * @return Loaded photo Bitmap.
         */
        @Override
        protected Bitmap doInBackground(String... path)
        {
            // submit() with get() blocks the thread; that is allowed here only because
            // doInBackground runs off the main thread.
            FutureTarget<Bitmap> image = Glide.with(context)
                    .asBitmap()
                    .load(path[0])
                    .submit();
            try
            {
                return image.get();
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // When loading fails, null is returned and onPostExecute hides the image.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap imageBitmap)
        {
            super.onPostExecute(imageBitmap);

            // We get information about this loader's associated marker and if it's currently
            // active, we trigger a refresh of contents by showing its info window again.
            // This is intended to replace the placeholder that was initially displayed with
            // the loaded image, which is set on the shared info-window ImageView here on the main
            // thread; a failed load hides the image as for a memory without items.
            if (marker.equals(activeMarker))
            {
                imageView.setImageBitmap(imageBitmap);
                if (imageBitmap == null)
                    imageView.setVisibility(View.GONE);
                marker.showInfoWindow();
            }
        }
    }
}
