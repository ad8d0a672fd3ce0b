/*
 * Video entry of a memory whose open starts VideoPlayer with the item's file path in the "path"
 * extra.
 */
package hr.bradazo;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

class VideoItem extends MemoryItem {
    /**
     * The path-only constructor passes -1 as memoryId; the full constructor also carries title,
     * description, date, location and memoryItemId to MemoryItem.
     */
    public VideoItem(String path) {
        this(-1, path);
    }

    public VideoItem(long memoryId, String path) {
        super(memoryId, path);
    }

    public VideoItem(long memoryId, String path, String title, String description, Calendar date, LatLng location, long memoryItemId) {
        super(memoryId, path, title, description, date, location, memoryItemId);
    }

    @Override
    public void open(Context context) {
        Intent intent = new Intent(context, VideoPlayer.class);
        intent.putExtra("path", this.path);
        context.startActivity(intent);
    }
}
