package hr.bradazo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database and creates the Memory and MemoryItem tables; one instance is shared
 * by all handlers.
 */
public class DBHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "memories.db";
    private static final int DATABASE_VERSION = 1;

    private static DBHelper instance;

    /**
     * Returns the shared instance, built on the application context so no activity is kept.
     * @param context Context.
     * @return DBHelper.
     */
    public static synchronized DBHelper getInstance(Context context)
    {
        if (instance == null)
            instance = new DBHelper(context.getApplicationContext());
        return instance;
    }

    private DBHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Dates are epoch milliseconds; "longtitude" is the column name the handlers use.
        db.execSQL("CREATE TABLE " + Memory.TABLE + " ("
                + Memory.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Memory.KEY_title + " TEXT, "
                + Memory.KEY_description + " TEXT, "
                + Memory.KEY_date + " INTEGER, "
                + Memory.KEY_latitude + " REAL, "
                + Memory.KEY_longtitude + " REAL, "
                + Memory.KEY_place + " TEXT)");

        db.execSQL("CREATE TABLE " + MemoryItem.TABLE + " ("
                + MemoryItem.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MemoryItem.KEY_memoryID + " INTEGER, "
                + MemoryItem.KEY_type + " TEXT, "
                + MemoryItem.KEY_title + " TEXT, "
                + MemoryItem.KEY_description + " TEXT, "
                + MemoryItem.KEY_date + " INTEGER, "
                + MemoryItem.KEY_latitude + " REAL, "
                + MemoryItem.KEY_longtitude + " REAL, "
                + MemoryItem.KEY_path + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Version 1 is the only schema so far.
    }
}
