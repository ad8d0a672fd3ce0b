/*
 * Displays the activity's list of memories in a staggered grid and lets the user add a memory or
 * re-sort the list. The adapter and the sorts share MainActivity.memories, so each sort reorders
 * that list in place and the adapter is then told to redraw. lastSorted records the latest order
 * so onRefresh can reapply it, and tapping title or date again flips between ascending and
 * descending. A message shows instead of the grid's content when the list is empty, checked on
 * view creation and on every resume.
 */
package hr.bradazo;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;

public class MemoryOverviewFragment extends Fragment {
    public MemoryAdapter memoryOverviewAdapter;
    public MainActivity mainActivity;
    private TextView noMemoriesTextView;
    /**
     * Empty until the first sort, so onRefresh then matches no case and only redraws.
     */
    public String lastSorted = "";
    /**
     * Keys stored in lastSorted and matched by value in onRefresh's switch and in the toggles.
     */
    public final String SORT_BY_TITLE_ASC = "sortByTitleAsc";
    public final String SORT_BY_TITLE_DESC = "sortByTitleDesc";
    public final String SORT_BY_DATE_ASC = "sortByDateAsc";
    public final String SORT_BY_DATE_DESC = "sortByDateDesc";
    public final String SORT_BY_ID = "sortById";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.memories_overview, container, false);

        // The host must be MainActivity or this cast throws; its memories list is what the adapter
        // shows and what the sorts reorder.
        mainActivity = (MainActivity) getActivity();
        // Three columns in portrait, five in landscape.
        int spanCount = 3;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            spanCount = 5;
        RecyclerView.LayoutManager memoryOverviewLayoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        memoryOverviewAdapter = new MemoryAdapter(mainActivity.memories, mainActivity, mainActivity);
        RecyclerView memoryOverview = fragmentView.findViewById(R.id.memoryOverview);
        memoryOverview.setAdapter(memoryOverviewAdapter);
        memoryOverview.setLayoutManager(memoryOverviewLayoutManager);

        //add button
        FloatingActionButton addMemoryButton = fragmentView.findViewById(R.id.overviewAddMemoryButton);
        addMemoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMemoryButton();
            }
        });

        //for sorting memory view
        FloatingActionButton sortByMemoryButton = fragmentView.findViewById(R.id.overviewSortByButton);
        sortByMemoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup;
                // The PopupMenu constructor taking a gravity exists only from KitKat on, so older
                // versions use the default placement.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    popup = new PopupMenu(v.getContext(), v, Gravity.END);
                else
                    popup = new  PopupMenu(v.getContext(), v);

                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.sort_by, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                    // Returns true for the three handled entries to mark the click consumed, false
                    // for anything else.
                    switch(item.getItemId()) {
                        case(R.id.Default): {
                            sortById();
                            return true;
                        }
                        case(R.id.NameSort): {
                            sortByTitle();
                            return true;
                        }
                        case(R.id.DateSort): {
                            sortByDate();
                            return true;
                        }
                    }
                    return false;
                    }
                });

                popup.show();
            }
        });

        noMemoriesTextView = fragmentView.findViewById(R.id.noMemoriesTextView);
        setNoMemoriesTextView();
        return fragmentView;
    }

    /**
     * Hides the message when at least one memory exists; it reads mainActivity and the text view,
     * so it must run after onCreateView has set both.
     */
    public void setNoMemoriesTextView() {
        if(mainActivity.memories.size() > 0)
            noMemoriesTextView.setVisibility(View.GONE);
        else
            noMemoriesTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Started from the activity with ADD_MEMORY, so the result is delivered to MainActivity rather
     * than to this fragment.
     */
    private void addMemoryButton() {
        Intent intent = new Intent(mainActivity, EditMemoryActivity.class);
        mainActivity.startActivityForResult(intent, MainActivity.ADD_MEMORY);
    }

    /**
     * Reapplies the last order without toggling; e.g. after a date-descending sort it sorts
     * descending again, then redraws.
     */
    public void onRefresh() {
        switch (lastSorted) {
            case SORT_BY_ID: {
                sortById();
                break;
            }
            case SORT_BY_TITLE_ASC: {
                sortByTitleAsc();
                break;
            }
            case SORT_BY_TITLE_DESC: {
                sortByTitleDesc();
                break;
            }
            case SORT_BY_DATE_ASC: {
                sortByDateAsc();
                break;
            }
            case SORT_BY_DATE_DESC: {
                sortByDateDesc();
                break;
            }
        }
        memoryOverviewAdapter.notifyDataSetChanged();
    }

    /**
     * Sorts by memoryId ascending and, unlike the directional sorts, redraws itself.
     */
    private void sortById() {
        Collections.sort(mainActivity.memories, new MemoryIdComparator());
        lastSorted = SORT_BY_ID;
        memoryOverviewAdapter.notifyDataSetChanged();
    }

    /**
     * The directional sorts only reorder and record the key; their callers redraw.
     */
    private void sortByDateAsc() {
        Collections.sort(mainActivity.memories, new MemoryDateAscComparator());
        lastSorted = SORT_BY_DATE_ASC;
    }

    private void sortByDateDesc() {
        Collections.sort(mainActivity.memories, new MemoryDateDescComparator());
        lastSorted = SORT_BY_DATE_DESC;
    }

    /**
     * Descending only when the last sort was date ascending, ascending otherwise; e.g. first tap
     * ascending, second descending, third ascending, and a tap after a title sort starts
     * ascending.
     */
    private void sortByDate() {
        if(lastSorted.equals(SORT_BY_DATE_ASC))
            sortByDateDesc();
        else
            sortByDateAsc();
        memoryOverviewAdapter.notifyDataSetChanged();
    }

    private void sortByTitleAsc() {
        Collections.sort(mainActivity.memories, new MemoryTitleAscComparator());
        lastSorted = SORT_BY_TITLE_ASC;
    }

    private void sortByTitleDesc() {
        Collections.sort(mainActivity.memories, new MemoryTitleDescComparator());
        lastSorted = SORT_BY_TITLE_DESC;
    }

    /**
     * Same toggle as sortByDate, keyed on title ascending.
     */
    private void sortByTitle() {
        if(lastSorted.equals(SORT_BY_TITLE_ASC))
            sortByTitleDesc();
        else
            sortByTitleAsc();
        memoryOverviewAdapter.notifyDataSetChanged();
    }


    private class MemoryTitleAscComparator implements Comparator<Memory> {
        @Override
        public int compare(Memory a, Memory b) {
            // String compareTo orders by character value, so uppercase titles sort before
            // lowercase ones.
            return a.title.compareTo(b.title);
        }
    }

    private class MemoryTitleDescComparator implements Comparator<Memory> {
        @Override
        public int compare(Memory a, Memory b) {
            return b.title.compareTo(a.title);
        }
    }

    private class MemoryDateAscComparator implements Comparator<Memory> {
        @Override
        public int compare(Memory a, Memory b) {
            return a.date.compareTo(b.date);
        }
    }

    private class MemoryDateDescComparator implements Comparator<Memory> {
        @Override
        public int compare(Memory a, Memory b) {
            return b.date.compareTo(a.date);
        }
    }

    private  class MemoryIdComparator implements Comparator<Memory> {
        @Override
        public int compare(Memory a, Memory b) {
            // Compares instead of subtracting, so long ids far apart cannot overflow an int
            // result.
            if(a.memoryId > b.memoryId)
                return 1;
            if(a.memoryId < b.memoryId)
                return -1;
            return 0;
        }
    }

    /**
     * Rechecks the empty-list message each time the fragment resumes, so it matches the list's
     * current size.
     */
    @Override
    public void onResume() {
        super.onResume();
        setNoMemoriesTextView();
    }
}
