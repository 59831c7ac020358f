/*
 * Keeps the ad and cookie consent flags and the time of the last cookie consent in the default
 * shared preferences of Utils.app. Both flags read as true until set. renewCookies stores the
 * current time, and isCookiesExpired reports true once a year has passed since that time.
 */
package helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class VMHCookies {

    private static final String IS_COOKIES_EXPIRED = "IS_COOKIES_EXPIRED";
    private static final String IS_COOKIES_ACTIVATED = "IS_COOKIES_ACTIVATED";
    private static final String IS_ADS_ACTIVATED = "IS_ADS_ACTIVATED";

    public static void activateAds(boolean activate) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Utils.app);
        pref.edit().putBoolean(IS_ADS_ACTIVATED, activate).apply();
    }

    public static boolean isAdsActivated() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Utils.app);
        return pref.getBoolean(IS_ADS_ACTIVATED, true);
    }
    public static void activateCookies(boolean activate) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Utils.app);
        pref.edit().putBoolean(IS_COOKIES_ACTIVATED, activate).apply();
    }

    public static boolean isCookiesActivated() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Utils.app);
        return pref.getBoolean(IS_COOKIES_ACTIVATED, true);
    }

    public static boolean isCookiesExpired() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Utils.app);
        // When renewCookies has never run the stored value is 0, so the expiry falls one year
        // after the epoch and is always in the past.
        long dateLong = pref.getLong(IS_COOKIES_EXPIRED, 0);
        Date d = new Date(dateLong);

        Calendar expDate = new GregorianCalendar();
        expDate.setTime(d);
        expDate.add(Calendar.YEAR, 1);

        // Example: renewed thirteen months ago, the expiry fell one month ago, so this returns
        // true.
        return expDate.before(new GregorianCalendar());
    }

    public static void renewCookies() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Utils.app);

        pref.edit().putLong(IS_COOKIES_EXPIRED, new Date().getTime()).apply();
    }
}
