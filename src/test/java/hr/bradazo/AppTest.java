package hr.bradazo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests: a fresh database and file roots for each test, seeding it, real
 * image files, and waiting for the app's background work (AsyncTask, Glide) to reach the main
 * thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application context;

    @Before
    public void freshDatabase() {
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        // FileProvider caches its roots statically, but each test has its own storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * AsyncTasks run one after another for the whole run, so a task left waiting on this test's
     * main looper would hold back every later test.
     */
    @After
    public void finishBackgroundWork() {
        finishAsyncTasks();
        Glide.tearDown();
    }

    /**
     * Runs the main looper until every AsyncTask started so far has finished.
     */
    protected static void finishAsyncTasks() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
    }

    /**
     * Saves a memory (date as "5 May 2020") with one PhotoItem for each named image file.
     */
    protected Memory seed(String title, String description, String date, double latitude,
                          double longitude, String place, String... photoNames) {
        Memory memory = new Memory(title, description);
        memory.setDateString(date);
        memory.location = new LatLng(latitude, longitude);
        memory.place = place;
        new MemoryHandler(context).save(memory);
        for (String name : photoNames) {
            PhotoItem item = new PhotoItem(memory.memoryId, file(name).getPath());
            new MemoryItemHandler(context).insert(item);
            memory.memoryItems.add(item);
        }
        return memory;
    }

    /**
     * A file in the app's files folder holding a real 64x64 blue PNG image, whatever its name.
     */
    protected File file(String name) {
        File file = new File(context.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    /**
     * Runs the main looper until the condition holds; fails after about ten seconds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /**
     * What Glide loaded into the view (a path or a resource id), once the load has finished.
     */
    protected static Object glideModel(ImageView view) {
        waitFor(() -> view.getDrawable() != null);
        return ReflectionHelpers.getField(view.getTag(), "model");
    }

    /**
     * The text of the activity's TextView with this id.
     */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Hands the finished child's result to the parent that started it with this intent.
     */
    protected static void returnResult(Activity parent, Intent started, Activity child) {
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
