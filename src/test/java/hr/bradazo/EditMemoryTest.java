/*
 * Drives EditMemoryActivity through Robolectric and checks what reaches the database and the
 * screens that show it. The editor is either started from MainActivity's buttons and card menu or
 * built straight from an intent. Results are passed back by hand: the test takes the intent
 * MainActivity started, runs the editor on it, then delivers the editor's result with
 * returnResult. Media is added without a camera or gallery by answering the adapter's dialog with
 * a result carrying MEDIA_PHOTO or MEDIA_VIDEO. Further tests cover item selection, the two steps
 * of the back button and the refusal of a bad date.
 */
package hr.bradazo;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditMemoryTest extends AppTest {

    /**
     * setup() creates, starts and resumes the activity, so onCreate has already read the extras
     * and filled the fields before the test touches any view.
     */
    private EditMemoryActivity edit(Intent intent) {
        return Robolectric.buildActivity(EditMemoryActivity.class, intent).setup().get();
    }

    /**
     * Opens the editor on a saved memory, which onCreate loads by the "id" extra.
     */
    private EditMemoryActivity edit(long id) {
        return edit(new Intent(context, EditMemoryActivity.class).putExtra("id", id));
    }

    /**
     * The editor reads its fields only when save is pressed, so setting the text directly is
     * enough to simulate typing.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void save(Activity activity) {
        activity.findViewById(R.id.saveMemoryButton).performClick();
    }

    @Test
    public void createdMemoryShowsInOverviewAndOnMap() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.overviewAddMemoryButton).performClick();
        // getNextStartedActivityForResult takes the recorded start off the queue, so a later call
        // returns the next start.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(EditMemoryActivity.class.getName(), started.getComponent().getClassName());

        EditMemoryActivity edit = edit(started);
        type(edit, R.id.editMemoryTitle, "Lake");
        type(edit, R.id.editMemoryDate, "3 June 2021");
        save(edit);
        // Saving finishes the editor with RESULT_OK. MainActivity sees that result only once
        // returnResult delivers it.
        assertTrue(edit.isFinishing());
        returnResult(main, started, edit);

        assertEquals("Lake", main.memories.get(0).title);
        assertEquals("3 June 2021", main.memories.get(0).getDateString());
        RecyclerView overview = main.findViewById(R.id.memoryOverview);
        assertEquals(1, overview.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.noMemoriesTextView).getVisibility());
        assertEquals(1, ((MapView) main.findViewById(R.id.map)).getChildCount());
    }

    @Test
    public void quickPictureBecomesTheFirstPhoto() {
        // file() writes a real PNG, so the path exists. The item handler drops items whose files
        // are missing.
        String path = file("quick.png").getPath();
        EditMemoryActivity edit = edit(new Intent(context, EditMemoryActivity.class).putExtra("QUICK_PICTURE", path));
        save(edit);

        // The result intent's "id" is the only way this test can find the row the editor inserted.
        long id = shadowOf(edit).getResultIntent().getLongExtra("id", -1);
        ArrayList<MemoryItem> items = new MemoryHandler(context).getMemoryById(id).memoryItems;
        assertEquals(1, items.size());
        assertTrue(items.get(0) instanceof PhotoItem);
        assertEquals(path, items.get(0).path);
    }

    @Test
    public void editedFieldsShowOnCardAndDetails() {
        Memory memory = seed("Old", "Old text", "1 May 2020", 1, 2, "Split");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView overview = main.findViewById(R.id.memoryOverview);
        // Cards appear only after the RecyclerView lays out, so the test waits for the one card
        // before clicking its options button.
        waitFor(() -> overview.getChildCount() == 1);
        overview.getChildAt(0).findViewById(R.id.memoryCardOptionsButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup listener is called directly with the edit item taken from the popup's own
        // menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.editMemoryCard));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(memory.memoryId, started.getLongExtra("id", -1));

        EditMemoryActivity edit = edit(started);
        assertEquals("Old", ((EditText) edit.findViewById(R.id.editMemoryTitle)).getText().toString());
        assertEquals("1 May 2020", ((EditText) edit.findViewById(R.id.editMemoryDate)).getText().toString());
        type(edit, R.id.editMemoryTitle, "New");
        type(edit, R.id.editMemoryDescription, "New text");
        type(edit, R.id.editMemoryDate, "2 July 2022");
        save(edit);
        returnResult(main, started, edit);

        // The card is rebound only after the result arrives, so the test waits for the new title
        // instead of reading it at once.
        waitFor(() -> "New".equals(((TextView) overview.getChildAt(0).findViewById(R.id.memoryCardTitle)).getText().toString()));
        // A fresh details activity opened by ID reads from the database, which proves the edit was
        // stored and not only kept in the editor.
        MemoryDetailsActivity details = Robolectric.buildActivity(MemoryDetailsActivity.class,
                new Intent(context, MemoryDetailsActivity.class).putExtra("id", memory.memoryId)).setup().get();
        assertEquals("New text", text(details, R.id.memoryDescriptionTextView));
        assertEquals("2 July 2022", text(details, R.id.memoryDateTextView));
    }

    @Test
    public void addedAndRemovedItemsAreSavedWithTheMemory() {
        Memory memory = seed("Trip", "", "1 May 2020", 1, 2, "Split", "a.png");
        EditMemoryActivity edit = edit(memory.memoryId);
        RecyclerView grid = edit.findViewById(R.id.editMemoryItems);
        // Two cells are expected: the seeded photo first, and the cell that opens the media
        // dialog.
        waitFor(() -> grid.getChildCount() == 2);

        String photo = file("b.png").getPath();
        String video = file("c.mp4").getPath();
        grid.getChildAt(1).performClick();
        // Dialog item 0 leads to a photo request and item 1 to a video request. Each fake result
        // carries a real file path under the key that onActivityResult checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent photoIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(photoIntent, Activity.RESULT_OK, new Intent().putExtra("MEDIA_PHOTO", photo));
        grid.getChildAt(1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent videoIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(videoIntent, Activity.RESULT_OK, new Intent().putExtra("MEDIA_VIDEO", video));
        // Four cells: the three items and the add cell.
        waitFor(() -> grid.getChildCount() == 4);

        View remove = edit.findViewById(R.id.removeSelectedButton);
        assertEquals(View.GONE, remove.getVisibility());
        // Clicking an item in edit mode selects it, which shows the remove button. Removing clears
        // the selection and hides the button again.
        grid.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        assertEquals(View.GONE, remove.getVisibility());
        save(edit);

        // Only the two added items remain, in the order they were added, which shows the removal
        // of a.png was stored along with the additions.
        ArrayList<MemoryItem> items = new MemoryHandler(context).getMemoryById(memory.memoryId).memoryItems;
        assertEquals(2, items.size());
        assertTrue(items.get(0) instanceof PhotoItem);
        assertEquals(photo, items.get(0).path);
        assertTrue(items.get(1) instanceof VideoItem);
        assertEquals(video, items.get(1).path);
    }

    @Test
    public void backClearsSelectionThenLeavesWithoutSaving() {
        Memory memory = seed("Trip", "", "1 May 2020", 1, 2, "Split", "a.png");
        EditMemoryActivity edit = edit(memory.memoryId);
        RecyclerView grid = edit.findViewById(R.id.editMemoryItems);
        waitFor(() -> grid.getChildCount() == 2);
        // A selection plus an edited title set up both back cases. The first press must only clear
        // the selection; the second must leave without saving the title.
        grid.getChildAt(0).performClick();
        type(edit, R.id.editMemoryTitle, "Changed");

        edit.onBackPressed();
        // An INVISIBLE overlay marks the item as no longer selected.
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.selectedMemoryItemOverlay).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.removeSelectedButton).getVisibility());
        assertFalse(edit.isFinishing());

        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        // Leaving by back sets no result, so the caller sees RESULT_CANCELED, and the stored title
        // stays "Trip".
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertEquals("Trip", new MemoryHandler(context).getMemoryById(memory.memoryId).title);
    }

    @Test
    public void recycledCardShowsTheSelectionOfItsNewItem() {
        Memory memory = seed("Trip", "", "1 May 2020", 1, 2, "Split", "a.png", "b.png");
        EditMemoryActivity edit = edit(memory.memoryId);
        RecyclerView grid = edit.findViewById(R.id.editMemoryItems);
        // Builds and binds holders by hand to mimic recycling. This holder is bound to item 0,
        // clicked to select it, then rebound to item 1.
        RecyclerView.ViewHolder card = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(card, 0);
        card.itemView.performClick();
        View overlay = card.itemView.findViewById(R.id.selectedMemoryItemOverlay);
        grid.getAdapter().bindViewHolder(card, 1);
        // Rebinding must set the overlay from the new item's state instead of keeping the VISIBLE
        // overlay of the selected one.
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        RecyclerView.ViewHolder other = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(other, 0);
        overlay = other.itemView.findViewById(R.id.selectedMemoryItemOverlay);
        // A second holder bound to item 0 shows it still selected. Back then clears this overlay
        // too, although this holder was never clicked.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        edit.onBackPressed();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    @Test
    public void unparsableDateIsRefused() {
        Memory memory = seed("Trip", "", "1 May 2020", 1, 2, "Split");
        EditMemoryActivity edit = edit(memory.memoryId);
        type(edit, R.id.editMemoryTitle, "Changed");
        // "yesterday" does not parse, so save stops at the date check. The field gets an error,
        // the editor stays open, and the stored title and date are unchanged.
        type(edit, R.id.editMemoryDate, "yesterday");
        save(edit);

        assertNotNull(((EditText) edit.findViewById(R.id.editMemoryDate)).getError());
        assertFalse(edit.isFinishing());
        Memory stored = new MemoryHandler(context).getMemoryById(memory.memoryId);
        assertEquals("Trip", stored.title);
        assertEquals("1 May 2020", stored.getDateString());
    }
}
