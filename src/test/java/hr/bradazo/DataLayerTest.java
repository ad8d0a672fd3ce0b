/*
 * Calls MemoryHandler and MemoryItemHandler directly against the fresh database that AppTest sets
 * up for each test, with no activity involved. Each test seeds rows, runs one storage operation
 * and reads the result back through a new handler, so the checks see what was persisted rather
 * than objects held in memory.
 */
package hr.bradazo;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DataLayerTest extends AppTest {

    @Test
    public void saveInsertsOnceThenUpdates() {
        MemoryHandler handler = new MemoryHandler(context);
        Memory memory = new Memory("Trip");
        handler.save(memory);
        // save assigns the generated row ID to memoryId, so the second save must update that row
        // rather than insert another, and the list then holds one memory with the new title.
        assertTrue(memory.memoryId > 0);

        memory.title = "Trip to Split";
        handler.save(memory);
        ArrayList<Memory> memories = handler.getMemoryList();
        assertEquals(1, memories.size());
        assertEquals("Trip to Split", memories.get(0).title);
    }

    @Test
    public void removeDeletesMemoryAndItsItems() {
        Memory gone = seed("Gone", "", "1 May 2020", 1, 2, "", "a.png", "b.png");
        Memory kept = seed("Kept", "", "1 May 2020", 1, 2, "", "c.png");

        // Removing a memory and removing its items are two separate calls. The assertions check
        // both effects and that the other memory keeps its one item.
        new MemoryHandler(context).remove(gone);
        new MemoryItemHandler(context).removeMemoryItems(gone);

        assertNull(new MemoryHandler(context).getMemoryById(gone.memoryId));
        assertEquals(0, new MemoryItemHandler(context).getMemoryItemsByMemoryId(gone.memoryId).size());
        assertEquals(1, new MemoryHandler(context).getMemoryById(kept.memoryId).memoryItems.size());
    }

    @Test
    public void listLoadsAtMostTheGivenNumberOfItems() {
        seed("Trip", "", "1 May 2020", 1, 2, "", "a.png", "b.png", "c.png");
        MemoryHandler handler = new MemoryHandler(context);

        // The argument caps the items loaded for each memory: 0 gives none, 2 gives two of the
        // three photos, and 5 gives all three.
        assertEquals(0, handler.getMemoryList(0).get(0).memoryItems.size());
        assertEquals(2, handler.getMemoryList(2).get(0).memoryItems.size());
        assertEquals(3, handler.getMemoryList(5).get(0).memoryItems.size());
    }

    @Test
    public void getByIdLoadsAllFieldsAndItemsAsTheirTypes() {
        Memory saved = seed("Trip", "Sea", "5 May 2020", 45.5, 16.25, "Zagreb, Croatia", "a.png");
        // The video is inserted after the photo, and the items come back in that order, rebuilt as
        // PhotoItem and VideoItem from the stored type.
        new MemoryItemHandler(context).insert(new VideoItem(saved.memoryId, file("v.mp4").getPath()));

        Memory memory = new MemoryHandler(context).getMemoryById(saved.memoryId);
        assertEquals("Trip", memory.title);
        assertEquals("Sea", memory.description);
        assertEquals("5 May 2020", memory.getDateString());
        assertEquals(saved.location, memory.location);
        assertEquals("Zagreb, Croatia", memory.place);
        assertEquals(2, memory.memoryItems.size());
        assertTrue(memory.memoryItems.get(0) instanceof PhotoItem);
        assertTrue(memory.memoryItems.get(1) instanceof VideoItem);
        assertEquals(file("v.mp4").getPath(), memory.memoryItems.get(1).path);
    }

    @Test
    public void itemWhoseFileIsGoneIsDroppedAndDeleted() {
        Memory saved = seed("Trip", "", "1 May 2020", 1, 2, "", "a.png", "b.png");
        MemoryItem missing = saved.memoryItems.get(0);
        // With the first photo's file deleted, loading the memory skips that item and also deletes
        // its row, so getMemoryItemById then returns null.
        assertTrue(new File(missing.path).delete());

        Memory memory = new MemoryHandler(context).getMemoryById(saved.memoryId);
        assertEquals(1, memory.memoryItems.size());
        assertEquals(saved.memoryItems.get(1).path, memory.memoryItems.get(0).path);
        assertNull(new MemoryItemHandler(context).getMemoryItemById(missing.memoryItemId));
    }

    @Test
    public void updatePlaceWritesOnlyThePlaceOfASavedMemory() {
        Memory saved = seed("Trip", "", "1 May 2020", 1, 2, "");
        // The title change exists only on this object. The reload shows that updatePlace wrote the
        // place and left the stored title as "Trip".
        saved.title = "Not saved";
        saved.place = "Split";
        MemoryHandler handler = new MemoryHandler(context);
        handler.updatePlace(saved);

        Memory memory = handler.getMemoryById(saved.memoryId);
        assertEquals("Split", memory.place);
        assertEquals("Trip", memory.title);

        // A memory that was never saved keeps memoryId -1, and updatePlace neither inserts a row
        // for it nor assigns it an ID.
        Memory unsaved = new Memory("New");
        unsaved.place = "Pula";
        handler.updatePlace(unsaved);
        assertEquals(1, handler.getMemoryList().size());
        assertEquals(-1, unsaved.memoryId);
    }
}
