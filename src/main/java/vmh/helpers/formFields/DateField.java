/*
 * Date, time or date-time field whose kind comes from the widget name read in createContent, which
 * sets type, the display pattern and the pattern sent out. select opens the time dialog for a time
 * field and the date dialog otherwise; a date-time field chains the time dialog after the date.
 * The picked moment lives in calendar, where null means nothing picked, which both isValid and
 * getValue check.
 */
package vmh.helpers.formFields;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fr.ag2r.serviceclient.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import vmh.fragment.general.VMHFragment;

public class DateField extends FormField {

    enum DateFieldType {
        DateFieldTypeDate,
        DateFieldTypeTime,
        DateFieldTypeDateTime
    };

    private SimpleDateFormat displayFormatter;
    private SimpleDateFormat wsFormatter;
    private DateFieldType type;
    private Calendar calendar;

    @Override
    public void configure() {
    }

    @Override
    public View createContent(VMHFragment fragment) {
        setTooltipImage(R.drawable.form_calendar, fragment);
        TextView ctrl = new TextView(context);
        ctrl.setBackgroundResource(R.drawable.fieldsbackground);

        // Widget names other than the three cases return the control with type and both formatters
        // left unset.
        switch (widget) {
            default:
                return ctrl;
            case "DateField":
                ctrl.setHint("--/--/----");
                type = DateFieldType.DateFieldTypeDate;
                displayFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
                wsFormatter = new SimpleDateFormat("yyyy-MM-dd",  Locale.FRENCH);
                break;
            case "DateTimeField":
                ctrl.setHint("--/--/---- --:--");
                type = DateFieldType.DateFieldTypeDateTime;
                displayFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRENCH);
                wsFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",  Locale.FRENCH);
                break;
            case "TimeField":
                ctrl.setHint("--:--");
                type = DateFieldType.DateFieldTypeTime;
                displayFormatter = new SimpleDateFormat("HH:mm", Locale.FRENCH);
                wsFormatter = new SimpleDateFormat("HH:mm:ss",  Locale.FRENCH);
                break;

        }
        return ctrl;
    }

    private void pickDate() {
        // The first pick starts from the current date and time; later picks reopen at the previous
        // choice.
        if (calendar == null)
            calendar = Calendar.getInstance();

        DatePickerDialog dialog =  new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Calls that arrive while the picker view isn't shown are ignored.
                if (datePicker.isShown() == false) return;
                calendar.set(Calendar.YEAR, year);
                // DatePicker months are zero-based, like Calendar.MONTH, so they are stored as
                // given.
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                if (type == DateFieldType.DateFieldTypeDateTime) {
                    pickTime();
                } else {
                    updateContent();
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void pickTime() {
        if (calendar == null)
            calendar = Calendar.getInstance();

        TimePickerDialog dialog =  new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                if (timePicker.isShown() == false) return;
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay );
                calendar.set(Calendar.MINUTE, minute);
                // Seconds are zeroed so the sent value ends in :00; for example, a TimeField
                // picked at 9:05 shows 09:05 and sends 09:05:00.
                calendar.set(Calendar.SECOND, 0);
                updateContent();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context));
        dialog.show();
    }

    @Override
    public void updateContent() {
        if (calendar == null) {
            setTextContent("");
        } else {
            setTextContent(displayFormatter.format(calendar.getTime()));
        }
    }

    @Override
    public boolean isValid() {
        return !required || calendar != null;
    }

    @Override
    public String getValue() {
        // Empty string when nothing is picked.
        return calendar!=null?wsFormatter.format(calendar.getTime()):"";
    }

    @Override
    public void select(VMHFragment fragment) {
        if (type == DateFieldType.DateFieldTypeTime) {
            pickTime();
        } else {
            pickDate();
        }
    }

    @Override
    protected boolean shouldDisplayTitle() {
        return true;
    }
}
