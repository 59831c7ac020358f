/*
 * Loads the opening slots of one number from the timeslot table, converting times to minutes since
 * midnight and days to a zero-based index. Slots tied to a week and year are kept only when they
 * match the current calendar week, while the others apply every week.
 */
package vmh.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import helpers.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 
 * Class representing a timeslot of a number
 */
public class Timeslot {
	private int startTime, endTime, day, level, week, year;

	/**
	 * Reads columns by position: 2 and 3 hold "HH:MM" times, e.g. "08:30" gives 8*60+30 = 510;
	 * column 4 is shifted down by one. A week or year that is null or not a number becomes -1.
	 */
	private Timeslot(Cursor cur) {
		String[] hourmin = cur.getString(2).split(":");
		this.startTime = Integer.parseInt(hourmin[0])*60+Integer.parseInt(hourmin[1]);
		hourmin = cur.getString(3).split(":");
		this.endTime = Integer.parseInt(hourmin[0])*60+Integer.parseInt(hourmin[1]);
		this.day = cur.getInt(4) - 1;
		try {
		this.week = Integer.parseInt(cur.getString(5));
		} catch (Exception e) {
			this.week = -1;
		}
		try {
			this.year = Integer.parseInt(cur.getString(6));
		} catch (Exception e) {
			this.year = -1;
		}
		this.level = cur.getInt(7);
	}
	
	/**
	 * Recurring slots keep the query's day and start order; matching week-specific slots are
	 * appended after them.
	 */
	public static ArrayList<Timeslot> getTimeslots(int number_id) {
		ArrayList<Timeslot> timeslots = new ArrayList<Timeslot>();
		ArrayList<Timeslot> finalWeekTS = new ArrayList<Timeslot>();
		String request = "SELECT * FROM timeslot WHERE number_id = " + number_id + " ORDER BY day, start_time";
		SQLiteDatabase db = Utils.vmhDB.getReadableDatabase();
		Cursor cur = db.rawQuery(request, null);
		while (cur.moveToNext()) {
			Timeslot t = new Timeslot(cur);
			if (t.week >= 0) {
				finalWeekTS.add(t);
			} else {
				timeslots.add(t);
			}
		}
		cur.close();
		if (!finalWeekTS.isEmpty()) {
			Calendar cal = GregorianCalendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int week = cal.get(Calendar.WEEK_OF_YEAR);
			for (Timeslot t : finalWeekTS) {
				if (t.week == week && t.year == year) {
					timeslots.add(t);
				}
			}
		}
		return timeslots;
	}

	public int getStartTime() {
		return this.startTime;
	}

	public int getEndTime() {
		return this.endTime;
	}

	public int getDay() {
		return this.day;
	}

	public int getLevel() {
		return this.level;
	}
	
	public int getYear() {
		return this.year;
	}
	
	public int getWeek() {
		return this.week;
	}
}
