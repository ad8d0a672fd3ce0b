package hr.bradazo;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

/**
 * Activity for creating a new memory or editing a saved one.<br>
 * Extras: "id" edits the saved memory with that ID; "latitude" and "longtitude" place a new
 * memory; "QUICK_PICTURE" gives a new memory its first photo. On save it returns RESULT_OK with
 * the memory's ID under "id".
 */
public class EditMemoryActivity extends AppCompatActivity implements MemoryItemsSelected
{
    private Memory memory;
    private MemoryItemsAdapter memoryItemsAdapter;
    private EditText titleEditText;
    private EditText descriptionEditText;
    private EditText dateEditText;
    private Button removeSelectedButton;
    private boolean itemsSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_memory);

        Intent intent = getIntent();
        if (intent.hasExtra("id"))
            memory = new MemoryHandler(getApplicationContext()).getMemoryById(intent.getLongExtra("id", -1));
        if (memory == null)
            memory = new Memory();

        if (intent.hasExtra("latitude"))
            memory.location = new LatLng(intent.getDoubleExtra("latitude", 0),
                    intent.getDoubleExtra("longtitude", 0));

        if (intent.hasExtra("QUICK_PICTURE"))
            memory.addMemoryItem(new PhotoItem(intent.getStringExtra("QUICK_PICTURE")));

        titleEditText = findViewById(R.id.editMemoryTitle);
        titleEditText.setText(memory.title);
        descriptionEditText = findViewById(R.id.editMemoryDescription);
        descriptionEditText.setText(memory.description);
        dateEditText = findViewById(R.id.editMemoryDate);
        dateEditText.setText(memory.getDateString());

        TextView placeTextView = findViewById(R.id.editMemoryPlace);
        if (memory.place.equals(""))
            GeocodeHandler.with(getApplicationContext())
                    .intoTextView(placeTextView, true)
                    .intoMemory(memory, true)
                    .findPlace(memory.location);
        else
            placeTextView.setText(memory.place);

        // Edit mode adds the cell that opens the media dialog and lets items be selected.
        memoryItemsAdapter = new MemoryItemsAdapter(memory.memoryItems, this, this, true);
        RecyclerView memoryItemsGrid = findViewById(R.id.editMemoryItems);
        memoryItemsGrid.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        memoryItemsGrid.setAdapter(memoryItemsAdapter);

        removeSelectedButton = findViewById(R.id.removeSelectedButton);
        removeSelectedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                memoryItemsAdapter.removeSelected();
            }
        });

        Button saveButton = findViewById(R.id.saveMemoryButton);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                save();
            }
        });
    }

    /**
     * Saves the memory and its item changes, then returns its ID; a date that does not parse is
     * marked on the date field and nothing is saved.
     */
    private void save()
    {
        if (!memory.setDateString(dateEditText.getText().toString()))
        {
            dateEditText.setError("Use a date such as " + memory.getDateString());
            return;
        }
        memory.title = titleEditText.getText().toString();
        memory.description = descriptionEditText.getText().toString();

        new MemoryHandler(getApplicationContext()).save(memory);
        memoryItemsAdapter.saveChanges(getApplicationContext(), memory);

        Intent resultData = new Intent();
        resultData.putExtra("id", memory.memoryId);
        setResult(RESULT_OK, resultData);
        finish();
    }

    @Override
    public void onMemoryItemsSelected(HashMap<MemoryItem, ImageView> selectedItems)
    {
        itemsSelected = !selectedItems.isEmpty();
        removeSelectedButton.setVisibility(itemsSelected ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed()
    {
        // Back first clears a selection; otherwise the screen closes without saving.
        if (itemsSelected)
            memoryItemsAdapter.discardSelection();
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 4, 5 and 6 come from the adapter's media dialog; the new items are saved
        // together with the memory.
        if (resultCode != RESULT_OK || requestCode < MainActivity.PICK_IMAGE || requestCode > MainActivity.TAKE_VIDEO)
            return;

        if (data.getStringExtra("MEDIA_PHOTO") != null)
            memoryItemsAdapter.addMemoryItem(new PhotoItem(data.getStringExtra("MEDIA_PHOTO")));
        else if (data.getStringExtra("MEDIA_VIDEO") != null)
            memoryItemsAdapter.addMemoryItem(new VideoItem(data.getStringExtra("MEDIA_VIDEO")));
    }
}
