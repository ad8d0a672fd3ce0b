/*
 * Starts MainActivity through Robolectric on seeded memories and checks the bottom navigation, the
 * overview cards with their sort and card menus, and the map's child views. Four helpers do the
 * plumbing. select switches tabs and drains the main looper. cards waits until one card is laid
 * out for each loaded memory. clickMenu opens a popup and fires one of its items. titles turns the
 * current list order into a single string to compare.
 */
package hr.bradazo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private static String title(MainActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    /**
     * setSelectedItemId fires the navigation listener, and idling the looper then runs any work
     * that listener posted.
     */
    private static void select(MainActivity main, int itemId) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView cards(MainActivity main) {
        RecyclerView overview = main.findViewById(R.id.memoryOverview);
        // Waits until the RecyclerView has one child per memory, so callers can index cards by
        // list position.
        waitFor(() -> overview.getChildCount() == main.memories.size());
        return overview;
    }

    private static void clickMenu(View anchor, int itemId) {
        anchor.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    /**
     * Titles joined by spaces and trimmed, e.g. "A B C".
     */
    private static String titles(MainActivity main) {
        StringBuilder titles = new StringBuilder();
        for (Memory memory : main.memories) {
            titles.append(memory.title).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void startsOnOverviewWithSavedMemoriesAndTheirFirstItem() {
        seed("Trip", "", "1 May 2020", 1, 2, "", "a.png", "b.png");
        seed("Walk", "", "1 May 2020", 1, 2, "");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        assertEquals("Memory Overview", title(main));
        assertEquals(2, cards(main).getChildCount());
        // The overview loads at most one item per memory: "Trip" was seeded with two photos but
        // holds one.
        assertEquals(1, main.memories.get(0).memoryItems.size());
        assertEquals(0, main.memories.get(1).memoryItems.size());
    }

    @Test
    public void bottomBarSwitchesTabsAndKeepsTheTabOnRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        select(controller.get(), R.id.navigationMap);
        assertEquals("Map", title(controller.get()));
        assertTrue(controller.get().findViewById(R.id.map).isShown());

        // recreate destroys and rebuilds the activity. The fragment count staying at 2 and the
        // "Map" title show the tab is restored without adding fragments again.
        controller.recreate();
        assertEquals(2, controller.get().getSupportFragmentManager().getFragments().size());
        assertEquals("Map", title(controller.get()));
        select(controller.get(), R.id.navigationMemories);
        assertEquals("Memory Overview", title(controller.get()));
    }

    @Test
    public void newMemoryAndQuickPictureStartTheirScreens() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Picking "new memory" starts the editor for a result under ADD_MEMORY.
        select(main, R.id.navigationNewMemory);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditMemoryActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(MainActivity.ADD_MEMORY, started.requestCode);

        // Quick picture starts MediaCapture for a photo with SELECT_MEMORY set. The title stays on
        // the overview because neither button switches tabs.
        select(main, R.id.navigationQuickPicture);
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaCapture.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("TAKE_PHOTO", started.intent.getStringExtra("ACTION"));
        assertTrue(started.intent.getBooleanExtra("SELECT_MEMORY", false));
        assertEquals(MainActivity.TAKE_PICTURE, started.requestCode);
        assertEquals("Memory Overview", title(main));
    }

    @Test
    public void cardsShowShortTextsAndFirstImageOrPlaceholder() {
        // The 20-character title shows as its first 15 characters plus "...", and the 29-character
        // description as its first 25 plus "...". The short texts show whole.
        seed("A title of twenty ch", "A description of thirty chars", "1 May 2020", 1, 2, "", "a.png");
        seed("Short", "Brief", "1 May 2020", 1, 2, "");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView overview = cards(main);

        View first = overview.getChildAt(0);
        View second = overview.getChildAt(1);
        assertEquals("A title of twen...", ((TextView) first.findViewById(R.id.memoryCardTitle)).getText().toString());
        assertEquals("A description of thirty c...", ((TextView) first.findViewById(R.id.memoryCardDescription)).getText().toString());
        assertEquals("Short", ((TextView) second.findViewById(R.id.memoryCardTitle)).getText().toString());
        assertEquals("Brief", ((TextView) second.findViewById(R.id.memoryCardDescription)).getText().toString());
        // glideModel reads what Glide was asked to load: the first item's path for a memory with a
        // photo, and the placeholder drawable's ID for one without.
        assertEquals(main.memories.get(0).memoryItems.get(0).path, glideModel(first.findViewById(R.id.memoryCardImage)));
        assertEquals(R.drawable.placeholder, glideModel(second.findViewById(R.id.memoryCardImage)));
        assertEquals(View.GONE, main.findViewById(R.id.noMemoriesTextView).getVisibility());
    }

    @Test
    public void sortMenuOrdersAndTheOrderHoldsAfterAnAdd() {
        seed("B", "", "1 May 2021", 1, 2, "");
        seed("C", "", "1 May 2019", 1, 2, "");
        seed("A", "", "1 May 2020", 1, 2, "");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View sort = main.findViewById(R.id.overviewSortByButton);

        // Seeded B (2021), C (2019), A (2020) in that order. A repeated pick of a sort reverses
        // it, the first date pick puts the oldest first, and Default gives back the seeding order
        // B C A.
        clickMenu(sort, R.id.NameSort);
        assertEquals("A B C", titles(main));
        clickMenu(sort, R.id.NameSort);
        assertEquals("C B A", titles(main));
        clickMenu(sort, R.id.DateSort);
        assertEquals("C A B", titles(main));
        clickMenu(sort, R.id.DateSort);
        assertEquals("B A C", titles(main));
        clickMenu(sort, R.id.Default);
        assertEquals("B C A", titles(main));

        // Name sort goes back to ascending here. AA is seeded directly and only its ID returns as
        // the editor's result, yet it lands between A and B, so the added memory follows the
        // active sort.
        clickMenu(sort, R.id.NameSort);
        main.findViewById(R.id.overviewAddMemoryButton).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        Memory added = seed("AA", "", "1 May 2022", 1, 2, "");
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("id", added.memoryId));
        assertEquals("A AA B C", titles(main));
        // The first card also reads "A", so the shown cards follow the sorted list and not only
        // the list field.
        assertEquals("A", ((TextView) cards(main).getChildAt(0).findViewById(R.id.memoryCardTitle)).getText().toString());
    }

    @Test
    public void tappingACardOpensItsDetails() {
        Memory memory = seed("Trip", "", "1 May 2020", 1, 2, "");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // A card tap starts details for a result, passing the memory's ID under VIEW_MEMORY.
        cards(main).getChildAt(0).performClick();

        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MemoryDetailsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(memory.memoryId, started.intent.getLongExtra("id", -1));
        assertEquals(MainActivity.VIEW_MEMORY, started.requestCode);
    }

    @Test
    public void deleteFromCardMenuRemovesTheMemoryEverywhere() {
        Memory gone = seed("Gone", "", "1 May 2020", 1, 2, "", "a.png");
        seed("Kept", "", "1 May 2020", 3, 4, "");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Deleting from the first card's menu removes the row, its items, its card and one map
        // child, leaving "Kept" and no empty-state text.
        clickMenu(cards(main).getChildAt(0).findViewById(R.id.memoryCardOptionsButton), R.id.deleteMemoryCard);

        assertEquals("Kept", titles(main));
        assertEquals(1, cards(main).getChildCount());
        assertNull(new MemoryHandler(context).getMemoryById(gone.memoryId));
        assertEquals(0, new MemoryItemHandler(context).getMemoryItemsByMemoryId(gone.memoryId).size());
        assertEquals(1, ((MapView) main.findViewById(R.id.map)).getChildCount());
        assertEquals(View.GONE, main.findViewById(R.id.noMemoriesTextView).getVisibility());

        // Deleting the last memory shows the empty-state text and leaves the map with no children.
        clickMenu(cards(main).getChildAt(0).findViewById(R.id.memoryCardOptionsButton), R.id.deleteMemoryCard);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noMemoriesTextView).getVisibility());
        assertEquals(0, ((MapView) main.findViewById(R.id.map)).getChildCount());
    }
}
