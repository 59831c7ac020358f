/*
 * Attachment field whose value is a list of FileItem objects; select opens a PickFilesFragment
 * built with this field, which can reach the protected list. updateContent shows a French count: 1
 * gives "1 fichier sélectionné" and 3 give "3 fichiers sélectionnés".
 */
package vmh.helpers.formFields;

import android.view.View;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import java.util.ArrayList;
import java.util.List;

import vmh.fragment.general.VMHFragment;
import vmh.fragment.numbers.PickFilesFragment;
import vmh.models.FileItem;

public class FileField extends FormField {

    protected List<FileItem> value;



    @Override
    public void configure() {
        this.value = new ArrayList<>();
    }

    @Override
    public View createContent(VMHFragment fragment) {
        setTooltipImage(R.drawable.form_add, fragment);
        TextView ctrl = new TextView(context);
        ctrl.setBackgroundResource(R.drawable.fieldsbackground);
        return ctrl;
    }

    @Override
    public void updateContent() {
        if (value.size() > 0) {
            String plural = (value.size() > 1?"s":"");
            setTextContent(value.size() + " fichier" + plural + " sélectionné" + plural);
        } else {
            setTextContent("");
        }
    }

    @Override
    public boolean isValid() {
        // A required field needs at least one file.
        return (!required || value.size() > 0);
    }

    @Override
    public Object getValue() {
        // Returns the list itself, so later changes to it show through.
        return value;
    }

    @Override
    public void select(VMHFragment fragment) {
        VMHFragment pickFilesController = PickFilesFragment.newInstance(this);
        fragment.openFragment(pickFilesController);
    }

    @Override
    protected boolean shouldDisplayTitle() {
        return true;
    }

}
