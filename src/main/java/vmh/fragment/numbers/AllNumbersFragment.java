/*
 * Lists stored phone numbers grouped by customer segment, lets the user filter them by business
 * name, and dials the one that is tapped. onCreate reads up to three JSON arrays from the
 * "quick_numbers" preferences. snumbers and ssegments keep them with their headers, while jnumbers
 * and jsegments hold what the adapter shows, paired by index so that section i uses header i and
 * array i. Each text change rebuilds the shown lists from the kept ones and refreshes the adapter.
 */
package vmh.fragment.numbers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.GroupedListViewAdapter;

public class AllNumbersFragment extends VMHFragment{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences pref = Utils.app.getSharedPreferences("quick_numbers", Context.MODE_PRIVATE);
		String par = pref.getString("par", "");
		String pro = pref.getString("pro", "");
		String ent = pref.getString("ent", "");

		try {
			// A missing or empty preference adds neither a header nor an array.
			if (!par.equals("")) {
				jsegments.add("PARTICULIER");
				jnumbers.add(new JSONArray(par));

			}
			if (!pro.equals("")){
				jsegments.add("PROFESSIONNEL");
				jnumbers.add(new JSONArray(pro));
			}
			if (!ent.equals("")){
				jsegments.add("ENTREPRISE");
				jnumbers.add(new JSONArray(ent));
			}
		}
		catch (JSONException e){
			e.printStackTrace();
		}
		// snumbers and ssegments keep the unfiltered arrays and their headers so every search can
		// rebuild jnumbers and jsegments from them.
		snumbers.addAll(jnumbers);
		ssegments.addAll(jsegments);
		titleFromRes(R.string.all_numbers);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view is built once and returned again on later calls, so the list, the search text
		// and the listeners survive the fragment going onto the back stack.
		if (rootView != null) {
			return rootView;
		}
		rootView = inflater.inflate(R.layout.fragment_allnumbers, null);
		ListView myList = (ListView)rootView.findViewById(R.id.list);
		allNumbersAdapter = new AllNumbersAdapter(myList);
		// configureList runs after the adapter constructor and sets fast scroll from its own flag,
		// so fast scroll ends up enabled even though the constructor turned it off.
		configureList(rootView, allNumbersAdapter, true);
		hideBackFragment();

		searchField = ((EditText)rootView.findViewById(R.id.search));
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Shows the search icon for an empty field and the close icon otherwise; the
				// button's click handler makes the same test.
				searchButton.setImageResource(searchField.getText().length() == 0 ? R.drawable.search : R.drawable.menu_close);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				jnumbers.clear();
				jsegments.clear();

				// An empty query restores all arrays and their headers.
				if (s.length() == 0) {
					jnumbers.addAll(snumbers);
					jsegments.addAll(ssegments);
					searchButton.setImageResource(R.drawable.search);
				}
				else {
					String query = s.toString().toLowerCase();

					// Per kept array, a query keeps the objects whose lowercased "business"
					// contains it, in their order. Arrays with no match are dropped together with
					// their header, so indexes stay paired. Example: "ban" matching two entries of
					// one array yields a single section of two rows.
					for (JSONArray array : snumbers) {
						boolean first = true;
						JSONArray cur = new JSONArray();
						for (int i = 0; i < array.length(); i++) {
							try {
								JSONObject obj = array.getJSONObject(i);
								String name = obj.getString("business").toLowerCase();

								if (name.contains(query)) {
									cur.put(obj);
									if (first) {
										// The header is taken from the first match's "segment"
										// field, with "Pro" mapped to "Professionnel".
										// getViewForHeader uppercases it, so it shows as
										// PROFESSIONNEL, just like the unfiltered header.
										jsegments.add(obj.getString("segment").equals("Pro") ? "Professionnel" : obj.getString("segment"));
										first = false;
									}
								}
							}
							catch (JSONException e) {
								// An entry whose fields can't be read only has its stack trace
								// printed; the loop moves on to the next entry.
								e.printStackTrace();
							}
						}
						if (cur.length() > 0) {
							jnumbers.add(cur);
						}
					}
					searchButton.setImageResource(R.drawable.menu_close);
				}
				refresh();
			}
		});
		searchButton = ((ImageButton)rootView.findViewById(R.id.search_cancel));
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (searchField.getText().length() == 0) {
					searchField.requestFocus();
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
				}
				else {
					// Clearing the text fires onTextChanged with an empty query, which restores
					// the full list.
					searchField.setText("");
				}
			}
		});


		return rootView;
	}

	private final String[] segments = {"PARTICULIER", "PROFESSIONNEL", "ENTREPRISE"};
	private final Vector<String> jsegments = new Vector<String>();
	private final Vector<String> ssegments = new Vector<String>();
	private final List<JSONArray> jnumbers = new ArrayList<JSONArray>();
	private final List<JSONArray> snumbers = new ArrayList<JSONArray>();

	private ImageButton searchButton;
	private EditText searchField;

	private View rootView;

	private AllNumbersAdapter allNumbersAdapter;

	class AllNumbersAdapter extends GroupedListViewAdapter<JSONObject>{
		@Override
		public int getNumberOfSections()
		{
			return jsegments.size();
		}

		@Override
		public int getCountForSection(int section)
		{
			// Returns 0 for every section while no arrays are shown; otherwise the section index
			// reads the shown array at the same position.
			return jnumbers.size() > 0 ? jnumbers.get(section).length() : 0;
		}

		@Override
		public JSONObject getItem(int section, int item)
		{
			try {
				return jnumbers.get(section).getJSONObject(item);
			}
			catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public View getViewForHeader(int section, LayoutInflater inflater)
		{
			View row = inflater.inflate(R.layout.lv_header, null);
			((TextView)row.findViewById(R.id.name)).setText(jsegments.get(section).toUpperCase());
			return row;
		}

		@Override
		public View getViewForItem(int section, int item, JSONObject obj, LayoutInflater inflater)
		{
			View row = inflater.inflate(R.layout.lv_row_number, null);
			try {
				((TextView)row.findViewById(R.id.business)).setText(obj.getString("business"));
				((TextView)row.findViewById(R.id.name)).setText(obj.getString("provider"));
				((TextView)row.findViewById(R.id.number)).setText(obj.getString("phone_number"));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			return row;
		}

		@Override
		public void onItemClick(int section, int item, JSONObject obj)
		{
			try {
				// ACTION_DIAL opens the dialer with the number filled in; the user still places
				// the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + obj.getString("phone_number")));
				startActivity(intent);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		AllNumbersAdapter(ListView list)
		{
			super(list);
			list.setSmoothScrollbarEnabled(false);
			// setNestedScrollingEnabled exists only from API 21, which the version check guards.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				list.setNestedScrollingEnabled(false);
			}
			list.setFastScrollAlwaysVisible(false);
			list.setFastScrollEnabled(false);
			list.setVerticalScrollBarEnabled(false);
			list.setHorizontalScrollBarEnabled(false);
			list.setDividerHeight(0);
			list.setDivider(null);
		}
	}
}
