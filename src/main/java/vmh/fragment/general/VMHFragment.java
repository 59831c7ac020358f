/*
 * Base class for the app's screens, driving a shared action bar that lives in the activity: a
 * title text, a back button and a menu container filled from getMenu. Subclasses can set title,
 * attach list adapters through configureList or configureMenu, and open further screens with
 * openFragment. openFragment replaces R.id.content and tags each back stack level "child" + depth,
 * which is the tag RootFragment looks for. refresh notifies the adapter field set by
 * configureList, not menu_adapter. A receiver for "vmh_resetList" is registered in onResume and
 * unregistered in onPause.
 */
package vmh.fragment.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import java.util.List;

import vmh.helpers.GroupedListViewAdapter;

public abstract class VMHFragment extends Fragment {
	protected BaseAdapter adapter;
	protected BaseAdapter menu_adapter;

	public void titleFromRes(int id)
	{
		title = getActivity().getString(id);
	}

	public void displaySimpleBack()
	{
		View actionBar = getActivity().findViewById(R.id.actionBar);

		final ImageButton back = (ImageButton)actionBar.findViewById(R.id.dumb_back);
		back.setVisibility(View.VISIBLE);
		// A click hides the button before going back, so the next screen starts without it unless
		// that screen shows it again.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				back.setVisibility(View.GONE);
				getActivity().onBackPressed();
			}
		});
		actionBar.findViewById(R.id.menu).setPadding(0, 0, 0, 0);
	}

	public void displayBackFragment()
	{
		displaySimpleBack();
		// Must come after displaySimpleBack, which resets this padding to 0 and would undo it if
		// called later.
		getActivity().findViewById(R.id.actionBar).findViewById(R.id.menu).setPadding(85, 0, 0, 0);
	}

	public void hideBackFragment()
	{
		View actionBar = getActivity().findViewById(R.id.actionBar);

		final ImageButton back = (ImageButton)actionBar.findViewById(R.id.dumb_back);
		back.setVisibility(View.GONE);
		((LinearLayout)actionBar.findViewById(R.id.menu)).removeAllViews();
		actionBar.findViewById(R.id.menu).setPadding(0, 0, 0, 0);
	}

	public void updateTitle()
	{
		View actionBar = getActivity().findViewById(R.id.actionBar);
		((TextView)actionBar.findViewById(R.id.title_main)).setText(title);
		LinearLayout menu = ((LinearLayout)actionBar.findViewById(R.id.menu));
		// The container is emptied first, so repeated calls from resumes and back stack changes
		// don't pile up items; a null getMenu leaves it empty.
		menu.removeAllViews();
		List<View> items = getMenu();
		if (items != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
			);
			for (View item : items) {
				menu.addView(item, params);
			}
		}
	}

	public void configureList(View parent, GroupedListViewAdapter<?> a, boolean scroll)
	{
		configureList(parent, a, a, scroll);
	}

	public void configureList(View parent, BaseAdapter a, AdapterView.OnItemClickListener l, boolean scroll)
	{
		adapter = a;
		ListView list = (ListView)parent.findViewById(R.id.list);
		list.setAdapter(a);

		// With no listener given, a GroupedListViewAdapter acts as its own click listener; any
		// other adapter leaves the list with a null listener.
		if (l == null) {
			if (a instanceof GroupedListViewAdapter) {
				l = (GroupedListViewAdapter<?>)a;
			}
		}

		list.setOnItemClickListener(l);
		list.setFastScrollEnabled(scroll);
	}

	public void configureMenu(View parent, BaseAdapter a, AdapterView.OnItemClickListener l, boolean scroll)
	{
		menu_adapter = a;
		ListView list = (ListView)parent.findViewById(R.id.menu_list);
		list.setAdapter(a);
		if (l == null) {
			if (a instanceof GroupedListViewAdapter) {
				l = (GroupedListViewAdapter<?>)a;
			}
		}
		list.setOnItemClickListener(l);
		list.setFastScrollEnabled(scroll);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// This makes onCreateOptionsMenu run, and that method clears every item.
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateTitle();

		// Each resume creates and registers a new receiver, so the unregister in onPause must run
		// once for each resume to release it.
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
			}
		};
		getActivity().registerReceiver(refreshReceiver, new IntentFilter("vmh_resetList"));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		getActivity().unregisterReceiver(refreshReceiver);
	}

	public void refresh()
	{
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
	}

	public void openFragment(Fragment f)
	{
		FragmentManager fm = getFragmentManager();
		// Example: with one back stack entry the new screen gets "child2", and after the commit
		// the depth is 2, which is the tag RootFragment.updateChild looks up.
		String tag = "child" + (fm.getBackStackEntryCount() + 1);
		fm.beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.replace(R.id.content, f, tag)
				.addToBackStack(tag)
				.commit();
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void resetUI()
	{

	}

	public List<View> getMenu()
	{
		return null;
	}


	public String title;
	private BroadcastReceiver refreshReceiver;
}
