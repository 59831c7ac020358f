package vmh.fragment.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.social.Facebook;
import vmh.helpers.social.Twitter;

/**
 * Titled with "num". For "url" "Facebook" or "Twitter" it offers the page's timeline and the
 * user's exchanges with the account in "id"; for "Legal" it shows the legal notice.
 */
public class TwitterFragment extends VMHFragment {
	public TwitterFragment() {
		super();
	}

	public static TwitterFragment newInstance(String url, String id, String num) {
		TwitterFragment fragment = new TwitterFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("id", id);
		args.putString("num", num);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getArguments().getString("num");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.twitter_fragment, container, false);
		// Opened from the drawer as a root screen, the legal notice has no back button.
		if ("Legal".equals(getArguments().getString("url"))) {
			hideBackFragment();
			((TextView) view.findViewById(R.id.text)).setText(R.string.legal_text);
		} else {
			displayBackFragment();
			showEntry(view.findViewById(R.id.page), true);
			showEntry(view.findViewById(R.id.exchanges), false);
		}
		return view;
	}

	/** Shows an entry that opens the timeline, or the user's exchanges with the account. */
	private void showEntry(View entry, final boolean timeline) {
		entry.setVisibility(View.VISIBLE);
		entry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("Facebook".equals(getArguments().getString("url"))) {
					Facebook.openFacebook(TwitterFragment.this, getArguments().getString("id"), timeline);
				} else {
					Twitter.openTwitter(TwitterFragment.this, getArguments().getString("id"), timeline);
				}
			}
		});
	}
}
