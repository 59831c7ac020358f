// Stand-in for the Facebook SDK 3.x share dialog (see com/facebook/Request.java for why the SDK is
// stood in for). present() shares through an ACTION_SEND intent: the link as the text (the
// Facebook app takes no prefilled message), the description as the subject, the application name
// as the title and the picture URL as the "picture" extra. As in the SDK, build() fails with a
// FacebookException when no installed app can take the share.
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookException;

public class FacebookDialog {
    private final Activity activity;
    private final Intent intent;

    private FacebookDialog(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void present() {
        activity.startActivity(intent);
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private String applicationName, link, description, picture;

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setApplicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            this.picture = picture;
            return this;
        }

        public FacebookDialog build() {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
            if (activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty())
                throw new FacebookException("Unable to create Intent; this likely means the Facebook app is not installed.");
            intent.putExtra(Intent.EXTRA_TEXT, link);
            intent.putExtra(Intent.EXTRA_SUBJECT, description);
            intent.putExtra(Intent.EXTRA_TITLE, applicationName);
            intent.putExtra("picture", picture);
            return new FacebookDialog(activity, intent);
        }
    }
}
