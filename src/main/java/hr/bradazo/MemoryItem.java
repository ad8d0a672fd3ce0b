package hr.bradazo;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

/**
 * Class which serves as the base class for all memory items such as photos or other media
 * files which are to be added to and associated with a memory.
 */
public class MemoryItem
{
    /**
     * Table name in the database for this kind of object.
     */
    public static final String TABLE = "MemoryItem";

    // Columns in the database for this kind of object.
    public static final String KEY_ID = "id";
    public static final String KEY_memoryID = "memoryId";
    public static final String KEY_type = "type";
    public static final String KEY_title = "title";
    public static final String KEY_description = "description";
    public static final String KEY_date = "date";
    public static final String KEY_latitude = "latitude";
    /**
     * The column name really is spelled "longtitude"; it must match the table.
     */
    public static final String KEY_longtitude = "longtitude";
    public static final String KEY_path = "path";

    /**
     * Unique ID of this media file in the database.
     */
    public long memoryItemId;

    /**
     * Unique ID of the memory that this item belongs to.
     */
    public long memoryId;

    /**
     * Title for this memory item.
     */
    public String title;

    /**
     * Description for this memory item.
     */
    public String description;

    /**
     * Calendar instance with date and time of media recording.
     */
    public Calendar date;

    /**
     * LatLng instance with location of media recording.
     */
    public LatLng location;

    /**
     * File system path to the associated media file.
     */
    public String path;

    /**
     * Creates an instance of MemoryItem class using the given file path.
     * @param path File system path to the associated media file.
     */
    public MemoryItem(String path)
    {
        // A memory ID of -1 means the item is not yet attached to any saved memory.
        this(-1, path);
    }

    /**
     * Creates an instance of MemoryItem class using the given memory ID and file path.
     * @param memoryId Unique ID of the memory that this MemoryItem belongs to.
     * @param path File system path to the associated media file.
     */
    public MemoryItem(long memoryId, String path)
    {
        // Defaults: empty title and description, the current time, location (0, 0), and item ID -1
        // meaning not saved.
        this(memoryId, path, "", "", Calendar.getInstance(), new LatLng(0, 0), -1);
    }

    /**
     * Creates an instance of MemoryItem class using all given data.
     * @param memoryId Unique ID of the memory that this MemoryItem belongs to.
     * @param path File system path to the associated media file.
     */
    public MemoryItem(long memoryId, String path, String title, String description,
                      Calendar date, LatLng location, long memoryItemId)
    {
        // The same objects are stored, not copies, so a Calendar or LatLng passed in is shared
        // with the caller.
        this.memoryId = memoryId;
        this.path = path;
        this.title = title;
        this.description = description;
        this.location = location;
        this.date = date;
        this.memoryItemId = memoryItemId;
    }

    /**
     * Opens the media file associated to this instance.<br>
     * Implementation of this method depends on the type of media the instance represents.
     */
    public void open(Context context)
    {
    }
}
