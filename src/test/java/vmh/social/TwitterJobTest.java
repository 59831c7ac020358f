/*
 * Walks the Twitter screens reached from the contact menu of number 102 (timeline, compose and
 * conversation) and checks each user action by reading the result back from the stub server with
 * Screens.http, sent as ME. The app's state is reached through the static Twitter.INST, whose page
 * reports whether it is followed. In the timeline list, row 0 is not a tweet: tweets start at
 * index 1, newest first. Servers start before each test and stop once, after the class.
 */
package vmh.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.StubServers;
import vmh.MainActivity;
import vmh.fragment.general.VMHFragment;
import vmh.fragment.numbers.NumberFragment;
import vmh.fragment.social.TwitterComposeFragment;
import vmh.fragment.social.TwitterConversationFragment;
import vmh.fragment.social.TwitterFragment;
import vmh.fragment.social.TwitterTimelineFragment;
import vmh.helpers.social.Tweet;
import vmh.helpers.social.Twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Twitter account of a number, against the Twitter stand-in (signed in as client_demo). */
@RunWith(RobolectricTestRunner.class)
public class TwitterJobTest {
    /**
     * API is the path prefix of the Twitter endpoints on the stub server; ME is the screen name
     * sent as the X-Screen-Name header, so reads are made as the signed-in user.
     */
    private static final String API = "/twitter/1.1/", ME = "client_demo";
    /**
     * Kept as strings because Tweet.getId() is compared with equals.
     */
    private static final String T101 = "1300000000000000101", T103 = "1300000000000000103", T105 = "1300000000000000105";

    @Before
    public void start() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stop() {
        StubServers.stop();
    }

    /**
     * Waits until the adapter holds more than row 0, that is until the first tweets have arrived.
     */
    private static ListView timeline(MainActivity a) throws Exception {
        Screens.contact(a, 102, "VIA TWITTER", R.id.page);
        ListView list = Screens.await(a, TwitterTimelineFragment.class).getView().findViewById(R.id.list);
        StubServers.await(() -> list.getAdapter().getCount() > 1);
        return list;
    }

    private static Tweet tweet(ListView list, String id) {
        // Starts at 1 so that row 0, which is not a Tweet, is never cast.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            Tweet t = (Tweet) list.getAdapter().getItem(i);
            if (t.getId().equals(id)) return t;
        }
        throw new AssertionError("no tweet " + id);
    }

    private static void press(ListView list, String id, int button) {
        Tweet t = tweet(list, id);
        // The row is found by its text, so when two tweets share a text the first one is hit.
        Screens.row(list, t.getText(), R.id.text).findViewById(button).performClick();
    }

    private static JSONObject show(String id) throws Exception {
        // include_my_retweet=1 makes the answer carry current_user_retweet whenever ME has
        // retweeted the tweet, which is how the retweet checks read the server.
        return new JSONObject(Screens.http("GET", API + "statuses/show.json?include_my_retweet=1&id=" + id, ME));
    }

    private static JSONObject latest(String user) throws Exception {
        // count=1 returns only the user's newest tweet, which is the one just sent.
        return new JSONArray(Screens.http("GET", API + "statuses/user_timeline.json?count=1&screen_name=" + user, ME)).getJSONObject(0);
    }

    @Test
    public void contactMenuShowsTimelineThenFollowRetweetAndFavouriteToggle() throws Exception {
        MainActivity a = Screens.main();
        ListView list = timeline(a);
        // The page's own tweets, newest first, without its retweets.
        assertEquals(Arrays.asList("Intervention en cours rue des Lilas, retour prévu à 14h. #coupure",
                "@client_demo Oui, dans votre espace client depuis hier.",
                "Bienvenue sur le compte d'aide d'Énergie Plus, du lundi au vendredi de 8h à 20h."), Screens.texts(list, R.id.text));
        // The title changes to the page's name only once the page user has loaded, hence the wait.
        StubServers.await(() -> ((TextView) a.findViewById(R.id.title_main)).getText().toString().equals("Énergie Plus"));

        // The same menu item toggles the follow; each state is awaited in the app and then
        // confirmed on the server.
        shadowOf(a).clickMenuItem(R.id.twitter_follow);
        StubServers.await(() -> Twitter.INST.getPage().isFollowing());
        assertTrue(Screens.http("GET", API + "users/show.json?screen_name=energieplus_demo", ME).contains("\"following\":true"));
        shadowOf(a).clickMenuItem(R.id.twitter_follow);
        StubServers.await(() -> !Twitter.INST.getPage().isFollowing());
        assertTrue(Screens.http("GET", API + "users/show.json?screen_name=energieplus_demo", ME).contains("\"following\":false"));

        // T105 starts out not retweeted and T101 already retweeted, so the two presses test both
        // directions.
        press(list, T105, R.id.retweet);
        StubServers.await(() -> tweet(list, T105).isRetweeted());
        assertTrue(show(T105).has("current_user_retweet"));
        assertTrue(tweet(list, T101).isRetweeted());
        press(list, T101, R.id.retweet);
        StubServers.await(() -> !tweet(list, T101).isRetweeted());
        assertFalse(show(T101).has("current_user_retweet"));

        // Likewise, T103 starts out not favourited and T105 favourited.
        press(list, T103, R.id.favorite);
        StubServers.await(() -> tweet(list, T103).isFavorited());
        assertTrue(show(T103).getBoolean("favorited"));
        press(list, T105, R.id.favorite);
        StubServers.await(() -> !tweet(list, T105).isFavorited());
        assertFalse(show(T105).getBoolean("favorited"));

        // Back from the timeline returns to the screen of both views, then to the number.
        a.onBackPressed();
        Screens.await(a, TwitterFragment.class);
        a.onBackPressed();
        Screens.await(a, NumberFragment.class);
    }

    @Test
    public void replyAndTweetWithPictureAreSent() throws Exception {
        MainActivity a = Screens.main();
        ListView list = timeline(a);
        // Reply on T103 opens the compose screen; the sent tweet must point back at T103.
        press(list, T103, R.id.reply);
        TwitterComposeFragment c = Screens.await(a, TwitterComposeFragment.class);
        ((EditText) c.getView().findViewById(R.id.text)).setText("@energieplus_demo Merci, bien reçu");
        c.getView().findViewById(R.id.send).performClick();
        // Sending returns to the timeline, and only after that is the server read back.
        Screens.await(a, TwitterTimelineFragment.class);
        JSONObject reply = latest(ME);
        assertEquals("@energieplus_demo Merci, bien reçu", reply.getString("text"));
        assertEquals(T103, reply.getString("in_reply_to_status_id_str"));

        shadowOf(a).clickMenuItem(R.id.twitter_tweet);
        c = Screens.await(a, TwitterComposeFragment.class);
        c.getView().findViewById(R.id.picture).performClick();
        File png = File.createTempFile("pic", ".png");
        // Writes the bytes to a temporary .png so that the picker's answer points at a real file
        // the app can read.
        Files.write(png.toPath(), Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGOwjpyBFTEMLQkANztLARd3OeIAAAAASUVORK5CYII="));
        // Delivers RESULT_OK with the file's URI as the picker's result.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ((EditText) c.getView().findViewById(R.id.text)).setText("Le compteur après l'orage");
        c.getView().findViewById(R.id.send).performClick();
        Screens.await(a, TwitterTimelineFragment.class);
        JSONObject withPicture = latest(ME);
        assertEquals("Le compteur après l'orage", withPicture.getString("text"));
        String media = withPicture.getJSONObject("entities").getJSONArray("media").getJSONObject(0).getString("media_url");
        // Only the path of media_url is requested, on the stub server's port; a non-empty body
        // shows the upload was stored.
        assertTrue(Screens.http("GET", Uri.parse(media).getPath(), null).length() > 0);
    }

    @Test
    public void olderPageFollowsAFullPageAndRefreshAddsNewerTweets() throws Exception {
        // Ids follow the seed's 1399999999999999999: 1400000000000000000 to 1400000000000000199.
        for (int i = 1; i <= 200; i++)
            Screens.http("POST", API + "statuses/update.json?status=Info+" + i, "energieplus_demo");
        MainActivity a = Screens.main();
        ListView list = timeline(a);
        // 201 = row 0 + 200 tweets, a full page, so the page's older tweets are not shown yet.
        assertEquals(201, list.getAdapter().getCount());
        // Scrolling near the end asks for the tweets older than the last one shown (its id ends in
        // 17 zeros).
        shadowOf(list).getOnScrollListener().onScroll(list, 195, 6, 201);
        // 204 = 201 + the page's three older tweets.
        StubServers.await(() -> list.getAdapter().getCount() == 204);
        // The last index, 203, holds the oldest tweet, T101.
        assertEquals(T101, ((Tweet) list.getAdapter().getItem(203)).getId());

        Screens.http("POST", API + "statuses/update.json?status=Info+201", "energieplus_demo");
        ((TwitterTimelineFragment) Screens.top(a)).onRefresh();
        // Refresh adds only the new tweet: 204 + 1 = 205, placed at index 1, just under row 0.
        StubServers.await(() -> list.getAdapter().getCount() == 205);
        assertEquals("Info 201", ((Tweet) list.getAdapter().getItem(1)).getText());
    }

    @Test
    public void screensWithoutTwitterSessionGoBack() throws Exception {
        MainActivity a = Screens.main();
        VMHFragment home = Screens.top(a);
        // No Twitter instance: the timeline and the conversation leave without asking for tweets.
        Twitter.INST = null;
        for (VMHFragment f : new VMHFragment[] { TwitterTimelineFragment.newInstance(), TwitterConversationFragment.newInstance() }) {
            home.openFragment(f);
            // Waits half a second of main looper; if the top fragment is still home, the opened
            // screen has left again.
            Screens.settle();
            assertSame(home, Screens.top(a));
        }
    }

    @Test
    public void conversationViewDeletesOwnTweetAndAlertsWhenRetweetFails() throws Exception {
        MainActivity a = Screens.main();
        Screens.contact(a, 102, "VIA TWITTER", R.id.exchanges);
        ListView list = Screens.await(a, TwitterConversationFragment.class).getView().findViewById(R.id.list);
        // Waits for exactly three text rows, the whole exchange.
        StubServers.await(() -> Screens.texts(list, R.id.text).size() == 3);
        // Both sides of the exchange, oldest first.
        assertEquals(Arrays.asList("@energieplus_demo Ma facture de mai est-elle disponible ?",
                "@client_demo Oui, dans votre espace client depuis hier.",
                "Merci @energieplus_demo pour la réponse rapide !"), Screens.texts(list, R.id.text));

        Screens.click(list, "Merci @energieplus_demo pour la réponse rapide !", R.id.text);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the menu on one's own tweet is Supprimer.
        assertEquals("Supprimer", shadowOf(menu).getItems()[1].toString());
        shadowOf(menu).clickOnItem(1);
        // Once the tweet is deleted, the server answers 404, which Screens.http returns as "HTTP
        // 404".
        StubServers.await(() -> Screens.http("GET", API + "statuses/show.json?id=1300000000000000107", ME).equals("HTTP 404"));

        // The page deletes its tweet meanwhile: retweeting it fails with an alert.
        Screens.http("POST", API + "statuses/destroy/" + T103 + ".json", "energieplus_demo");
        Screens.click(list, "@client_demo Oui, dans votre espace client depuis hier.", R.id.text);
        menu = ShadowAlertDialog.getLatestAlertDialog();
        // On the page's tweet, item 1 is Retweeter instead; since T103 no longer exists on the
        // server, the request fails and the app's error alert appears.
        assertEquals("Retweeter", shadowOf(menu).getItems()[1].toString());
        shadowOf(menu).clickOnItem(1);
        StubServers.await(() -> "Une erreur est survenue lors de l'opération !".equals(Screens.alert()));
    }
}
