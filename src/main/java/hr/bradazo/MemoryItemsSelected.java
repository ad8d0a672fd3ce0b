/*
 * Callback receiving the current selection, item to overlay, whenever it changes.
 */
package hr.bradazo;

import android.widget.ImageView;

import java.util.HashMap;

public interface MemoryItemsSelected {
    void onMemoryItemsSelected(HashMap<MemoryItem, ImageView> selectedItems);
}
