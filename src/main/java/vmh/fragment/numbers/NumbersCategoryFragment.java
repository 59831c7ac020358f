/*
 * Shows one customer segment's phone numbers as a three-column grid of favorites above a
 * three-column grid of skill groups. The segment code from newInstance is kept in the arguments
 * bundle and read to choose the description text and to filter the data. Each onResume calls
 * reload, which rebuilds the lists in reloadData and then the tables in reloadUI, so the tables
 * are built from lists for the current segment. Tapping a cell runs selectCell and asks the parent
 * NumbersFragment to open the screen for that number. openNumbers shows a dialog with one row per
 * provider of a skill group.
 */
package vmh.fragment.numbers;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import vmh.helpers.Favorite;
import vmh.helpers.Navigation;
import vmh.models.VMHNumber;

public class NumbersCategoryFragment extends Fragment {

    private TableLayout favoritesLayout;
    private TableLayout numbersLayout;
    private TextView define;
    private View separator;
    /**
     * The highlighted cell, or null; selectCell keeps at most one cell selected at a time.
     */
    private NumberView selectedCell;
    private List<VMHNumber> favorites;
    /**
     * One inner list per skill, matched case-insensitively. Each inner list is created holding its
     * first number, so it is never empty, and reloadData then sorts it by provider name.
     */
    private List<List<VMHNumber>> numbers;
    /**
     * Set while the provider dialog is showing, and set back to null on each dismiss path in
     * openNumbers.
     */
    private Dialog providersDialog;

    /**
     * The segment goes into the arguments rather than a field, so it is still there when the
     * fragment manager recreates the fragment. NumbersFragment passes page position + 1, giving
     * values 1 to 3.
     */
    public static NumbersCategoryFragment newInstance(int segment) {
        Bundle bundle = new Bundle(1);
        bundle.putInt("segment", segment);

        NumbersCategoryFragment f = new NumbersCategoryFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_numbers_category, container, false);
        favoritesLayout = (TableLayout) view.findViewById(R.id.favorites);
        numbersLayout = (TableLayout) view.findViewById(R.id.numbers);
        separator = view.findViewById(R.id.separator);

        define = (TextView) view.findViewById(R.id.define);
        // A segment outside 1 to 3 leaves the define text as the layout sets it.
        int segment = getArguments().getInt("segment");
        switch (segment) {
            case 1:
                define.setText(getString(R.string.part_def));
                break;
            case 2:
                define.setText(getString(R.string.pro_def));
                break;
            case 3:
                define.setText(getString(R.string.ent_def));
                break;
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up favorites that changed while another screen was
        // showing.
        reload();
    }

    /**
     * Public so that NumbersFragment.resetUI can refresh each page it holds.
     */
    public void reload() {
        reloadData();
        reloadUI();
    }

    /**
     * Groups the segment's numbers by skill, searching the existing groups linearly for each
     * number. Example: the skills "Auto", "auto", "Home" give two groups, the first holding two
     * numbers.
     */
    private void reloadData() {
        int segment = getArguments().getInt("segment", 0);

        numbers = new ArrayList<List<VMHNumber>>();
        for (VMHNumber number : VMHNumber.numbersBySegment(segment)) {
            boolean found = false;
            for (List<VMHNumber> sameSkillNumbers : numbers) {
                // The group's first number stands for the whole group, because every number in a
                // group has the same skill, ignoring case.
                if (sameSkillNumbers.get(0).getSkill().toLowerCase().equals(number.getSkill().toLowerCase())) {
                    sameSkillNumbers.add(number);
                    found = true;
                    break;
                }
            }

            if (!found) {
                List<VMHNumber> sameSkillNumbers = new ArrayList<VMHNumber>();
                sameSkillNumbers.add(number);
                numbers.add(sameSkillNumbers);
            }
        }
        for (List<VMHNumber> sameSkillNumbers : numbers) {
            // After this sort, the first number of each group has the alphabetically first
            // provider name, and reloadUI shows and opens that number for the group.
            Collections.sort(sameSkillNumbers, new Comparator<VMHNumber>() {
                @Override
                public int compare(VMHNumber n1, VMHNumber n2) {
                    return n1.getProvider().getName().toLowerCase().compareTo(n2.getProvider().getName().toLowerCase());
                }
            });
        }

        // Keeps only this segment's favorites, in the order Favorite.getFavorites returns them.
        favorites = new ArrayList<VMHNumber>();
        for (VMHNumber favNumber : Favorite.getFavorites()) {
            if (favNumber.getSegment() == segment) {
                favorites.add(favNumber);
            }
        }
    }

    /**
     * Returns early while the views from onCreateView are unset, for example when resetUI reaches
     * a page that has no view yet. In each grid, cell i goes into row i / 3, and a new TableRow
     * with weight sum 3 starts whenever i % 3 == 0. Example: 7 favorites give rows of 3, 3 and 1
     * cells.
     */
    private void reloadUI() {
        if (favoritesLayout == null || numbersLayout == null || separator == null) {
            return;
        }

        TableLayout.LayoutParams lp;
        TableRow lastRow;

        // Clean favorites layout
        favoritesLayout.removeAllViews();

        // Load favorites
        lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        // At i = 0 the modulo test is true, so the first favorite always gets a new row.
        lastRow = null;
        for (int i=0;i<favorites.size();i++) {
            if (i % 3 == 0) {
                lastRow = new TableRow(getActivity());
                lastRow.setWeightSum(3);
                lastRow.setLayoutParams(lp);
                favoritesLayout.addView(lastRow);
            }
            final VMHNumber item = favorites.get(i);

            final NumberView cell = (NumberView) LayoutInflater.from(getActivity()).inflate(R.layout.item_number, lastRow, false);
            cell.configure(item, true);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // selectCell highlights the cell, then openNumber calls selectCell again on
                    // the same cell, which clears it. After navigating, no cell is left
                    // highlighted.
                    selectCell(cell);
                    openNumber(cell, item);
                }
            });

            if (lastRow != null) {
                lastRow.addView(cell);
            }
        }
        // The separator shows only when there is at least one favorite.
        separator.setVisibility(favorites.size() > 0 ? View.VISIBLE : View.GONE);

        // Clean numbers layout
        numbersLayout.removeAllViews();

        // Load numbers classified by category
        for (int i=0;i<numbers.size();i++) {
            if (i % 3 == 0 && getActivity() != null) {
                lastRow = new TableRow(getActivity());
                lastRow.setWeightSum(3);
                lastRow.setLayoutParams(lp);
                numbersLayout.addView(lastRow);
            }
            final List<VMHNumber> items = numbers.get(i);

            final NumberView cell = (NumberView) LayoutInflater.from(getActivity()).inflate(R.layout.item_number, lastRow, false);
            // Each group cell shows and opens its group's first number, which is the one with the
            // alphabetically first provider.
            cell.configure(items.get(0), false);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectCell(cell);
                    openNumber(cell, items.get(0));
                }
            });

            if (lastRow != null) {
                lastRow.addView(cell);
            }
        }
    }

    /**
     * Acts as a toggle. Tapping the highlighted cell clears the highlight; tapping another cell
     * moves the highlight to it.
     */
    private void selectCell(NumberView cell) {
        boolean same = cell == selectedCell;
        if (selectedCell != null) {
            selectedCell.setSelected(false);
            selectedCell = null;
        }
        if (!same) {
            selectedCell = cell;
            selectedCell.setSelected(true);
        }
    }

    /**
     * getParentFragment must be a NumbersFragment, as it is for pages made by
     * SegmentsPagerAdapter. Navigation.nextFrag chooses the fragment for the number.
     */
    private void openNumber(NumberView cell, VMHNumber number) {
        ((NumbersFragment)getParentFragment()).openFragment(Navigation.nextFrag(number));
        selectCell(cell);
    }

    /**
     * Does something only on a second tap or with a dialog open. If the cell is already selected,
     * it clears the selection and shows a full-screen, title-less dialog listing the group's
     * providers. Otherwise it dismisses any open dialog.
     */
    private void openNumbers(NumberView cell, List<VMHNumber> numbers) {
        if (cell.isSelected()) {
            selectCell(cell);

            // Create dialog
            providersDialog = new Dialog(getActivity(), android.R.style.Theme_Light);
            providersDialog.setCancelable(true);
            providersDialog.setCanceledOnTouchOutside(true);
            providersDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            providersDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            ViewGroup providerAlert = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.alert_providers, null);

            TextView header = (TextView) providerAlert.findViewById(R.id.header);
            // Appends the skill to the header's layout text. numbers must be non-empty, which
            // holds for groups built by reloadData.
            header.setText(header.getText().toString() + " " + numbers.get(0).getSkill());

            // Close buttons
            ImageButton closeMarksMenuButton = (ImageButton) providerAlert.findViewById(R.id.closeMarksMenu);
            closeMarksMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    providersDialog.dismiss();
                    providersDialog = null;
                }
            });

            // Providers
            LinearLayout providersContainer = (LinearLayout) providerAlert.findViewById(R.id.container);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (final VMHNumber number : numbers) {
                View providerItem = inflater.inflate(R.layout.item_provider, null);

                // Row content
                try {
                    ((TextView) providerItem.findViewById(R.id.providerName)).setText(number.getProvider().getName());
                } catch (Exception ex) {
                    // A row whose provider name cannot be set is left out of the dialog.
                    continue;
                }

                // The tag carries the row's number, so the listener reads which number was tapped
                // from the view.
                providerItem.setTag(number);
                providerItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VMHNumber clickedNumber = (VMHNumber) view.getTag();
                        openNumber(cell, clickedNumber);
                        providersDialog.dismiss();
                        providersDialog = null;
                    }
                });

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                providersContainer.addView(providerItem, lp);
            }

            // Show alert
            providersDialog.setContentView(providerAlert);
            providersDialog.show();
        }
        else if (providersDialog != null){
            // Remove alert
            providersDialog.dismiss();
            providersDialog = null;
        }
    }
}
