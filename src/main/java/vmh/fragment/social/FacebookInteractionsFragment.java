/*
 * Lists the page's posts by calling getPosts(true, ...) on the page and appending each batch to
 * posts, then refreshing the list. Scrolling close to the end asks for another batch. When the
 * page reports a from date, the title turns into "Interactions depuis" followed by that date in
 * day.month.year form. Each row shows the author's avatar, name, relative date, the interactions
 * text as HTML and an optional picture. Tapping a row opens FacebookPostFragment, and the menu
 * item opens FacebookComposeFragment.
 */
package vmh.fragment.social;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.GroupedListViewAdapter;
import vmh.helpers.social.Facebook;
import vmh.helpers.social.FacebookPost;

public class FacebookInteractionsFragment extends VMHFragment {
	private Facebook facebook;
	/**
	 * Grows only by appending; the adapter reads it directly, with one section that maps item
	 * indexes straight into this list.
	 */
	private final List<FacebookPost> posts = new ArrayList<FacebookPost>();

	public static FacebookInteractionsFragment newInstance(Facebook facebook) {
		FacebookInteractionsFragment fragment = new FacebookInteractionsFragment();
		fragment.facebook = facebook;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set in onCreate and later replaced in getPosts once a from date is known.
		title = facebook.getPage().getName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lv_fragment, container, false);

		final ListView lv = (ListView) v.findViewById(R.id.list);
		adapter = new PostsAdapter(lv);

		configureList(v, adapter, (PostsAdapter) adapter, false);

		lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// For example, with 30 rows and row 21 first visible, 30 - 21 = 9 is below 10, so
				// another batch is requested. This runs on each onScroll call while the condition
				// holds. The check for more than 0 rows keeps it from running while the list is
				// empty.
				if (totalItemCount > 0 && (totalItemCount - firstVisibleItem) < 10) {
					getPosts();
				}
			}
		});

		// The first load starts here because the scroll listener only reacts once rows exist.
		getPosts();

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.facebook, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.facebook_post) {
			openFragment(FacebookComposeFragment.newInstance(facebook));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void getPosts() {
		facebook.getPage().getPosts(true, new Facebook.FbCallback<List<FacebookPost>>() {
			@Override
			public void onComplete(List<FacebookPost> res) {
				// Results are appended in arrival order with no check for duplicates.
				posts.addAll(res);

				// Actualisation du titre
				if (facebook.getPage().getFromDate() != null) {
					// The date is formatted with the device's default locale.
					title = "Interactions depuis " + new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(facebook.getPage().getFromDate());
					updateTitle();
				}

				refresh();
			}
		});
	}

	/**
	 * Has one section with no header view, and its items come straight from posts.
	 */
	class PostsAdapter extends GroupedListViewAdapter<FacebookPost> {
		public PostsAdapter(ListView lv) {
			super(lv);
		}

		@Override
		public int getNumberOfSections() {
			return 1;
		}

		@Override
		public int getCountForSection(int section) {
			return posts.size();
		}

		@Override
		public FacebookPost getItem(int section, int item) {
			return posts.get(item);
		}

		@Override
		public View getViewForHeader(int section, LayoutInflater inflater) {
			return null;
		}

		@Override
		public View getViewForItem(int section, int index, final FacebookPost item, LayoutInflater inflater) {
			// A new row is inflated on every call, and the asynchronous image callbacks write into
			// that row.
			final View row = inflater.inflate(R.layout.facebook_interactions_row, null);

			item.getUser().loadImg(getActivity(), new Facebook.FbCallback<Drawable>() {
				@Override
				public void onComplete(Drawable res) {
					((ImageView) row.findViewById(R.id.logo)).setImageDrawable(res);
				}
			});

			((TextView) row.findViewById(R.id.name)).setText(item.getUser().getName());
			((TextView) row.findViewById(R.id.date)).setText(Utils.getDateDescription(item.getDate(), false));
			((TextView) row.findViewById(R.id.text)).setText(Html.fromHtml(item.getInteractions()));

			final ImageView picture = (ImageView) row.findViewById(R.id.picture);

			if (item.containImg()) {
				// Clears the layout's drawable so nothing shows until the post image arrives.
				picture.setImageDrawable(null);
				item.loadImg(getActivity(), new Facebook.FbCallback<Drawable>() {
					@Override
					public void onComplete(Drawable res) {
						picture.setImageDrawable(res);
					}
				});
				picture.setVisibility(View.VISIBLE);
			} else
				picture.setVisibility(View.GONE);

			return row;
		}

		@Override
		public void onItemClick(int section, int index, FacebookPost item) {
			openFragment(FacebookPostFragment.newInstance(facebook, item));
		}
	}

	/**
	 * Its transform returns the second capture group of the Linkify match as the link target.
	 */
	static Linkify.TransformFilter mentionFilter2 = new Linkify.TransformFilter() {
		@Override
		public final String transformUrl(final Matcher match, String url) {
			return match.group(2);
		}
	};
}
