/*
 * Shows a labelled switch row whose state is kept in value, reported as 1 or 0 and always valid;
 * createContent must run before updateContent or select, since both use the switch it stores.
 */
package vmh.helpers.formFields;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;
import com.kyleduo.switchbutton.SwitchButton;

import vmh.fragment.general.VMHFragment;

public class BooleanField extends FormField {

    private boolean value;
    private View booleanRow;

    @Override
    public void configure() {
        value = false;
    }

    @Override
    public View createContent(VMHFragment fragment) {
        booleanRow = LayoutInflater.from(context).inflate(R.layout.boolean_row, null);

        TextView title = (TextView) booleanRow.findViewById(R.id.bool_text);
        title.setText(getLabel());

        btn = (SwitchButton) booleanRow.findViewById(R.id.bool_switch);
        btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                value = isChecked;
            }
        });
        return booleanRow;
    }

    @Override
    public void updateContent() {
        btn.setChecked(value);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public Object getValue() {
        return value?1:0;
    }
    private SwitchButton btn;
    @Override
    public void select(VMHFragment fragment) {
        // Flipping the switch fires the change listener, which updates value.
        btn.setChecked(!value);
    }

    @Override
    protected boolean shouldDisplayTitle() {
        return false;
    }

}
