/*
 * Flattens a subclass's sectioned data into one ListView row list where each section's items
 * follow a header row, and an empty section gets a header only after
 * setShowingEmptySectionHeader(true). getCount sums the rows, and getCoordinates walks the same
 * sections in the same order to turn a flat position back into a section and item. getView,
 * getItem and onItemClick all go through it before calling the abstract methods, so the subclass's
 * counts must not change between those calls.
 */
package vmh.helpers;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Subclass this adapter to use automatic section headers. Each non-empty section
 * gets a header row before its items.
 */
public abstract class GroupedListViewAdapter<T> extends BaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * Item -1 marks a section's header row, and values below -1 mark a position that maps to no
     * row.
     */
    class IndexPath {
        public IndexPath(int s, int i) { section = s; item = i; }
        public int section;
        public int item;
    }

    private LayoutInflater inflater;
    private ListView listView;
    private boolean mShowingEmptySectionHeader = false;

    public GroupedListViewAdapter(ListView l) {
        super();
        l.setVerticalScrollBarEnabled(false);
        l.setHorizontalScrollBarEnabled(false);
        listView = l;
        inflater = LayoutInflater.from(l.getContext());
    }

    // Whether sections with no rows still show their header
    public void setShowingEmptySectionHeader(boolean showingEmptySectionHeader) {
        mShowingEmptySectionHeader = showingEmptySectionHeader;
    }

    public abstract int getNumberOfSections();
    public abstract int getCountForSection(int section);
    public abstract View getViewForHeader(int section, LayoutInflater inflater);
    public abstract View getViewForItem(int section, int item, T d, LayoutInflater inflater);
    public abstract T getItem(int section, int item);
    public abstract void onItemClick(int section, int item, T d);

    @Override public long getItemId(int position) { return 0; }
    /**
     * Example: section counts 2, 0, 1 with empty headers hidden give 3 + 0 + 2 = 5 rows, and
     * showing them adds one for the empty section, making 6.
     */
    @Override public int getCount() {
        int total = 0;
        int numSections = getNumberOfSections();
        for (int i = 0; i < numSections; i++) {
            int rows = getCountForSection(i);
            if (rows > 0 || mShowingEmptySectionHeader)
                total++;
            total += rows;
        }
        return total;
    }
    @Override public Object getItem(int position) {
        // The ListView hands positions without its own header views here, as to getView.
        IndexPath indexPath = getCoordinates(position);
        return getItem(indexPath.section, indexPath.item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The incoming convertView is never handed to the subclass, so header and item views are
        // built afresh on every call.
        IndexPath indexPath = getCoordinates(position);
        if (indexPath.item == -1) {
            View view = getViewForHeader(indexPath.section, inflater);
            if (view != null) {
                // Swallow clicks so headers are not treated as items
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) { }
                });
            }
            convertView = view;
        } else if (indexPath.item >= 0) {
            convertView = getViewForItem(indexPath.section, indexPath.item, this.getItem(indexPath.section, indexPath.item), inflater);
        } else {
            Log.e("GroupedAdapter", "Error in indexPath " + position + " : " + indexPath.section + "/" + indexPath.item);
            convertView = null;
        }
        // A missing header or item view, or an out-of-range position, becomes an empty View, so
        // the ListView never gets null.
        return convertView == null ? new View(listView.getContext()) : convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // AdapterView click positions count the ListView's own header views, unlike getView
        // positions, so those are removed first. A click on one of those header views then maps to
        // an item below -1 and is only logged.
        position -= listView.getHeaderViewsCount();
        IndexPath indexPath = getCoordinates(position);
        if (indexPath.item >= 0) {
            onItemClick(indexPath.section, indexPath.item, this.getItem(indexPath.section, indexPath.item));
        } else {
            Log.e("GroupedAdapter", "Error in indexPath " + position + " : " + indexPath.section + "/" + indexPath.item);
        }
    }

    // Maps a flat position to (section, item); item is -1 for a header, (-2, -2) when out of range
    public IndexPath getCoordinates(int i) {
        // Example with counts 2, 0, 1 and empty headers hidden: for position 3, section 0 takes i
        // to 2, which is not below 2, so i becomes 0. Section 1 is skipped, and section 2 takes i
        // to -1, giving its header (2, -1). Position 5 runs past every section and gives (-2, -2).
        int numSections = getNumberOfSections();
        for (int k = 0; k < numSections; k++) {
            int count = getCountForSection(k);
            if (count == 0) {
                if (!mShowingEmptySectionHeader) {
                    continue;
                } else {
                    i--;
                    if (i == -1) {
                        return new IndexPath(k, i);
                    }
                }
            } else {
                // This first step consumes the header position, so what is left below count is an
                // item index, or -1 for the header itself.
                i--;
                if (i < count) {
                    return new IndexPath(k, i);
                } else {
                    i -= count;
                }
            }
        }
        return new IndexPath(-2, -2);
    }

}
