package hr.bradazo;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity for displaying details about an existing memory.
 */
public class MemoryDetailsActivity extends AppCompatActivity implements MemoryItemsSelected
{
    /**
     * Memory object that contains details and items for the memory we want to display.
     */
    private Memory memory;

    /**
     * RecyclerView GridLayoutManager instance.
     */
    private RecyclerView.LayoutManager memoryItemsLayoutManager;

    /**
     * RecyclerView instance for displaying memory items grid.
     */
    private RecyclerView memoryItemsGrid;

    /**
     * Adapter for the memory items grid.
     */
    private MemoryItemsAdapter memoryItemsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_details);

        // Toolbar is defined in the activity layout.
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Set contextual support action bar for the toolbar.
        setSupportActionBar(toolbar);

        // Retrieve intent object that started this activity.
        Intent intent = getIntent();

        // Retrieve ID of the memory.
        long memoryId = 0;
        // Without an "id" extra, memoryId stays 0 and finish() only schedules the close, so
        // onCreate keeps running and fillContents still looks up ID 0.
        if (intent.hasExtra("id"))
            memoryId = intent.getExtras().getLong("id");
        else
        {
            // Memory ID not passed: something's not right, cancel the activity.
            finish();
        }

        // Column count for the grid: 3 in portrait and 6 in landscape, so each cell keeps roughly
        // the same width when the screen is rotated.
        int spans = 3;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            spans = 6;

        // Define memory items grid component.
        // TODO: create two defined states for memory items grid LayoutManager instead of this one.
        memoryItemsLayoutManager = new GridLayoutManager(getApplicationContext(), spans);
        // The grid must be found before fillContents runs, because fillContents sets its adapter
        // and layout manager.
        memoryItemsGrid = findViewById(R.id.memoryItemsGrid);

        // Fill content with retrieved data.
        fillContents(memoryId);

        // "Edit memory" button opens the EditMemoryActivity with current memory passed along as extra.
        FloatingActionButton editMemoryButton = findViewById(R.id.edit_memory_button);
        editMemoryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent editIntent = new Intent(getApplicationContext(), EditMemoryActivity.class);
                // Only the ID is passed on; EditMemoryActivity loads the memory itself. The
                // request code 2 is matched in onActivityResult.
                editIntent.putExtra("id", memory.memoryId);
                startActivityForResult(editIntent, MainActivity.EDIT_MEMORY);
            }
        });

        // "Add media" button opens the media selection dialog of its respective adapter.
        FloatingActionButton mediaButton = findViewById(R.id.media_button);
        mediaButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The adapter is created in fillContents, so this click relies on fillContents
                // having found the memory.
                memoryItemsAdapter.openDialog();
            }
        });

        // "Share" button shares memory and its description
        FloatingActionButton buttonShare = findViewById(R.id.buttonShare);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                share();
            }
        });
    }

    /**
     * Fills activity's textviews and memory items grid with memory's data.
     * @param memoryId ID of the memory
     */
    private void fillContents(long memoryId)
    {
        // Retrieve memory information.
        MemoryHandler memoryHandler = new MemoryHandler(getApplicationContext());
        // Returns null when no row has this ID. The memory's items are loaded with it, and items
        // whose files are gone are dropped.
        memory = memoryHandler.getMemoryById(memoryId);

        // If memory is not found in the database, cancel this activity.
        if (memory == null)
        {
            // finish() does not stop the code that follows in the caller, so return here keeps the
            // text views and grid untouched.
            finish();
            return;
        }

        // Fill the textviews with retrieved memory information.
        TextView titleTextView = findViewById(R.id.memoryTitleTextView);
        titleTextView.setText(memory.title);

        TextView descriptionTextView = findViewById(R.id.memoryDescriptionTextView);
        descriptionTextView.setText(memory.description);

        TextView dateTextView = findViewById(R.id.memoryDateTextView);
        dateTextView.setText(memory.getDateString());

        TextView locationTextView = findViewById(R.id.memoryLocationTextView);
        // An empty place means it was never resolved; the geocoder fills both the text view and
        // the memory from the stored coordinates.
        if (memory.place.equals(""))
            GeocodeHandler.with(getApplicationContext())
                    .intoTextView(locationTextView, true)
                    .intoMemory(memory, true)
                    .findPlace(memory.location);
        else
            locationTextView.setText(memory.place);

        // A new adapter is built on every call, so calling this again after an edit replaces the
        // whole grid with freshly loaded items.
        memoryItemsAdapter = new MemoryItemsAdapter(memory.memoryItems, this, this);
        memoryItemsGrid.setAdapter(memoryItemsAdapter);
        memoryItemsGrid.setLayoutManager(memoryItemsLayoutManager);
    }

    /**
     * This method shares all data by using Android Chooser.
     */
    private void share()
    {
        // Build a share intent and its contents.
        Intent shareIntent = new Intent();
        // ACTION_SEND_MULTIPLE is used so the text and any number of files go out together;
        // EXTRA_STREAM must then be a list of Uris.
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

        // Build a multi-line string with memory data.
        String shareText = memory.title + "\n" + memory.description + "\n" +
                memory.getDateString() + "\n" + memory.place;

        // Add message contents to the extra.
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        // Generate ArrayList of Uris from every memory file.
        ArrayList<Uri> uriList = new ArrayList<>();
        for (MemoryItem memoryItem : memory.memoryItems)
        {
            File shareFile = new File(memoryItem.path);
            // Files are shared as content Uris through this FileProvider authority, not as file
            // paths, so receiving apps can read them. The authority must match the provider
            // declared for the app.
            Uri uri = FileProvider.getUriForFile(this, "hr.bradazo.fileprovider", shareFile);

            uriList.add(uri);
        }

        // With no items this is an empty list, and only the text is shared.
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriList);
        // A wildcard type allows photos and videos to be sent in one intent.
        shareIntent.setType("*/*");

        startActivity(Intent.createChooser(shareIntent, "Share your memory to:"));
    }

    /**
     * Required by MemoryItemsSelected; selection does nothing on this screen.
     */
    @Override
    public void onMemoryItemsSelected(HashMap<MemoryItem, ImageView> selectedMemoryItems)
    {
    }

    /**
     * Creates a new PhotoItem from data in Intent object and adds it to memoryItemsAdapter.
     * @param data Intent object that returned a valid photo path.
     */
    private void addPhotoItemToAdapter(Intent data)
    {
        // Assumes the returning activity put the photo path under "MEDIA_PHOTO"; the case 5 path
        // relies on this too.
        String returnedPath = data.getStringExtra("MEDIA_PHOTO");
        PhotoItem photoItem = new PhotoItem(memory.memoryId, returnedPath);

        // The item is saved at once, so a new photo or video persists even if the activity is
        // closed soon after.
        memoryItemsAdapter.addMemoryItem(photoItem);
        // TODO: Save adapter immediately OR after adding a certain number of items OR after exiting activity.
        memoryItemsAdapter.saveChanges(getApplicationContext(), memory);
    }

    /**
     * Creates a new VideoItem from data in Intent object and adds it to memoryItemsAdapter.
     * @param data Intent object that returned a valid video path.
     */
    private void addVideoItemToAdapter(Intent data)
    {
        String returnedPath = data.getStringExtra("MEDIA_VIDEO");
        VideoItem videoItem = new VideoItem(memory.memoryId, returnedPath);

        memoryItemsAdapter.addMemoryItem(videoItem);
        // TODO: Save adapter immediately OR after adding a certain number of items OR after exiting activity.
        memoryItemsAdapter.saveChanges(getApplicationContext(), memory);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        // Results other than RESULT_OK, such as a cancelled picker or editor, change nothing.
        super.onActivityResult(requestCode, resultCode, data);

        // Only results of successfully completed activities are handled.
        if (resultCode != RESULT_OK)
            return;

        // requestCode indicates which activity generated the request.
        switch (requestCode)
        {
            case MainActivity.EDIT_MEMORY:
                // Memory was edited.
                // Result is set and data is passed on to the ancestor activity.
                setResult(RESULT_OK, data);

                // Reloads from the database so the screen shows the edited fields.
                fillContents(memory.memoryId);
                break;

            // A pick from existing media can return either kind; the extra that is present decides
            // which item type is made.
            case MainActivity.PICK_IMAGE:
                // Case when user selects a media from existing pool.
                if (data.getStringExtra("MEDIA_PHOTO") != null)
                    addPhotoItemToAdapter(data);

                else if (data.getStringExtra("MEDIA_VIDEO") != null)
                    addVideoItemToAdapter(data);
                break;

            // Request codes 4, 5 and 6 come from the adapter's media dialog, which starts those
            // activities with this activity as host.
            case MainActivity.TAKE_PICTURE:
                // A new photo was taken.
                addPhotoItemToAdapter(data);
                break;

            case MainActivity.TAKE_VIDEO:
                // A new video was recorded.
                addVideoItemToAdapter(data);
                break;
        }
    }
}
