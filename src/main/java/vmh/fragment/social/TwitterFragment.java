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
 * Titled with "num". For "url" "Facebook" or "Twitter" it hands over, once, to the page's
 * timeline for the account in "id"; for "Legal" it shows the legal notice.
 */
public class TwitterFragment extends VMHFragment {
	private boolean opened;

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
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back from the timeline shows this screen again without opening it a second time.
		if (opened) {
			return;
		}
		opened = true;
		if ("Facebook".equals(getArguments().getString("url"))) {
			Facebook.openFacebook(this, getArguments().getString("id"), true);
		} else if ("Twitter".equals(getArguments().getString("url"))) {
			Twitter.openTwitter(this, getArguments().getString("id"), true);
		}
	}
}
