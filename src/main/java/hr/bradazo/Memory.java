/*
 * Holds one memory (title, description, date, map location, place name, database id) together with
 * its list of items, and names the table and columns used to store it. The shorter constructors
 * each add one default and chain to the full one. Missing values become an empty title and
 * description, the current time, location (0, 0), an empty place and id -1.
 */
package hr.bradazo;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Memory {
    /*
    payload/bean class Memory

    represents a Memory - a collection/list of MemoryItems
     */

    // database tables and columns
    public static final String TABLE = "Memory";
    public static final String KEY_ID = "id";
    public static final String KEY_title = "title";
    public static final String KEY_description = "description";
    public static final String KEY_date = "date";
    public static final String KEY_place = "place";
    public static final String KEY_longtitude = "longtitude";
    public static final String KEY_latitude = "latitude";

    /**
     * A single static formatter shared by every Memory, using the day number, the full month name
     * and a four-digit year in the default locale; getDateString and setDateString both use it, so
     * text written by one parses back with the other.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");

    /**
     * Set to -1 by the convenience constructors.
     */
    public long memoryId; /* database id */
    public String title;
    public String description;
    public Calendar date;
    public LatLng location;
    public String place;

    /**
     * Starts empty, so items can be added to a new Memory right away.
     */
    public ArrayList<MemoryItem> memoryItems = new ArrayList<>();

    public Memory(String title, String description, Calendar date, LatLng location, String place, long id) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.memoryId = id;
        this.date = date;
        this.place = place;

    }

    public Memory() {
        this("");
    }

    public Memory(String title) {
        this(title, "");
    }

    public Memory(String title, String description) {
        this(title, description, Calendar.getInstance());
    }

    public Memory(String title, String description, Calendar date) {
        this(title, description, date, new LatLng(0, 0));
    }

    public Memory(String title, String description, Calendar date, LatLng location) {
        this(title, description, date, location, "");
    }

    public Memory(String title, String description, Calendar date, LatLng location, String place) {
        this(title, description, date, location, place, -1);
    }

    public String getDateString() {

        return dateFormat.format(date.getTime());
    }

    /**
     * Parses text in the dateFormat pattern and writes it into the existing Calendar, so anyone
     * holding the same Calendar sees the change. It returns false on a parse error and leaves the
     * date unchanged.
     */
    public boolean setDateString(String dateStr) {

        try {
            date.setTime(dateFormat.parse(dateStr));
            return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the live list itself, so changes made by callers go straight into this memory.
     */
    public ArrayList<MemoryItem> returnMemoryItems() {
        return memoryItems;
    }

    public boolean addMemoryItem(MemoryItem item) {

        // Always returns true; duplicates are allowed.
        memoryItems.add(item);
        return true;
    }

    public boolean removeMemoryItem(MemoryItem item) {
        // Removes the first element equal to item, if there is one, and returns true even when
        // nothing was removed.
        memoryItems.remove(item);
        return true;
    }


}
