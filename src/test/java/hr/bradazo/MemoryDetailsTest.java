/*
 * Tests MemoryDetailsActivity: showing a stored memory, editing it, adding media through
 * MediaCapture, sharing, looking up a missing place and opening items. Each test seeds memories
 * through AppTest and builds a details activity with details, whose id extra selects the memory.
 * Results from child activities are fed back with returnResult or receiveResult, then checked on
 * screen and in the database through MemoryHandler. FixedGeocoder is installed as a shadow only in
 * emptyPlaceIsLookedUp.
 */
package hr.bradazo;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MemoryDetailsTest extends AppTest {

    /**
     * Answers every Geocoder made by the app with the addresses a test sets; Robolectric's own
     * ShadowGeocoder only takes answers per Geocoder object, and the app makes its own.
     */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static, so every Geocoder gets the same list. It keeps its value until a test assigns it
         * again.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Coordinates and max are ignored; an empty list models a lookup that finds nothing.
            return addresses;
        }
    }

    private MemoryDetailsActivity details(Intent intent) {
        // The activity is fully started here, so a finish decided during start-up already shows in
        // isFinishing.
        return Robolectric.buildActivity(MemoryDetailsActivity.class, intent).setup().get();
    }

    private MemoryDetailsActivity details(long id) {
        return details(new Intent(context, MemoryDetailsActivity.class).putExtra("id", id));
    }

    @Test
    public void showsMemoryOrFinishes() {
        Memory memory = seed("Trip", "Sea", "5 May 2020", 1, 2, "Zagreb, Croatia", "a.png", "b.png");
        MemoryDetailsActivity details = details(memory.memoryId);
        assertEquals("Trip", text(details, R.id.memoryTitleTextView));
        assertEquals("Sea", text(details, R.id.memoryDescriptionTextView));
        assertEquals(memory.getDateString(), text(details, R.id.memoryDateTextView));
        assertEquals("Zagreb, Croatia", text(details, R.id.memoryLocationTextView));
        RecyclerView grid = details.findViewById(R.id.memoryItemsGrid);
        // The two items, a.png and b.png, fill the grid asynchronously.
        waitFor(() -> grid.getChildCount() == 2);
        assertFalse(details.isFinishing());
        // A missing id extra and an id one past the only seeded memory both make the activity
        // finish.
        assertTrue(details(new Intent(context, MemoryDetailsActivity.class)).isFinishing());
        assertTrue(details(memory.memoryId + 1).isFinishing());
    }

    @Test
    public void editedMemoryReachesDetailsAndMain() {
        Memory memory = seed("Trip", "Sea", "5 May 2020", 1, 2, "Zagreb, Croatia");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent view = new Intent(main, MemoryDetailsActivity.class).putExtra("id", memory.memoryId);
        // Recording this start on main lets returnResult route the details result back to it
        // later.
        main.startActivityForResult(view, MainActivity.VIEW_MEMORY);
        MemoryDetailsActivity details = details(view);
        details.findViewById(R.id.edit_memory_button).performClick();
        IntentForResult edit = shadowOf(details).getNextStartedActivityForResult();
        // The editor is started with request code 2.
        assertEquals(2, edit.requestCode);
        assertEquals(EditMemoryActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(memory.memoryId, edit.intent.getLongExtra("id", -1));

        EditMemoryActivity editor =
                Robolectric.buildActivity(EditMemoryActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.editMemoryTitle)).setText("Voyage");
        editor.findViewById(R.id.saveMemoryButton).performClick();
        // Delivers the editor's result to details, which must refresh the title and set its own OK
        // result carrying the id.
        returnResult(details, edit.intent, editor);
        assertEquals("Voyage", text(details, R.id.memoryTitleTextView));
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertEquals(memory.memoryId, shadowOf(details).getResultIntent().getLongExtra("id", -1));

        returnResult(main, view, details);
        // Main's list picks up the new title once the details result arrives.
        assertEquals("Voyage", main.memories.get(0).title);
    }

    @Test
    public void mediaDialogAddsPhotosAndVideos() {
        Memory memory = seed("Trip", "Sea", "5 May 2020", 1, 2, "Zagreb, Croatia", "a.png");
        MemoryDetailsActivity details = details(memory.memoryId);
        String[] actions = {"TAKE_PHOTO", "TAKE_VIDEO", "OPEN_PICTURE_GALLERY", "OPEN_VIDEO_GALLERY"};
        // Both galleries share request code 4, so the item type cannot come from the request code
        // alone.
        int[] requests = {5, 6, 4, 4};
        String[] extras = {"MEDIA_PHOTO", "MEDIA_VIDEO", "MEDIA_PHOTO", "MEDIA_VIDEO"};
        for (int i = 0; i < 4; i++) {
            details.findViewById(R.id.media_button).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            IntentForResult capture = shadowOf(details).getNextStartedActivityForResult();
            assertEquals(MediaCapture.class.getName(), capture.intent.getComponent().getClassName());
            assertEquals(actions[i], capture.intent.getStringExtra("ACTION"));
            assertEquals(requests[i], capture.requestCode);
            // Uses a .png path even for the videos, so the saved item class must follow the extra
            // key, not the file extension.
            String path = file("m" + i + ".png").getPath();
            shadowOf(details).receiveResult(capture.intent, Activity.RESULT_OK,
                    new Intent().putExtra(extras[i], path));

            // Saved items follow the seeded a.png, so item i lands at index i + 1.
            MemoryItem saved = new MemoryHandler(context).getMemoryById(memory.memoryId)
                    .memoryItems.get(i + 1);
            assertEquals(path, saved.path);
            // Even indexes answer with MEDIA_PHOTO and must become PhotoItems; odd ones answer
            // with MEDIA_VIDEO and must become VideoItems.
            assertEquals(i % 2 == 0 ? PhotoItem.class : VideoItem.class, saved.getClass());
        }
        RecyclerView grid = details.findViewById(R.id.memoryItemsGrid);
        // One seeded item plus four added items gives five cells.
        waitFor(() -> grid.getChildCount() == 5);
    }

    @Test
    public void shareSendsTextAndFiles() {
        Memory memory = seed("Trip", "Sea", "5 May 2020", 1, 2, "Zagreb, Croatia");
        for (String name : new String[] {"a.png", "b.png"}) {
            File photo = new File(Environment.getExternalStorageDirectory(), name);
            // Moves each file under the external storage root, where the test expects the file
            // provider to serve it.
            assertTrue(file(name).renameTo(photo));
            new MemoryItemHandler(context).insert(new PhotoItem(memory.memoryId, photo.getPath()));
        }
        MemoryDetailsActivity details = details(memory.memoryId);
        details.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The text is the title, description, date and place joined by newlines.
        assertEquals("Trip\nSea\n" + memory.getDateString() + "\nZagreb, Croatia",
                send.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Each file goes out as a content Uri of the app's file provider rather than as a file
        // path.
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            assertEquals("hr.bradazo.fileprovider", uri.getAuthority());
        }
    }

    @Test
    @Config(shadows = FixedGeocoder.class)
    public void emptyPlaceIsLookedUp() {
        Address address = new Address(Locale.US);
        address.setLocality("Zagreb");
        address.setCountryName("Croatia");
        FixedGeocoder.addresses = Collections.singletonList(address);
        // An empty place triggers the lookup. Locality and country are joined as "Zagreb,
        // Croatia", shown, and written back to the database.
        long found = seed("Trip", "Sea", "5 May 2020", 45.5, 16.25, "").memoryId;
        MemoryDetailsActivity details = details(found);
        waitFor(() -> text(details, R.id.memoryLocationTextView).equals("Zagreb, Croatia"));
        assertEquals("Zagreb, Croatia", new MemoryHandler(context).getMemoryById(found).place);

        Address street = new Address(Locale.US);
        // When an address line is set, that line is shown as it is instead of locality and
        // country.
        street.setAddressLine(0, "Riva 1, Split");
        FixedGeocoder.addresses = Collections.singletonList(street);
        MemoryDetailsActivity split = details(seed("Riva", "", "6 May 2020", 43.5, 16.4, "").memoryId);
        waitFor(() -> text(split, R.id.memoryLocationTextView).equals("Riva 1, Split"));

        // When nothing is found, the coordinates are shown as "43.5, 16.5" and the stored place
        // stays empty.
        FixedGeocoder.addresses = Collections.emptyList();
        long lost = seed("Sea", "", "6 May 2020", 43.5, 16.5, "").memoryId;
        MemoryDetailsActivity other = details(lost);
        waitFor(() -> text(other, R.id.memoryLocationTextView).equals("43.5, 16.5"));
        assertEquals("", new MemoryHandler(context).getMemoryById(lost).place);
    }

    @Test
    public void itemsOpenInViewerAndPlayer() {
        Memory memory = seed("Trip", "Sea", "5 May 2020", 1, 2, "Zagreb, Croatia", "a.png");
        VideoItem video = new VideoItem(memory.memoryId, file("v.mp4").getPath());
        new MemoryItemHandler(context).insert(video);
        MemoryDetailsActivity details = details(memory.memoryId);
        RecyclerView grid = details.findViewById(R.id.memoryItemsGrid);
        // The photo is cell 0 and the video is cell 1, matching the order of insertion.
        waitFor(() -> grid.getChildCount() == 2);

        grid.getChildAt(0).performClick();
        Intent image = shadowOf(details).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), image.getComponent().getClassName());
        assertEquals(memory.memoryItems.get(0).path, image.getStringExtra("path"));
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, image).setup().get();
        // The viewer must load its image from the path it was given.
        assertEquals(image.getStringExtra("path"), glideModel(viewer.findViewById(R.id.imageViewerImage)));

        grid.getChildAt(1).performClick();
        Intent movie = shadowOf(details).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), movie.getComponent().getClassName());
        assertEquals(video.path, movie.getStringExtra("path"));
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, movie).setup().get();
        VideoView videoView = player.findViewById(R.id.videoPlayerView);
        assertEquals(video.path, shadowOf(videoView).getVideoPath());
        // The player sets the path on its VideoView and starts playback.
        assertTrue(videoView.isPlaying());
    }
}
