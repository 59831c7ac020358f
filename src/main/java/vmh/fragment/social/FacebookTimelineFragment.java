/*
 * Shows the page's timeline by calling getPosts(false, ...) on the page, appending each batch to
 * posts and refreshing the list. As with the interactions list, scrolling within 10 rows of the
 * end requests another batch. Each row is built entirely by the post through getTimelineRow. The
 * menu item opens FacebookComposeFragment, and tapping a row does nothing. The title stays the
 * page name.
 */
package vmh.fragment.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fr.ag2r.serviceclient.R;

import java.util.ArrayList;
import java.util.List;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.GroupedListViewAdapter;
import vmh.helpers.social.Facebook;
import vmh.helpers.social.FacebookPost;

public class FacebookTimelineFragment extends VMHFragment {
	private Facebook facebook;
	/**
	 * Grows only by appending, and the single-section adapter indexes it directly.
	 */
	private final List<FacebookPost> posts = new ArrayList<FacebookPost>();

	public static FacebookTimelineFragment newInstance(Facebook facebook) {
		FacebookTimelineFragment fragment = new FacebookTimelineFragment();
		fragment.facebook = facebook;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		title = facebook.getPage().getName();
		updateTitle();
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
				// For example, with 40 rows and row 31 first visible, 40 - 31 = 9 is below 10, so
				// another batch is requested. This runs on each onScroll call while the condition
				// holds, and only once the list has rows.
				if (totalItemCount > 0 && (totalItemCount - firstVisibleItem) < 10) {
					getPosts();
				}
			}
		});

		// The first load starts here because the scroll listener only reacts once the list has
		// rows.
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
		// The false flag here is the only difference from the interactions list, which passes true
		// to the same page call.
		facebook.getPage().getPosts(false, new Facebook.FbCallback<List<FacebookPost>>() {
			@Override
			public void onComplete(List<FacebookPost> res) {
				// Each batch is appended in arrival order with no check for duplicates, and then
				// the whole list is redrawn.
				posts.addAll(res);
				refresh();
			}
		});
	}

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
			// The row view is built by the post itself, which receives this fragment as its host.
			return item.getTimelineRow(FacebookTimelineFragment.this);
		}

		@Override
		public void onItemClick(int section, int index, FacebookPost item) {
		}
	}
}
