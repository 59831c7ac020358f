/*
 * Shows the logged-in Twitter page's timeline as a list that refreshes by swiping and loads older
 * tweets while scrolling. The tweets list is kept newest first: a refresh asks for tweets newer
 * than its first entry and prepends them, and paging asks for tweets older than its last entry and
 * appends them. The adding flag lets only one timeline request run at a time, and the asynchronous
 * callback clears it. Each row links URLs, mentions and hashtags, and has reply, retweet and
 * favourite buttons that act on that tweet. The menu offers following the page and composing a
 * tweet.
 */
package vmh.fragment.social;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.GroupedListViewAdapter;
import vmh.helpers.social.Tweet;
import vmh.helpers.social.Twitter;
import vmh.helpers.social.TwitterAccount;

public class TwitterTimelineFragment extends VMHFragment implements
		OnRefreshListener {

	/**
	 * Shared with TweetsAdapter, which reads it directly, so newest first: index 0 is the most
	 * recent tweet.
	 */
	private List<Tweet> tweets;
	private Twitter twitter;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * True while a timeline request is in flight; getTweets returns at once while it is set, so
	 * fast scroll events do not start overlapping requests.
	 */
	private boolean adding;

	static TransformFilter mentionFilter1 = new TransformFilter() {

		@Override
		public String transformUrl(Matcher match, String url) {
			return match.group(1);
		}
	};
	/**
	 * Builds a hashtag link from group 2, the tag without its hash, so "#news" becomes the prefix
	 * ending in the encoded hash followed by "news".
	 */
	static TransformFilter mentionFilter2 = new TransformFilter() {
		
		@Override
		public String transformUrl(Matcher match, String url) {
			return match.group(2);
		}
	};

	public TwitterTimelineFragment() {
		super();
	}

	public static TwitterTimelineFragment newInstance() {
		return new TwitterTimelineFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		tweets = new ArrayList<Tweet>();
		this.twitter = Twitter.INST;
		// Without a Twitter instance there is nothing to show, so the fragment leaves the back
		// stack and skips fetching page info and tweets.
		if (this.twitter == null)
			getFragmentManager().popBackStack();
		else
			this.twitter.getPage().fetchInfos(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.lv_fragment_refresh,
				container, false);

		final ListView l = (ListView) rootView.findViewById(R.id.list);
		adapter = new TweetsAdapter(l);
		configureList(rootView, adapter, (TweetsAdapter) adapter, true);
		l.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, final int firstVisibleItem,
					final int visibleItemCount, final int totalItemCount) {
				
				// load older tweets when nearing the end of the list
				if(totalItemCount - firstVisibleItem < 10) {
					getTweets(false);
				}
				
			}
		});

		swipeLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light);
		// Emptying the list makes the first refresh send no since id, so it fetches the newest
		// page instead of only tweets newer than stale data.
		tweets.clear();
		swipeLayout.setRefreshing(true);
		onRefresh();

		return rootView;
	}

	@Override
	public void onRefresh() {
		getTweets(true);
	}

	/**
	 * younger true fetches tweets newer than the head of the list; false fetches tweets older than
	 * the tail. With an empty list both ids stay null.
	 */
	private void getTweets(final boolean younger) {

		if (adding || twitter == null)
			return;

		adding = true;
		TwitterAccount account = twitter.getPage();

		String sinceId = null;
		if (younger && tweets.size() > 0)
			sinceId = tweets.get(0).getId();
		String maxId = null;
		if (!younger && tweets.size() > 0)
			maxId = tweets.get(tweets.size() - 1).getId();
		account.getTimeline(null, sinceId, maxId, getActivity(),
				new SocialAuthListener<List<Tweet>>() {

					@Override
					public void onExecute(String providerId, List<Tweet> tws) {
						// New tweets are inserted ahead of the existing ones to keep newest-first
						// order; older ones go at the end.
						if (younger)
							tweets.addAll(0, tws);
						else
							tweets.addAll(tws);
						// The flag is cleared before the list is redrawn, so later scroll events
						// can start the next page.
						adding = false;
						refresh();

						swipeLayout.setRefreshing(false);
						
						// no older tweets left: stop paging
						if(!younger && tws.size() == 0) {
							// getView() is null once the fragment's view is gone, and the catch
							// swallows the resulting exception; otherwise removing the listener
							// ends paging after an empty older page.
							try {
								((ListView)getView().findViewById(R.id.list)).setOnScrollListener(null);
							} catch (Exception e) {
							}
						}
					}

					@Override
					public void onError(SocialAuthError e) {
						// Clearing the flag on failure lets a later scroll or swipe try again.
						adding = false;
						swipeLayout.setRefreshing(false);
					}
				});

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.twitter, menu);
		// The first menu item is assumed to be the follow entry; its title and icon change when
		// the page is already followed.
		if (twitter.getPage().isFollowing()) {
			menu.getItem(0).setTitle(R.string.followed);
			menu.getItem(0).setIcon(R.drawable.followed);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.twitter_follow:
			twitter.getPage().follow((AppCompatActivity) getActivity());
			return true;
		case R.id.twitter_tweet:
			openFragment(TwitterComposeFragment.newInstance(twitter, null));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Presents the tweets as one section without a header, so the section argument is ignored and
	 * index maps straight into tweets.
	 */
	class TweetsAdapter extends GroupedListViewAdapter<Tweet> {

		public TweetsAdapter(ListView lv) {
			super(lv);
		}

		@Override
		public int getCountForSection(int sec) {
			return tweets.size();
		}

		@Override
		public int getNumberOfSections() {
			return 1;
		}

		@Override
		public Tweet getItem(int sec, int index) {
			return tweets.get(index);
		}

		@Override
		public View getViewForHeader(int sec, LayoutInflater inf) {
			return null;
		}

		@Override
		public View getViewForItem(int sec, int index, final Tweet item,
				LayoutInflater inf) {
			View row;
			final TwitterTimelineFragment fragment = TwitterTimelineFragment.this;

			// A new row is inflated on every call; no view is recycled.
			row = inf.inflate(R.layout.twitter_timeline_row, null);
			((ImageView) row.findViewById(R.id.logo)).setImageDrawable(item
					.getFrom().getIcon());
			((TextView) row.findViewById(R.id.name)).setText(item.getFrom()
					.getDisplayName());
			((TextView) row.findViewById(R.id.date)).setText(Utils
					.getDateDescription(item.getDate(), false));

			final TextView text = ((TextView) row.findViewById(R.id.text));
			text.setText(item.getText());

			// Web and e-mail links are added first, then mentions and hashtags, each call adding
			// to the same text.
			Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			Linkify.addLinks(text, Pattern.compile("(@[a-zA-Z0-9_]+)"),
					"https://twitter.com/", null, mentionFilter1);
			Linkify.addLinks(text, Pattern.compile("(\\#([a-zA-Z0-9_]+))"), "https://twitter.com/search/?src=hash&q=%23", null, mentionFilter2);

			row.findViewById(R.id.reply).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							animate(v);
							openFragment(TwitterComposeFragment.newInstance(twitter,
									item.getId()));
						}
					});

			((ImageButton) row.findViewById(R.id.retweet))
					.setImageResource(item.isRetweeted() ? R.drawable.retweeted
							: R.drawable.retweet);
			row.findViewById(R.id.retweet).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							animate(v);
							// Retweet and favourite get this fragment and the underlying Twitter
							// client; the icon state set above only changes when the row is built
							// again.
							item.retweet(fragment, twitter.getTwitter());
						}
					});

			((ImageButton) row.findViewById(R.id.favorite))
					.setImageResource(item.isFavorited() ? R.drawable.favorited
							: R.drawable.unfavorite);
			row.findViewById(R.id.favorite).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							animate(v);
							item.favorite(fragment, twitter.getTwitter());
						}
					});

			return row;
		}

		@Override
		public void onItemClick(int sec, int index, Tweet item) {
			item.click(TwitterTimelineFragment.this, twitter);
		}
		
		private void animate(View v) {
			// Scales the button from twice its size down to normal around its centre over 500 ms,
			// as feedback on a tap.
			ScaleAnimation sca = new ScaleAnimation(2f, 1f, 2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			sca.setDuration(500);
			v.startAnimation(sca);
		}
	}
}
