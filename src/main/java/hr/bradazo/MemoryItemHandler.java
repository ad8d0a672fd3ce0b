package hr.bradazo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Class for handling data operations connected with Memory Item objects and database source.
 */
public class MemoryItemHandler
{
    /**
     * Object that stores reference to current database instance.
     */
    private DBHelper dbHelper;

    /**
     * Creates an instance of MemoryItemHandler class using the given Context.
     * @param context Context.
     */
    public MemoryItemHandler(Context context)
    {
        this.dbHelper = DBHelper.getInstance(context);
    }

    /**
     * Inserts given PhotoItem object into a new row in the database.
     * @param memoryItem MemoryItem.
     * @return ID of the newly created MemoryItem in the database, which is also set on the memoryItem object.
     */
    public long insert(PhotoItem memoryItem)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        putValues(values, memoryItem);

        // The type string is what memoryItemFromCursor reads to pick the subclass, so both places
        // must use the same text.
        values.put(MemoryItem.KEY_type, "PhotoItem");

        long memoryItemId = db.insert(MemoryItem.TABLE, null, values);
        db.close();

        // insert returns -1 on failure, and that value is stored as the item ID.
        memoryItem.memoryItemId = memoryItemId;
        return memoryItemId;
    }

    /**
     * Inserts given VideoItem object into a new row in the database.
     * @param memoryItem MemoryItem.
     * @return ID of the newly created MemoryItem in the database, which is also set on the memoryItem object.
     */
    public long insert(VideoItem memoryItem)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        putValues(values, memoryItem);

        // The type string must match the "VideoItem" check in memoryItemFromCursor.
        values.put(MemoryItem.KEY_type, "VideoItem");

        long memoryItemId = db.insert(MemoryItem.TABLE, null, values);
        db.close();

        memoryItem.memoryItemId = memoryItemId;
        return memoryItemId;
    }

    /**
     * Removes the row associated with given MemoryItem object.
     * @param memoryItem MemoryItem.
     */
    public void remove(MemoryItem memoryItem)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete(MemoryItem.TABLE, MemoryItem.KEY_ID + "= ?",
                new String[] {String.valueOf(memoryItem.memoryItemId)});

        db.close();
    }

    /**
     * Removes all rows associated with given Memory object.
     * @param memory Memory.
     */
    public void removeMemoryItems(Memory memory)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Deletes every item of the memory in one statement; the media files themselves are left
        // on disk.
        db.delete(MemoryItem.TABLE, MemoryItem.KEY_memoryID + "= ?",
                new String[] {String.valueOf(memory.memoryId)});

        db.close();
    }

    /**
     * Using given existing MemoryItem object, puts all the data into the given ContentValues object.
     * @param values ContentValues with new data.
     * @param memoryItem MemoryItem.
     * @return Updated ContentValues object.
     */
    private ContentValues putValues(ContentValues values, MemoryItem memoryItem)
    {
        // The type column is left out here, so update() never changes an item's type.
        values.put(MemoryItem.KEY_memoryID, memoryItem.memoryId);
        values.put(MemoryItem.KEY_title, memoryItem.title);
        values.put(MemoryItem.KEY_description, memoryItem.description);
        values.put(MemoryItem.KEY_latitude, memoryItem.location.latitude);
        values.put(MemoryItem.KEY_longtitude, memoryItem.location.longitude);
        values.put(MemoryItem.KEY_date, memoryItem.date.getTimeInMillis());
        values.put(MemoryItem.KEY_path, memoryItem.path);

        return values;
    }

    /**
     * Updates contents of the row with associated item ID of given MemoryItem object.
     * @param memoryItem MemoryItem.
     */
    public void update(MemoryItem memoryItem)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        putValues(values, memoryItem);

        db.update(MemoryItem.TABLE, values,
                MemoryItem.KEY_ID + "= ?", new String[] {String.valueOf(memoryItem.memoryItemId)});
        db.close();
    }

    /**
     * Returns an ArrayList of all associated memory items to given memory ID.
     * @param memoryId Memory ID for which to find associated memory items.
     * @return ArrayList of MemoryItems.
     */
    public ArrayList<MemoryItem> getMemoryItemsByMemoryId(long memoryId)
    {
        // -1 means no limit, so every item is loaded.
        return getMemoryItemsByMemoryId(memoryId, -1);
    }

    /**
     * Creates a MemoryItem object instance from given Cursor.
     * @param cursor Cursor.
     * @return MemoryItem.
     */
    private MemoryItem memoryItemFromCursor(Cursor cursor)
    {
        long memoryId = cursor.getLong(cursor.getColumnIndex(MemoryItem.KEY_memoryID));
        long memoryItemId = cursor.getLong(cursor.getColumnIndex(MemoryItem.KEY_ID));
        String path = cursor.getString(cursor.getColumnIndex(MemoryItem.KEY_path));
        String title = cursor.getString(cursor.getColumnIndex(MemoryItem.KEY_title));
        String description = cursor.getString(cursor.getColumnIndex(MemoryItem.KEY_description));

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(cursor.getLong(cursor.getColumnIndex(MemoryItem.KEY_date)));

        double latitude = cursor.getDouble(cursor.getColumnIndex(MemoryItem.KEY_latitude));
        double longitude = cursor.getDouble(cursor.getColumnIndex(MemoryItem.KEY_longtitude));
        LatLng location = new LatLng(latitude, longitude);

        // An unknown or null type gives null, and the caller skips such rows.
        if ("PhotoItem".equals(cursor.getString(cursor.getColumnIndex(MemoryItem.KEY_type))))
            return new PhotoItem(memoryId, path, title, description, date, location, memoryItemId);

        else if ("VideoItem".equals(cursor.getString(cursor.getColumnIndex(MemoryItem.KEY_type))))
            return new VideoItem(memoryId, path, title, description, date, location, memoryItemId);

        return null;
    }

    /**
     * Returns an ArrayList of given number of associated memory items to given memory ID.<br>
     * Number of loaded memory items can be set to a negative value, in which case there is no
     * load limit and all memory items will be loaded.
     * @param memoryId Memory ID for which to find associated memory items.
     * @param count Number of MemoryItems to load for this Memory (-1 loads all).
     * @return ArrayList of MemoryItems.
     */
    public ArrayList<MemoryItem> getMemoryItemsByMemoryId(long memoryId, int count)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<MemoryItem> memoryItems = new ArrayList<>();
        String limit = "";

        // Only a count of 0 or more is turned into a LIMIT; a count of 0 gives "LIMIT 0" and
        // returns no rows. With an empty limit, no LIMIT is applied.
        if (count > -1)
            limit = Integer.toString(count);

        Cursor cursor = db.query(MemoryItem.TABLE, null,
                MemoryItem.KEY_memoryID + " = ?", new String[] {Long.toString(memoryId)},
                null, null, null, limit);

        if (cursor.moveToFirst())
        {
            do
            {
                MemoryItem memoryItem = memoryItemFromCursor(cursor);

                if (memoryItem != null)
                {
                    // Items whose file is gone are deleted from the table while reading. The limit
                    // counts rows before this filter, so fewer than count items may come back.
                    File file = new File(memoryItem.path);

                    // File existence check.
                    if (file.exists())
                        memoryItems.add(memoryItem);
                    else
                    {
                        // If file doesn't exist, remove the row from the table.
                        remove(memoryItem);
                    }
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return memoryItems;
    }

    /**
     * Returns a MemoryItem with specified ID.
     * @param memoryItemId ID of the MemoryItem we are trying to find.
     * @return MemoryItem.
     */
    public MemoryItem getMemoryItemById(long memoryItemId)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Returns null when no row has this ID or when the row's type is unknown.
        Cursor cursor = db.query(MemoryItem.TABLE, null, MemoryItem.KEY_ID + " = ?",
                new String[] {Long.toString(memoryItemId)}, null, null, null);

        MemoryItem memoryItem = null;
        if (cursor.moveToFirst())
            memoryItem = memoryItemFromCursor(cursor);

        cursor.close();
        return memoryItem;
    }
}
