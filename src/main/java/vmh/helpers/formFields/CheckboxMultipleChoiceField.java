/*
 * Lets the user tick any number of choices from a JSON array of label and value objects held in
 * validation. configure parses that array and makes one flag per choice. createContent builds a
 * horizontally scrolling row of checkboxes whose listeners write those flags. updateContent pushes
 * the flags back into the boxes, and getValue returns the ticked values as a JSON array string.
 */
package vmh.helpers.formFields;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

import vmh.fragment.general.VMHFragment;

public class CheckboxMultipleChoiceField extends FormField {

    private JSONArray childs;
    private boolean[] value;

    @Override
    public void configure() {
        try {
            // configure must run before createContent, which reads both childs and value.
            childs = new JSONArray(this.validation);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        value = new boolean[childs.length()];
        Arrays.fill(value, false);
    }

    @Override
    public View createContent(VMHFragment fragment) {
        HorizontalScrollView scrollView = new HorizontalScrollView(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < childs.length(); i++) {
            CheckBox mBox = new CheckBox(context);
            // The tint is applied only from Android M upward; older versions keep the default box
            // drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Drawable drawable = mBox.getButtonDrawable();
                drawable.setTint(Utils.app.getResources().getColor(R.color.tint));
                mBox .setButtonDrawable(drawable);
            }
            // The box id is its index, which updateContent uses to find each box again.
            mBox.setId(i);
            mBox.setText(childs.optJSONObject(i).optString("label"));
            final int index = i;

            mBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    value[index] = isChecked;
                }
            });
            layout.addView(mBox);
        }
        scrollView.addView(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return scrollView;
    }

    @Override
    public void updateContent() {
        // Expects content to be the scroll view from createContent, whose first child is the row
        // of boxes.
        ViewGroup layout = (ViewGroup) ((ViewGroup) content).getChildAt(0);
        for (int i = 0; i < this.childs.length(); i++){
            CheckBox mBox = (CheckBox) layout.findViewById(i);
            mBox.setChecked(value[i]);
        }
    }

    @Override
    public boolean isValid() {
        // A required field needs at least one ticked box.
        if (!required)
            return true;

        for (int i = 0; i < value.length; i++)
            if (value[i])
                return true;

        return false;
    }

    @Override
    public Object getValue() {
        JSONArray res = new JSONArray();
        try {
            // Example: choices with values a, b and c, with the first and third ticked, give the
            // string ["a","c"]; with none ticked the result is [].
            for (int i = 0; i < value.length; i++)
                if (value[i])
                    res.put(childs.optJSONObject(i).optString("value"));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return res.toString();
    }

    @Override
    public void select(VMHFragment fragment) {}

    public JSONArray getChilds() {
        return childs;
    }

    @Override
    protected boolean shouldDisplayTitle() {
        return true;
    }

}
