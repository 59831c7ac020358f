package vmh.fragment.user;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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
import vmh.fragment.numbers.NumbersFragment;
import vmh.fragment.zen.ZenDetailFragment;
import vmh.fragment.zen.ZenDetailOrangeFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vmh.Screens.*;

/** Rating the app from the drawer and the Zen detail screens, and the feedback screen. */
@RunWith(RobolectricTestRunner.class)
public class RatingJobTest {

    /**
     * Runs before every test, so a test that stops the servers, as the second one does, still
     * leaves the next test with them running.
     */
    @Before
    public void startServers() throws Exception {
        StubServers.start();
    }

    /**
     * Stops the servers once, after the last test of the class.
     */
    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    /**
     * Works on whatever fragment is on top, so the caller must make sure NoteFragment is showing,
     * or the view lookups find nothing.
     */
    static void send(MainActivity a, String email, String comment) {
        View note = top(a).getView();
        ((EditText) note.findViewById(R.id.email)).setText(email);
        ((EditText) note.findViewById(R.id.comment)).setText(comment);
        tap(note.findViewById(R.id.send));
    }

    @Test
    public void drawerRatingOfThreeOpensFeedbackThatReachesTheServer() throws Exception {
        MainActivity a = start();
        // Tapping the drawer's rating button reveals the rating bar, which the next line checks.
        tap(a.findViewById(R.id.ratingButton));
        RatingBar bar = a.findViewById(R.id.ratingBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A mark of 3 takes the feedback path: once idle() lets the posted work run, the bar is
        // hidden, NoteFragment is on top and the mark is kept as the string "3".
        bar.setRating(3);
        idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(top(a) instanceof NoteFragment);
        assertEquals("3", Utils.getSetting("noteAppli"));

        send(a, "client@example.com", "Très pratique");
        awaitAlert("Votre message a bien été transmis");
        // The newest vote is taken as the last element of app_votes, and note, email and comment
        // are joined with '|' so one assertion compares all three.
        JSONArray votes = new JSONObject(server("GET", "votes", null)).getJSONArray("app_votes");
        JSONObject v = votes.getJSONObject(votes.length() - 1);
        assertEquals(Utils.getAndroidID(), v.getString("identifier"));
        assertEquals("3|client@example.com|Très pratique", v.getString("note") + "|" + v.getString("email") + "|" + v.getString("comment"));
        // Sending also keeps the email as a setting.
        assertEquals("client@example.com", Utils.getSetting("email"));
    }

    @Test
    public void highMarksOpenTheStoreAndFeedbackChecksEmailAndConnection() throws Exception {
        MainActivity a = start();
        tap(a.findViewById(R.id.ratingButton));
        ((RatingBar) a.findViewById(R.id.ratingBar)).setRating(4);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=" + a.getPackageName(), store.getDataString());
        assertTrue(top(a) instanceof NumbersFragment);

        open(a, new NoteFragment());
        // Both addresses fail the email check, and alert() reads the bad-email message without any
        // waiting.
        for (String bad : new String[]{"client@", "client+promo@example.com"}) {
            send(a, bad, "?");
            assertEquals(a.getString(R.string.bademail), alert());
        }
        // With the servers stopped, a well-formed send gets the no-internet alert and the feedback
        // screen stays on top.
        StubServers.stop();
        send(a, "client@example.com", "?");
        awaitAlert(a.getString(R.string.internetdown));
        assertTrue(top(a) instanceof NoteFragment);
    }

    @Test
    public void leavingWhileTheCommentIsSentClosesItsProgress() throws Exception {
        MainActivity a = start();
        NoteFragment note = open(a, new NoteFragment());
        // The send runs inside leaveWhileSending from Screens, together with the NoteFragment it
        // was opened on.
        leaveWhileSending(a, note, () -> send(a, "client@example.com", "?"));
    }

    @Test
    public void zenDetailScreensShowTheStoredMarkAndRouteANewOne() throws Exception {
        // The mark is stored before start(), so the detail screen's bar opens showing 2.
        Utils.setSetting("noteAppli", "2");
        MainActivity a = start();
        JSONObject event = new JSONObject("{\"event_type\":5,\"number\":104,\"id\":9,\"request\":8}");
        JSONObject request = new JSONObject("{\"request_status\":\"succeeded\",\"sequence_init_date\":1700000000,\"sequence_waiting_time\":125}");
        open(a, ZenDetailFragment.newInstance(event, request));
        RatingBar rating = top(a).getView().findViewById(R.id.rating);
        assertEquals(2, (int) rating.getRating());
        assertNotNull(text(top(a).getView(), "Notez l'application"));
        // A mark of 5 on the detail bar routes like the drawer does: a store intent, and the
        // setting updated to "5".
        rating.setRating(5);
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals("5", Utils.getSetting("noteAppli"));

        event = new JSONObject("{\"event_type\":5,\"number\":201,\"id\":7,\"scheduled_request\":6,\"scheduled_request_status\":\"pending\","
                + "\"scheduled_request_timeslot\":[\"2030-05-02 09:00:00\",\"2030-05-02 10:00:00\"]}");
        open(a, ZenDetailOrangeFragment.newInstance(event));
        rating = top(a).getView().findViewById(R.id.rating);
        // The second detail screen reads the updated setting, 5, and a mark of 1 leads to
        // NoteFragment after idle().
        assertEquals(5, (int) rating.getRating());
        rating.setRating(1);
        idle();
        assertTrue(top(a) instanceof NoteFragment);
    }
}
