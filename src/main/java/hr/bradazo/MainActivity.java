/*
 * Runs the app's main screen: a map and a memory list kept as two fragments in one container and
 * switched by a bottom navigation bar, whose other two items launch capture and editing activities
 * instead. The `memories` list is loaded once from MemoryHandler and shared with both fragments.
 * Adding, removing and editing a memory update that list and storage, then notify the overview
 * adapter and extend or redraw the map markers. Child activities report back through
 * onActivityResult, either with an "id" extra or with a "QUICK_PICTURE" extra that starts the
 * add-memory flow. onMemoryAdded and onMemoryRemoved reach into both fragments, so their views and
 * the map must already exist.
 */
package hr.bradazo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements AddRemoveMemory {

    /**
     * Reads and writes memories in storage; created in onCreate before the list is loaded from it.
     */
    public MemoryHandler memoryHandler;
    private MemoryItemHandler memoryItemHandler;

    private MapsFragment mapsFragment;
    private MemoryOverviewFragment memoryOverviewFragment;
    /**
     * Shared by reference with MapsFragment, which reads it to place markers and find the newest
     * memory; list positions are also the overview adapter positions used in the notify calls
     * below.
     */
    public ArrayList<Memory> memories;
    private Fragment selectedFragment;

    /**
     * Menu item id of the visible screen, saved in onSaveInstanceState and reselected in onCreate.
     */
    private int selectedFragmentId;

    /**
     * Request codes passed to startActivityForResult; onActivityResult acts on EDIT_MEMORY,
     * VIEW_MEMORY, TAKE_PICTURE and ADD_MEMORY when an id extra is present.
     */
    public static final int ADD_MEMORY = 1;
    public static final int EDIT_MEMORY = 2;
    public static final int VIEW_MEMORY = 3;
    public static final int PICK_IMAGE = 4;
    public static final int TAKE_PICTURE = 5;
    public static final int TAKE_VIDEO = 6;

    @SuppressLint("WrongThread")
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        memoryHandler = new MemoryHandler(this);
        memoryItemHandler = new MemoryItemHandler(this);
        // Loaded before any fragment is attached; MapsFragment reads this field once its map is
        // ready.
        memories = memoryHandler.getMemoryList(1);

        // On recreation the fragment manager has already restored both fragments, so they are
        // looked up by tag instead of being added a second time.
        mapsFragment = (MapsFragment) getSupportFragmentManager().findFragmentByTag("map");
        memoryOverviewFragment = (MemoryOverviewFragment) getSupportFragmentManager().findFragmentByTag("overview");

        // Both fragments are added in one transaction and start hidden; the navigation selection
        // below decides which one becomes visible.
        if (mapsFragment == null) {
            mapsFragment = new MapsFragment();
            memoryOverviewFragment = new MemoryOverviewFragment();
            getSupportFragmentManager().beginTransaction()
                                       .add(R.id.fragmentContainer, mapsFragment, "map").hide(mapsFragment)
                                       .add(R.id.fragmentContainer, memoryOverviewFragment, "overview").hide(memoryOverviewFragment)
                                       .commit();
        }

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // On a first start the memory list is the default screen.
        if (savedInstanceState != null) {
            selectedFragmentId = savedInstanceState.getInt("selectedFragmentId");
        } else {
            selectedFragmentId = R.id.navigationMemories;
        }

        // Setting the selected item invokes the listener, which shows the matching fragment and
        // sets the title.
        navigation.setSelectedItemId(selectedFragmentId);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("selectedFragmentId", selectedFragmentId);
    }

    /**
     * Returns true only for the two screen items, so only those become the bar's selected item;
     * the picture and new-memory items launch an activity and return false, leaving the current
     * screen and selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            Fragment newSelectedFragment = null;
            switch (item.getItemId()) {
                case R.id.navigationMap:
                    newSelectedFragment = mapsFragment;
                    selectedFragmentId = R.id.navigationMap;
                    getSupportActionBar().setTitle("Map");
                    break;
                case R.id.navigationMemories:
                    newSelectedFragment = memoryOverviewFragment;
                    selectedFragmentId = R.id.navigationMemories;
                    getSupportActionBar().setTitle("Memory Overview");
                    break;
                // Asks MediaCapture for a photo; onActivityResult handles its result by the extras
                // it carries, not by this request code alone.
                case R.id.navigationQuickPicture: {
                    Intent mediaCaptureIntent = new Intent(getApplicationContext(), MediaCapture.class);
                    mediaCaptureIntent.putExtra("ACTION", "TAKE_PHOTO");
                    mediaCaptureIntent.putExtra("SELECT_MEMORY", true);
                    startActivityForResult(mediaCaptureIntent, TAKE_PICTURE);
                }
                    break;
                case R.id.navigationNewMemory: {
                    Intent intent = new Intent(MainActivity.this, EditMemoryActivity.class);
                    startActivityForResult(intent, ADD_MEMORY);
                }
                break;
            }

            if (newSelectedFragment != null) {

                // Hiding rather than replacing keeps both fragments, and the map, alive between
                // switches, and hiding both before showing one leaves exactly one visible.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (mapsFragment != null) {
                    transaction.hide(mapsFragment);
                }
                if (memoryOverviewFragment != null) {
                    transaction.hide(memoryOverviewFragment);
                }

                transaction.show(newSelectedFragment);
                transaction.commit();

                selectedFragment = newSelectedFragment;
                return true;
            }
            else
            {
                return false;
            }
        }
    };

    /**
     * The memory must be appended before onMemoryAdded runs, because the adapter is told about the
     * last list position.
     */
    @Override
    public void addMemory(Memory memory) {
        memories.add(memory);
        memoryHandler.insert(memory);
        onMemoryAdded(memory);
    }

    /**
     * Adds a single marker instead of redrawing the map, then moves the camera to the memory with
     * the latest date, which need not be the one just added.
     */
    private void onMemoryAdded(Memory memory) {
        memoryOverviewFragment.memoryOverviewAdapter.notifyItemInserted(memories.size() - 1);
        mapsFragment.addToMapPopulation(memory);
        mapsFragment.focusOnLastMemory();

        memoryOverviewFragment.onRefresh();
        memoryOverviewFragment.setNoMemoriesTextView();
    }

    /**
     * Returns the position the memory had in the list, or -1 if it was absent, in which case
     * storage is left untouched.
     */
    @Override
    public int removeMemory(Memory memory) {
        int memoryIndex = memories.indexOf(memory);
        if (memoryIndex != -1) {
            memories.remove(memory);

            // Deletes the memory itself, then its items through a handler built on the application
            // context.
            memoryHandler.remove(memory);
            MemoryItemHandler memoryItemHandler = new MemoryItemHandler(getApplicationContext());
            memoryItemHandler.removeMemoryItems(memory);
        }
        onMemoryRemoved(memoryIndex);
        return memoryIndex;
    }

    @Override
    public void onMemorySelect(Memory memory) {

    }

    private void onMemoryRemoved(int memoryIndex) {
        // Reports the removed row, then marks every row from that position onward as changed, e.g.
        // removing index 2 from 6 items leaves 5 and covers 3 rows starting at 2.
        memoryOverviewFragment.memoryOverviewAdapter.notifyItemRemoved(memoryIndex);
        memoryOverviewFragment.memoryOverviewAdapter.notifyItemRangeChanged(memoryIndex, memories.size() - memoryIndex);
        memoryOverviewFragment.setNoMemoriesTextView();
        // markerMap is keyed by marker, with no lookup from a memory to its marker, so every
        // marker is cleared and redrawn from the updated list.
        mapsFragment.populateMap();
        mapsFragment.focusOnLastMemory();
    }

    /**
     * Markers are redrawn from the list, which now holds the memory reloaded from storage, so its
     * position and icon reflect the stored values.
     */
    private void onMemoryEdited() {
        mapsFragment.populateMap();
        mapsFragment.focusOnLastMemory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read only for an OK result; an id extra names a memory to reload or append, and
        // the QUICK_PICTURE branch is checked only when there is no id.
        if (resultCode == RESULT_OK && data.hasExtra("id")) {
            long memoryId = data.getExtras().getLong("id");

            // For these codes the memory already exists: the entry with the matching id is
            // replaced in place by a fresh copy from storage, e.g. id 7 found at index 2 replaces
            // memories[2]; if no entry matches, nothing changes.
            if (requestCode == EDIT_MEMORY || requestCode == VIEW_MEMORY || requestCode == TAKE_PICTURE) {
                for (int i = 0; i < memories.size(); i++) {
                    if (memories.get(i).memoryId == memoryId) {
                        Memory memory = memoryHandler.getMemoryById(memoryId);
                        memories.set(i, memory);
                        memoryOverviewFragment.memoryOverviewAdapter.notifyMemoryChanged(memory);
                        memoryOverviewFragment.onRefresh();
                        onMemoryEdited();
                        break;
                    }
                }
            }
            
            // The memory is fetched by id and appended without calling insert, unlike addMemory,
            // so its row must already be in storage.
            if (requestCode == ADD_MEMORY) {
                Memory memory = memoryHandler.getMemoryById(memoryId);
                memories.add(memory);
                onMemoryAdded(memory);
            }
        }
        else if (resultCode == RESULT_OK && data.hasExtra("QUICK_PICTURE")) {
            Intent intent = new Intent(MainActivity.this, EditMemoryActivity.class);
            intent.putExtra("QUICK_PICTURE", data.getExtras().getString("QUICK_PICTURE"));
            startActivityForResult(intent, ADD_MEMORY);
        }
    }

}
