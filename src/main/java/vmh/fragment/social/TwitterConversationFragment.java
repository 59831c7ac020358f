/*
 * onCreate creates the empty tweets list and takes the shared Twitter.INST, popping the screen
 * when it is null or asking the page for its infos otherwise. onCreateView builds TweetsAdapter
 * over that same list, hooks scrolling to getTweets and makes the first request. getTweets
 * prepends each page and refreshes, while the adding flag keeps requests one at a time and, after
 * an empty page, stops them for good. Each row links mentions and hashtags to Twitter and offers
 * reply, retweet and favorite.
 */
package vmh.fragment.social;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import java.util.regex.Pattern;

import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.GroupedListViewAdapter;
import vmh.helpers.social.Tweet;
import vmh.helpers.social.Twitter;

/**
 * Shows the conversation between the signed-in user and the page from Twitter.INST, oldest tweet
 * first. Scrolling near the top, where the oldest tweets are, loads the next older page.
 */
public class TwitterConversationFragment extends VMHFragment {

	/**
	 * Shared with TweetsAdapter, which reads it directly; each new instance starts with an empty
	 * list in onCreate.
	 */
	private List<Tweet> tweets;
	private Twitter twitter;
	/**
	 * Allows only one page request at a time, as in TwitterTimelineFragment.
	 */
	private boolean adding;

	public TwitterConversationFragment() {
		super();
	}

	public static TwitterConversationFragment newInstance() {
		return new TwitterConversationFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tweets = new ArrayList<Tweet>();
		this.twitter = Twitter.INST;
		// With no Twitter.INST the field stays null, so getTweets returns at once and nothing is
		// requested.
		if (this.twitter == null)
			getFragmentManager().popBackStack();
		else
			this.twitter.getPage().fetchInfos(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.lv_fragment, container, false);

		final ListView l = (ListView) rootView.findViewById(R.id.list);
		adapter = new TweetsAdapter(l);
		configureList(rootView, adapter, (TweetsAdapter) adapter, true);
		l.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// load older tweets when nearing the top of the list
				if (firstVisibleItem < 10) {
					getTweets();
				}
			}
		});

		getTweets();

		return rootView;
	}

	/**
	 * Each page from getConversation is older than the previous one and sorted oldest first, so
	 * it goes before the tweets already shown. An empty page stops the paging.
	 */
	private void getTweets() {
		if (adding || twitter == null)
			return;

		// Set before the request so scroll events that arrive while it is out return at the guard.
		adding = true;
		twitter.getConversation(getActivity(), new SocialAuthListener<List<Tweet>>() {
			@Override
			public void onExecute(String providerId, List<Tweet> tws) {
				// Shown [t3, t4] with page [t1, t2] gives [t1, t2, t3, t4].
				tweets.addAll(0, tws);
				refresh();

				// On an empty page adding stays true, so later calls return at the guard;
				// getView() is null once the view is destroyed, and the catch swallows that
				// failure.
				if (tws.size() == 0) {
					try {
						((ListView) getView().findViewById(R.id.list)).setOnScrollListener(null);
					} catch (Exception e) {
					}
				} else {
					adding = false;
				}
			}

			@Override
			public void onError(SocialAuthError e) {
				// Resetting on error lets the next scroll ask for the same page again.
				adding = false;
			}
		});
	}

	/**
	 * One section with no header, mapping the item index straight onto tweets.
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
		public View getViewForItem(int sec, int index, final Tweet item, LayoutInflater inf) {
			final TwitterConversationFragment fragment = TwitterConversationFragment.this;

			View row = inf.inflate(R.layout.twitter_timeline_row, null);
			((ImageView) row.findViewById(R.id.logo)).setImageDrawable(item.getFrom().getIcon());
			((TextView) row.findViewById(R.id.name)).setText(item.getFrom().getDisplayName() != null
					? item.getFrom().getDisplayName() : "@" + item.getFrom().getScreenName());
			((TextView) row.findViewById(R.id.date)).setText(Utils.getDateDescription(item.getDate(), false));

			TextView text = ((TextView) row.findViewById(R.id.text));
			text.setText(item.getText());
			// This mask call removes any URLSpans already on the text, so it must run before the
			// mention and hashtag patterns.
			Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			// A mention such as "@vmh_info" goes through mentionFilter1, and its result is
			// appended to the Twitter base URL.
			Linkify.addLinks(text, Pattern.compile("(@[a-zA-Z0-9_]+)"), "https://twitter.com/", null, TwitterTimelineFragment.mentionFilter1);
			// The URL ends in %23, the encoded '#', and mentionFilter2's result for a match like
			// "#aide" follows it.
			Linkify.addLinks(text, Pattern.compile("(\\#([a-zA-Z0-9_]+))"), "https://twitter.com/search/?src=hash&q=%23", null, TwitterTimelineFragment.mentionFilter2);

			row.findViewById(R.id.reply).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openFragment(TwitterComposeFragment.newInstance(twitter, item.getId()));
				}
			});
			((ImageButton) row.findViewById(R.id.retweet)).setImageResource(item.isRetweeted() ? R.drawable.retweeted : R.drawable.retweet);
			row.findViewById(R.id.retweet).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					item.retweet(fragment, twitter.getTwitter());
				}
			});
			((ImageButton) row.findViewById(R.id.favorite)).setImageResource(item.isFavorited() ? R.drawable.favorited : R.drawable.unfavorite);
			row.findViewById(R.id.favorite).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					item.favorite(fragment, twitter.getTwitter());
				}
			});

			return row;
		}

		@Override
		public void onItemClick(int sec, int index, Tweet item) {
			// A row tap hands the tweet and the Twitter helper to Tweet.click.
			item.click(TwitterConversationFragment.this, twitter);
		}
	}
}
