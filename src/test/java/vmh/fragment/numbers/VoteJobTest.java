/*
 * Checks the vote screen that follows a call. One test reaches it through the notification posted
 * when a call starts, the other by starting the app with the notification's extras. votes() reads
 * every vote the server holds and keeps this device's, so the assertions see what the app actually
 * sent.
 */
package vmh.fragment.numbers;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RatingBar;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.StubServers;
import vmh.MainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vmh.Screens.*;

/** The vote after a call, opened from the call's notification. */
@RunWith(RobolectricTestRunner.class)
public class VoteJobTest {

    @Before
    public void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    /** This device's votes as "kind:number:value", in the order the stand-in got them. */
    static String votes() throws Exception {
        JSONArray all = new JSONObject(server("GET", "votes", null)).getJSONArray("votes");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < all.length(); i++) {
            JSONObject v = all.getJSONObject(i);
            // Votes from other devices are dropped by matching the identifier with this device's
            // Android ID.
            if (v.getString("identifier").equals(Utils.getAndroidID()))
                out.append(v.getInt("kind")).append(':').append(v.getInt("number")).append(':').append(v.getInt("value")).append(' ');
        }
        // trim drops the trailing space; with no vote the result is an empty string.
        return out.toString().trim();
    }

    @Test
    public void callNotificationOpensTheVoteWhoseMarksReachTheServer() throws Exception {
        MainActivity a = start();
        // CALL_PHONE is granted so the call button goes ahead and posts notification 1.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        open(a, CallFragment.newInstance(101, true));
        tap(top(a).getView().findViewById(R.id.call));
        Intent tapped = shadowOf(shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1).contentIntent).getSavedIntent();

        // The notification's saved intent reaches the running activity as a new intent, which
        // opens the vote for number 101.
        main.newIntent(tapped);
        idle();
        assertTrue(top(a) instanceof VoteFragment);
        assertEquals("Dépannage", top(a).title);
        ((RatingBar) top(a).getView().findViewById(R.id.vote1)).setRating(4);
        ((RatingBar) top(a).getView().findViewById(R.id.vote2)).setRating(2);
        tap(top(a).getView().findViewById(R.id.votevalidate));
        assertTrue(top(a) instanceof CallFragment);
        // 15 characters is the length of both votes together, "0:101:4 1:101:2"; the check below
        // accepts them in either order.
        StubServers.await(() -> votes().length() == 15);
        assertTrue(votes(), votes().matches("0:101:4 1:101:2|1:101:2 0:101:4"));
    }

    @Test
    public void voteSendsOnlyTheMarksGivenAndNeedsOne() throws Exception {
        // The notification tapped while the app is closed: the vote opens on start.
        MainActivity a = start(new Intent().putExtra("type", 1).putExtra("number_id", 302));
        assertTrue(top(a) instanceof VoteFragment);
        // With no mark given, validating keeps the vote screen.
        tap(top(a).getView().findViewById(R.id.votevalidate));
        assertTrue(top(a) instanceof VoteFragment);

        ((RatingBar) top(a).getView().findViewById(R.id.vote2)).setRating(3);
        tap(top(a).getView().findViewById(R.id.votevalidate));
        assertFalse(top(a) instanceof VoteFragment);
        StubServers.await(() -> !votes().isEmpty());
        // Waits longer so that a mark for the first bar, if one were sent, would show up before
        // checking that only kind 1 arrived.
        Thread.sleep(300);
        assertEquals("1:302:3", votes());
    }
}
