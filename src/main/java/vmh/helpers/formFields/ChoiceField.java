/*
 * Single-choice field over a JSON array of label and value objects from validation, where value is
 * the picked index and -1 means none. select opens a dialog of labels; a tap stores the index and
 * refreshes the shown label at once, and Ok only closes the dialog. getValue returns the picked
 * entry's value string, or an empty string when nothing is picked.
 */
package vmh.helpers.formFields;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import org.json.JSONArray;
import org.json.JSONException;

import vmh.fragment.general.VMHFragment;

public class ChoiceField extends FormField {

    private int value;
    private JSONArray childs;

    @Override
    public void configure() {
        try {
            value = -1;
            childs = new JSONArray(this.validation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View createContent(VMHFragment fragment) {
        setTooltipImage(R.drawable.form_dropdown, fragment);
        TextView ctrl = new TextView(context);
        ctrl.setBackgroundResource(R.drawable.fieldsbackground);
        return ctrl;
    }

    @Override
    public void updateContent() {
        // With nothing picked the label is null.
        String label = value>=0?childs.optJSONObject(value).optString("label"):null;
        setTextContent(label);
    }

    @Override
    public boolean isValid() {
        return !required || value >= 0;
    }

    @Override
    public Object getValue() {
        if (value == -1) return "";

        return isValid()?childs.optJSONObject(value).optString("value"):"";
    }

    public JSONArray getChilds() {
        return childs;
    }

    @Override
    public void select(VMHFragment fragment) {

        // We start by collecting all labels
        String[] items = new String[childs.length()];
        // Labels follow array order, so a dialog position equals the index in childs; a value of
        // -1 opens the dialog with no item checked.
        for (int i = 0; i < items.length; i++) {

            items[i] = childs.optJSONObject(i).optString("label");
        }

        // Create the Alert Dialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setTitle(name)
        .setSingleChoiceItems(items, value, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                value = which;
                updateContent();
            }
        })
        .setNeutralButton("Ok", null);

        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    protected boolean shouldDisplayTitle() {
        return true;
    }

}
