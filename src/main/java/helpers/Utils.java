/*
 * Process-wide static holder for the Application, the active Constants and the shared database
 * helper, plus small helpers built on them. init must be called before configure, because
 * configure builds the DataBaseHelper, which reads app and constants. Most other methods
 * dereference app or constants without checks. The remaining helpers cover the device identifier
 * used by Auth, the app version, second-resolution timestamps, icon lookup, shared-preference
 * settings, UI-thread alert dialogs, relative date labels and varargs key/value builders.
 */
package helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.teltaro.core.R;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Utils {

    public static final String TAG = "";
    public static Application app;
    public static Constants constants;
    public static DataBaseHelper vmhDB;
    private static String filesPath;

    public static void init(Application app) {
        Utils.app = app;
    }

    public static void configure(Constants constants) {
        Utils.constants = constants;
        // Left null if the helper's constructor throws IOException, since newInstance catches it.
        vmhDB = DataBaseHelper.newInstance();
    }

    public static String getAndroidID() {
        // The user prefix is prepended to the platform ANDROID_ID. This string is the identity
        // that Auth both hashes and sends.
        return Utils.constants.getUserPrefix() + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns "" when the package info cannot be found.
     */
    public static String getAppVersion() {
        String version = "";
        try {
            version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Whole seconds since the epoch, truncated: 1700000123456 ms gives "1700000123".
     */
    public static String getTimestamp(Calendar calendar) {
        return String.valueOf(calendar.getTimeInMillis() / 1000);
    }

    /**
     * True only when the running package name equals this fixed id. is_AG2R works the same way
     * with its own id.
     */
    public static boolean is_VMH() {
        return app.getPackageName().equals("com.teltaro.android");
    }

    public static boolean is_AG2R() {
        return app.getPackageName().equals("com.fr.ag2r.serviceclient");
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------
    // HELPERS
    private static String getFilePath() {
        // Computed once and cached with a trailing slash, so callers append bare file names.
        if (filesPath == null)
            filesPath = app.getFilesDir().getAbsolutePath() + "/";
        return filesPath;
    }

    public static Drawable getIcon(String iconName, boolean withDefault) {

        Drawable icon = null;
        InputStream ims = null;
        try {
            ims = new FileInputStream(getFilePath() + iconName.replace(".png", "@2x.png"));
            icon = Drawable.createFromStream(ims, null);
            ims.close();
        } catch (Exception ignored) {
        }


        if (icon == null) {
            try {
                ims = new FileInputStream(getFilePath() + iconName);
                icon = Drawable.createFromStream(ims, null);
                ims.close();
            } catch (Exception ignored) {
            }
        }

        if (icon == null) {
            try {
                ims = app.getAssets().open(iconName.replace(".png", "@2x.png"));
                icon = Drawable.createFromStream(ims, null);
                ims.close();
            } catch (Exception ignored) {
            }

        }

        if (icon == null) {
            try {
                ims = app.getAssets().open(iconName);
                icon = Drawable.createFromStream(ims, null);
                ims.close();
            } catch (Exception ignored) {
            }

        }

        if (icon == null) {
            try {
                // Thrown and caught on the spot only to log a stack trace alongside the error
                // line.
                throw new Exception("no image");
            } catch (Exception e) {
                Log.e(TAG, "logo not found for " + iconName);
                e.printStackTrace();
            }
            // withDefault chooses between the bundled not_found drawable and null.
            return withDefault ? app.getResources().getDrawable(R.drawable.not_found) : null;
        }

        return icon;
    }

    public static void setSetting(String key, String value) {
        // commit writes synchronously, unlike the apply calls used elsewhere. getSetting reads the
        // same file and returns "" for a missing key.
        app.getSharedPreferences("VMH_settings", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getSetting(String key) {
        return app.getSharedPreferences("VMH_settings", Context.MODE_PRIVATE).getString(key, "");
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------
    // UI
    public static void alert(final Activity act, final Object t, final Object msg, final DialogInterface.OnClickListener l) {

        // Posting to the UI thread lets background threads call alert.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String title = null;
                // Accepts a String or a string resource id. Null falls back to the fixed text, and
                // any other type leaves the title null. The message below follows the same rules.
                if (t instanceof String)
                    title = (String) t;
                else if (t instanceof Integer)
                    title = app.getString((Integer) t);
                else if (t == null)
                    title = "Erreur inconnue !";

                String defaultMsg = "Erreur inconnue !";
                String msgStr = null;
                if (msg instanceof String)
                    msgStr = (String) msg;
                else if (msg instanceof Integer)
                    msgStr = app.getString((Integer) msg);
                else if (msg == null)
                    msgStr = defaultMsg;

                new AlertDialog.Builder(act)
                        .setTitle(title)
                        .setMessage(msgStr)
                        .setNeutralButton("", l)
                        .create()
                        .show();
            }
        });
    }

    public static String getDateDescription(Date d, boolean firstUpper) {

        String result = "";
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(d);

        try {

            final Calendar today = Calendar.getInstance();
            // Only the hour is reset, so minutes and seconds stay. The clone below shares that
            // time of day, so the difference is a whole number of days before rounding.
            today.set(Calendar.HOUR_OF_DAY, 0);

            String format = "";

            final Calendar day = (Calendar) today.clone();
            day.set(calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH), calendarDate.get(Calendar.DAY_OF_MONTH));
            // Example: for a date two days ago the difference is 2, which picks "EEEE" and yields
            // the weekday name. 1 and -1 pick the quoted literals, and in a SimpleDateFormat
            // pattern a doubled quote inside quotes prints one apostrophe.
            int daysDifference = Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000f);
            if (daysDifference == 0)
                format = firstUpper ? "'Aujourd''hui'" : "";
            else if (daysDifference == 1)
                format = "'Hier'";
            else if (daysDifference == -1)
                format = "'Demain'";
            else if (Math.abs(daysDifference) < 7)
                format = "EEEE";
            else
                format = "";

            result = new SimpleDateFormat(format, Locale.getDefault()).format(calendarDate.getTime());
            // Capitalises only the first character, using UK case rules regardless of the device
            // locale.
            result = result.substring(0, 1).toUpperCase(Locale.UK) + result.substring(1);

        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }

        return result;

    }

    /**
     * Reads entries as key, value pairs. An odd trailing element is dropped because length / 2
     * rounds down, so ("a","1","b") gives {a=1}. A repeated key keeps its last value, and map
     * below behaves the same.
     */
    public static Bundle bundle(String... entries) {
        Bundle b = new Bundle();

        for (int i = 0; i < entries.length / 2; i++) {
            b.putString(entries[i * 2], entries[i * 2 + 1]);
        }
        return b;

    }

    public static HashMap<String, String> map(String... entries) {
        HashMap<String, String> map = new HashMap<>();

        for (int i = 0; i < entries.length / 2; i++) {
            map.put(entries[i * 2], entries[i * 2 + 1]);
        }
        return map;
    }

}
