/*
 * Binds a list of Memory objects to memory_card views in a RecyclerView. Each card shows a
 * shortened title and description, plus the first item's path loaded with Glide, or a placeholder
 * when the memory has no items. In normal mode the options menu offers edit and delete, and a tap
 * opens the details screen. In select mode the options button is hidden and a tap goes to the
 * handler's onMemorySelect. The adapter keeps the caller's list reference, so list changes must be
 * followed by a notify call.
 */
package hr.bradazo;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/*
Holds data for showing memories in a RecyclerView. The data is
shown using the memory_card.xml layout and is inserted into position with use of the
onBindViewHolder function after processing an ArrayList of Memory objects.
*/

public class MemoryAdapter extends RecyclerView.Adapter<MemoryAdapter.MemoryCardViewHolder> {

    /**
     * The caller's list, not a copy; positions used in binding and in notifyMemoryChanged refer to
     * it directly.
     */
    private ArrayList<Memory> memories;
    private Activity parentActivity;
    private AddRemoveMemory handlerObject;
    private boolean selectMode;

    /**
     * Defaults to normal mode, with the options menu shown and taps opening details.
     */
    public MemoryAdapter(ArrayList<Memory> memoriesList, AddRemoveMemory handler, Activity parent) {
        this(memoriesList, handler, parent, false);
    }

    public MemoryAdapter(ArrayList<Memory> memoriesList, AddRemoveMemory handler, Activity parent, boolean selectMemoryMode) {
        this.memories = memoriesList;
        handlerObject = handler;
        parentActivity = parent;
        selectMode = selectMemoryMode;
    }

    @Override
    @NonNull
    public MemoryCardViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {//sets card appearance
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.memory_card, viewGroup, false);
        return new MemoryCardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MemoryCardViewHolder memoryCardView, int position) {

        final Memory memory = memories.get(position);
        View view = memoryCardView.itemView;

        // Memory card title
        TextView title = view.findViewById(R.id.memoryCardTitle);
        // A title longer than 15 characters is cut to its first 15 plus "...", so a 20-character
        // title shows as 18 characters; titles of 15 or fewer are shown as they are.
        int maxMemoryCardTitleLength = 15;
        String memoryCardTitleText =
                (memory.title.length() > maxMemoryCardTitleLength) ?
                        memory.title.substring(0, maxMemoryCardTitleLength) + "..." : memory.title;
        title.setText(memoryCardTitleText);

        // Memory card description
        TextView description = view.findViewById(R.id.memoryCardDescription);
        // Same rule for descriptions with a limit of 25, so a 30-character description shows its
        // first 25 characters plus "...".
        int maxMemoryCardDescriptionLength = 25;
        String memoryCardDescriptionText =
                memory.description.length() > maxMemoryCardDescriptionLength ?
                        memory.description.substring(0, maxMemoryCardDescriptionLength) + "..." :
                        memory.description;
        description.setText(memoryCardDescriptionText);

        // Image
        ImageView representingImage = view.findViewById(R.id.memoryCardImage);

        // Options button
        ImageButton memoryCardOptions = view.findViewById(R.id.memoryCardOptionsButton);
        if (selectMode) {
            // The mode is fixed for the adapter's lifetime, so every card in select mode hides the
            // button the same way.
            memoryCardOptions.setVisibility(View.GONE);
        } else {
            memoryCardOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Create a popup menu
                    PopupMenu memoryCardOptionsButtonPopup;
                    // The constructor with a gravity argument exists only from KitKat on; older
                    // versions anchor the menu without END gravity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        memoryCardOptionsButtonPopup = new PopupMenu(v.getContext(), v, Gravity.END);
                    } else {
                        memoryCardOptionsButtonPopup = new PopupMenu(v.getContext(), v);
                    }

                    // Inflate the popup menu using an xml file
                    MenuInflater memoryCardOptionsButtonPopupMenuInflater = memoryCardOptionsButtonPopup.getMenuInflater();
                    memoryCardOptionsButtonPopupMenuInflater.inflate(R.menu.memory_card_options, memoryCardOptionsButtonPopup.getMenu());

                    // OnClick for the items
                    memoryCardOptionsButtonPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.editMemoryCard:
                                    editMemoryCard(memory);
                                    return true;
                                case R.id.deleteMemoryCard:
                                    // Deletion is delegated to the handler; this adapter does not
                                    // remove the memory from its own list.
                                    handlerObject.removeMemory(memory);
                                    return true;
                                default:
                                    break;
                            }

                            return false;
                        }
                    });

                    // Show the menu
                    memoryCardOptionsButtonPopup.show();
                }
            });
        }

        // Set again on every bind, capturing this position's memory, so a recycled view always
        // acts on the memory it currently shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMemoryCardClick(memory);
            }
        });

        ArrayList<MemoryItem> memoryItems = memory.returnMemoryItems();

        if(memoryItems.size() > 0) {
            // The first item's path is used as the card image whatever kind of item it is.
            String imagePath = memoryItems.get(0).path;
            Glide.with(representingImage.getContext())
                    .load(imagePath)
                    .into(representingImage);
        } else {
            Glide.with(representingImage.getContext())
                    .load(R.drawable.placeholder)
                    .into(representingImage);

        }
    }

    @Override
    public int getItemCount() {
        return memories.size();
    }

    public class MemoryCardViewHolder extends RecyclerView.ViewHolder {

        public MemoryCardViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public void editMemoryCard(Memory memory) {
        //--------card "options button → edit memory" implementation-------
        Intent editMemory = new Intent(parentActivity, EditMemoryActivity.class);
        editMemory.putExtra("id",memory.memoryId);
        // Request code 2 comes back to the parent activity's onActivityResult, with the memory id
        // under "id".
        parentActivity.startActivityForResult(editMemory, MainActivity.EDIT_MEMORY);

    }

    private void onMemoryCardClick(Memory memory) {
        // Enable opening a memory when tapping on a memory card
        if (selectMode) {
            handlerObject.onMemorySelect(memory);
        } else {
            final Intent memoryDetailsIntent = new Intent(parentActivity, MemoryDetailsActivity.class);
            memoryDetailsIntent.putExtra("id",memory.memoryId);
            // Request code 3 comes back to the parent activity, with the memory id passed under
            // "id".
            parentActivity.startActivityForResult(memoryDetailsIntent, MainActivity.VIEW_MEMORY);
        }
    }

    public void notifyMemoryChanged(Memory memory) {
        // indexOf compares with equals, and the shown Memory code does not override it, so only
        // the same object in the list is found. A memory that is not in the list gives -1, and no
        // notification is sent.
        int memoryPos = memories.indexOf(memory);

        if (memoryPos != -1) {
            notifyItemChanged(memoryPos);
        }
    }

}
