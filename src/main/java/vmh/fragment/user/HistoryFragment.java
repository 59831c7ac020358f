/*
 * Lists one segment of the user's history timeline and opens a detail screen when an entry is
 * tapped. The entries come from the shared Timeline store, read again on creation and on each
 * refresh. A swipe asks the parent HistoryContainerFragment to reload all pages, which then calls
 * onReloaded here to stop the spinner and redraw. Rows show the capitalised skill of the related
 * number, a coloured label for the event type, and either a request status or the creation date. A
 * loader can fetch a request in the background and open its detail view when done.
 */
package vmh.fragment.user;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.API;
import helpers.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import vmh.fragment.general.VMHFragment;
import vmh.fragment.numbers.NumberFragment;
import vmh.fragment.zen.ZenDetailFragment;
import vmh.fragment.zen.ZenDetailOrangeFragment;
import vmh.helpers.Campaigns;
import vmh.helpers.Timeline;
import vmh.models.VMHNumber;

public class HistoryFragment extends VMHFragment implements LoaderManager.LoaderCallbacks<JSONObject>, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	private ArrayList<JSONObject> timeline;
	private SwipeRefreshLayout swipeLayout;
	private int segment;

	public static HistoryFragment newInstance(int segment) {
		Bundle args = new Bundle(1);
		args.putInt("segment", segment);
		HistoryFragment fragment = new HistoryFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public HistoryFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Defaults to -1 when no segment argument was given.
		segment = getArguments().getInt("segment", -1);
		timeline = Timeline.getTimeline(segment);

		titleFromRes(R.string.history);
		this.refresh();

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.lv_fragment_refresh, container, false);

		configureList(rootView, new HistoryAdapter(getActivity()), this, true);
		this.hideBackFragment();

		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

		swipeLayout.setOnRefreshListener(this);

		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_blue_bright, android.R.color.holo_green_light);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		Campaigns.searchCampaigns(Utils.map("display_location", "Timeline"), this);

	}

	@Override
	public void onRefresh() {

		// getParentFragment() must be a HistoryContainerFragment, or the cast throws; the spinner
		// is stopped later by onReloaded.
		swipeLayout.setRefreshing(true);
		((HistoryContainerFragment) getParentFragment()).updateTimeline();
	}

	public void onReloaded() {
		swipeLayout.setRefreshing(false);
		refresh();
	}

	public void refresh() {
		// The list is read again from Timeline before the inherited refresh, so the adapter shows
		// the reloaded data.
		timeline = Timeline.getTimeline(segment);
		super.refresh();
	}

	@Override
	public void onItemClick(AdapterView<?> adapView, View view, int position, long id) {

		// Event types 2 and 5 open a screen; any other type does nothing, and JSON errors are
		// logged.
		JSONObject msg = timeline.get(position);
		try {
			switch (msg.getInt("event_type")) {
			case 2:
				// the row's id holds the number id
				((VMHFragment) getParentFragment()).openFragment(NumberFragment.newInstance(view.getId()));
				break;
			case 5:
				// An event with a request id opens the detail with the fetched request; one
				// without opens the variant that takes the event alone.
				if (!msg.isNull("request")) {
					API.getZenRequest(msg.getInt("request"));
					API.getZenRequest(msg.getInt("id"));
					((VMHFragment) getParentFragment()).openFragment(ZenDetailFragment
							.newInstance(msg, API.getZenRequest(msg.getInt("request"))));
				} else
					((VMHFragment) getParentFragment()).openFragment(ZenDetailOrangeFragment.newInstance(msg));
				break;

			}

		} catch (JSONException e) {
			Log.e("VMH", "HistoryFragment:onItemClick", e);
		}

	}

	class HistoryAdapter extends BaseAdapter {

		private final Context context;
		private final LayoutInflater inflater;

		public HistoryAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return timeline.size();
		}

		@Override
		public Object getItem(int index) {
			return timeline.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			JSONObject value = timeline.get(index);
			String suffix;

			// A fresh row is inflated each time; convertView is not reused.
			View row = inflater.inflate(R.layout.historyrow, null);
			try {
				VMHNumber num = VMHNumber.getNumber(value.getInt("number"));
				// The number id is stored as the row's view id so onItemClick can open that
				// number.
				row.setId(value.getInt("number"));
				String skill = num.getSkill();
				// Upper-cases the first letter, turning "plomberie" into "Plomberie"; an empty
				// skill throws here, and the catch below returns a blank view.
				skill = skill.substring(0, 1).toUpperCase() + skill.substring(1);
				switch (value.getInt("event_type")) {
				case 2:
					suffix = "Appel";
					break;
				case 5:
					suffix = "Rappel différé";
					break;
				default:
					suffix = null;
					break;
				}
				((TextView) row.findViewById(R.id.description)).setText(skill);
				if (suffix != null) {
					Spannable spanned = new SpannableString(suffix);
					int length = suffix.length();
					spanned.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.tint)),
							0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					spanned.setSpan(new StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

					((TextView) row.findViewById(R.id.suffix)).setText(spanned);
				}
				TextView tv = ((TextView) row.findViewById(R.id.date));
				// optString gives an empty string for missing keys, so these checks run in order:
				// pending request, succeeded request, pending scheduled request, and otherwise the
				// creation date.
				if (value.optString("request_status").equals("pending")) {
					tv.setText(context.getString(R.string.pending));
					tv.setTextColor(ContextCompat.getColor(context, R.color.tint));
					tv.setTextSize(12);
				} else if (value.optString("request_status").equals("succeeded")) {
					tv.setText(context.getString(R.string.zenterminated));
					tv.setTextColor(ContextCompat.getColor(context, R.color.tint));
					tv.setTextSize(12);
				} else if (value.optString("scheduled_request_status").equals("pending")) {
					tv.setText(context.getString(R.string.scheduled));
					tv.setTextColor(ContextCompat.getColor(context, R.color.tint));
					tv.setTextSize(12);
				} else {
					// created_at is parsed as day-month-year with 24-hour time; a parse failure is
					// caught below.
					tv.setText(Utils.getDateDescription(
							new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.FRANCE).parse(value.getString("created_at")), false));
					tv.setTextColor(ContextCompat.getColor(context, R.color.textcolor));
					tv.setTextSize(14);
				}
			} catch (Exception e) {
				Log.e("VMH", "HistoryAdapter:getView", e);
				// On any error the row is replaced by a blank View, keeping the list's count
				// unchanged.
				return new View(context);
			}

			return row;
		}
	}

	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
		try {
			// The event arrives as a JSON string under "json"; if it cannot be parsed the error is
			// logged and no loader is returned.
			final JSONObject json = new JSONObject(args.getString("json"));
			return new AsyncTaskLoader<JSONObject>(getActivity()) {

				@Override
				public JSONObject loadInBackground() {
					try {
						JSONObject result = new JSONObject();
						// Bundles the fetched request and the original event into one object,
						// which onLoadFinished splits apart again.
						result.put("request", API.getZenRequest(json.getInt("request")));
						result.put("event", json);
						return result;
					} catch (JSONException e) {
						Log.e("VMH", "HistoryFragment:onCreateLoader", e);
					}
					return null;
				}

				@Override
				protected void onStartLoading() {
					// Starts loading as soon as the loader starts, with no cached result.
					forceLoad();
				}

			};
		} catch (JSONException e) {
			Log.e("VMH", "HistoryFragment:onCreateLoader", e);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<JSONObject> loader, JSONObject json) {
		swipeLayout.setRefreshing(false);
		Log.i("VMH", String.valueOf(json));
		// Loader 0 is destroyed so the next request creates a new loader instead of returning this
		// result again.
		getLoaderManager().destroyLoader(0);
		try {
			((VMHFragment) getParentFragment()).openFragment(
					ZenDetailFragment.newInstance(json.getJSONObject("event"), json.getJSONObject("request")));
		} catch (JSONException e) {
			Log.e("VMH", "HistoryFragment:onLoadFinished", e);
		}
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> loader) {
	}

}
