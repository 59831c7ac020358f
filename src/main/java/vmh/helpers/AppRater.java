/*
 * Counts app launches per app version in the "apprater" preferences and offers a rating dialog
 * from the fifth counted launch onward. app_launched resets the counter and the opt-out flag
 * whenever the stored version differs from the current one. It then increments the count and, at
 * or above the threshold, hands its editor to showRateDialog, whose choices write back to the same
 * preferences.
 */
package vmh.helpers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

public class AppRater {
    /**
     * Counting starts at 1 on the first launch after a reset, so the fifth launch is the first to
     * prompt.
     */
    private final static int LAUNCHES_UNTIL_PROMPT = 5;

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String version = Utils.getAppVersion();

        // A new version, or no stored version at all, restarts the cycle; the values are committed
        // at once so the reads below see them.
        if (prefs.getString("lastrate", "").equals(version) == false) {
            editor.putLong("launch_count", 0);
            editor.putString("lastrate", version);
            editor.putBoolean("dontshowagain", false);
            editor.commit();
        }

        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        // For example, a stored 4 becomes 5, which reaches the threshold; later launches keep
        // prompting until a choice resets the count or opts out.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The dialog is only shown here; the commit below still saves the new count, and the
            // user's choice is committed later through the same editor.
            showRateDialog(mContext, editor);
        }

        editor.commit();
    }

    /**
     * Item 0 opens the store page and stops future prompts, item 1 resets the count so the prompt
     * returns after five more launches, and item 2 opts out; with a null editor no choice is
     * saved.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        new AlertDialog.Builder(mContext)
                .setTitle("Vous aimez "+ mContext.getString(R.string.app_name)+" ?")
                .setItems(R.array.vote_choices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                try {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getApplicationContext().getPackageName()));
                                    mContext.startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                }
                                dialog.dismiss();
                                if (editor != null) {
                                    editor.putBoolean("dontshowagain", true);
                                    editor.commit();
                                }
                                break;
                            case 1:
                                if (editor != null) {
                                    editor.putLong("launch_count", 0);
                                    editor.commit();
                                }
                                break;
                            case 2:
                                if (editor != null) {
                                    editor.putBoolean("dontshowagain", true);
                                    editor.commit();
                                }
                                break;
                        }
                    }
                })
                .create()
                .show();
    }
}
