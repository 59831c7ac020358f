/*
 * Lists the choices of one level of a ZenCall's voice menu tree and opens the next screen for the
 * chosen node. With no parent id it shows the root nodes of the call's number; with one it shows
 * that node's children, first skipping down through any node that has a single child. A tap hands
 * the node and its label to the ZenCall, which builds the fragment to open.
 */
package vmh.fragment.zen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import java.util.ArrayList;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.ZenCall;
import vmh.models.SviNode;

/**
 * Displays a list of questions/answers during Zen call steps.
 */
public class ListSviNodeFragment extends VMHFragment implements AdapterView.OnItemClickListener {
    private ArrayList<SviNode> nodes = new ArrayList<SviNode>();
    private SviNode parent;
    private ZenCall zenCall;

    public static ListSviNodeFragment newInstance(ZenCall zenCall, int sviNodeId, String title) {
        Bundle args = new Bundle();
        args.putString("zenCall", zenCall.getData().toString());
        args.putString("title", title);
        // Ids of 0 or less are left out of the arguments, which makes onCreate show the root nodes
        // instead.
        if (sviNodeId > 0) args.putInt("parent_id", sviNodeId);

        ListSviNodeFragment fragment = new ListSviNodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        zenCall = (ZenCall) ZenCall.deserialize(getArguments().getString("zenCall"));
        // The list is refilled from scratch here, so running onCreate again on the same instance
        // does not duplicate entries.
        nodes.clear();
        title = getArguments().getString("title");

        ArrayList<SviNode> nodes_list;

        // Checks presence of the key rather than reading getInt, since getInt returns 0 for a
        // missing key.
        if (getArguments().get("parent_id") != null) {
            int id = getArguments().getInt("parent_id");
            parent = SviNode.getSviNode(id);

            // Automatically follow SviNode if only one choice is available
            nodes_list = SviNode.getSviNodesFromParent(id);
            // Descends while the current node has exactly one child: if the given node has one
            // child B and B has three children, parent becomes B and those three are listed. A
            // node with no children stops the loop with an empty list.
            while (nodes_list.size() == 1) {
                parent = nodes_list.get(0);
                nodes_list = SviNode.getSviNodesFromParent(parent.getId());
            }

            for (SviNode n : nodes_list) {
                nodes.add(n);
            }
        } else {
            nodes_list = SviNode.getRootSviNodesFromNumber(zenCall.getNumber().getId());
            for (SviNode n : nodes_list) {
                nodes.add(n);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_svinode, container, false);
        displayBackFragment();

        configureList(res, new SviNodeAdapter(getActivity()), this, true);

        TextView h2 = (TextView) res.findViewById(R.id.zentitle);
        TextView h3 = (TextView) res.findViewById(R.id.zentitle2);

        // The first-level headings are set only for the root list or a level 0 parent; deeper
        // lists keep the texts from the layout.
        if (parent == null || parent.getLevel() == 0) {
            h2.setText(getActivity().getString(R.string.zentitle1));
            h3.setText(getActivity().getString(R.string.zentitle1_2));
        }

        return res;
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // The position indexes nodes directly, matching the adapter, whose getItemId is the
        // position itself.
        openFragment(zenCall.makeZen(nodes.get(position), nodes.get(position).getLabel()));
    }

    /**
     * Adapter over the outer nodes list, so the list shows whatever onCreate collected.
     */
    class SviNodeAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public SviNodeAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return nodes.size();
        }

        @Override
        public Object getItem(int position) {
            return nodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SviNode svi = nodes.get(position);
            // A new row is inflated on every call; convertView is not reused.
            View res = inflater.inflate(R.layout.lv_row_basic, null);

            TextView t = (TextView) res.findViewById(R.id.name);
            t.setText(svi.getLabel());

            ImageView i = (ImageView) res.findViewById(R.id.design);
            i.setImageResource(R.drawable.chevron_blue);
            i.setVisibility(View.VISIBLE);

            return res;
        }
    }
}
