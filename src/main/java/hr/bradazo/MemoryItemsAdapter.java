/*
 * Shows a memory's photo and video items as cards in a RecyclerView, and in edit mode lets the
 * user select, remove and add items before saving the changes. Each card loads its preview from
 * the item's path with Glide. In edit mode a tap toggles the item in a map from item to its
 * on-screen overlay, and every change to that map is reported to the MemoryItemsSelected handler.
 * Removals only move items from memoryItems to removedMemoryItems and additions only append, so
 * nothing reaches storage until saveChanges runs. A trailing cell, shown only in edit mode, opens
 * a picker that starts MediaCapture for a result on the parent activity.
 */
package hr.bradazo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

public class MemoryItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied, so adding and removing change the same list the caller passed
     * in.
     */
    private ArrayList<MemoryItem> memoryItems;
    /**
     * Items taken out during this edit, kept so saveChanges can delete them from storage.
     */
    private ArrayList<MemoryItem> removedMemoryItems;
    /**
     * Selected items mapped to the overlay view that marks them, so the overlay can be hidden when
     * the selection is cleared; this live map is what the handler receives.
     */
    private HashMap<MemoryItem, ImageView> selectedMemoryItems;
    private MemoryItemsSelected selectedHandler;
    private AppCompatActivity parentActivity;
    /**
     * When false, taps open the item and there is no add cell; when true, taps toggle selection
     * and one add cell follows the items.
     */
    private boolean editMode;
    /**
     * View type of the trailing add cell; ordinary cards keep the base adapter's default type 0.
     */
    private static final int ADD_BUTTON = 1;

    /**
     * Builds an adapter with edit mode off.
     */
    public MemoryItemsAdapter(ArrayList<MemoryItem> memoryItems, MemoryItemsSelected selectedHandler, AppCompatActivity parentActivity){
        this(memoryItems, selectedHandler, parentActivity, false);
    }

    public MemoryItemsAdapter(ArrayList<MemoryItem> memoryItems, MemoryItemsSelected selectedHandler, AppCompatActivity parentActivity, boolean editMode) {
        this.memoryItems = memoryItems;
        this.editMode = editMode;
        selectedMemoryItems = new HashMap<>();
        removedMemoryItems = new ArrayList<>();
        this.selectedHandler = selectedHandler;
        this.parentActivity = parentActivity;
    }

    /**
     * Offers four sources; the option order must match the case numbers below, since which is the
     * index of the tapped option.
     */
    public void openDialog() {
        String[] options = {
                parentActivity.getString(R.string.memory_item_media_picker_picture),
                parentActivity.getString(R.string.memory_item_media_picker_video),
                parentActivity.getString(R.string.memory_item_media_picker_photo_gallery),
                parentActivity.getString(R.string.memory_item_media_picker_video_gallery)
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(parentActivity);
        dialog.setTitle(R.string.memory_item_media_picker_title);
        dialog.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case(0): {
                        openPhotoCamera();
                        break;
                    }
                    case(1): {
                        openVideoCamera();
                        break;
                    }
                    case(2): {
                        openPictureGallery();
                        break;
                    }
                    case(3): {
                        openVideoGallery();
                        break;
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Each launcher passes an ACTION extra telling MediaCapture what to do, and the request code
     * identifies the result when it returns to the parent activity.
     */
    private void openPhotoCamera() {
        Intent intent = new Intent(parentActivity.getApplicationContext(), MediaCapture.class);
        intent.putExtra("ACTION", "TAKE_PHOTO");
        parentActivity.startActivityForResult(intent, MainActivity.TAKE_PICTURE);
    }

    private void openVideoCamera() {
        Intent intent = new Intent(parentActivity.getApplicationContext(), MediaCapture.class);
        intent.putExtra("ACTION", "TAKE_VIDEO");
        parentActivity.startActivityForResult(intent, MainActivity.TAKE_VIDEO);
    }

    private void openPictureGallery() {
        Intent gallery = new Intent(parentActivity.getApplicationContext(), MediaCapture.class);
        gallery.putExtra("ACTION", "OPEN_PICTURE_GALLERY");
        parentActivity.startActivityForResult(gallery, MainActivity.PICK_IMAGE);
    }

    private void openVideoGallery() {
        Intent gallery = new Intent(parentActivity.getApplicationContext(), MediaCapture.class);
        gallery.putExtra("ACTION", "OPEN_VIDEO_GALLERY");
        parentActivity.startActivityForResult(gallery, MainActivity.PICK_IMAGE);
    }

    /**
     * Inflates the add-button layout for ADD_BUTTON and the card layout for every other type.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v;
        if(viewType == ADD_BUTTON)
        {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.add_memory_item_button,viewGroup, false);
            return new AddButtonViewHolder(v);
        }
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.memory_item_card,viewGroup, false);
        return new MemoryItemViewHolder(v);
    }

    /**
     * Only cards need binding, because the add cell wires its click in its own constructor;
     * position indexes memoryItems directly, which holds because the add cell is always last.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder instanceof MemoryItemViewHolder)
        {
            final MemoryItem memoryItem = memoryItems.get(position);
            final View memoryItemView = viewHolder.itemView;

            ImageView previewImageView = memoryItemView.findViewById(R.id.memoryItemImagePreview);
            Glide.with(memoryItemView).load(memoryItem.path).into(previewImageView);

            // A recycled card may carry another item's overlay, so it is set from this item's
            // selection, and a selected item's entry is pointed at the overlay now showing it.
            ImageView overlay = memoryItemView.findViewById(R.id.selectedMemoryItemOverlay);
            if (selectedMemoryItems.containsKey(memoryItem)) {
                selectedMemoryItems.put(memoryItem, overlay);
            }
            overlay.setVisibility(selectedMemoryItems.containsKey(memoryItem) ? View.VISIBLE : View.INVISIBLE);

            if(!editMode) {
                // Listeners are replaced on every bind, so a recycled card acts on the item now
                // bound, captured in the final memoryItem.
                memoryItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        memoryItem.open(v.getContext());
                    }
                });
            }
            else {
                memoryItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The overlay is looked up from the tapped view, so the map stores the
                        // overlay currently showing this item.
                        ImageView selectedOverlay = v.findViewById(R.id.selectedMemoryItemOverlay);
                        if(selectedMemoryItems.containsKey(memoryItem)) {
                            selectedMemoryItems.remove(memoryItem);
                            selectedOverlay.setVisibility(View.INVISIBLE);
                        }
                        else {
                            selectedMemoryItems.put(memoryItem, selectedOverlay);
                            selectedOverlay.setVisibility(View.VISIBLE);
                        }
                        // The handler gets the map after every toggle; e.g. selecting A then B
                        // gives two entries, and tapping A again leaves one.
                        selectedHandler.onMemoryItemsSelected(selectedMemoryItems);
                    }
                });

            }
        }
    }

    /**
     * The index is taken before removing because notifyItemRemoved needs the old position; removal
     * matches by equals, so the first equal item goes.
     */
    public void removeMemoryItem(MemoryItem memoryItem) {
        int memoryItemIndex = memoryItems.indexOf(memoryItem);
        if(memoryItemIndex != -1) {
            memoryItems.remove(memoryItem);
            removedMemoryItems.add(memoryItem);
        }
        notifyItemRemoved(memoryItemIndex);
    }

    /**
     * Appends after the last item, ahead of the add cell in edit mode, and announces the insert at
     * that new index.
     */
    public void addMemoryItem(MemoryItem memoryItem) {
        memoryItems.add(memoryItem);
        notifyItemInserted(memoryItems.size() - 1);
    }

    /**
     * position equals size only in edit mode, where getItemCount adds one; e.g. three items give
     * cards at 0 to 2 and the add cell at 3.
     */
    @Override
    public int getItemViewType(int position) {
        if(position == memoryItems.size())
            return  ADD_BUTTON;
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return memoryItems.size() + (editMode ? 1 : 0);
    }

    /**
     * Hides each selected overlay, empties the map and reports the empty selection to the handler.
     */
    public void discardSelection() {
        for(MemoryItem memoryItem: selectedMemoryItems.keySet()) {
            selectedMemoryItems.get(memoryItem).setVisibility(View.INVISIBLE);
        }
        selectedMemoryItems.clear();
        selectedHandler.onMemoryItemsSelected(selectedMemoryItems);
    }

    /**
     * Each selected item goes through removeMemoryItem, so it is also queued for deletion, then
     * its overlay is hidden; the map is only read in the loop and cleared after it.
     */
    public void removeSelected() {
        for(MemoryItem memoryItem: selectedMemoryItems.keySet()) {
            removeMemoryItem(memoryItem);
            selectedMemoryItems.get(memoryItem).setVisibility(View.INVISIBLE);
        }
        selectedMemoryItems.clear();
        selectedHandler.onMemoryItemsSelected(selectedMemoryItems);
    }

    /**
     * Deletes every queued removed item first, then inserts each remaining item whose memoryItemId
     * is -1 after giving it this memory's id; items with another id are left as they are, and one
     * that is neither PhotoItem nor VideoItem gets the id but no insert.
     */
    public void saveChanges(Context context, Memory memory) {
        MemoryItemHandler memoryItemHandler = new MemoryItemHandler(context);
        for(int i = 0; i < removedMemoryItems.size(); ++i) {
            MemoryItem memoryItem = removedMemoryItems.get(i);
            memoryItemHandler.remove(memoryItem);
        }
        for(int i = 0; i < memoryItems.size(); ++i) {
            MemoryItem memoryItem = memoryItems.get(i);
            if(memoryItem.memoryItemId == -1) {
                memoryItem.memoryId = memory.memoryId;
                if(memoryItem instanceof PhotoItem)
                    memoryItemHandler.insert((PhotoItem) memoryItem);
                else if(memoryItem instanceof  VideoItem)
                    memoryItemHandler.insert((VideoItem) memoryItem);
            }
        }
    }

    /**
     * Plain holder for a card; binding finds its views by id each time.
     */
    public class MemoryItemViewHolder extends RecyclerView.ViewHolder {
        public MemoryItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the trailing add cell; its button opens the media picker dialog.
     */
    public class AddButtonViewHolder extends RecyclerView.ViewHolder {
        public AddButtonViewHolder(@NonNull View itemView) {
            super(itemView);
            ImageButton addButton = itemView.findViewById(R.id.addMemoryItemButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDialog();
                }
            });
        }
    }
}
