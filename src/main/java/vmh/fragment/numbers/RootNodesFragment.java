/*
 * Lists the root nodes of one phone number in the order set by its trees ranking, and opens
 * ListNodeFragment for the tapped node. onCreate looks up the number by the id in the arguments,
 * drops nodes whose action is 4, takes the title from the skill, gives each node its 1-based
 * position in the ranking array and sorts the nodes by that position. The adapter shows one
 * section without a header, with one row per node showing its card title.
 */
package vmh.fragment.numbers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.GroupedListViewAdapter;
import vmh.models.Node;
import vmh.models.VMHNumber;

public class RootNodesFragment extends VMHFragment {

    private List<Node> nodes;

    public static RootNodesFragment newInstance(int number_id) {
        Bundle bundle = new Bundle(1);
        bundle.putInt("number_id", number_id);

        RootNodesFragment f = new RootNodesFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VMHNumber number = VMHNumber.getNumber(getArguments().getInt("number_id"));
        nodes = number.getRootNodes();

        // Drop nodes with action 4
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getAction() == 4) {
                // i-- makes the loop check the element that shifts into index i. Example: actions
                // [4, 4, 2] lose both 4s.
                nodes.remove(i--);
            }
        }

        title = number.getSkill();

        try {
            // The ranking is parsed as a JSON array of node ids, and each node's rank is its index
            // + 1. Example: [12, 7] gives node 7 rank 2. Nodes missing from the array keep their
            // previous ranking value. A JSONException stops the assignment and is only printed.
            JSONArray array = new JSONArray(number.getTrees_ranking());

            for (Node node : nodes) {
                for (int i = 0; i < array.length(); i++) {
                    if (node.getId() == array.getInt(i)) {
                        node.ranking = i + 1;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Collections.sort(nodes, new Comparator<Node>() {
            @Override
            public int compare(Node node, Node node2) {
                // Sorts by ascending rank. Collections.sort is stable, so nodes with equal ranks
                // keep their relative order.
                return node.ranking - node2.ranking;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lv_fragment, container, false);

        displayBackFragment();

        ListView listView = (ListView) view.findViewById(R.id.list);

        adapter = new ListNodeAdapter(listView);
        configureList(view, adapter, (ListNodeAdapter) adapter, true);

        return view;
    }

    class ListNodeAdapter extends GroupedListViewAdapter<Node> {

        /**
         * Removes the list's scroll bars and dividers.
         */
        public ListNodeAdapter(ListView listView) {
            super(listView);
            listView.setVerticalScrollBarEnabled(false);
            listView.setHorizontalScrollBarEnabled(false);
            listView.setDividerHeight(0);
            listView.setDivider(null);
        }

        @Override
        public int getNumberOfSections() {
            return 1;
        }

        @Override
        public int getCountForSection(int section) {
            return nodes.size();
        }

        @Override
        public View getViewForHeader(int section, LayoutInflater layoutInflater) {
            // The single section has no header view.
            return null;
        }

        @Override
        public Node getItem(int section, int item) {
            return nodes.get(item);
        }

        @Override
        public View getViewForItem(int section, int item, Node node, LayoutInflater layoutInflater) {
            View view = layoutInflater.inflate(R.layout.lv_row_basic, null);

            ImageView design = (ImageView) view.findViewById(R.id.design);
            design.setVisibility(View.VISIBLE);
            design.setImageResource(R.drawable.chevron_blue);

            view.findViewById(R.id.separator).setVisibility(View.VISIBLE);

            ((TextView) view.findViewById(R.id.name)).setText(node.getCard().getTitle());

            return view;
        }

        @Override
        public void onItemClick(int section, int item, Node node) {
            // Opens the node's children screen, passing the node's id.
            openFragment(ListNodeFragment.newInstance(node.getId()));
        }
    }
}
