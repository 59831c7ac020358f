/*
 * Custom view that draws a weekly grid of seven day columns and one row per hour. Each timeslot
 * for an id is painted as a rectangle coloured by its level, and a band marks the current day and
 * time. configure must run first: it loads the slots, computes the hour range startTime to endTime
 * in minutes from midnight and rowsCount, and fills the day labels, hour labels and date text held
 * in the given parent. onSizeChanged then turns the view size into column width and row height,
 * and onDraw maps minutes to pixels from those shared fields.
 */
package vmh.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import vmh.models.Timeslot;

public class TimeslotGraph extends View {
    /**
     * Horizontal inset in pixels on each side of a column, leaving a gap between adjacent days.
     */
    private static final float MARGIN = 3.5f;
    private static final String[] DAYS = {"Lun", "Mar", "Mer", "Jeu", "Ven", "Sam", "Dim"};
    /**
     * COLORS[0] fills every column background; a timeslot's level indexes this array directly, so
     * levels must stay within 0 to 3.
     */
    private static final int[] COLORS = {0xFFE5E5E5, 0xFFFF8585, 0xFFF9E814, 0xFF26CF9D};

    private ArrayList<Timeslot> timeslots;
    private Paint paint;
    private float width, maxHeight, height, columnWidth, rowHeight;
    private int rowsCount;
    private int startTime, endTime;
    private ViewGroup parent;

    public TimeslotGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        width = 0;
        maxHeight = 0;
        height = 0;
        columnWidth = 0;
        rowHeight = 0;
        rowsCount = 0;
        startTime = 0;
        endTime = 0;
        // An empty list lets onDraw run before configure without drawing any slot.
        timeslots = new ArrayList<Timeslot>();
    }

    public TimeslotGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        width = 0;
        maxHeight = 0;
        height = 0;
        columnWidth = 0;
        rowHeight = 0;
        rowsCount = 0;
        startTime = 0;
        endTime = 0;
        timeslots = new ArrayList<Timeslot>();
    }

    public void configure(Activity activity, ViewGroup parent, int id) {
        timeslots = Timeslot.getTimeslots(id);
        this.parent = parent;

        // Seeded with the opposite bounds of a day, so the first slot replaces both.
        startTime = 24 * 60;
        endTime = 0;

        // On detecte le minimum et le maximum
        for (Timeslot timeslot : timeslots) {
            if (timeslot.getStartTime() < startTime)
                startTime = timeslot.getStartTime();
            if (timeslot.getEndTime() > endTime)
                endTime = timeslot.getEndTime();
        }

        // On arrondit aux heures
        if (startTime < endTime) {
            // Example: slots from 545 to 1030 give startTime 544 then 540 (09:00) and endTime 1031
            // then 1080 (18:00), so rowsCount is 9. The one-minute step first means a bound
            // already on the hour still gets a full hour of padding, so 540 becomes 480. With no
            // slots the bounds stay at 1440 and 0, the else branch sets both to 0, and rowsCount
            // becomes 0.
            if (startTime > 0) {
                --startTime;
                startTime -= startTime % 60;
            }
            if (endTime < 24 * 60) {
                ++endTime;
                endTime += 60 - (endTime % 60);
            }
        } else
            startTime = endTime;

        // Calcul du nombre de lignes
        rowsCount = (endTime - startTime) / 60;

        // Construction du layout des jours
        LinearLayout journees = parent.findViewById(R.id.journees);
        journees.removeAllViews();
        // A width of zero with weight 1 shares the row equally among the seven labels, matching
        // the seven equal columns drawn in onDraw.
        LinearLayout.LayoutParams journeeParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        for (String day : DAYS) {
            TextView item = new TextView(activity);
            item.setText(day);
            item.setTypeface(null, Typeface.BOLD);
            item.setTextSize(12);
            item.setGravity(Gravity.CENTER);
            journees.addView(item, journeeParams);
        }

        // Construction du layout des horaires
        LinearLayout horaires = parent.findViewById(R.id.horaires);
        horaires.removeAllViews();
        // Half-weight spacers at both ends plus rowsCount - 1 full-weight labels total rowsCount
        // units, so each label sits centred on an interior grid line. With startTime 540 and
        // rowsCount 9 the labels read 10 to 17.
        horaires.addView(new TextView(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.5f));
        int textColor = activity.getResources().getColor(android.R.color.secondary_text_dark);
        LinearLayout.LayoutParams horaireParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f);
        for (int i = 1; i < rowsCount; ++i) {
            TextView item = new TextView(activity);
            item.setText(String.format("%02d", startTime / 60 + i));
            item.setTypeface(null, Typeface.BOLD);
            item.setTextSize(12);
            item.setTextColor(textColor);
            item.setPadding(3, 0, 5, 0);
            item.setGravity(Gravity.CENTER);
            horaires.addView(item, horaireParams);
        }
        horaires.addView(new TextView(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.5f));

        // On remplit le texte du maintenant
        String now = new SimpleDateFormat("EEEE dd/MM/yyyy HH:mm", Locale.FRENCH)
                .format(new Date().getTime());
        // The French day name comes out in lower case, so only its first letter is raised.
        now = now.substring(0, 1).toUpperCase(Locale.getDefault()) + now.substring(1);
        ((TextView) parent.findViewById(R.id.now)).setText(now);

        // On redessine
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes are taken only the first time the height grows from zero, and later resizes keep
        // the earlier values. rowHeight depends on rowsCount, so configure must have run before
        // this first layout.
        if (oldh == 0 && h > 0) {
            maxHeight = h;
            rowHeight = maxHeight / rowsCount;
            width = w;
            columnWidth = width / 7f;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Style is reset to fill on every draw because the end of this method leaves the paint in
        // stroke mode.
        paint.setStyle(Paint.Style.FILL);

        // On trace les traits horizontaux
        for (int i = 1; i < rowsCount; ++i) {
            paint.setColor(0x16000000);
            canvas.drawLine(0, i * rowHeight, width, i * rowHeight, paint);
        }

        // On trace le repère colonnes
        for (int i = 0; i < DAYS.length; ++i) {
            paint.setColor(COLORS[0]);
            canvas.drawRect(i * columnWidth + MARGIN, 0, (i + 1) * columnWidth - MARGIN, maxHeight, paint);
        }

        // On trace les rectangles
        for (Timeslot timeslot : timeslots) {
            paint.setColor(COLORS[timeslot.getLevel()]);
            // Vertical position is minutes past startTime scaled by rowHeight per 60. A slot from
            // 600 to 690 with startTime 540 and rowHeight 50 spans y 50 to 125. getDay picks the
            // column, with 0 being the one labelled Lun.
            canvas.drawRect(
                    timeslot.getDay() * columnWidth + MARGIN,
                    (float) (timeslot.getStartTime() - startTime) / 60f * rowHeight,
                    (timeslot.getDay() + 1) * columnWidth - MARGIN,
                    (float) (timeslot.getEndTime() - startTime) / 60f * rowHeight,
                    paint);
        }

        // On dessine le rectangle actuel
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // DAY_OF_WEEK numbers Sunday 1 and Monday 2 whatever the first day of the week is, so
        // subtracting MONDAY gives Monday 0 and Sunday -1, which is moved to the last column, 6.
        int day = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
        // Le dimanche est la derniere colonne
        if (day < 0)
            day += 7;
        int time = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        int x = (int) (day * columnWidth);
        int y = (int) ((float) (time - startTime) / 60f * rowHeight);
        // A band six pixels tall, centred on the current minute, spans the whole column; a time
        // outside startTime to endTime puts it beyond the grid.
        RectF now = new RectF(x, y - 3, x + columnWidth, y + 3);
        paint.setColor(0x20000000);
        canvas.drawRect(now, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0xFF000000);
        canvas.drawRect(now, paint);
    }
}
