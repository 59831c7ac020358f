/*
 * Reads and writes a timestamp kept as yyyy-MM-dd HH:mm:ss text in the updateTime table,
 * converting it to and from Calendar through one shared formatter.
 */
package vmh.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import helpers.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 
 * Class utils to work with the updateTime in DB 
 */
public class UpdateTime {
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	/**
	 * Logs and returns null when the text does not match the format.
	 */
	private static Calendar build(String source) {
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(format.parse(source));
			return cal;
		} catch (ParseException e) {
			Log.e("VMH", "UpdateTime:build", e);
		}
		return null;
	}
	
	private static String build(Calendar cal) {
		return format.format(cal.getTime());
	}
	
	public static Calendar getUpdateTime() {
		SQLiteDatabase db = Utils.vmhDB.getReadableDatabase();
		// Uses the first column of the first row.
		Cursor cur = db.rawQuery("SELECT * FROM updateTime", null);
		cur.moveToFirst();
		Calendar cal = build(cur.getString(0));
		cur.close();
		return cal;
	}
	
	public static void updateTime(Calendar updateTime) {
		String lastUpdate = build(updateTime);
		SQLiteDatabase db = Utils.vmhDB.getWritableDatabase();
		// With no WHERE clause, every row of updateTime receives the new value.
		db.execSQL("UPDATE updateTime SET lastUpdate=?", new Object[]{lastUpdate});
	}
	
}
