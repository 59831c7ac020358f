/*
 * newInstance packs the title and message into the fragment arguments; onCreate takes the title
 * from them and onCreateView builds a fresh WebView from the message each time the view is
 * created.
 */
package vmh.fragment.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows a campaign's message in a WebView: an http(s) URL is loaded, anything else is shown as
 * HTML.
 */
public class WebFragment extends VMHFragment {

	public WebFragment() {
		super();
	}

	public static WebFragment newInstance(String title, String message) {
		WebFragment fragment = new WebFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getArguments().getString("title");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		displayBackFragment();
		WebView webview = new WebView(getActivity());
		String message = getArguments().getString("message");
		if (message.startsWith("http://") || message.startsWith("https://")) {
			webview.loadUrl(message);
		} else {
			// A message "Bonjour" is shown as "<html><body>Bonjour</body></html>", with no base
			// URL.
			webview.loadDataWithBaseURL(null, "<html><body>" + message + "</body></html>", "text/html; charset=utf-8", null, null);
		}
		return webview;
	}
}
