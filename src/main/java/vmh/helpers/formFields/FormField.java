/*
 * Base type for one form field whose definition is a row of the SQLite table formfield. getById
 * queries that row by id, and getField turns it into a subclass instance chosen by reflection from
 * the widget name, copies the columns into the protected fields and calls configure. getRow then
 * inflates the shared row layout once per instance, takes the activity from the fragment, sets up
 * the title and tooltip, and asks the subclass for its content view through createContent. Every
 * getRow call ends with updateContent, which pushes the stored value into that view.
 * setTooltipImage, setTextContent and showError read rowView, content or context, so they need
 * getRow to have run first.
 */
package vmh.helpers.formFields;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import java.util.Arrays;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.AG2RAlert;

public abstract class FormField {
	protected int id;
	protected String label;
	protected String name;
	protected String tooltip;
	protected int sort_order;
	protected boolean required;
	protected String widget;
	protected String validation;
	protected Activity context;
	protected View rowView;
	protected View content;
	/**
	 * Color resources used by setTextContent: grey for the placeholder state, the app text color
	 * once a value is present.
	 */
	protected final int emptyColor = android.R.color.darker_gray;
	protected final int filledColor = R.color.textcolor;
	
	public int getId(){
		return id;
	}
	public String getWidget(){
		return widget;
	}
	public String getName(){
		return name;
	}
	public String getLabel(){
		return getLabel(true);
	}
	/**
	 * Appends a star only when asked and the field is required, so a required label Name yields
	 * Name* while getLabel(false) gives Name.
	 */
	public String getLabel(boolean displayRequiredStar) {
		return label + (displayRequiredStar && required ? "*" : "");
	}
	public String getTooltip(){
		return tooltip;
	}
	public int getSort_order(){
		return sort_order;
	}
	public boolean isRequired(){
		return required;
	}
	public View getContent(){
		return content;
	}
	
	public abstract void configure();
	public abstract boolean isValid();
	public abstract void select(VMHFragment fragment);
	public abstract Object getValue();
	protected abstract boolean shouldDisplayTitle();

	/**
	 * Builds the row lazily: the first call inflates and wires everything and caches it in
	 * rowView, and later calls skip that block and only refresh the content, so createContent runs
	 * at most once per instance.
	 */
	public View getRow(VMHFragment fragment) {
		if (rowView == null) {
			// context is assigned here and nowhere else in this class, which is why the other view
			// helpers depend on this method running first.
			context = fragment.getActivity();
			rowView = LayoutInflater.from(context).inflate(R.layout.formfieldrow, null);
			
			if (shouldDisplayTitle()) {
				((TextView) rowView.findViewById(R.id.name)).setText(getLabel());
			}
			else {
				rowView.findViewById(R.id.name).setVisibility(View.GONE);
			}
			
			View tooltipView = rowView.findViewById(R.id.tooltip);
			// The tooltip icon is hidden when there is no text or for the submit button; otherwise
			// tapping it shows the tooltip text in an alert.
			if (tooltip == null || tooltip.length() <= 0 || widget.equals("SubmitButtonField")) {
				tooltipView.setVisibility(View.GONE);
			}
			else {
				if (widget.equals("CharField") || widget.equals("CheckboxMultipleChoiceField") || widget.equals("TextField") || widget.equals("BooleanField") || widget.equals("EmailField") || widget.equals("IntegerField")) {
					tooltipView.setBackgroundColor(Resources.getSystem().getColor(android.R.color.white));
				}
				tooltipView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AG2RAlert.alert(context, tooltip);
					}
				});
			}
			
			// The subclass content is created after rowView exists, so setTooltipImage calls made
			// inside createContent can find the tooltip view.
			content = createContent(fragment);
			((ViewGroup) rowView.findViewById(R.id.form_content)).addView(content);
			content.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		}
		updateContent();
		return rowView;
	}

	protected View createContent() {
		return createContent(null);
	}
	protected abstract View createContent(final VMHFragment fragment);
	public abstract void updateContent();

	protected void setTooltipImage(int resId) {
		setTooltipImage(resId, null);
	}
	/**
	 * Turns the tooltip view into an action icon: it is made visible even if getRow hid it, and
	 * when a fragment is given its click listener is replaced so a tap calls select instead of
	 * showing the tooltip.
	 */
	protected void setTooltipImage(int resId, final VMHFragment fragment) {
		((ImageView) rowView.findViewById(R.id.tooltip)).setImageResource(resId);
		rowView.findViewById(R.id.tooltip).setVisibility(View.VISIBLE);
		if (resId == R.drawable.form_add) {
			((ImageView) rowView.findViewById(R.id.tooltip)).setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		if (fragment != null) {
			rowView.findViewById(R.id.tooltip).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					select(fragment);
				}
			});
		}
	}

	/**
	 * Flashes the row background from the generic background color to red and back over 700 ms,
	 * with an ARGB evaluator blending the intermediate colors.
	 */
	public void showError() {
		Integer colorFrom = ContextCompat.getColor(context, R.color.genericbackground);
	    Integer colorTo = Color.RED;
	    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo, colorFrom);
	    colorAnimation.setDuration(700); // milliseconds
	    colorAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
	    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

	        @Override
	        public void onAnimationUpdate(ValueAnimator animator) {
	            rowView.setBackgroundColor((Integer)animator.getAnimatedValue());
	        }

	    });
	    colorAnimation.start();
	}

	/**
	 * Returns null when no row has this id or when getField fails.
	 */
	public static FormField getById(int _id) {
		FormField ff = null;
		SQLiteDatabase db = Utils.vmhDB.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM formfield WHERE formfield_id=?", new String[]{String.valueOf(_id)});
		if (c.moveToFirst()) {
			ff = FormField.getField(c);
		}
		c.close();
		return ff;
	}
	
	public static FormField getField(Cursor c) {
		FormField f;
		// Widget names that have a matching subclass in this package; any other name falls back to
		// TextField.
		String[] classes = {"EmailField", "IntegerField", "PasswordField", "CharField", "TextField", "BooleanField", "ChoiceField", "MultipleChoiceField", "FileField", "NodeChoiceField", "SubmitButtonField", "DateField", "TimeField", "DateTimeField", "CheckboxMultipleChoiceField", "RadioChoiceField"};
		try {
			String widget = c.getString(5);
			if (!Arrays.asList(classes).contains(c.getString(5))) {
				widget = "TextField";
			}
			// Several widgets share one class: Email, Integer, Password and Char fields are built
			// as TextField, and Time and DateTime fields as DateField. For example, EmailField
			// instantiates TextField, yet the widget field set below keeps EmailField so TextField
			// can pick its input type.
			if (widget.equals("EmailField") || widget.equals("IntegerField") || widget.equals("PasswordField") || widget.equals("CharField")) {
				widget = "TextField";
			}
			if (widget.equals("TimeField") || widget.equals("DateTimeField")) {
				widget = "DateField";
			}
			
			f = (FormField) Class.forName(FormField.class.getPackage().getName()+ "."+widget).newInstance();
			// Columns are read by position: 0 id, 2 name, 3 label, 4 tooltip, 5 widget, 6 required
			// stored as 1 for true, 7 validation and 8 sort order.
			f.id = c.getInt(0);
			f.widget = c.getString(5);
			f.name = c.getString(2);
			f.label = c.getString(3);
			f.tooltip = c.getString(4);
			f.required = c.getInt(6) == 1 ? true : false;
			f.validation = c.getString(7);
			f.sort_order = c.getInt(8);
			// configure runs last, after every column is copied, because subclasses parse
			// validation or look up data by id inside it.
			f.configure();
			return f;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Shared display of a string value; content that is not a TextView is left untouched.
	 */
	protected void setTextContent(String value) {
		if (!(content instanceof TextView)) {
			return;
		}
		if (content instanceof EditText) {
			((TextView) content).setText(value);
		}
		else {
			// A read-only text view with no value shows a grey placeholder: the label when the row
			// title is hidden, otherwise nothing, since the title already names the field.
			if (value == null || value.equals("")) {
				((TextView) content).setText(shouldDisplayTitle() ? "" : getLabel());
				int color = ContextCompat.getColor(context, emptyColor);
				((TextView) content).setTextColor(color);
			}
			else {
				((TextView) content).setText(value);
				int color = ContextCompat.getColor(context, filledColor);
				((TextView) content).setTextColor(color);
			}
		}
	}
}
