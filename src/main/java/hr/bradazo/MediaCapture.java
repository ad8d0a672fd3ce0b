/*
 * Launches one capture or pick action chosen by the "ACTION" extra and hands the resulting media
 * path back through setResult. Camera photos and videos are first written to a temp file in the
 * BradaZo directory, then copied into its Images or Videos folder under a timestamp name, and
 * the temp file is deleted when the result arrives. When the "SELECT_MEMORY" extra is true, the
 * activity also shows a grid of memories and stays open after a result, keeping the media as
 * tempMemoryItem. Tapping a memory then attaches and saves that item, while the floating button
 * returns its path for a new memory. Camera and storage permissions must both be granted before
 * directories are created and the action runs, either in onCreate or after the permission request.
 */
package hr.bradazo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MediaCapture extends AppCompatActivity implements AddRemoveMemory {
    /**
     Activity used as an access point to capture videos or photos
     with the camera or pick them up from the device storage.

     Through it you can gain access to the Gallery, the full camera,
     a video camera or a button which returns the activity with a
     memory that has already been connected to a captured, picked
     media file.
     */

    private Uri cameraUri;

    /**
     * Temp file handed to the camera app by takePictureAction or takeVideoAction; it is deleted in
     * onActivityResult after any result, and it stays null when no capture was started or the temp
     * file could not be created.
     */
    private File mediaFile;
    /**
     * Root BradaZo directory, which also holds the temp files; only createMediaDirectories
     * assigns it, so it is unset until storage permission is granted or the activity is recreated.
     */
    private File mediaDir;
    private File imageDir;
    private File videoDir;

    /**
     * Matched as substrings of a lowercased path by isVideoFile; transferMediaFile checks these
     * before the image list.
     */
    private final String[] videoExtensions = {".mp4", ".3gp", ".3gpp", ".webm", ".mkv"};
    private final String[] imageExtensions = {".jpg", ".bmp", ".jpeg", ".png",
                                                ".webp", ".gif", ".heic", ".heif"};

    /**
     * Read once in onCreate; it decides whether a returned item is kept for a memory and whether
     * the activity stays open after a result.
     */
    private boolean selectMemoryMode;
    /**
     * Built only in select mode by returnPhotoIntent or returnVideoIntent, so onMemorySelect and
     * createNewMemory rely on a media result having arrived first.
     */
    private MemoryItem tempMemoryItem;
    /**
     * removeTempFiles deletes every top-level file in mediaDir whose name starts with this prefix,
     * so any capture left over from an earlier run is cleared when the activity next starts fresh.
     */
    private String tempFilePrefix = "tempimage"; // GALLERY FILES DO NOT HAVE THIS PREFIX

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* At creation, this ACTIVITY takes in a String ACTION and a BOOLEAN from an INTENT
        which conduct this activity to a screen with memories in a RecyclerView or just turn the active
        ones into action and immediately return a connected file to the application. */

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // hasExtra is checked first, so a missing extra simply means normal mode rather than
        // reading from empty extras.
        selectMemoryMode = (intent.hasExtra("SELECT_MEMORY") && intent.getExtras().getBoolean("SELECT_MEMORY"));
        if (selectMemoryMode) {
            // Quick creation set
            setContentView(R.layout.select_memory);

            MemoryHandler memoryHandler = new MemoryHandler(getApplicationContext());

            // First set up the list
            int spanCount = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 5 : 3;
            // Uses 5 columns in landscape and 3 in portrait, laid out vertically.
            RecyclerView.LayoutManager memoryOverviewLayoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
            // The last argument true makes the adapter hide each card's options button and send
            // taps to this activity's onMemorySelect instead of opening the details screen.
            MemoryAdapter memoryOverviewAdapter = new MemoryAdapter(memoryHandler.getMemoryList(1), this, this, true);

            RecyclerView memoryOverview = findViewById(R.id.selectMemoryOverview);
            memoryOverview.setAdapter(memoryOverviewAdapter);
            memoryOverview.setLayoutManager(memoryOverviewLayoutManager);

            // Set up other buttons
            FloatingActionButton addPhotoToNewMemory = findViewById(R.id.addPhotoToNewMemory);
            addPhotoToNewMemory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads tempMemoryItem.path, so this only works after a photo or video result
                    // has set the item.
                    createNewMemory();
                }
            });
        }

        // Both permissions are needed before the directories can be used; if either is missing,
        // work continues in onRequestPermissionsResult instead.
        if (savedInstanceState != null) {
            // Recreated, e.g. rotated, while the camera was open or an item was kept: the capture's
            // temp file and Uri and the kept item come back, and the action is not started again.
            cameraUri = savedInstanceState.getParcelable("cameraUri");
            mediaFile = (File) savedInstanceState.getSerializable("mediaFile");
            createMediaDirectories();
            if (savedInstanceState.containsKey("MEDIA_PHOTO")) {
                returnPhotoIntent(savedInstanceState.getString("MEDIA_PHOTO"));
            } else if (savedInstanceState.containsKey("MEDIA_VIDEO")) {
                returnVideoIntent(savedInstanceState.getString("MEDIA_VIDEO"));
            }
        } else if (hasCameraPermission() && hasExtStoragePermission()) {
            createMediaDirectories();
            // Runs after createMediaDirectories because it lists mediaDir, which is only set
            // there.
            removeTempFiles();
            handleAction(intent.getStringExtra("ACTION"));
        } else {
            handlePermissions();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraUri", cameraUri);
        outState.putSerializable("mediaFile", mediaFile);
        if (tempMemoryItem != null) {
            outState.putString(tempMemoryItem instanceof VideoItem ? "MEDIA_VIDEO" : "MEDIA_PHOTO", tempMemoryItem.path);
        }
    }

    // MAIN METHODS
    private void handleAction(String action) {
        // Maps the action string to a code and then dispatches on it; any unknown string becomes
        // -1, which logs a message and closes the activity.
        int actionCode;
        switch (action) {
            case "TAKE_PHOTO":
                actionCode = 0;
                break;
            case "TAKE_VIDEO":
                actionCode = 1;
                break;
            case "OPEN_FULL_CAMERA":
                actionCode = 2;
                break;
            case "OPEN_PICTURE_GALLERY":
                actionCode = 3;
                break;
            case "OPEN_VIDEO_GALLERY":
                actionCode = 4;
                break;
            default:
                actionCode = -1;
                break;
        }
        switch (actionCode) {
            case 0:
                takePictureAction();
                break;
            case 1:
                takeVideoAction();
                break;
            case 2:
                openFullCamera();
                // The full camera is opened with startActivity rather than for a result, so this
                // activity closes at once and returns no media.
                finish();
                break;
            case 3:
                openGallery("image/*"); // takes in photo file types
                break;
            case 4:
                openGallery("video/*"); // takes in video file types
                break;
            default:
                Log.d("MediaCapture", "Please use a valid action code.");
                finish();
        }
    }


    // CAMERA AND STORAGE PERMISSION HANDLING
    private void handlePermissions() {
        // Slot 0 is for the camera and slot 1 for storage; each slot is filled only when that
        // permission is still missing.
        String[] permissionsNeeded = new String[2];

        if (!hasCameraPermission()) {
            permissionsNeeded[0] = Manifest.permission.CAMERA;
        } // else does nothing
        if (!hasExtStoragePermission()) {
            permissionsNeeded[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } // else does nothing

        askPermission(permissionsNeeded);
    }

    private void askPermission(String[] permissionsNeeded) {
        // Runtime permission requests exist only from API 23 on; request code 0 is not examined in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissionsNeeded, 0);
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasExtStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Ignores the passed arrays and rechecks the real grant state. Storage alone is enough to
        // create the directories, but the action runs only when both permissions are held, and
        // each missing permission adds one message to the dialogs.
        ArrayList<String> dialogText = new ArrayList<>();
        if (hasExtStoragePermission()) {
            createMediaDirectories(); // run directory creation if permission is granted
        } else {
            dialogText.add("Write storage permission is needed to save photos and videos.");
        }
        if (hasCameraPermission()) {
            if (hasExtStoragePermission()) { // if storage is given as well, action can run
                handleAction(getIntent().getStringExtra("ACTION"));
            }
        } else {
            dialogText.add("Camera permission is needed to access the camera.");
        }

        // With both permissions granted the list is empty, so no dialog is shown and the action's
        // own result decides what happens next.
        throwDialogScreen(dialogText);
    }

    /**
     * Shows one alert per message. Only the OK button on the dialog carrying the first message
     * finishes the activity. For example, if both permissions are denied, two dialogs appear and
     * only confirming the storage message closes the screen.
     */
    private void throwDialogScreen(final ArrayList<String> textStrings) {
        for (final String text: textStrings) {
            new AlertDialog.Builder(this)
                    .setTitle("ATTENTION!")
                    .setMessage(text)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (text.equals(textStrings.get(0))) { // Confirming the first message closes the activity
                                finish();
                            }
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    // TEMPORARY FILE HANDLING
    private void removeSelectedTempFile(File file) {
        file.delete();
    }

    private void removeTempFiles() {

        // Only the top level of mediaDir is scanned; the Images and Videos folders do not start
        // with the prefix, so they are kept.
        File[] files = mediaDir.listFiles();
        for (int i = 0; i < files.length; i++){
            if(files[i].getName().startsWith(tempFilePrefix)){
                removeSelectedTempFile(files[i]);
            }
        }
    }

    private File createTempFile(String extension) throws IOException {
        // File.createTempFile puts generated characters between the prefix and the extension,
        // giving names like "tempimage" followed by digits and ".jpg", so every such file starts
        // with the prefix that removeTempFiles looks for.
        return File.createTempFile(tempFilePrefix, extension, mediaDir);
    }

    /**
     * Builds BradaZo with Videos and Images subfolders under the external storage root, and
     * calls mkdirs only for folders that do not exist yet.
     */
    private void createMediaDirectories() {
        // Specify where the directories will be created
        String mainDirectory = Environment.getExternalStorageDirectory() + "/BradaZo";
        String videoDirectory = mainDirectory + "/Videos";
        String imageDirectory = mainDirectory + "/Images";

        // Create actual directory variables
        mediaDir = new File(mainDirectory);
        imageDir = new File(imageDirectory);
        videoDir = new File(videoDirectory);

        // Run directory creation if they don't exist already
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
    }


    // SPECIFIC ACTION METHODS
    private void takePictureAction() {
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle image capture, nothing is launched and the activity stays open.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            mediaFile = null;
            try {
                // An IOException leaves mediaFile null, so the check below skips launching the
                // camera.
                mediaFile = createTempFile(".jpg");
            } catch (IOException ex) {
            }

            // Continue only if the File was successfully created
            if (mediaFile != null) {
                // The content URI with the authority "hr.bradazo.fileprovider" lets the
                // camera app write into the temp file; it has to match the FileProvider declared
                // for the app.
                cameraUri = FileProvider.getUriForFile(this,
                        "hr.bradazo.fileprovider",
                        mediaFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                // Request code 5 is handled in onActivityResult as a camera photo copied from
                // cameraUri.
                startActivityForResult(takePictureIntent, MainActivity.TAKE_PICTURE);
            }
        }
    }

    private void openGallery(String mimeType) {
        final Intent openGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        openGalleryIntent.setType(mimeType);

        if (openGalleryIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(openGalleryIntent, MainActivity.PICK_IMAGE);
        }
    }

    private void openFullCamera() {
        final Intent openFullCameraIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        if (openFullCameraIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(openFullCameraIntent);
        }
    }

    private void takeVideoAction() {
        final Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            mediaFile = null;
            try {
                mediaFile = createTempFile(".mp4");
            } catch (IOException ex) {
            }

            // Continue only if the File was successfully created
            if (mediaFile != null) {
                cameraUri = FileProvider.getUriForFile(this,
                        "hr.bradazo.fileprovider",
                        mediaFile);
                        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                // Request code 6 is handled in onActivityResult as a camera video.
                startActivityForResult(takeVideoIntent, MainActivity.TAKE_VIDEO);
            }
        }
    }

    // GALLERY ITEM AND INTENT UTILITIES
    private File transferMediaFile(Uri mediaFileUri) {
        Log.i("mediaFileHandling", mediaFileUri.getPath());

        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String extension = mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(mediaFileUri));
        Log.i("mediaFileHandling", extension);

        String mediaFileName = getCurrentDateTime() + "." + extension;
        File mediaFileDir = mediaDir;

        if (isVideoFile(mediaFileName)) {
            mediaFileDir = videoDir;
        } else if (isPhotoFile(mediaFileName)) {
            mediaFileDir = imageDir;
        }

        File mediaFile = new File(mediaFileDir, mediaFileName);

        try {
            BufferedInputStream inputStream = new BufferedInputStream(getApplicationContext()
                    .getContentResolver().openInputStream(mediaFileUri));

            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(mediaFile));

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 only at the end of the stream, so each chunk of up to 1024 bytes is
            // written until then.
            while ((length = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.close();
            inputStream.close();
            // The scan is requested after the stream is closed so that the media store indexes the
            // complete file.
            callMediaScanner(mediaFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mediaFile;
    }

    private void callMediaScanner(File mediaFile) {
        Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri savedFile = Uri.fromFile(mediaFile);
        mediaScannerIntent.setData(savedFile);
        sendBroadcast(mediaScannerIntent);
    }

    private String getCurrentDateTime() {
        // Produces the date, a space, then hours, minutes and seconds with no separators, all in
        // the default time zone and locale.
        String dateTimeFormat = "yyyy-MM-dd HHmmss";
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault(),
                Locale.getDefault());

        SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat, Locale.getDefault());
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Lowercases the whole path and looks for each extension anywhere in it, so "CLIP.MP4"
     * matches, and so does any path that contains ".mp4" in a folder name.
     */
    private boolean isVideoFile(String mediaPath) {
        for (String extension: videoExtensions) {
            if (mediaPath.toLowerCase().contains(extension)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPhotoFile(String mediaPath) {
        for (String extension: imageExtensions) {
            if (mediaPath.toLowerCase().contains(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the DATA column of the picked item to get its file path on the device. Any
     * exception is logged and the method falls through to the fallback return, and the cursor is
     * closed in every case.
     */
    private String returnPathFromUri(Uri galleryItemUri) {
        Cursor cursor = null;
        try {
            String[] filePathtoReturn = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(galleryItemUri, filePathtoReturn,
                    null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(filePathtoReturn[0]);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } catch (Exception e) {
            Log.e("MediaCapture", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }


    // HANDLING OF AN IMAGE / VIDEO ITEM WHICH TO BE RETURNED VIA AN ACTIVITY RESULT INTENT
    private void returnVideoIntent(String videoPath) {
        // Stores the path under "MEDIA_VIDEO" and sets the result but does not finish;
        // onActivityResult decides whether the screen closes.
        if (selectMemoryMode) {
            tempMemoryItem = new VideoItem(videoPath);
        }
        final Intent videoIntent = new Intent();
        videoIntent.putExtra("MEDIA_VIDEO", videoPath);
        setResult(RESULT_OK, videoIntent);
    }

    private void returnPhotoIntent(String imagePath) {
        if (selectMemoryMode) {
            tempMemoryItem = new PhotoItem(imagePath);
        }
        final Intent imageIntent = new Intent();
        // Stores the path under "MEDIA_PHOTO"; as with videos, finishing is left to
        // onActivityResult.
        imageIntent.putExtra("MEDIA_PHOTO", imagePath);
        setResult(RESULT_OK, imageIntent);
    }


    // SELECTING A VIDEO OR PHOTO TO BE RETURNED (UPON USER INTERACTION)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // CASE 4 TAKES IN GALLERY IMAGES AND VIDEOS
            // CASE 5 TAKES IN PHOTOS DIRECTLY FROM CAMERA
            // CASE 6 TAKES IN VIDEOS DIRECTLY FROM CAMERA
            switch (requestCode) {
                case MainActivity.PICK_IMAGE:
                    // Gallery picks keep their existing storage path and are not copied.
                    String itemPath = returnPathFromUri(data.getData());

                    if (isPhotoFile(itemPath)) {
                        returnPhotoIntent(itemPath);
                    } else if (isVideoFile(itemPath)) {
                        returnVideoIntent(itemPath);
                    }
                    break;

                case MainActivity.TAKE_PICTURE:
                    // The camera wrote into the temp file behind cameraUri, so that is the source
                    // that gets copied into Images.
                    File photoFile = transferMediaFile(cameraUri);
                    returnPhotoIntent(photoFile.getAbsolutePath());
                    break;

                case MainActivity.TAKE_VIDEO:
                    // As with photos, the camera recorded into the temp file behind cameraUri and
                    // may return no data intent.
                    File videoFile = transferMediaFile(cameraUri);
                    returnVideoIntent(videoFile.getAbsolutePath());
                    break;
            }
        }
        // DELETE TEMP DATA AFTER EACH CASE
        if (mediaFile != null) {
            removeSelectedTempFile(mediaFile);
        }
        // In select mode a successful result keeps the
        // screen open so the user can pick a memory or tap the new-memory button; every other case
        // closes the activity with the result already set.
        if (!selectMemoryMode || resultCode == RESULT_CANCELED) {
            finish();
        }
    }


    // EXTERNAL MEMORY ADD/REMOVE CALLS
    @Override
    public void addMemory(Memory memory) {
        // unneeded
    }

    @Override
    public int removeMemory(Memory memory) {
        // unneeded
        return 0;
    }

    @Override
    public void onMemorySelect(Memory memory) {
        // Tags the pending item with the chosen memory's id, stores it through the handler
        // according to its concrete type, adds it to the memory and saves the memory, then returns
        // that memory's id under "id".
        tempMemoryItem.memoryId = memory.memoryId;

        // Save memory item to a database / filesystem
        MemoryItemHandler memoryItemHandler = new MemoryItemHandler(getApplicationContext());
        if (tempMemoryItem instanceof PhotoItem) {
            memoryItemHandler.insert((PhotoItem) tempMemoryItem);
        } else if (tempMemoryItem instanceof VideoItem) {
            memoryItemHandler.insert((VideoItem) tempMemoryItem);
        }
        // Also add it to the associated memory
        memory.addMemoryItem(tempMemoryItem);
        // Save new memory
        MemoryHandler memoryHandler = new MemoryHandler(getApplicationContext());
        memoryHandler.save(memory);

        // Return user to memory activity
        final Intent memoryIntent = new Intent();
        memoryIntent.putExtra("id",memory.memoryId);
        setResult(RESULT_OK, memoryIntent);
        finish();
    }

    private void createNewMemory() {
        final Intent quickMemoryIntent = new Intent();
        // The path is passed under "QUICK_PICTURE" whether the pending item is a photo or a video.
        quickMemoryIntent.putExtra("QUICK_PICTURE", tempMemoryItem.path);
        setResult(RESULT_OK, quickMemoryIntent);
        finish();
    }
}
