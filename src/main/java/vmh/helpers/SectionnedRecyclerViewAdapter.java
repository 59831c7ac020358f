/*
 * Maps a subclass's sectioned data onto RecyclerView positions, with a header row before each
 * section's items and before an empty section only when the constructor flag is true. getItemCount
 * and getCoordinates walk the sections in the same order. View-type lookup, binding and click
 * handling each turn the flat position into a section and item through getCoordinates before
 * calling the subclass. Header and item clicks share one listener that is set at bind time.
 */
package vmh.helpers;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

public abstract class SectionnedRecyclerViewAdapter<T> extends RecyclerView.Adapter {
    class IndexPath {
        public IndexPath(int s, int i) { section = s; item = i; }
        public int section;
        public int item;
    }

    private boolean mShowingEmptySectionHeader = false;

    public SectionnedRecyclerViewAdapter(boolean showingEmptySectionHeader) {
        super();
        mShowingEmptySectionHeader = showingEmptySectionHeader;
    }

    public abstract View getClickableView(int type);
    public abstract int getNumberOfSections();
    public abstract int getCountForSection(int section);
    public abstract int getHeaderViewType(int section);
    public abstract int getItemViewType(int section, int item, T d);
    public abstract void onBindViewHeader(RecyclerView.ViewHolder viewHolder, int section);
    public abstract void onBindViewItem(RecyclerView.ViewHolder viewHolder, int section, int item, T d);
    public abstract T getItem(int section, int item);
    /**
     * Header clicks are ignored unless a subclass overrides this.
     */
    public void onHeaderClick(int section) { }
    public abstract void onItemClick(int section, int item, T d);

    /**
     * Example: counts 0 and 3 with the flag false give 0 + 4 = 4 rows; with the flag true they
     * give 5.
     */
    @Override
    public int getItemCount() {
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
    @Override
    public int getItemViewType(int position) {
        IndexPath indexPath = getCoordinates(position);
        if (indexPath.item == -1) {
            return getHeaderViewType(indexPath.section);
        } else {
            // Each item type lookup also fetches the item through getItem.
            return getItemViewType(indexPath.section, indexPath.item, this.getItem(indexPath.section, indexPath.item));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final IndexPath indexPath = getCoordinates(position);
        if (indexPath.item == -1) {
            onBindViewHeader(holder, indexPath.section);
        } else if (indexPath.item >= 0) {
            onBindViewItem(holder, indexPath.section, indexPath.item, this.getItem(indexPath.section, indexPath.item));
        } else {
            Log.e("SectionnedAdapter", "Error in indexPath " + position + " : " + indexPath.section + "/" + indexPath.item);
        }

        // The clickable view is looked up by this row's type and gets a new listener on every
        // bind, replacing any earlier one, so a click reports the section and item of the latest
        // bind.
        View v = getClickableView(getItemViewType(position));
        if(v != null) {
            v.setClickable(true);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Out-of-range rows bind nothing, and their clicks do nothing.
                    if (indexPath.item == -1) {
                        onHeaderClick(indexPath.section);
                    } else if (indexPath.item >= 0) {
                        onItemClick(indexPath.section, indexPath.item, getItem(indexPath.section, indexPath.item));
                    }
                }
            });
        }
    }

    // Maps a flat position to (section, item); item is -1 for a header, (-2, -2) when out of range
    public IndexPath getCoordinates(int i) {
        // Example with the flag true and counts 0 and 3: for position 2, section 0 takes i to 1,
        // which is not -1. Section 1 then takes i to 0, giving item (1, 0).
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
