/*
 * Tests a number's Facebook screens through the Screens helpers and the Graph routes of
 * StubServers: timeline paging and likes, comments and new posts, the interactions list, and a
 * failed sign-in. The servers start before each test and stop after the class. After each test the
 * facebook.user_id and facebook.graph.url system properties are cleared, so a test that redirects
 * the Graph address or signs in as another user leaves the next one unaffected. Most checks wait
 * with StubServers.await because the lists fill from background requests, and Screens.http reads
 * server state back to confirm writes.
 */
package vmh.social;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.StubServers;
import vmh.MainActivity;
import vmh.fragment.numbers.NumberFragment;
import vmh.fragment.social.FacebookComposeFragment;
import vmh.fragment.social.FacebookInteractionsFragment;
import vmh.fragment.social.FacebookPostFragment;
import vmh.fragment.social.FacebookTimelineFragment;
import vmh.fragment.social.TwitterFragment;
import vmh.helpers.social.Facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Facebook page of a number, against the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookJobTest {
    /**
     * Query suffix reading a post's likes and comments with token 10000001; the same value is
     * looked for as the id in like lists and post authors.
     */
    private static final String FIELDS = "?fields=likes,comments&access_token=10000001";

    @Before
    public void start() throws Exception {
        StubServers.start();
    }

    @After
    public void signOut() {
        System.clearProperty("facebook.user_id");
        System.clearProperty("facebook.graph.url");
    }

    @AfterClass
    public static void stop() {
        StubServers.stop();
    }

    /**
     * Opens number 102's VIA FACEBOOK entry on its page view and waits until the timeline fragment
     * is on top.
     */
    private static FacebookTimelineFragment timeline(MainActivity a) throws Exception {
        Screens.contact(a, 102, "VIA FACEBOOK", R.id.page);
        return Screens.await(a, FacebookTimelineFragment.class);
    }

    @Test
    public void contactMenuShowsPagePostsOnceThenLikeAndUnlike() throws Exception {
        MainActivity a = Screens.main();
        FacebookTimelineFragment t = timeline(a);
        ListView list = t.getView().findViewById(R.id.list);
        StubServers.await(() -> Screens.texts(list, R.id.text).size() == 3);
        // The page of posts was the last (no next link): scrolling to the end asks for nothing
        // more, and each post shows once.
        shadowOf(list).getOnScrollListener().onScroll(list, 2, 2, 4);
        Screens.settle();
        // Newest first; the photo without a message is left out.
        assertEquals(Arrays.asList("Nos équipes sur le terrain après l'orage.", "Découvrez nos offres d'été #economies",
                "Nos conseillers vous répondent du lundi au vendredi de 8h à 20h."), Screens.texts(list, R.id.text));
        assertEquals("Énergie Plus", ((TextView) a.findViewById(R.id.title_main)).getText().toString());

        View row = Screens.row(list, "Nos conseillers vous répondent du lundi au vendredi de 8h à 20h.", R.id.text);
        Button like = row.findViewById(R.id.likeBtn);
        // The post starts with one like; liking raises it to 2 and adds the user's id to the
        // server's likes, and unliking undoes both.
        assertEquals("1", like.getText().toString());
        like.performClick();
        StubServers.await(() -> like.getText().toString().equals("2"));
        assertTrue(Screens.http("GET", "/graph/100200300_1" + FIELDS, null).contains("\"id\":\"10000001\""));
        like.performClick();
        StubServers.await(() -> like.getText().toString().equals("1"));
        assertFalse(Screens.http("GET", "/graph/100200300_1" + FIELDS, null).contains("\"id\":\"10000001\""));

        // Back from the timeline returns to the screen of both views, then to the number.
        a.onBackPressed();
        Screens.await(a, TwitterFragment.class);
        a.onBackPressed();
        Screens.await(a, NumberFragment.class);
    }

    @Test
    public void olderPostsLoadAfterAFailedRequest() throws Exception {
        // Fifty new posts make 53 in all, more than the 50 the first load shows, so the older ones
        // need a second request.
        for (int i = 1; i <= 50; i++)
            Screens.http("POST", "/graph/100200300/feed?message=Info+" + i + "&access_token=100200300", null);
        MainActivity a = Screens.main();
        ListView list = timeline(a).getView().findViewById(R.id.list);
        StubServers.await(() -> Screens.texts(list, R.id.text).size() == 50);
        // The next page fails (nothing answers at that address), then loads once the server is back.
        System.setProperty("facebook.graph.url", "http://localhost:1/graph");
        // 45 + 5 = 50 reaches the end of the 50 loaded rows and asks for the next page; the same
        // scroll, once the address is restored, loads the remaining 3, the oldest post last.
        shadowOf(list).getOnScrollListener().onScroll(list, 45, 5, 50);
        StubServers.await(() -> ShadowToast.getTextOfLatestToast() != null);
        System.clearProperty("facebook.graph.url");
        shadowOf(list).getOnScrollListener().onScroll(list, 45, 5, 50);
        StubServers.await(() -> Screens.texts(list, R.id.text).size() == 53);
        assertEquals("Nos conseillers vous répondent du lundi au vendredi de 8h à 20h.", Screens.texts(list, R.id.text).get(52));
    }

    @Test
    public void postScreenSendsCommentAndComposePostsOnPageFeed() throws Exception {
        MainActivity a = Screens.main();
        FacebookTimelineFragment t = timeline(a);
        ListView list = t.getView().findViewById(R.id.list);
        StubServers.await(() -> Screens.texts(list, R.id.text).size() == 3);
        Screens.row(list, "Découvrez nos offres d'été #economies", R.id.text).findViewById(R.id.commBtn).performClick();

        FacebookPostFragment p = Screens.await(a, FacebookPostFragment.class);
        ListView comments = p.getView().findViewById(R.id.list);
        EditText editor = null;
        // The comment editor is one of the adapter's rows, so each row view is built and the
        // EditText one kept.
        for (int i = 0; i < comments.getAdapter().getCount(); i++) {
            View v = comments.getAdapter().getView(i, null, comments);
            if (v instanceof EditText) editor = (EditText) v;
        }
        editor.setText("Disponible en Bretagne ?");
        // The send action clears the editor at once; the comment appears in the list and on the
        // server only after the request completes.
        editor.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", editor.getText().toString());
        StubServers.await(() -> Screens.texts(comments, R.id.text).contains("Disponible en Bretagne ?"));
        assertTrue(Screens.http("GET", "/graph/100200300_2" + FIELDS, null).contains("Disponible en Bretagne ?"));

        a.onBackPressed();
        Screens.await(a, FacebookTimelineFragment.class);
        // The menu action opens the compose screen; sending returns to the timeline, and the post
        // shows on the page feed with the user as author.
        shadowOf(a).clickMenuItem(R.id.facebook_post);
        FacebookComposeFragment c = Screens.await(a, FacebookComposeFragment.class);
        ((EditText) c.getView().findViewById(R.id.text)).setText("Quand passe le technicien ?");
        c.getView().findViewById(R.id.send).performClick();
        Screens.await(a, FacebookTimelineFragment.class);
        assertTrue(Screens.http("GET", "/graph/100200300/feed?fields=message,from&access_token=10000001", null)
                .contains("\"message\":\"Quand passe le technicien ?\",\"from\":{\"id\":\"10000001\""));
    }

    @Test
    public void interactionsViewListsWhatTheUserWroteCommentedOrLiked() throws Exception {
        MainActivity a = Screens.main();
        // R.id.exchanges picks the interactions view instead of the page.
        Screens.contact(a, 102, "VIA FACEBOOK", R.id.exchanges);
        FacebookInteractionsFragment f = Screens.await(a, FacebookInteractionsFragment.class);
        ListView list = f.getView().findViewById(R.id.list);
        StubServers.await(() -> Screens.texts(list, R.id.text).size() == 3);
        assertEquals(Arrays.asList("Client Demo a commenté un statut de Marc Durand",
                "Client Demo a publié un statut sur le mur de Énergie Plus",
                "Client Demo aime une photo de Énergie Plus"), Screens.texts(list, R.id.text));
        // Dated from the oldest post of the page read (01.06.2015).
        StubServers.await(() -> ((TextView) a.findViewById(R.id.title_main)).getText().toString().equals("Interactions depuis 01.06.2015"));
    }

    @Test
    public void failedSignInShowsTheServerMessageAndOpensNothing() throws Exception {
        // Signing in as user 999 makes the server answer with an OAuth error, whose message the
        // app shows as a toast.
        System.setProperty("facebook.user_id", "999");
        MainActivity a = Screens.main();
        Facebook.openFacebook(Screens.top(a), "100200300", true);
        StubServers.await(() -> "Invalid OAuth access token.".equals(ShadowToast.getTextOfLatestToast()));
        Screens.settle();
        // After the toast and settle(), the timeline has not been opened.
        assertFalse(Screens.top(a) instanceof FacebookTimelineFragment);
    }
}
