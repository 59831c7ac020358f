package vmh.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import helpers.API;

/**
 * Handles GCM registration. The registration ID is cached in shared preferences together with the
 * versionCode it was obtained under.
 */
public class Notif {
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code for the Play Services error dialog. The activity receives the dialog's result
     * with this code.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    final SharedPreferences prefs;
    final Context context;
    final GoogleCloudMessaging gcm;
    final String SENDER_ID;
    String regid;

    static final String TAG = "VMH";

    public Notif(String SENDER_ID, Context context) {
        this.SENDER_ID = SENDER_ID;
        this.prefs = getGCMPreferences(context);
        this.context = context;
        this.gcm = GoogleCloudMessaging.getInstance(context);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Returns false for every non-success result, whether or not a dialog was shown.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Returns "" when nothing is stored or the stored versionCode differs from the current one. In
     * either case the caller should register again.
     */
    public String getRegistrationId(Context context) {
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if(registrationId.isEmpty())
        {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated ; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);

        if(registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    public SharedPreferences getGCMPreferences(Context context) {
        // storeRegistrationId uses this same file. Changing its name loses any stored
        // registration.
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    public void registerInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Runs off the main thread because register blocks on the network. The ID is
                    // stored only after the backend call. If either call throws, nothing is saved
                    // and the next check returns "".
                    regid = gcm.register(SENDER_ID);

                    sendRegistrationIdToBackend(regid);

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);

                } catch (Exception e) {
                    // Failures are only logged. No retry happens here.
                    Log.e(TAG, "Notif.registerInBackground", e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Sends the registration ID to the VMH server over the API.
     *
     * @param regId registration ID
     */
    public void sendRegistrationIdToBackend(String regId) {
        API.enableNotif(regId);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    public void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which is acceptable here because this runs on the
        // background thread.
        editor.commit();
    }
}
