/*
 * Single-choice field drawn as a horizontal row of radio buttons, one per entry of the JSON array
 * parsed from validation. Each button's id is its index in that array, so the checked id stored by
 * the group listener doubles as the index that getValue uses to return that entry's value string.
 */
package vmh.helpers.formFields;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioGroup;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import org.json.JSONArray;
import org.json.JSONException;

import vmh.fragment.general.VMHFragment;

public class RadioChoiceField extends FormField {

	private int value;
	private JSONArray childs;

	@Override
	public void configure() {
		try {
			// -1 marks no selection.
			value = -1;
			childs = new JSONArray(validation);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public View createContent(VMHFragment fragment) {
		HorizontalScrollView sv = new HorizontalScrollView(context);
		RadioGroup rg = new RadioGroup(context);
		rg.setGravity(Gravity.CENTER_VERTICAL);
		rg.setOrientation(RadioGroup.HORIZONTAL);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedId is the index set with setId below; a cleared group reports -1.
				value = checkedId;
			}
		});
		for (int i = 0; i < childs.length(); i++) {
			AppCompatRadioButton rb = new AppCompatRadioButton(context);
			// From Android M on, the button drawable is tinted with the app tint color.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Drawable drawable = rb.getButtonDrawable();
				drawable.setTint(Utils.app.getResources().getColor(R.color.tint));
				rb.setButtonDrawable(drawable);
			}
			rb.setId(i);
			rb.setText(childs.optJSONObject(i).optString("label"));
			RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(15, 0, 15, 0);
			rg.addView(rb, lp);
		}
		sv.addView(rg, RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT);
		return sv;
	}

	/**
	 * content is the scroll view, whose only child is the radio group; checking -1 clears the
	 * group.
	 */
	@Override
	public void updateContent() {
		((RadioGroup) ((ViewGroup) content).getChildAt(0)).check(value);
	}

	@Override
	public boolean isValid() {
		return (!required || value >= 0);
	}

	@Override
	public Object getValue() {
		// Returns an empty string when nothing is chosen.
		return (value >= 0 ? childs.optJSONObject(value).optString("value") : "");
	}

	public JSONArray getChilds() {
		return childs;
	}

	@Override
	protected boolean shouldDisplayTitle() {
		return true;
	}

	@Override
	public void select(VMHFragment fragment) {
	}
}
