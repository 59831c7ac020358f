/*
 * Lets the user write a message and post it to the page of the Facebook helper passed to
 * newInstance. The title shows the page name and is refreshed once the page image has loaded. Both
 * the keyboard's send action and the send button call send. In onResume the text field takes
 * focus, and the focus listener then brings up the soft keyboard.
 */
package vmh.fragment.social;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import org.json.JSONObject;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.social.Facebook;

public class FacebookComposeFragment extends VMHFragment {
	private Facebook facebook;
	private EditText texte;
	private boolean sending;

	/**
	 * The helper is kept only in this field and is not stored in the arguments, so onCreateView
	 * relies on a fragment built by this method.
	 */
	public static FacebookComposeFragment newInstance(Facebook facebook) {
		FacebookComposeFragment fragment = new FacebookComposeFragment();
		fragment.facebook = facebook;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.facebook_compose_fragment, container, false);

		title = facebook.getPage().getName();
		facebook.getPage().loadImg(getActivity(), new Facebook.FbCallback<Drawable>() {
			@Override
			public void onComplete(Drawable res) {
				// The loaded drawable is not used here; the callback only triggers updateTitle.
				updateTitle();
			}
		});

		texte = (EditText) v.findViewById(R.id.text);
		texte.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					send();
					// Returning true consumes the send action; any other action is left to the
					// default handling.
					return true;
				}
				return false;
			}
		});
		texte.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// The keyboard follows focus: it is shown when the field gains focus and hidden,
				// using the field's window token, when it loses it.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

				if (hasFocus) {
					imm.showSoftInput(texte, 0);
				} else {
					imm.hideSoftInputFromWindow(texte.getWindowToken(), 0);
				}
			}
		});

		v.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				send();
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requesting focus fires the focus listener, which opens the keyboard each time the screen
		// resumes.
		texte.requestFocus();
	}

	/**
	 * An empty field, or a send while the last one is in flight, is ignored. Text made only of
	 * spaces is still posted.
	 */
	private void send() {
		if (sending || texte.getText().toString().length() == 0)
			return;

		// The text goes to "<page id>/feed" as "message". The screen closes only when the request
		// succeeds; after a failure (null) it can be sent again.
		sending = true;
		facebook.request(facebook.getPage().getId() + "/feed", Utils.bundle("message", texte.getText().toString()), HttpMethod.POST, new Facebook.FbFailCallback<JSONObject>() {
			@Override
			public void onComplete(JSONObject res) {
				sending = false;
				if (res != null)
					getFragmentManager().popBackStack();
			}
		});
	}
}
