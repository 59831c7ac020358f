/*
 * Multi-select field whose options come from the validation text, parsed as a JSON array of
 * objects with label and value keys. Its state is a boolean array parallel to that array. Tapping
 * the dropdown icon calls select, which opens a checklist dialog; each toggle writes the array and
 * refreshes the text view with the chosen labels. getValue serialises the chosen values.
 */
package vmh.helpers.formFields;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import vmh.fragment.general.VMHFragment;

public class MultipleChoiceField extends FormField {
	private JSONArray childs;
	private boolean[] value;
	@Override
	public void configure() {
		
		try {
			childs = new JSONArray(validation);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// One flag per option, all unchecked at start.
		value = new boolean[childs.length()];
		Arrays.fill(value, false);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View createContent(VMHFragment fragment) {
		// The dropdown icon opens select when tapped.
		setTooltipImage(R.drawable.form_dropdown, fragment);
		TextView view = new TextView(context);
		view.setBackgroundResource(R.drawable.fieldsbackground);
		
	    Spinner spinner = new Spinner(context);
	    List<String> elements = new ArrayList<String>();
		elements.add("list 1");
		elements.add("list 2");
		elements.add("list 3");
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, elements);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	    spinner.setAdapter(adapter);
	    spinner.setBackgroundResource(R.drawable.fieldsbackground);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			spinner.setPopupBackgroundResource(R.drawable.fieldsbackground);
		}
		// The returned text view is what updateContent fills with the selected labels.
		return view;
	}
	
	@Override
	public void updateContent() {
		// Joins the labels of checked options; with options A and B and only B checked the text is
		// B, and with none checked the empty placeholder shows.
		ArrayList<String> selected = new ArrayList<String>();
		for (int i = 0; i < value.length; i++) {
			if (value[i]) {
				selected.add(childs.optJSONObject(i).optString("label"));
			}
		}
		
		setTextContent(TextUtils.join(", ", selected));
	}

	@Override
	public boolean isValid() {
		// Optional fields always pass; required ones need at least one checked option.
		if (!required) {
			return true;
		}
		for (int i = 0; i < value.length; i++) {
			if (value[i]) {
				return true;
			}
		}
		return false;
	}
	
	public JSONArray getChilds(){
		return childs;
	}

	@Override
	public Object getValue() {
		// Returns the chosen value strings as JSON array text; for example, flags false,true over
		// values a and b give ["b"].
		JSONArray values = new JSONArray();
		try {
			for (int i = 0; i < value.length; i++) {
				if (value[i]) {
					values.put(childs.optJSONObject(i).optString("value"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return values.toString();
	}

	@Override
	protected boolean shouldDisplayTitle() {
		return true;
	}

	@Override
	public void select(VMHFragment fragment) {
		String[] elements = new String[childs.length()];
		for (int i = 0; i < value.length; i++) {
			elements[i] = childs.optJSONObject(i).optString("label");
		}
		
		new AlertDialog.Builder(context)
		.setTitle(name)
		.setMultiChoiceItems(elements, value, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				value[which] = isChecked;
				updateContent();
			}
		})
		.setNeutralButton("Ok", null)
		.create()
		.show();
	}
}
