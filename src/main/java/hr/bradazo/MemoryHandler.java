package hr.bradazo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Class for handling data operations connected with Memory objects and database source.
 */
public class MemoryHandler
{
    /**
     * Object that stores reference to current database instance.
     */
    private DBHelper dbHelper;

    /**
     * Handler used for loading memory items associated with memories.
     */
    private MemoryItemHandler memoryItemHandler;

    /**
     * Creates an instance of MemoryHandler class using the given Context.
     * @param context Context.
     */
    public MemoryHandler(Context context)
    {
        // The DBHelper is shared through getInstance, so every handler uses the same database
        // helper.
        this.dbHelper = DBHelper.getInstance(context);

        // TODO: create MemoryItemHandler only when Memory object needs it.
        memoryItemHandler = new MemoryItemHandler(context);
    }

    /**
     * Inserts or updates the contents of given Memory object.<br>
     * Performs insert or update operation depending on whether the Memory object already exists in
     * the database - check is performed with memory ID.
     * @param memory Memory.
     */
    public void save(Memory memory)
    {
        // A negative ID means the memory has not been saved yet (new objects use -1); IDs of 0 or
        // more are updated in place.
        if (memory.memoryId < 0)
            insert(memory);

        else
            update(memory);
    }

    /**
     * Inserts given Memory object into a new row in the database.
     * @param memory Memory.
     * @return ID of the newly inserted row.
     */
    public long insert(Memory memory)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        putValues(values, memory);

        // insert returns -1 when the insert fails, and that -1 is stored on the memory below, so a
        // later save() will try to insert it again.
        long memoryId = db.insert(Memory.TABLE, null, values);

        db.close();
        // Storing the new ID makes later save() calls update this row instead of inserting a copy.
        memory.memoryId = memoryId;
        return memoryId;
    }

    /**
     * Updates contents of the row with associated memory ID of given Memory object.
     * @param memory Memory.
     */
    public void update(Memory memory)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        putValues(values, memory);

        // The ID is bound as a "?" argument instead of being joined into the SQL text.
        db.update(Memory.TABLE, values, Memory.KEY_ID + "= ?",
                new String[] {String.valueOf(memory.memoryId)});
        db.close();
    }

    /**
     * Updates the place of given memory object.<br>
     * This method, as opposed to update() method, doesn't update anything other than the place.
     * @param memory Memory.
     */
    public void updatePlace(Memory memory)
    {
        // An unsaved memory (ID -1) has no row yet, so the new place stays only on the object.
        // This lets the geocoder set a place on a memory that was not saved.
        if (memory.memoryId > -1)
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Only the place column is written, so other fields edited in memory but not saved are
            // not written by accident.
            values.put(Memory.KEY_place, memory.place);

            db.update(Memory.TABLE, values, Memory.KEY_ID + "= ?",
                    new String[] {String.valueOf(memory.memoryId)});
            db.close();
        }
    }

    /**
     * Using given existing Memory object, puts all the data into the given ContentValues object.
     * @param values ContentValues with new data.
     * @param memory Memory.
     * @return Updated ContentValues object.
     */
    private ContentValues putValues(ContentValues values, Memory memory)
    {
        values.put(Memory.KEY_title, memory.title);
        values.put(Memory.KEY_description, memory.description);
        // Dates are stored as epoch milliseconds and read back in memoryFromCursor with
        // setTimeInMillis.
        values.put(Memory.KEY_date, memory.date.getTimeInMillis());
        values.put(Memory.KEY_latitude, memory.location.latitude);
        // The column really is spelled "longtitude"; it must match the table and memoryFromCursor.
        values.put(Memory.KEY_longtitude, memory.location.longitude);
        values.put(Memory.KEY_place, memory.place);

        return values;
    }

    /**
     * Removes the row associated with given memory object.
     * @param memory Memory.
     */
    public void remove(Memory memory)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The items of this memory are not deleted here; MemoryItemHandler.removeMemoryItems does
        // that separately.
        db.delete(Memory.TABLE, Memory.KEY_ID + "= ?",
                new String[] {String.valueOf(memory.memoryId)});
        db.close();
    }

    /**
     * Creates a Memory object instance from given Cursor.
     * @param cursor Cursor.
     * @return Memory.
     */
    private Memory memoryFromCursor(Cursor cursor)
    {
        double latitude = cursor.getDouble(cursor.getColumnIndex(Memory.KEY_latitude));
        double longitude = cursor.getDouble(cursor.getColumnIndex(Memory.KEY_longtitude));
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(cursor.getLong(cursor.getColumnIndex(Memory.KEY_date)));

        return new Memory(
                cursor.getString(cursor.getColumnIndex(Memory.KEY_title)),
                cursor.getString(cursor.getColumnIndex(Memory.KEY_description)),
                date, new LatLng(latitude, longitude),
                cursor.getString(cursor.getColumnIndex(Memory.KEY_place)),
                cursor.getLong(cursor.getColumnIndex(Memory.KEY_ID)));
    }

    /**
     * Returns an ArrayList of Memories without any of their MemoryItems loaded.
     * @return ArrayList of Memories.
     */
    public ArrayList<Memory> getMemoryList()
    {
        // A count of 0 loads no items, so each memory keeps whatever item list its constructor
        // gave it.
        return getMemoryList(0);
    }

    /**
     * Returns an ArrayList of Memories loaded with given number of associated MemoryItems.<br>
     * If the number of MemoryItems is zero or less, no MemoryItems are loaded.
     * @param memoryItemCount Number of MemoryItems to load for each Memory (0 loads none).
     * @return ArrayList of Memories.
     */
    public ArrayList<Memory> getMemoryList(int memoryItemCount)
    {
        // The database is closed after the query; callers get a fully built list and no open
        // cursor.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<Memory> memories = new ArrayList<>();

        // All memories are fetched with no filter and no set order.
        Cursor cursor = db.query(Memory.TABLE, null, null, null, null, null, null);
        if (cursor.moveToFirst())
        {
            do
            {
                Memory memory = memoryFromCursor(cursor);

                // If limit is set to number greater than 0, fetch the requested number of memory
                // items as well.
                if (memoryItemCount > 0)
                    memory.memoryItems =
                            memoryItemHandler.getMemoryItemsByMemoryId(memory.memoryId, memoryItemCount);
                memories.add(memory);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return memories;
    }

    /**
     * Returns a Memory with specified ID.
     * @param memoryId ID of the Memory we are trying to find.
     * @return Memory.
     */
    public Memory getMemoryById(long memoryId)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The ID is a long, so joining it into the SQL text can only produce digits and an
        // optional minus sign.
        Cursor cursor = db.query(Memory.TABLE, null, Memory.KEY_ID + " = " + memoryId, null,
                null, null, null);

        Memory memory = null;
        if (cursor.moveToFirst())
        {
            memory = memoryFromCursor(cursor);

            // All items are loaded (no limit), and rows whose files are missing are deleted along
            // the way.
            memory.memoryItems = memoryItemHandler.getMemoryItemsByMemoryId(memoryId);
        }

        // Unlike the other methods, the database is not closed here.
        cursor.close();
        return memory;
    }
}
