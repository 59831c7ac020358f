package vmh.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import helpers.Utils;
import helpers.VMHHTTP;

import org.json.JSONObject;

import vmh.MainActivity;

public class SplashActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        final SplashActivity that = this;

        // Both HTTP requests run on a separate thread, so the main thread stays free while the
        // server answers. Once they finish or fail, the versions are compared on the main thread.
        final LastVersion lastV = new LastVersion();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                lastV.run();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fields written by the thread are visible here because handing the
                        // runnable to the main thread establishes happens-before.
                        String version = Utils.constants.api_vmh.getVersion();
                        String deviceVersion = Utils.constants.api_vmh.getDeviceVersion();
                        // Both values must match. Otherwise the update alert is shown and the main
                        // screen is never opened.
                        if(!lastV.getLast_version().equals(version) || !lastV.getDevice_version().equals(deviceVersion)) {
                            //Version pas ok
                            Runnable onUpdate = new Runnable() {
                                @Override
                                public void run() {
                                    // Tries the Play Store app first and falls back to the web
                                    // page when no app handles market URIs.
                                    String packageName = that.getPackageName();
                                    try {
                                        that.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + packageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        that.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=" +
                                                        packageName)));
                                    }
                                }
                            };

                            new AG2RAlert.Builder(that, "Vous ne possédez pas la dernière version de l'application. Le fonctionnement de votre version ne peut être garanti. Veuillez mettre à jour votre application depuis le Play Store.")
                                .addButton("Ouvrir le Play Store", onUpdate, false)
                                .show();
                        } else {
                            //Version ok
                            System.out.println("VERSION CORRECT");
                            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(mainIntent);
                            // Finishing removes the splash so back does not return to it.
                            finish();
                        }
                    }
                });
            }
        });
        t.start();
    }

    private class LastVersion implements Runnable {
        /**
         * These start at the app's own versions, so a version that cannot be had (no network, a
         * server error) counts as current and the main screen opens.
         */
        private String last_version = Utils.constants.api_vmh.getVersion();
        private String device_version = Utils.constants.api_vmh.getDeviceVersion();
        public String getLast_version() {
            return last_version;
        }

        public String getDevice_version() {
            return device_version;
        }

        @Override
        public void run() {
            try {
                JSONObject res = VMHHTTP.requestObject("GET", "version", null, null);
                last_version = res.getString("last-version");
                System.out.println("LAST VERSION RES : "+res+" - "+last_version+".");
                JSONObject res2 = VMHHTTP.requestObject("GET", "device_version", null, null);
                device_version = res2.getString("device-version");
                System.out.println("DEVICE VERSION RES : "+res2+" - "+device_version+".");
            } catch(Exception e) {e.printStackTrace();}
        }
    };
}
