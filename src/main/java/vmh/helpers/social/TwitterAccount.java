/*
 * Represents one Twitter user, identified by screen name and seen through the signed-in adapter.
 * fetchInfos loads the display name, follow state and profile picture, and follow toggles the
 * follow state. getTimeline and getMentions fetch pages of tweets as Tweet objects for
 * Twitter.getConversation. Every network call runs on a new thread and reports through
 * runOnUiThread, a completion or an alert; the getters read the fields those threads set. minusOne
 * turns a tweet id into the next lower id, so max_id paging excludes the given tweet.
 */
package vmh.helpers.social;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import helpers.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.brickred.socialauth.util.Response;
import org.json.JSONArray;
import org.json.JSONObject;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.AG2RAlert;

public class TwitterAccount {
    private SocialAuthAdapter twitter;

    /**
     * displayName and following stay unset until fetchInfos succeeds; after that, follow flips
     * following on each successful call.
     */
    private String screenName, displayName;
    private boolean following;

    /**
     * Profile picture set by fetchInfos; null until it has loaded.
     */
    private Drawable icon;

    public TwitterAccount(String screenName, SocialAuthAdapter twitter) {
        this.twitter = twitter;
        this.screenName = screenName;
    }

    /**
     * Fills displayName, following and icon from users/show.json, then refreshes the fragment's
     * title and options menu.
     */
    public void fetchInfos(final VMHFragment fragment) {
        final Uri.Builder url = Uri.parse("https://api.twitter.com/1.1/users/show.json").buildUpon();
        url.appendQueryParameter("screen_name", screenName);
        url.appendQueryParameter("include_entities", "0");

        new Thread() {
            @Override
            public void run() {
                try {
                    final Response resp = twitter.getCurrentProvider().api(url.build().toString(), "GET", null, null, null);
                    String out = resp.getResponseBodyAsString("utf8");

                    JSONObject user = new JSONObject(out);

                    displayName = user.getString("name");
                    following = user.optBoolean("following");

                    // The profile image is downloaded on the same worker thread, so the title
                    // updates only once both the user record and the picture have loaded. Any
                    // failure is only printed and leaves the earlier values in place.
                    URL image = new URL(user.getString("profile_image_url"));
                    HttpURLConnection connection = (HttpURLConnection) image.openConnection();
                    connection.connect();
                    InputStream in = connection.getInputStream();
                    icon = new BitmapDrawable(Utils.app.getResources(), BitmapFactory.decodeStream(in));
                    in.close();
                    connection.disconnect();

                    // setTitle runs on the worker thread; the UI updates that follow are posted to
                    // the main thread.
                    fragment.setTitle(displayName);

                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.updateTitle();
                            fragment.getActivity().supportInvalidateOptionsMenu();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Loads up to 200 tweets from this account's user_timeline. When toUser is not null, it keeps
     * only those that mention toUser. It passes them, with a "lastId_firstId" bound string, to
     * completion on the UI thread.
     */
    public void getTimeline(final String toUser, final String sinceId, final String maxId, final Activity activity, final SocialAuthListener<List<Tweet>> completion) {
        final List<Tweet> tweets = new ArrayList<>();
        final Uri.Builder url = Uri.parse("https://api.twitter.com/1.1/statuses/user_timeline.json").buildUpon();
        url.appendQueryParameter("screen_name", screenName);
        if (sinceId != null) url.appendQueryParameter("since_id", sinceId);
        // minusOne keeps the tweet with id maxId out of the results, since max_id is inclusive.
        if (maxId != null) url.appendQueryParameter("max_id", minusOne(maxId));
        url.appendQueryParameter("count", "200");
        url.appendQueryParameter("trim_user", "0");
        url.appendQueryParameter("exclude_replies", "0");
        url.appendQueryParameter("include_rts", "0");

        new Thread() {
            @Override
            public void run() {
                try {
                    final Response resp = twitter.api(url.build().toString(), "GET", null, null, null);
                    String out = resp.getResponseBodyAsString("utf8");

                    final JSONArray array = new JSONArray(out);
                    for (int i = 0; i < array.length(); i++) {
                        // The match is case-insensitive, and a tweet with no user_mentions entry
                        // for toUser is skipped. A tweet lacking entities makes getJSONObject
                        // throw, which fails the whole page.
                        if (toUser != null) {
                            boolean found = false;

                            JSONArray mentions = array.getJSONObject(i).getJSONObject("entities").getJSONArray("user_mentions");
                            for (int j = 0; j < mentions.length() && !found; j++) {
                                if (mentions.getJSONObject(j).getString("screen_name").equalsIgnoreCase(toUser)) found = true;
                            }

                            if (!found) continue;
                        }

                        Tweet tweet = new Tweet(array.getJSONObject(i), TwitterAccount.this);
                        tweets.add(tweet);
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The bounds come from the raw array, not the filtered list, so
                            // filtered-out tweets still move the paging. With ids "30", "20", "10"
                            // in that order, providerId is "10_30" even if only one tweet was
                            // kept.
                            String providerId = null;
                            if (array.length() > 0) {
                                providerId = array.optJSONObject(array.length() - 1).optString("id_str") + "_" +
                                        array.optJSONObject(0).optString("id_str");
                            }

                            completion.onExecute(providerId, tweets);
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            completion.onError(new SocialAuthError("Impossible de récupérer les tweets", e));
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Pages through the authenticated user's mentions_timeline and adds to the shared finalListe
     * only the tweets whose author matches fromUser. It calls completion on the UI thread once a
     * page comes back empty.
     */
    public void getMentions(final TwitterAccount fromUser, final List<Tweet> finalListe,
                            final String sinceId, final String maxId, final Activity activity,
                            final SocialAuthListener<List<Tweet>> completion) {
        final Uri.Builder url = Uri.parse("https://api.twitter.com/1.1/statuses/mentions_timeline.json").buildUpon();
        url.appendQueryParameter("screen_name", screenName);
        if (sinceId != null) url.appendQueryParameter("since_id", sinceId);
        if (maxId != null) url.appendQueryParameter("max_id", minusOne(maxId));
        url.appendQueryParameter("count", "200");
        url.appendQueryParameter("trim_user", "0");
        url.appendQueryParameter("include_entities", "0");
        url.appendQueryParameter("contributor_details", "0");

        new Thread() {
            @Override
            public void run() {
                try {
                    final Response resp = twitter.api(url.build().toString(), "GET", null, null, null);
                    String out = resp.getResponseBodyAsString("utf8");

                    final JSONArray array = new JSONArray(out);
                    for (int i = 0; i < array.length(); i++) {
                        String user = array.getJSONObject(i).getJSONObject("user").getString("screen_name");
                        if (user.equalsIgnoreCase(fromUser.getScreenName())) {
                            // The tweet is attributed to fromUser, the matched author, not to this
                            // account.
                            Tweet tweet = new Tweet(array.getJSONObject(i), fromUser);
                            finalListe.add(tweet);
                        }
                    }

                    // An empty page ends the paging. Otherwise the last element's id becomes the
                    // next maxId, and minusOne puts the following request just below it. Each page
                    // starts a new thread, and sinceId is passed on unchanged as the lower bound.
                    if (array.length() == 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                completion.onExecute(null, finalListe);
                            }
                        });
                    } else {
                        // fetch the next, older page
                        getMentions(fromUser, finalListe,
                                sinceId,
                                array.getJSONObject(array.length() - 1).getString("id_str"),
                                activity, completion);
                    }
                } catch (final Exception e) {
                    // A failure on any page reports the error; tweets added by earlier pages stay
                    // in finalListe.
                    completion.onError(new SocialAuthError("Impossible de récupérer les tweets!", e));
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void follow(final AppCompatActivity activity) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // following picks the endpoint: destroy when already following, create
                    // otherwise. The flag flips only after a non-null body.
                    Uri.Builder url = Uri.parse("https://api.twitter.com/1.1/friendships/" + (following ? "destroy" : "create") + ".json").buildUpon();
                    url.appendQueryParameter("screen_name", screenName);

                    Response response = twitter.getCurrentProvider().api(url.build().toString(), "POST", null, null, null);
                    if (response.getResponseBodyAsString("utf8") != null) {
                        following = !following;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Invalidates the options menu so it is built again after the
                                // follow state changed.
                                activity.supportInvalidateOptionsMenu();
                            }
                        });
                    } else throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                    AG2RAlert.alert(activity, "L'opération n'a pas pu être effectué!");
                }
            }
        }.start();
    }

    public String getScreenName() {
        return screenName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isFollowing() {
        return following;
    }

    // Decrements a tweet id; long ids are split so only the last 17 digits are parsed
    private static String minusOne(String value) {
        if (value == null) return null;

        // Up to 17 digits the whole id is parsed, for example "123" becomes "122". For
        // "1234567890123456789" the split is "12" plus "34567890123456789", which gives
        // "1234567890123456788"; the last part keeps its 17 digits ("1300000000000000105" gives
        // "1300000000000000104"). A last part of all zeros would need a borrow, so then the whole
        // id is parsed ("1300000000000000000" gives "1299999999999999999").
        if (value.length() < 18) return String.valueOf(Long.parseLong(value) - 1);
        else {
            String first = value.substring(0, value.length() - 17);
            String last = value.substring(value.length() - 17);
            if (Long.parseLong(last) == 0) return String.valueOf(Long.parseLong(value) - 1);
            // %017d restores the leading zeros that parsing dropped, so a last part
            // "00000000000000010" becomes "00000000000000009" and the id keeps its length.
            return first + String.format("%017d", Long.parseLong(last) - 1);
        }
    }
}
