/*
 * Tests MediaCapture, the activity that takes or picks photos and videos for a caller and hands
 * back a file path, and the quick picture flow started from MainActivity. The @Before method
 * grants both permissions, registers an activity for each camera and gallery intent, and installs
 * the Gallery provider, so the intents MediaCapture starts can resolve. shoot acts as the camera:
 * it writes SHOT into the file behind the output Uri and returns OK, and assertTaken then checks
 * the copied file. Tests that involve MainActivity pass MediaCapture's result back through
 * returnResult from AppTest.
 */
package hr.bradazo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaCaptureTest extends AppTest {
    /**
     * Three known bytes written as the camera output; comparing bytes later proves the saved file
     * is a copy of this shot.
     */
    private static final byte[] SHOT = {1, 2, 3};
    private MainActivity main;
    /**
     * Set by quickPicture to the path that MediaCapture returned under MEDIA_PHOTO.
     */
    private String photo;

    /** Gallery stand-in: the "_data" path of a picked item is the path of its Uri. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Both permissions held; a camera, video camera, full camera and gallery on the device. */
    @Before
    public void device() throws Exception {
        // Granted before each test; the denial test revokes both again.
        shadowOf(context).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE,
                MediaStore.ACTION_VIDEO_CAPTURE, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
                Intent.ACTION_PICK}) {
            // Registers one activity per action, all in the package "device", so each intent
            // MediaCapture may start resolves to an activity.
            ComponentName app = new ComponentName("device", action);
            IntentFilter filter = new IntentFilter(action);
            // Implicit activity starts add CATEGORY_DEFAULT, so a filter without this category
            // would not match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (action.equals(Intent.ACTION_PICK)) {
                filter.addDataType("*/*");
            }
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
        }
        // Registers Gallery under the authority "gallery", which the content Uris in the gallery
        // test use.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
    }

    private static MediaCapture start(Intent intent) {
        // setup runs the whole start-up, so any activity MediaCapture starts while it comes up is
        // already recorded on its shadow.
        return Robolectric.buildActivity(MediaCapture.class, intent).setup().get();
    }

    private MediaCapture start(String action) {
        return start(new Intent(context, MediaCapture.class).putExtra("ACTION", action));
    }

    private static String result(MediaCapture capture, String key) {
        // Reads a string from the result that MediaCapture set; throws when no result has been
        // set.
        return shadowOf(capture).getResultIntent().getStringExtra(key);
    }

    /**
     * Plays the camera: writes SHOT into the temp file behind its content Uri and returns OK with no
     * data. Gives the temp file.
     */
    private File shoot(MediaCapture capture, String cameraAction) throws Exception {
        Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(cameraAction, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("hr.bradazo.fileprovider", output.getAuthority());
        // Assumes the file provider maps the Uri's last path segment to a file in the BradaZo
        // folder of external storage.
        File temp = new File(Environment.getExternalStorageDirectory(),
                "BradaZo/" + output.getLastPathSegment());
        // Writes the shot where the camera app would, then returns OK with null data, since the
        // image goes to EXTRA_OUTPUT rather than into the result.
        Files.write(temp.toPath(), SHOT);
        shadowOf(capture).receiveResult(camera, RESULT_OK, null);
        return temp;
    }

    /**
     * The shot is copied into BradaZo/folder with a timestamp name and returned under key; the
     * temp file is deleted and the activity finished.
     */
    private void assertTaken(String action, String cameraAction, String key, String folder,
                             String extension) throws Exception {
        MediaCapture capture = start(action);
        File temp = shoot(capture, cameraAction);
        // Reads the path under key; a missing extra makes new File throw.
        File copy = new File(result(capture, key));
        assertEquals(new File(temp.getParentFile(), folder), copy.getParentFile());
        // The name is ten digits or hyphens, a space, six digits and the extension, for example
        // 2020-05-05 134501.jpg.
        assertTrue(copy.getName().matches("[-\\d]{10} \\d{6}\\." + extension));
        assertArrayEquals(SHOT, Files.readAllBytes(copy.toPath()));
        // The temp file must be deleted once the copy has been made.
        assertFalse(temp.exists());
        assertTrue(capture.isFinishing());
    }

    @Test
    public void takePhotoCopiesShotIntoImages() throws Exception {
        assertTaken("TAKE_PHOTO", MediaStore.ACTION_IMAGE_CAPTURE, "MEDIA_PHOTO", "Images", "jpg");
    }

    @Test
    public void takeVideoCopiesVideoIntoVideos() throws Exception {
        assertTaken("TAKE_VIDEO", MediaStore.ACTION_VIDEO_CAPTURE, "MEDIA_VIDEO", "Videos", "mp4");
    }

    @Test
    public void galleriesReturnPickedPathByExtension() {
        // Each row holds the action extra, the expected MIME type, the Uri path the gallery
        // answers with, and the result key.
        for (String[] pick : new String[][] {{"OPEN_PICTURE_GALLERY", "image/*", "/a.jpg",
                "MEDIA_PHOTO"}, {"OPEN_VIDEO_GALLERY", "video/*", "/a.mp4", "MEDIA_VIDEO"}}) {
            MediaCapture capture = start(pick[0]);
            Intent gallery = shadowOf(capture).getNextStartedActivityForResult().intent;
            assertEquals(pick[1], gallery.getType());
            // The picked Uri's path is what Gallery reports as _data, so the returned path must
            // equal it.
            shadowOf(capture).receiveResult(gallery, RESULT_OK,
                    new Intent().setData(Uri.parse("content://gallery" + pick[2])));
            assertEquals(pick[2], result(capture, pick[3]));
        }
    }

    @Test
    public void fullCameraStartsAndUnknownActionCloses() {
        MediaCapture capture = start("OPEN_FULL_CAMERA");
        // The full camera is started without asking for a result, and MediaCapture finishes
        // straight away. An unrecognised action also finishes.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
                shadowOf(capture).getNextStartedActivity().getAction());
        assertTrue(capture.isFinishing());
        assertTrue(start("RECORD_SOUND").isFinishing());
    }

    @Test
    public void deniedPermissionsShowMessagesAndOkOnTheFirstCloses() {
        // Undoes the grant from device, so MediaCapture must request both permissions.
        shadowOf(context).denyPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        MediaCapture capture = start("TAKE_PHOTO");
        assertArrayEquals(new String[] {CAMERA, WRITE_EXTERNAL_STORAGE},
                shadowOf(capture).getLastRequestedPermission().requestedPermissions);
        // Only CAMERA is reported here, with -1 meaning denied, yet two dialogs are expected:
        // storage first, then camera.
        capture.onRequestPermissionsResult(0, new String[] {CAMERA}, new int[] {-1});
        List<Dialog> dialogs = ShadowAlertDialog.getShownDialogs();
        // Takes the two newest dialogs; the storage dialog was shown before the camera dialog.
        AlertDialog storage = (AlertDialog) dialogs.get(dialogs.size() - 2);
        AlertDialog camera = (AlertDialog) dialogs.get(dialogs.size() - 1);
        assertEquals("Write storage permission is needed to save photos and videos.",
                shadowOf(storage).getMessage());
        assertEquals("Camera permission is needed to access the camera.",
                shadowOf(camera).getMessage());
        camera.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the camera dialog leaves the activity open.
        assertFalse(capture.isFinishing());
        storage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK on the storage dialog, the first of the two shown, finishes the activity, possibly
        // through posted work, hence the wait.
        waitFor(capture::isFinishing);
    }

    /**
     * Taps Quick picture in a new MainActivity and takes a photo (path in photo) in the
     * MediaCapture it starts, which stays open.
     */
    private MediaCapture quickPicture() throws Exception {
        main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.navigationQuickPicture).performClick();
        // Starts MediaCapture with the intent MainActivity sent, so its action comes from that
        // intent rather than from start(String).
        MediaCapture capture = start(shadowOf(main).getNextStartedActivity());
        shoot(capture, MediaStore.ACTION_IMAGE_CAPTURE);
        // A quick picture keeps the activity open so that a memory can be chosen for the photo.
        assertFalse(capture.isFinishing());
        photo = result(capture, "MEDIA_PHOTO");
        return capture;
    }

    @Test
    public void quickPictureGoesToTappedMemory() throws Exception {
        Memory trip = seed("Trip", "", "5 May 2020", 0, 0, "");
        MediaCapture capture = quickPicture();

        capture.<RecyclerView>findViewById(R.id.selectMemoryOverview)
                .findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(trip.memoryId, shadowOf(capture).getResultIntent().getLongExtra("id", -1));
        // The photo is already saved to the database before MainActivity receives the result.
        assertEquals(photo,
                new MemoryHandler(context).getMemoryById(trip.memoryId).memoryItems.get(0).path);

        // MainActivity's in-memory list stays out of date until the result is delivered on the
        // next line.
        assertTrue(main.memories.get(0).memoryItems.isEmpty());
        returnResult(main, capture.getIntent(), capture);
        assertEquals(photo, main.memories.get(0).memoryItems.get(0).path);
    }

    @Test
    public void quickPictureNewMemoryButtonOpensEditor() throws Exception {
        MediaCapture capture = quickPicture();

        capture.findViewById(R.id.addPhotoToNewMemory).performClick();
        // The new-memory button returns the path under QUICK_PICTURE and closes the activity.
        assertEquals(photo, result(capture, "QUICK_PICTURE"));
        assertTrue(capture.isFinishing());

        returnResult(main, capture.getIntent(), capture);
        // On that result MainActivity opens the editor with the photo path under the same key.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditMemoryActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(photo, edit.getStringExtra("QUICK_PICTURE"));
    }

    @Test
    public void quickPictureSurvivesRecreationWithCameraOpenAndAfterTheShot() throws Exception {
        Memory trip = seed("Trip", "", "5 May 2020", 0, 0, "");
        main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.navigationQuickPicture).performClick();
        ActivityController<MediaCapture> controller = Robolectric.buildActivity(MediaCapture.class,
                shadowOf(main).getNextStartedActivity()).setup().recreate();
        shoot(controller.get(), MediaStore.ACTION_IMAGE_CAPTURE);

        // Recreated again after the shot; the tap must still save the photo taken before both
        // recreations.
        controller.recreate().get().<RecyclerView>findViewById(R.id.selectMemoryOverview)
                .findViewHolderForAdapterPosition(0).itemView.performClick();
        String path = new MemoryHandler(context).getMemoryById(trip.memoryId).memoryItems.get(0).path;
        // Reading SHOT from the stored path proves that the copied file itself survived, not just
        // a path.
        assertArrayEquals(SHOT, Files.readAllBytes(new File(path).toPath()));
    }
}
