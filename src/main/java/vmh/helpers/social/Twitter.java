/*
 * Ties one adapter to two accounts: page, the account being viewed, and local, the signed-in one.
 * openTwitter authorizes, stores the result in the static INST and opens a timeline or
 * conversation fragment. That fragment can then use tweet to post, or getConversation to collect
 * the exchanges between the two accounts. getConversation chains two fetches: local's own timeline
 * filtered to tweets that mention page, then local's mentions filtered to tweets by page. It keeps
 * sinceId and maxId between calls.
 */
package vmh.helpers.social;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.brickred.socialauth.util.Response;

import vmh.fragment.general.VMHFragment;
import vmh.fragment.social.TwitterConversationFragment;
import vmh.fragment.social.TwitterTimelineFragment;

public class Twitter {
    /**
     * Set by openTwitter on each successful authorization, replacing any earlier instance.
     */
    public static Twitter INST;

    private SocialAuthAdapter twitter;
    private TwitterAccount page, local;

    /**
     * Tweet id bounds carried from one getConversation call to the next; both start null.
     */
    private String sinceId, maxId;

    public Twitter(SocialAuthAdapter twitter, TwitterAccount page, TwitterAccount local) {
        this.twitter = twitter;
        this.page = page;
        this.local = local;
    }

    public void tweet(final Fragment fragment, final String tweet, final String inReplyToTwitterId,
                      final Drawable pictureDrawable, final SocialAuthListener<Void> listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Uri.Builder uri = Uri.parse("https://api.twitter.com/1.1/statuses/update.json").buildUpon();
                    uri.appendQueryParameter("status", tweet);
                    if (inReplyToTwitterId != null) uri.appendQueryParameter("in_reply_to_status_id", inReplyToTwitterId);

                    Bitmap bitmap;
                    String out = null;
                    // The uri built above is used only on the text-only branch; with a picture,
                    // the text goes to uploadImage instead.
                    if (pictureDrawable != null) {
                        bitmap = ((BitmapDrawable) pictureDrawable).getBitmap();

                        // shrink the picture until it fits the upload size limit
                        float scale = 1;
                        // The first pass runs at scale 1, and each later pass rescales the
                        // previous result, so the factors compound. A 1000x1000 bitmap at 4 bytes
                        // per pixel is 4,000,000 bytes, above the 2,621,440-byte limit. The second
                        // pass at 0.8 gives 800x800, or 2,560,000 bytes, which ends the loop.
                        do {
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
                            scale -= 0.2;
                        } while(bitmap.getByteCount() > 2560 * 1024);

                        int status = twitter.uploadImage(tweet, "picture.png", bitmap, 0);
                        // Only HTTP 200 counts as success; any other status leaves out null and
                        // leads to the error path.
                        if (status == HttpURLConnection.HTTP_OK) out = "Ok";
                    } else {
                        Response resp = twitter.getCurrentProvider().api(uri.build().toString(), "POST", null, null, null);
                        out = resp.getResponseBodyAsString("utf8");
                    }

                    if (out != null) listener.onExecute(null, null);
                    else throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(new SocialAuthError("Le tweet n'a pas pu être envoyé!", e));
                }
            }
        }.start();
    }

    public void getConversation(final Activity activity, final SocialAuthListener<List<Tweet>> completion) {
        final List<Tweet> finalListe = new ArrayList<Tweet>();

        SocialAuthListener<List<Tweet>> toMe = new SocialAuthListener<List<Tweet>>() {
            @Override
            public void onError(SocialAuthError e) {
                completion.onError(e);
            }

            @Override
            public void onExecute(String providerId, List<Tweet> tweets) {
                // providerId is "lastId_firstId" from getTimeline, or null when the timeline page
                // was empty, in which case the earlier bounds are kept.
                if (providerId != null) {
                    String[] ids = providerId.split("_");
                    sinceId = ids[0];
                    maxId = ids[1];
                }

                finalListe.addAll(tweets);

                SocialAuthListener<List<Tweet>> fromMe = new SocialAuthListener<List<Tweet>>() {
                    @Override
                    public void onError(SocialAuthError e) {
                        completion.onError(e);
                    }

                    @Override
                    public void onExecute(String providerId, List<Tweet> tweets) {
                        // The next timeline request is bounded by sinceId, which holds the id of
                        // the last tweet in this timeline page.
                        maxId = sinceId;

                        // Tweets from both sources share one list and are sorted by date, oldest
                        // first.
                        Collections.sort(finalListe, new Comparator<Tweet>() {
                            @Override
                            public int compare(Tweet lhs, Tweet rhs) {
                                return lhs.getDate().compareTo(rhs.getDate());
                            }
                        });

                        completion.onExecute(null, finalListe);
                    }
                };
                local.getMentions(page, finalListe, sinceId, maxId, activity, fromMe);
            }
        };

        // Runs on local: its own timeline, keeping only tweets that mention page's screen name.
        // The first call sends no max_id, because maxId starts null.
        local.getTimeline(page.getScreenName(), null, maxId, activity, toMe);
    }

    public TwitterAccount getPage() {
        return page;
    }

    public TwitterAccount getLocal() {
        return local;
    }

    public SocialAuthAdapter getTwitter() {
        return twitter;
    }

    public static void openTwitter(final VMHFragment fragment, final String twitterId, final boolean timeline) {
        SocialAccount.getTwitterAPI(fragment.getActivity(), new SocialAuthListener<SocialAuthAdapter>() {
            // Authorization errors have already been shown by SocialAccount.onError, so nothing
            // more happens here.
            @Override
            public void onError(SocialAuthError e) {}

            @Override
            public void onExecute(String localId, SocialAuthAdapter adapter) {
                // localId is the screen_name from the access grant, so local is the signed-in user
                // and page is the twitterId passed in.
                INST = new Twitter(adapter, new TwitterAccount(twitterId, adapter), new TwitterAccount(localId, adapter));

                if (timeline) fragment.openFragment(TwitterTimelineFragment.newInstance());
                else fragment.openFragment(TwitterConversationFragment.newInstance());
            }
        });
    }
}
