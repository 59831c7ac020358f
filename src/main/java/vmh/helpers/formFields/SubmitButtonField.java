/*
 * Button field that submits the whole form. select walks the chain of node fragments from the root
 * form node to the current one and merges every field's value by field name into a string map. It
 * collects file fields into lists of URIs and sends both with API.sendForm on a background thread
 * behind a progress dialog. It also stores email and phone entries as settings, which TextField
 * reads back to prefill later forms.
 */
package vmh.helpers.formFields;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.fr.ag2r.serviceclient.R;

import helpers.API;
import helpers.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import vmh.fragment.general.VMHFragment;
import vmh.fragment.numbers.ListNodeFragment;
import vmh.helpers.AG2RAlert;

public class SubmitButtonField extends FormField {
	@Override
	public void configure() {
	}

	@Override
	public View createContent(final VMHFragment fragment) {
		View view = LayoutInflater.from(context).inflate(R.layout.lv_row_button, null);
		view.findViewById(R.id.layout_padding).setPadding(0, 0, 0, 0);
		((Button) view.findViewById(R.id.name)).setText(getLabel(false));
		// The label is set without a star, and the mandatory marker view is shown instead.
		view.findViewById(R.id.mandatory).setVisibility(View.VISIBLE);
		return view;
	}
	
	@Override
	public void updateContent() {
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	protected boolean shouldDisplayTitle() {
		return false;
	}

	@Override
	public Object getValue() {
		return 1;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void select(final VMHFragment fragment) {
		
		((InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(fragment.getActivity().getWindow().getDecorView().getWindowToken(), 0);

		// Fragment tags carry a five-character prefix followed by a number, matching the child
		// tags looked up below; child3 yields 3, and with a root of child1 the loop visits child1,
		// child2 and child3.
		int first_node_id = Integer.parseInt(((ListNodeFragment) fragment).getRootFormNode().substring(5));
		int end_node_id = Integer.parseInt(fragment.getTag().substring(5));
		JSONArray nodes = new JSONArray();
		final HashMap<String, String> data = new HashMap<String, String>();
		final HashMap<String, ArrayList<Uri>> files = new HashMap<String, ArrayList<Uri>>();
		for (int i = first_node_id; i <= end_node_id; i++) {
			ListNodeFragment f = (ListNodeFragment) fragment.getFragmentManager().findFragmentByTag("child" + i);
			// Records the parent node id of each visited fragment, sent as the nodes entry.
			nodes.put(f.getParent().getId());
			for (FormField field : f.getFields()) {
				// File fields go to the separate files map, appending to the list already held for
				// that name.
				if (field instanceof FileField) {
					if (!files.containsKey(field.getName())) {
						files.put(field.getName(), new ArrayList<Uri>());
					}
					files.get(field.getName()).addAll((List<Uri>) field.getValue());
					continue;
				}
				String value_old = data.get(field.getName());
				String value_new = String.valueOf(field.getValue());
				if (field instanceof TextField) {
					if (field.widget.equals("EmailField")) {
						Utils.setSetting("email", (String) field.getValue());
					}
					if (field.getName().equals("n-de-telephone")) {
						Utils.setSetting("caller", (String) field.getValue());
					}
				}
				// Empty values are skipped. A name seen again becomes a JSON array: a then b gives
				// ["a","b"] through the parse failure path, and a third value c is appended to the
				// parsed array.
				if (value_new != null && !value_new.equals("")) {
					if (value_old != null) {
						JSONArray arr;
						try {
							arr = new JSONArray(value_old);
							arr.put(value_new);
						} catch (Exception e) {
							arr = new JSONArray();
							arr.put(value_old);
							arr.put(value_new);
						}
						data.put(field.getName(), arr.toString());
					}
					else {
						data.put(field.getName(), value_new);
					}
				}
			}
		}
		// Added after the loop, so it overwrites any field named nodes.
		data.put("nodes", nodes.toString());
		
		final ProgressDialog progressDialog = new ProgressDialog(fragment.getActivity());
        progressDialog.setMessage(fragment.getActivity().getString(R.string.sending));
        progressDialog.show();
		new Thread(){
			public void run() {
				final JSONObject res = API.sendForm(context, data, files);
				// On a non-null response the back stack is popped entirely, leaving the form.
				if (res != null) {
					AG2RAlert.alert(fragment.getActivity(), "Votre message a bien été envoyé.\n" + "Nous vous répondrons dans les meilleurs délais.");
					fragment.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				
				// The dialog is dismissed on the UI thread whether or not the send succeeded.
				context.runOnUiThread(new Runnable(){
					public void run() {
						progressDialog.dismiss();
						
						if (res != null) {
							res.has("certificates");
						}
					}
				});
			}
		}.start();
	}
}
