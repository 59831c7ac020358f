/*
 * Field that lets the user pick one child node. The choices are loaded for this field's id, and
 * picking one through select(fragment, index) stores the index and opens a list fragment for that
 * node under the same root form node.
 */
package vmh.helpers.formFields;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import java.util.List;

import vmh.fragment.general.VMHFragment;
import vmh.fragment.numbers.ListNodeFragment;

public class NodeChoiceField extends FormField {
	private List<ChoiceNode> choices;
	private int value;

	@Override
	public void configure() {
		// -1 means nothing chosen, which isValid rejects when the field is required.
		value = -1;
		choices = ChoiceNode.getChoiceNodesForField(getId());
	}

	@Override
	public View createContent(VMHFragment fragment) {
		View v = LayoutInflater.from(context).inflate(R.layout.lv_header, null);
		((TextView) v.findViewById(R.id.name)).setText(getLabel(false) + (required ? "*" : ""));
		return v;
	}

	@Override
	public void updateContent() {
	}

	@Override
	public boolean isValid() {
		return (!required || value >= 0);
	}

	@Override
	public Object getValue() {
		return value;
	}

	public List<ChoiceNode> getChoices(){
		return choices;
	}

	@Override
	public void select(VMHFragment fragment) {
		
	}
	public void select(VMHFragment fragment, int value) {
		this.value = value;
		// The fragment must be a ListNodeFragment, since the cast supplies the root form node
		// passed on.
		fragment.openFragment(ListNodeFragment.newInstance(choices.get(value).getNode_id(), ((ListNodeFragment) fragment).getRootFormNode()));
	}

	@Override
	protected boolean shouldDisplayTitle() {
		return false;
	}
}
