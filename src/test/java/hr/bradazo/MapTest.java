/*
 * Drives the map tab of MainActivity under Robolectric and checks the markers, the camera
 * position, the info window, and the add and delete flows the map starts. Each test seeds memories
 * through AppTest. openMap then builds the activity and fills the activity and mapView fields that
 * every helper reads, so it must run before markers, window, text or camera. Markers are read back
 * as the ImageView children of the map view, and the info window as its first FrameLayout child.
 * Several checks idle the main looper or wait, because taps, image loading and the map callback
 * finish asynchronously.
 */
package hr.bradazo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends AppTest {
    private MainActivity activity;
    private MapView mapView;

    private void openMap() {
        activity = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) activity.findViewById(R.id.navigation))
                .setSelectedItemId(R.id.navigationMap);
        // Runs the work that the tab selection posted to the main thread before the map view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        mapView = activity.findViewById(R.id.map);
    }

    private CameraPosition camera() {
        // A one-element array is used because the callback lambda cannot assign a local. If the
        // callback has not run once the looper is idle, map[0] stays null and the return line
        // throws.
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0].getCameraPosition();
    }

    private List<ImageView> markers() {
        List<ImageView> markers = new ArrayList<>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            // Every ImageView child counts as a marker, so the counts asserted in tests are
            // numbers of marker views on the map.
            if (mapView.getChildAt(i) instanceof ImageView) {
                markers.add((ImageView) mapView.getChildAt(i));
            }
        }
        return markers;
    }

    private FrameLayout window() {
        for (int i = 0; i < mapView.getChildCount(); i++) {
            // Returns the first FrameLayout child as the info window, or null when none is shown;
            // the close test asserts on that null.
            if (mapView.getChildAt(i) instanceof FrameLayout) {
                return (FrameLayout) mapView.getChildAt(i);
            }
        }
        return null;
    }

    private String text(int id) {
        // Throws when no info window is open, so call it only after a marker tap has shown one.
        return ((TextView) window().findViewById(id)).getText().toString();
    }

    private static Bitmap bitmap(ImageView view) {
        // Assumes the marker drawable is a BitmapDrawable; any other drawable fails with a
        // ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void showsAllMemoriesAndFocusesOnLatest() {
        // Seeded out of date order so the newest memory, dated 3 March 2021, is the second one
        // seeded. The camera must still centre on its location at zoom 3.
        seed("Old", "", "1 May 2019", 10, 20, "A");
        seed("New", "", "3 March 2021", 45.8, 15.97, "Zagreb");
        seed("Mid", "", "2 June 2020", 30, 40, "B");
        openMap();
        assertEquals(3, markers().size());
        assertEquals(new LatLng(45.8, 15.97), camera().target);
        assertEquals(3, camera().zoom, 0);
    }

    @Test
    public void markerTapZoomsInAndShowsInfoWindow() {
        Memory memory = seed("Trip", "", "5 May 2020", 45.8, 15.97, "Zagreb", "a.png");
        openMap();
        markers().get(0).performClick();
        // A marker tap raises the zoom from 3 to 11.
        assertEquals(11, camera().zoom, 0);
        // The info window image loads asynchronously, so the test waits until the window, its
        // image view and a drawable all exist before it reads the texts.
        waitFor(() -> window() != null && window().findViewById(R.id.memoryMarkerImage) != null
                && ((ImageView) window().findViewById(R.id.memoryMarkerImage)).getDrawable() != null);
        assertEquals("Trip", text(R.id.memoryMarkerTitle));
        assertEquals(memory.getDateString(), text(R.id.memoryMarkerDate));
        assertEquals("Zagreb", text(R.id.memoryMarkerLocation));
    }

    @Test
    public void secondTapOrMapTapClosesWindowAndRestoresZoom() {
        seed("Trip", "", "5 May 2020", 45.8, 15.97, "Zagreb", "a.png");
        openMap();
        ImageView marker = markers().get(0);
        marker.performClick();
        assertNotNull(window());
        marker.performClick();
        // Lets pending async tasks finish, so the window removal after the second tap has happened
        // before it is checked.
        finishAsyncTasks();
        assertNull(window());
        assertEquals(3, camera().zoom, 0);
        marker.performClick();
        // A third tap reopens the window, and a tap on the map itself must then close it and
        // restore zoom 3 the same way.
        mapView.performClick();
        assertNull(window());
        assertEquals(3, camera().zoom, 0);
    }

    @Test
    public void infoWindowTapOpensDetails() {
        Memory memory = seed("Trip", "", "5 May 2020", 45.8, 15.97, "Zagreb");
        openMap();
        markers().get(0).performClick();
        window().performClick();
        // Details are started for a result with the memory id under the extra "id"; -1 marks a
        // missing extra.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MemoryDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(memory.memoryId, started.getLongExtra("id", -1));
    }

    @Test
    public void infoWindowLongPressDeletesMemory() {
        Memory memory = seed("Trip", "", "5 May 2020", 45.8, 15.97, "Zagreb");
        seed("Other", "", "6 May 2020", 10, 20, "A");
        openMap();
        int[] removed = {-1};
        ((RecyclerView) activity.findViewById(R.id.memoryOverview)).getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    // Records where the removal happened. Trip is older and sits at index 0, so 0
                    // is expected.
                    @Override public void onItemRangeRemoved(int start, int count) { removed[0] = start; }
                    // Any change notice must reach the end of the current list, so the rows after
                    // the removed one are refreshed.
                    @Override public void onItemRangeChanged(int start, int count) {
                        assertEquals(activity.memories.size(), start + count);
                    }
                });
        markers().get(0).performClick();
        window().performLongClick();
        // Confirms the delete dialog; idling the looper then runs the posted updates to the list
        // and the markers.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.memories.size());
        assertEquals("Other", activity.memories.get(0).title);
        assertNull(new MemoryHandler(context).getMemoryById(memory.memoryId));
        assertEquals(1, markers().size());
        assertEquals(0, removed[0]);
    }

    @Test
    public void mapLongPressAddsMemoryThere() {
        seed("Trip", "", "5 May 2020", 45.8, 15.97, "Zagreb");
        openMap();
        // A long press adds a memory at the map's centre, which here is the only memory's
        // location, 45.8, 15.97.
        mapView.performLongClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditMemoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(45.8, started.getDoubleExtra("latitude", 0), 0);
        assertEquals(15.97, started.getDoubleExtra("longtitude", 0), 0);
        EditMemoryActivity edit = Robolectric.buildActivity(EditMemoryActivity.class, started)
                .setup().get();
        edit.findViewById(R.id.saveMemoryButton).performClick();
        // Feeds the editor's result back into the map activity, which must add a second marker and
        // append the new memory at index 1.
        returnResult(activity, started, edit);
        assertEquals(2, markers().size());
        assertEquals(2, activity.memories.size());
        assertEquals(new LatLng(45.8, 15.97), activity.memories.get(1).location);
    }

    @Test
    public void markerIconGetsFirstImage() {
        seed("Trip", "", "5 May 2020", 45.8, 15.97, "Zagreb", "a.png");
        List<Runnable> held = new ArrayList<>();
        // Holds every AsyncTask instead of running it, so the marker keeps the icon it had before
        // any image load.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        openMap();
        ImageView marker = markers().get(0);
        Bitmap before = bitmap(marker);
        // Restores the default executor, then runs the held tasks on the real thread pool.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        // Compares bitmap references, so the wait ends once the marker shows any new bitmap after
        // the first image loads.
        waitFor(() -> bitmap(marker) != before);
    }
}
