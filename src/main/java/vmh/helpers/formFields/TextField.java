/*
 * Single text input used for char, text, email, integer and password widgets, configured either
 * from a form row or from a DtmfFormField. createContent builds an EditText whose input type and
 * keyboard action follow the widget name. A TextWatcher keeps the value field equal to the typed
 * text, and updateContent writes that value back when the row is shown again. Phone and email
 * fields start from the settings that SubmitButtonField saves.
 */
package vmh.helpers.formFields;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import vmh.MainActivity;
import vmh.fragment.general.VMHFragment;
import vmh.models.DtmfFormField;

public class TextField extends FormField {
	public EditText editText;
	private String value;
	public TextField nextFocus;
	public void configureFromDTMF(DtmfFormField dtmfField) {
		this.name = dtmfField.getName();
		this.label = dtmfField.getLabel();
		this.required = dtmfField.getRequired();
		this.validation = dtmfField.getValidation();
		// A field named caller gets a numeric keyboard; any other gets a single-line char input.
		this.widget = name.equals("caller") ? "IntegerField" : "CharField";
		this.tooltip = dtmfField.getTooltip();
		
		this.configure();
	}
	@Override
	public void configure() {
		// A field named message is always shown as a multiline TextField.
		if (name.equals("message")) {
			widget = "TextField";
		}
		if (name.equals("caller") || name.equals("n-de-telephone")) {
			value = Utils.getSetting("caller");
		}
		else {
			this.value = "";
		}
	}
	
	@Override
	public View createContent(final VMHFragment fragment) {
		editText = new EditText(context);
		editText.setBackgroundResource(R.drawable.fieldsbackground);
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.setClickable(true);
		editText.setSingleLine(true);
		editText.setTypeface(MainActivity.BOLD);
		editText.setTextColor(Color.parseColor("#391909"));
		switch (widget) {
		case "TextField":
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			editText.setGravity(Gravity.START | Gravity.TOP);
			editText.setLines(2);
			editText.setSingleLine(false);
			editText.setMaxLines(5);
			editText.setTypeface(MainActivity.BOOK);
			break;
		case "PasswordField":
			editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			break;
		case "EmailField":
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			value = Utils.getSetting("email");
			break;
		case "IntegerField":
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		}
		// Multiline text uses IME_NULL so Enter adds a line; other widgets offer Next when a
		// following field is linked, and Done otherwise.
		editText.setImeOptions(widget.equals("TextField") ? EditorInfo.IME_NULL : (nextFocus != null ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE));
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				switch (actionId) {
				case EditorInfo.IME_ACTION_NEXT:
					// Focus moves only if nextFocus already has its content created.
					nextFocus.content.requestFocus();
					return true;
				case EditorInfo.IME_ACTION_DONE:
					// Done drops focus and hides the soft keyboard.
					editText.clearFocus();
					((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(content.getWindowToken(), 0);
					return true;
				default:
					return false;
				}
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				value = s.toString();
				
			}
		});

		if (widget.equals("TextField")) {
			editText.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Key events other than delete are consumed once the text is longer than 5 lines.
					return ((EditText) v).getLineCount() > 5 && keyCode != KeyEvent.KEYCODE_DEL;
				}
			});
			
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// Leaving the field shrinks the row back to 40 and returns the cursor to the
					// start; entering grows it to five lines plus 8, so a line height of 40 gives
					// 208.
					if (!hasFocus) {
						rowView.findViewById(R.id.content_layout).setMinimumHeight(40);
						editText.setSelection(0);
					}
					else {
						int pixels = (8 + (editText.getLineHeight() * 5));
						rowView.findViewById(R.id.content_layout).setMinimumHeight(pixels);
					}
				}
			});
		}
		// Phone-named fields take the saved caller value, overriding any value set above.
		if (name.equals("n-de-telephone") | name.equals("caller")) {
			value = Utils.getSetting("caller");
		}
		return editText;
	}
	
	@Override
	public void updateContent() {
		setTextContent(value);
	}

	@Override
	public boolean isValid() {
		// Multiline TextField widgets always pass. Otherwise a required value must be non-empty
		// and, when validation is a non-empty pattern, match it as a whole, while an optional
		// empty value passes; for example, pattern [0-9]+ with value 12a fails.
		if (required) {
			return !(value.length() <= 0 || (!validation.equals("") && !value.matches(validation))) || widget.equals("TextField");
		}
		else {
			return !(value.length() > 0 && validation.length() > 0 && !value.matches(validation)) || widget.equals("TextField");
		}
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public boolean shouldDisplayTitle() {
		return true;
	}
	@Override
	public void select(VMHFragment fragment) {
		content.requestFocus();
		// Grows the input to four lines once focused.
		editText.setLines(4);
	}

}
