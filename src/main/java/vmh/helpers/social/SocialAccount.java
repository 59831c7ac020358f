/*
 * Connects the app to two social services. getTwitterAPI builds a SocialAccount that acts as the
 * SocialAuthAdapter's dialog listener and starts Twitter authorization. On success it hands the
 * signed-in screen name and the adapter to the caller's completion on the UI thread; on error it
 * shows the message through AG2RAlert and forwards it. postFacebook and postTwitter are
 * independent static helpers that share content through a Facebook share dialog or a browser tweet
 * intent.
 */
package vmh.helpers.social;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.widget.FacebookDialog;
import com.fr.ag2r.serviceclient.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

import vmh.helpers.AG2RAlert;

public class SocialAccount implements DialogListener {
    private Activity activity;

    private SocialAuthAdapter adapter;
    /**
     * Receives the authorization result from onComplete or onError only; onBack and onCancel are
     * empty, so in those cases it is never called.
     */
    private SocialAuthListener<SocialAuthAdapter> completion;

    public static void getTwitterAPI(final Activity activity, final SocialAuthListener<SocialAuthAdapter> completion) {
        SocialAuthAdapter.Provider provider = SocialAuthAdapter.Provider.TWITTER;

        SocialAccount social = new SocialAccount();
        social.activity = activity;
        social.completion = completion;

        // The new instance is passed as the DialogListener, so the adapter's callbacks land on
        // this object, and its fields must be set before authorize runs.
        social.adapter = new SocialAuthAdapter(social);
        social.adapter.addProvider(provider, R.drawable.appicon);
        social.adapter.addCallBack(provider, "http://www.callback.example/twitterCallback");
        social.adapter.authorize(activity, provider);
    }

    @Override
    public void onBack() {
    }

    @Override
    public void onComplete(Bundle values) {
        // The completion is posted to the UI thread. Its first argument is the screen_name
        // attribute of the current provider's access grant, which Twitter.openTwitter uses as the
        // local account's id.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // complétion
                completion.onExecute((String) adapter.getCurrentProvider().getAccessGrant().getAttribute("screen_name"), adapter);
            }
        });
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(final SocialAuthError error) {
        error.printStackTrace();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AG2RAlert.alert(activity, error.getMessage());
                completion.onError(error);
            }
        });
    }

    public static void postFacebook(Activity activity, String status, String link, String imageUrl) {
        try {
            FacebookDialog dialog = new FacebookDialog.ShareDialogBuilder(activity)
                    .setApplicationName(activity.getString(R.string.app_name))
                    .setLink(link)
                    .setDescription(status)
                    .setPicture(imageUrl).build();
            dialog.present();
            // A null or empty status skips the clipboard copy and the toast; the dialog has
            // already been presented either way.
            if (status != null && status.length() > 0) {
                ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                manager.setPrimaryClip(ClipData.newPlainText("Appel Zen", status));
                Toast.makeText(activity, "Status copié dans le presse-papiers", Toast.LENGTH_LONG).show();
            }
        } catch (FacebookException e) {
            e.printStackTrace();
            // Any FacebookException from building or presenting the dialog ends here, and the user
            // sees the noshare text followed by " Facebook".
            AG2RAlert.alert(activity, activity.getString(R.string.noshare) + " Facebook");
        }
    }

    public static void postTwitter(Activity activity, String status) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // The status is URL-encoded as UTF-8 into the text parameter, so "a b&c" is sent as
            // "a+b%26c"; the encoding-failure branch opens the same page without text.
            intent.setData(Uri.parse("http://www.twitter.com/intent/tweet?text=" + URLEncoder.encode(status, "utf-8")));
        } catch (UnsupportedEncodingException e) {
            intent.setData(Uri.parse("http://www.twitter.com/intent/tweet"));
            e.printStackTrace();
        }
        activity.startActivity(intent);
    }
}
