/*
 * Holds one tweet parsed from API JSON and offers the actions a user can take on it. The
 * constructor decodes the text's HTML entities and parses created_at. click shows a three-item
 * menu whose choice opens the compose fragment, calls delete or retweet, or calls favorite. Each
 * network action runs on its own thread through the adapter's current provider. retweet and
 * favorite flip the local flag only after a non-null response body and then refresh the fragment
 * on the UI thread, while delete only reports failure; every failure ends in an AG2RAlert message.
 */
package vmh.helpers.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.util.Response;
import org.json.JSONObject;

import vmh.fragment.general.VMHFragment;
import vmh.fragment.social.TwitterComposeFragment;
import vmh.helpers.AG2RAlert;

public class Tweet {
    /**
     * Matches the created_at layout, which uses English day and month names, hence Locale.US; as a
     * static it is shared by every Tweet.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

    /**
     * Author account; click compares its screen name with the local account's to choose between
     * delete and retweet.
     */
    private TwitterAccount from;
    private String id, text;
    private Date date;
    private boolean retweeted, favorited;

    public Tweet(JSONObject tweet, TwitterAccount account) throws Exception {
        from = account;
        id = tweet.getString("id_str");
        // &amp; is decoded last, so "&amp;lt;" ends as the literal "&lt;" and not "<", and
        // "&amp;quot;" as the literal "&quot;".
        text = tweet.getString("text").replace("&gt;", ">").replace("&lt;", "<").replace("&apos;", "'").replace("&quot;", "\"").replace("&amp;", "&");
        // A created_at value that does not match the format makes parse throw, and the constructor
        // passes that exception to its caller.
        date = dateFormat.parse(tweet.getString("created_at"));
        // optBoolean gives false when the field is absent.
        retweeted = tweet.optBoolean("retweeted");
        favorited = tweet.optBoolean("favorited");
    }

    public void click(final VMHFragment fragment, final Twitter twitter) {
        // The second label and the action in case 1 use the same screen-name test, so label and
        // action stay in step: a tweet whose author has the local account's screen name offers
        // deletion, and any other tweet offers a retweet.
        new AlertDialog.Builder(fragment.getActivity()).setTitle("Tweet")
                .setItems(new String[]{
                                "Répondre",
                                from.getScreenName().equals(twitter.getLocal().getScreenName()) ? "Supprimer" : "Retweeter",
                                "Favoris"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Reply
                                    case 0:
                                        fragment.openFragment(TwitterComposeFragment.newInstance(twitter, id));
                                        break;
                                    // Delete own tweet, otherwise retweet
                                    case 1:
                                        if (from.getScreenName().equals(twitter.getLocal().getScreenName())) delete(fragment.getActivity(), twitter.getTwitter());
                                        else retweet(fragment, twitter.getTwitter());
                                        break;
                                    // Favorites
                                    case 2: favorite(fragment, twitter.getTwitter()); break;
                                }
                            }
                        }).setNeutralButton("Annuler", null).create().show();
    }

    public void retweet(final VMHFragment fragment, final SocialAuthAdapter twitter) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String out;
                    // Undoing a retweet needs the id of the user's own retweet, not the id of this
                    // tweet. show.json with include_my_retweet returns that id under
                    // current_user_retweet, and that id is then destroyed.
                    if (retweeted) {
                        Uri.Builder uri = Uri.parse("https://api.twitter.com/1.1/statuses/show.json").buildUpon();
                        uri.appendQueryParameter("id", id);
                        uri.appendQueryParameter("include_my_retweet", "1");

                        Response response = twitter.getCurrentProvider().api(uri.build().toString(), "GET", null, null, null);
                        JSONObject jsonResponse = new JSONObject(response.getResponseBodyAsString("utf8"));

                        // If current_user_retweet is absent, optJSONObject returns null and the
                        // next call throws, which leads to the alert below.
                        String retweetId = jsonResponse.optJSONObject("current_user_retweet").optString("id_str");

                        Response retweet = twitter.getCurrentProvider().api("https://api.twitter.com/1.1/statuses/destroy/" + retweetId + ".json", "POST", null, null, null);
                        out = retweet.getResponseBodyAsString("utf8");
                    } else {
                        Response response = twitter.getCurrentProvider().api("https://api.twitter.com/1.1/statuses/retweet/" + id + ".json", "POST", null, null, null);
                        out = response.getResponseBodyAsString("utf8");
                    }

                    // The flag flips only when a body came back. A failed call leaves retweeted
                    // unchanged, so the next tap tries the same direction again.
                    if (out != null) {
                        retweeted = !retweeted;

                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.refresh();
                            }
                        });
                    } else throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                    AG2RAlert.alert(fragment.getActivity(), "Une erreur est survenue lors de l'opération !");
                }
            }
        }.start();
    }

    /**
     * Follows the same toggle pattern as retweet: favorited picks destroy or create, and both are
     * posted with the id as a query parameter.
     */
    public void favorite(final VMHFragment fragment, final SocialAuthAdapter twitter) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String out;
                    if (favorited) {
                        Uri.Builder uri = Uri.parse("https://api.twitter.com/1.1/favorites/destroy.json").buildUpon();
                        uri.appendQueryParameter("id", id);

                        Response response = twitter.getCurrentProvider().api(uri.build().toString(), "POST", null, null, null);
                        out = response.getResponseBodyAsString("utf8");
                    } else {
                        Uri.Builder uri = Uri.parse("https://api.twitter.com/1.1/favorites/create.json").buildUpon();
                        uri.appendQueryParameter("id", id);

                        Response response = twitter.getCurrentProvider().api(uri.build().toString(), "POST", null, null, null);
                        out = response.getResponseBodyAsString("utf8");
                    }

                    if (out != null) {
                        favorited = !favorited;

                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.refresh();
                            }
                        });
                    } else throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                    AG2RAlert.alert(fragment.getActivity(), "Une erreur est survenue lors de l'opération !");
                }
            }
        }.start();
    }

    public void delete(final Activity activity, final SocialAuthAdapter twitter) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Response response = twitter.getCurrentProvider().api("https://api.twitter.com/1.1/statuses/destroy/" + id + ".json", "POST", null, null, null);
                    // Success only means a non-null body; nothing on the tweet or the screen is
                    // updated afterwards.
                    if (response.getResponseBodyAsString("utf8") == null) throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                    AG2RAlert.alert(activity, "Le tweet n'a pas pu être supprimé!");
                }
            }
        }.start();
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public TwitterAccount getFrom() {
        return from;
    }

    public Date getDate() {
        return date;
    }

    public boolean isRetweeted() {
        return retweeted;
    }

    public boolean isFavorited() {
        return favorited;
    }
}
