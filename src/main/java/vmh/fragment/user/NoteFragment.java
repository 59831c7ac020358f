package vmh.fragment.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fr.ag2r.serviceclient.R;

import helpers.API;
import helpers.Utils;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.AG2RAlert;

/**
 * Screen to send a comment about the application.
 */
public class NoteFragment extends VMHFragment {
	/**
	 * Kept in a field so the click handler and the worker thread can reach the comment and email
	 * fields after inflation.
	 */
	private View res;
	private ProgressDialog progress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "Notez l'application";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		res = inflater.inflate(com.fr.ag2r.serviceclient.R.layout.fragment_note, container, false);
		((EditText) res.findViewById(R.id.email)).setText(Utils.getSetting("email"));
		res.findViewById(com.fr.ag2r.serviceclient.R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = ((EditText) res.findViewById(R.id.email)).getText().toString();
				// Addresses containing "+" are refused even when they match the platform email
				// pattern; the settings screen applies the same rule.
				if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || email.contains("+")) { // Display an error if the given email is not valid
					AG2RAlert.alert(getActivity(), com.fr.ag2r.serviceclient.R.string.bademail);
				} else { // Otherwise, save the email and then send the notation
					// The stored address is only rewritten when it differs from the current one.
					if (!email.equals(Utils.getSetting("email"))) {
						Utils.setSetting("email", email);
					}
					final InputMethodManager imm = (InputMethodManager) Utils.app.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden before the progress dialog appears.
					imm.hideSoftInputFromWindow(res.findViewById(com.fr.ag2r.serviceclient.R.id.comment).getWindowToken(), 0);

					progress = new ProgressDialog(getActivity());
					progress.setMessage(getActivity().getString(com.fr.ag2r.serviceclient.R.string.sending));
					progress.show();

					// API.app_vote runs on a worker thread. Its boolean result comes back through
					// runOnUiThread because dialogs may only be touched on the UI thread. The
					// activity is taken now, as the screen may be left before the result; then the
					// progress closes and nothing more is shown.
					final Activity activity = getActivity();
					new Thread(){
						public void run(){
							final boolean response = API.app_vote(((EditText) res.findViewById(com.fr.ag2r.serviceclient.R.id.comment)).getText().toString());
							activity.runOnUiThread(new Runnable() {
								public void run() {
									progress.dismiss();
									if (getActivity() == null)
										return;
									// A false result is reported as a connectivity problem. Only
									// success leaves this screen, through the OK button popping
									// the back stack.
									if (response)
										new AG2RAlert.Builder(getActivity(), "Votre message a bien été transmis. Nous vous remercions pour votre contribution")
												.addButton("OK", new Runnable(){
													@Override
													public void run() {
														getFragmentManager().popBackStack();
													}
												}, false)
												.show();
									else {
										AG2RAlert.alert(getActivity(), com.fr.ag2r.serviceclient.R.string.internetdown);
									}
								}
							});
						}
					}.start();
				}
			}
		});

		return res;
	}
}
