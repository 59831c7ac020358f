/*
 * Builds the screen for one service number: a short, ranked FAQ list plus a "contact us" dialog
 * whose rows depend on which channels the number offers. onCreate takes the root nodes, moves form
 * nodes (action 4) into forms, ranks the rest by the trees_ranking JSON and keeps at most
 * MAX_QUESTIONS of them. For "zen" numbers it also starts loader 0, which fetches callback
 * services in the background. The loader result sets zcState, and shouldShowLabel, getZenCall and
 * processZen read that state to decide which callback rows appear and what a tap does. The index
 * into labels and images is the action code that both click handlers switch on.
 */
package vmh.fragment.numbers;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.API;
import helpers.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import vmh.fragment.general.VMHFragment;
import vmh.fragment.social.TwitterFragment;
import vmh.helpers.AG2RAlert;
import vmh.helpers.Campaigns;
import vmh.helpers.Favorite;
import vmh.helpers.GroupedListViewAdapter;
import vmh.helpers.ZenCall;
import vmh.helpers.social.Facebook;
import vmh.helpers.social.Twitter;
import vmh.models.Node;
import vmh.models.VMHNumber;

public class NumberFragment extends VMHFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<List<ZenCall>>
{
	/**
	 * labels and images are parallel arrays, so index i gives a row's text, its icon and its
	 * action code. Index 2 falls to the default false in shouldShowLabel, so that row is never
	 * added to the dialog.
	 */
	private static final String[] labels = { "VIA FACEBOOK", "VIA TWITTER", "CHATTER", "PAR EMAIL", "CHOISIR SON CRÉNEAU DE RAPPEL", "ÊTRE APPELÉ DÈS QUE POSSIBLE", "APPELER" };
	private static final int[] images = { R.drawable.number_facebook, R.drawable.number_twitter, R.drawable.number_chat, R.drawable.number_email, R.drawable.number_zen_orange, R.drawable.number_zen_jaune, R.drawable.number_call };
	/**
	 * Caps the FAQ rows. onCreate truncates nodes to this size, and ListNodeAdapter adds a "more"
	 * row after it.
	 */
	private static final int MAX_QUESTIONS = 5;
	private Dialog providersDialog;
	
	/**
	 * ABSENT is kept for numbers that are not zen. FETCHING lasts while loader 0 runs. OFFLINE
	 * means the loader returned null, CLOSED means it returned an empty list, and AVAILABLE means
	 * at least one service.
	 */
	private enum ZCState
	{
		ZC_ABSENT,
		ZC_OFFLINE,
		ZC_FETCHING,
		ZC_CLOSED,
		ZC_AVAILABLE
	}
	
	public static NumberFragment newInstance(int number_id)
	{
		Bundle args = new Bundle(1);
		args.putInt("number_id", number_id);
		NumberFragment f = new NumberFragment();
		f.setArguments(args);
		return f;
	}
	
	private String facebookId;
	private String twitter;
	private boolean hasMoreFAQ;
	private VMHNumber number;
	private List<Node> nodes;
	private List<Node> forms;
	private List<ZenCall> zenCalls;
	private ZCState zcState;
	/**
	 * Set to false in onCreateLoader and back to true at the end of loadInBackground. The
	 * contactUs listener ignores taps while it is false.
	 */
	private boolean done = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		zcState = ZCState.ZC_ABSENT;
		number = VMHNumber.getNumber(getArguments().getInt("number_id"));
		nodes = number.getRootNodes();
		forms = new ArrayList<>();
		
		// Form nodes are moved out of the FAQ list
		for (int i = 0; i < nodes.size(); i++)
		{
			// After a removal, the next node shifts into index i, so i-- makes the loop test it
			// too. For example, with [A(action 4), B], A moves to forms, i goes to -1 and then 0,
			// and B is checked.
			if (nodes.get(i).getAction() == 4)
			{
				forms.add(nodes.get(i));
				nodes.remove(i);
				i--;
			}
		}
		
		if (number.isZen())
		{
			zcState = ZCState.ZC_FETCHING;
			getLoaderManager().initLoader(0, null, this);
		}
		
		twitter = number.getTwitter_account();
		
		// Empty account strings become null, so shouldShowLabel only has to test for null.
		if (twitter != null && twitter.length() == 0)
		{
			twitter = null;
		}
		
		facebookId = number.getFacebook_id();
		
		if (facebookId != null && facebookId.length() == 0)
		{
			facebookId = null;
		}
		
		title = this.number.getSkill();
		
		try
		{
			// A node whose id sits at index i of the array gets ranking i+1; a node missing from
			// the array keeps its previous ranking. For example, [7,3] gives node 7 ranking 1 and
			// node 3 ranking 2. A JSON error stops the ranking at that point.
			JSONArray list = new JSONArray(this.number.getTrees_ranking());
			
			for (Node node : nodes)
				for (int i = 0; i < list.length(); i++)
					if (node.getId() == list.getInt(i))
					{
						node.ranking = i + 1;
						break;
					}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// Sorts by ascending ranking. Collections.sort is stable, so nodes with equal rankings
		// keep their relative order.
		Collections.sort(nodes, new Comparator<Node>()
		{
			public int compare(Node node1, Node node2)
			{
				return node1.ranking - node2.ranking;
			}
		});
		
		hasMoreFAQ = nodes.size() > MAX_QUESTIONS;
		
		if (hasMoreFAQ)
		{
			// For example, 8 ranked nodes leave the first 5 here, and the adapter then shows 6
			// rows.
			nodes = nodes.subList(0, MAX_QUESTIONS);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Searches campaigns for this screen, keyed by location "Number" and the number id as a
		// string, on each resume.
		Campaigns.searchCampaigns(Utils.map("display_location", "Number", "display_id", "" + number.getId()), this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_number, container, false);
		// onDestroyView stops the loader; a view made again while it had not finished starts it
		// again.
		if (zcState == ZCState.ZC_FETCHING)
			getLoaderManager().initLoader(0, null, this);
		displaySimpleBack();
		ListView list = (ListView) view.findViewById(R.id.list);
		adapter = new ListNodeAdapter(list);
		configureList(view, adapter, (ListNodeAdapter) adapter, true);
		// The header is hidden when every root node was a form, or when there were none.
		view.findViewById(R.id.header).setVisibility(nodes.size() > 0 ? View.VISIBLE : View.GONE);
		
		view.findViewById(R.id.contactUs).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (done)
				{
					openCloseActions();
				}
			}
		});
		// Tag -1 matches no case in onClick's switch.
		view.findViewById(R.id.contactUs).setTag(-1);
		return view;
	}
	
	@Override
	public List<View> getMenu()
	{
		List<View> right = new ArrayList<>();
		
		// The heart's selected state mirrors the Favorite store. A tap toggles the favorite, then
		// reads the store again rather than flipping the flag locally.
		ImageButton heart = new ImageButton(getActivity());
		heart.setPadding(10, 10, 10, 10);
		heart.setScaleType(ImageView.ScaleType.FIT_CENTER);
		heart.setAdjustViewBounds(true);
		heart.setBackgroundColor(Color.TRANSPARENT);
		heart.setImageResource(R.drawable.number_fav);
		heart.setSelected(Favorite.isFavorite(number));
		heart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v.isSelected())
				{
					Favorite.deleteFavorite(number);
				}
				else
				{
					Favorite.createFavorite(number);
				}
				v.setSelected(Favorite.isFavorite(number));
			}
		});
		right.add(heart);
		
		return right;
	}
	
	/**
	 * Builds a new light-theme dialog on each call. rows, actions and logos are rebuilt in step,
	 * so row k runs action actions[k]. For example, a number with only a Twitter account, no forms
	 * and no zen gets rows [VIA TWITTER, APPELER] and actions [1,6].
	 */
	private void openCloseActions()
	{
		providersDialog = new Dialog(getActivity(), android.R.style.Theme_Light);
		
		providersDialog.setCancelable(true);
		providersDialog.setCanceledOnTouchOutside(true);
		providersDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = providersDialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup container = (ViewGroup) inflater.inflate(R.layout.number_menu, null);
		ImageButton close = (ImageButton) container.findViewById(R.id.closeBtnMenu);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (providersDialog != null)
					providersDialog.dismiss();
				providersDialog = null;
				
			}
		});
		rows = new Vector<String>();
		actions = new Vector<Integer>();
		logos = new Vector<Drawable>();
		
		for (int i = 0; i < labels.length; i++)
		{
			if (shouldShowLabel(i))
			{
				rows.add(labels[i]);
				actions.add(i);
				logos.add(getResources().getDrawable(images[i]));
			}
		}
		ListView list = (ListView) container.findViewById(R.id.menu_list);
		menu_adapter = new ListMenuAdapter(list);
		configureMenu(container, menu_adapter, (ListMenuAdapter) menu_adapter, true);
		providersDialog.setContentView(container);
		providersDialog.show();
	}
	
	/**
	 * Handles the contactUs view by its id, and any other view by the action code in its tag.
	 * After dispatching, it dismisses the dialog that openCloseActions opened.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.contactUs)
		{
			openCloseActions();
			return;
		}
		
		// The tag is unboxed to int, so it must hold an Integer.
		switch ((int) v.getTag())
		{
			case 0:
				Facebook.openFacebook(this, facebookId, true);
				break;
			case 1:
				Twitter.openTwitter(this, twitter, true);
				break;
			case 3:// OPENED INSIDE VMH
				// Only the first form node is opened; the row is listed only when forms is
				// non-empty.
				openFragment(ListNodeFragment.newInstance(forms.get(0).getId()));
				break;
			case 4:
				processZen(true);
				break;
			case 5:
				processZen(false);
				break;
			case 6:
				openFragment(CallFragment.newInstance(number.getId(), true));
				break;
		}
		providersDialog.dismiss();
		providersDialog = null;
	}
	
	/**
	 * Shows nodes in a single section with no header and no dividers.
	 */
	class ListNodeAdapter extends GroupedListViewAdapter<Node>
	{
		
		public ListNodeAdapter(ListView listView)
		{
			super(listView);
			listView.setVerticalScrollBarEnabled(false);
			listView.setHorizontalScrollBarEnabled(false);
			listView.setDividerHeight(0);
			listView.setDivider(null);
		}
		
		@Override
		public int getNumberOfSections()
		{
			return 1;
		}
		
		@Override
		public int getCountForSection(int section)
		{
			// At most five nodes are kept; when more exist, five questions plus the "more" row
			// give six rows. Otherwise each node gives one row.
			return hasMoreFAQ ? MAX_QUESTIONS + 1 : nodes.size();
		}
		
		@Override
		public Node getItem(int section, int item)
		{
			// Positions 0 to 4 map to nodes. Position 5, which exists only when hasMoreFAQ is set,
			// is the "more" row and has a null item.
			return item < MAX_QUESTIONS ? nodes.get(item) : null;
		}
		
		@Override
		public View getViewForHeader(int section, LayoutInflater inflater)
		{
			return null;
		}
		
		@Override
		public View getViewForItem(int section, int item, Node object, LayoutInflater inflater)
		{
			if (item < MAX_QUESTIONS)
			{
				View v = inflater.inflate(R.layout.lv_row_basic, null);
				
				if (object != null && object.getCard() != null)
					((TextView) v.findViewById(R.id.name)).setText(object.getCard().getTitle());
				
				ImageView next = (ImageView) v.findViewById(R.id.design);
				next.setImageResource(R.drawable.chevron_blue);
				next.setVisibility(View.VISIBLE);
				
				// Each row shows a separator except the last one when there is no "more" row. With
				// 3 nodes, rows 0 and 1 get one and row 2 does not; with more than 5 nodes, all
				// five question rows do.
				if (hasMoreFAQ || item < getCountForSection(section) - 1)
					v.findViewById(R.id.separator).setVisibility(View.VISIBLE);
				
				return v;
			}
			return inflater.inflate(R.layout.lv_row_more, null);
		}
		
		@Override
		public void onItemClick(int section, int item, Node object)
		{
			// Item 5, the "more" row, opens the full list of root nodes for this number.
			if (item < MAX_QUESTIONS)
				openFragment(ListNodeFragment.newInstance(object.getId(), null, null, false));
			else
				openFragment(RootNodesFragment.newInstance(number.getId()));
		}
	}
	
	private Vector<Integer> actions;
	private Vector<String> rows;
	private Vector<Drawable> logos;
	
	/**
	 * Reads rows, actions and logos, which openCloseActions fills before it creates this adapter.
	 */
	class ListMenuAdapter extends GroupedListViewAdapter<String>
	{
		
		public ListMenuAdapter(ListView listView)
		{
			super(listView);
			listView.setVerticalScrollBarEnabled(false);
			listView.setHorizontalScrollBarEnabled(false);
		}
		
		@Override
		public int getNumberOfSections()
		{
			return 1;
		}
		
		@Override
		public int getCountForSection(int section)
		{
			return rows.size();
		}
		
		@Override
		public String getItem(int section, int item)
		{
			return rows.get(item);
		}
		
		@Override
		public View getViewForHeader(int section, LayoutInflater inflater)
		{
			return null;
		}
		
		@Override
		public View getViewForItem(int section, int item, String object, LayoutInflater inflater)
		{
			View v = inflater.inflate(R.layout.lv_row_menu, null);
			((TextView) v.findViewById(R.id.name)).setText(object);
			Typeface externalFont = getResources().getFont(R.font.gotham_bold);
			((TextView) v.findViewById(R.id.name)).setTypeface(externalFont);
			((TextView) v.findViewById(R.id.name)).setSingleLine(false);
			((TextView) v.findViewById(R.id.name)).setMaxLines(2);
			((TextView) v.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			((ImageView) v.findViewById(R.id.logo)).setImageDrawable(logos.get(item));
			
			return v;
		}
		
		@Override
		public void onItemClick(int section, int item, String object)
		{
			// Turns the row position into the labels index that the cases use.
			switch (actions.get(item))
			{
			
				case 0:
					openFragment(TwitterFragment.newInstance("Facebook", facebookId, number.getSkill()));
					break;
				case 1:
					openFragment(TwitterFragment.newInstance("Twitter", twitter, number.getSkill()));
					break;
				case 3:// OPENED INSIDE VMH
					openFragment(ListNodeFragment.newInstance(forms.get(0).getId()));
					break;
				case 4:
					processZen(true);
					break;
				case 5:
					processZen(false);
					break;
				case 6:
					openFragment(CallFragment.newInstance(number.getId(), true));
					break;
			}
			// The dialog may already have been cleared, hence the null check.
			if (providersDialog != null)
				providersDialog.dismiss();
			providersDialog = null;
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		getLoaderManager().destroyLoader(0);
	}
	
	private boolean shouldShowLabel(int i)
	{
		switch (i)
		{
			case 0:
				return facebookId != null;
			case 1:
				return twitter != null;
			case 3:// OPENED INSIDE VMH
				return forms.size() > 0;
			case 4:
				// getZenCall returns null unless zcState is AVAILABLE, so the callback rows appear
				// only after a successful fetch with at least one service.
				return getZenCall(true) != null;
			case 5:
				return getZenCall(false) != null;
			case 6:
				return true;
		}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		item.getItemId();
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public Loader<List<ZenCall>> onCreateLoader(int id, Bundle args)
	{
		done = false;
		// onStartLoading always calls forceLoad, so each start fetches again instead of reusing an
		// earlier result.
		return new AsyncTaskLoader<List<ZenCall>>(getActivity())
		{
			@Override
			public List<ZenCall> loadInBackground()
			{
				zenCalls = new ArrayList<ZenCall>();
				// A null reply leaves zenCalls null, which onLoadFinished turns into ZC_OFFLINE.
				JSONArray all = API.numberServices(number.getId(), null);
				
				if (all == null)
				{
					zenCalls = null;
				}
				else
				{
					for (int i = 0; i < all.length(); i++)
					{
						// A service is kept when its timeslots are null (call as soon as possible)
						// or non-empty. Only an empty array is dropped.
						ZenCall zen = new ZenCall(number.getId(), all.optJSONObject(i));
						
						// Annulation de créneaux 0 minute
						if (zen.getTimeslots() == null || zen.getTimeslots().length() != 0)
							zenCalls.add(zen);
					}
				}
				
				done = true;
				return zenCalls;
			}
			
			@Override
			protected void onStartLoading()
			{
				forceLoad();
			}
		};
	}
	
	@Override
	public void onLoadFinished(Loader<List<ZenCall>> loader, List<ZenCall> data)
	{
		if (data != null)
		{
			zenCalls = data;
			// Once a non-null list arrives, the loader is destroyed so it does not fetch again,
			// and the list is redrawn.
			zcState = zenCalls.size() > 0 ? ZCState.ZC_AVAILABLE : ZCState.ZC_CLOSED;
			getLoaderManager().destroyLoader(0);
		}
		else
			zcState = ZCState.ZC_OFFLINE;
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onLoaderReset(Loader<List<ZenCall>> loader)
	{}
	
	/**
	 * With timeSlots true, returns the first service that has a non-empty timeslots array. With
	 * false, returns the first one whose timeslots are null. For example, with [S1(null),
	 * S2([..])], true gives S2 and false gives S1.
	 */
	private ZenCall getZenCall(boolean timeSlots)
	{
		if (zcState != ZCState.ZC_AVAILABLE)
			return null;
		
		for (ZenCall zen : zenCalls)
			if ((timeSlots && ((zen.getTimeslots() != null && zen.getTimeslots().length() > 0))) || (!timeSlots && zen.getTimeslots() == null))
				return zen;
			
		return null;
	}
	
	/**
	 * When zcState is AVAILABLE, it opens the zen fragment only if a matching service exists and
	 * requestAccess returns true; otherwise it returns without an alert. In every other state it
	 * shows the alert string for that state.
	 */
	private void processZen(boolean timeSlots)
	{
		ZenCall zen = getZenCall(timeSlots);
		
		int message = 0;
		switch (zcState)
		{
			case ZC_ABSENT:
				message = R.string.zenunavailablemsg;
				break;
			case ZC_AVAILABLE:
				if (zen != null && zen.requestAccess(this))
					openFragment(zen.makeZen(null, number.getSkill()));
				return;
			case ZC_CLOSED:
				message = R.string.zenclosemsg;
				break;
			case ZC_FETCHING:
				message = R.string.loading;
				break;
			case ZC_OFFLINE:
				message = R.string.internetdown;
				break;
		}
		
		AG2RAlert.alert(getActivity(), getString(message));
	}
}
