/*
 * Checks the history screen of calls and call-backs per segment, their detail screens and the
 * cancelling of a scheduled call-back. Helpers ask for call-backs through the app's own API, open
 * the history from the drawer and wait until a segment's page lists a given number of rows. Tests
 * then tap rows, read the status and state texts of rows and detail screens, and check the
 * timeline the API returns. One test writes a timeline straight into preferences to test
 * Timeline.getTimeline on its own.
 */
package vmh.fragment.user;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.API;
import helpers.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.StubServers;
import vmh.MainActivity;
import vmh.fragment.numbers.NumberFragment;
import vmh.fragment.zen.ZenDetailFragment;
import vmh.fragment.zen.ZenDetailOrangeFragment;
import vmh.helpers.Timeline;

import static org.junit.Assert.*;
import static vmh.Screens.*;

/** The history of calls and call-backs, their detail screens and the cancelling of an appointment. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    @Before
    public void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    /** A call-back asked through the app's API: now (code), or at tomorrow's timeslot. */
    static int callBack(int number, String workflow, String code, String timeslot) {
        // Tomorrow is now plus 86,400,000 ms, one day, formatted as yyyy-MM-dd in Locale.US.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime().getTime() + 86400000L);
        // Without a timeslot the call-back is immediate and sends workflow_id, code and a fixed
        // caller; with one it books tomorrow's slot under zen_workflow_id, and the last argument
        // tells zenCall which; tests expect 0 back.
        return API.zenCall(timeslot == null
                ? Utils.map("number", "" + number, "workflow_id", workflow, "code", code, "caller", "0612345678")
                : Utils.map("number", "" + number, "zen_workflow_id", workflow, "timeslot", timeslot, "timeslot_date", day), timeslot != null);
    }

    /** The history page of a segment, from the drawer, once it lists rows. */
    static HistoryFragment history(MainActivity a, int segment, int rows) throws Exception {
        a.history(null);
        return shown(a, segment, rows);
    }

    /** The history page of a segment on screen now, once it lists rows. */
    static HistoryFragment shown(MainActivity a, int segment, int rows) throws Exception {
        idle();
        // Pages without a view are skipped; when no page with a view carries the segment, the
        // AssertionError below fails the test.
        for (Fragment f : top(a).getChildFragmentManager().getFragments())
            if (f.getArguments().getInt("segment") == segment && f.getView() != null) {
                StubServers.await(() -> list(f).getAdapter().getCount() == rows);
                return (HistoryFragment) f;
            }
        throw new AssertionError("no history page " + segment);
    }

    static ListView list(Fragment page) {
        return page.getView().findViewById(R.id.list);
    }

    static String status(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.date)).getText().toString();
    }

    /**
     * Shares its name with Screens.text, so the tests call the Screens version by its full name
     * where a row is searched by string.
     */
    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsCallsAndCallBacksAndOpensTheirScreens() throws Exception {
        MainActivity a = start();
        API.sendEvent("dial", 101);
        // Waiting for the event makes sure the dial is recorded before the call-backs are asked
        // for.
        StubServers.await(() -> recorded("events").length() == 1);
        assertEquals(0, callBack(103, "wf-103-rappel", "rappel", null));
        assertEquals(0, callBack(201, "wf-201-rdv", null, "41"));

        // Segment 1 starts with two rows, the pending call-back first, while the booked slot
        // appears in segment 2.
        HistoryFragment page = history(a, 1, 2);
        ListView calls = list(page);
        assertEquals(a.getString(R.string.pending), status(calls, 0));
        assertNotNull(vmh.Screens.text(calls.getAdapter().getView(0, null, calls), "Rappel différé"));
        assertNotNull(vmh.Screens.text(calls.getAdapter().getView(1, null, calls), "Appel"));
        // Pull to refresh brings a newer call.
        API.sendEvent("dial", 102);
        StubServers.await(() -> recorded("events").length() == 2);
        page.onRefresh();
        StubServers.await(() -> calls.getAdapter().getCount() == 3);
        // The Dépannage row is the call to 101 and opens that number's screen.
        tapRow(calls, "Dépannage");
        assertTrue(top(a) instanceof NumberFragment);
        assertEquals(101, top(a).getArguments().getInt("number_id"));

        // Each return goes through the drawer again, reopening the history with three rows.
        tapRow(list(history(a, 1, 3)), "Contrat");
        assertTrue(top(a) instanceof ZenDetailFragment);
        assertEquals(a.getString(R.string.contentzenpending), text(top(a).getView(), R.id.description));
        // A pending call-back has nothing to share yet, so the share button stays hidden.
        assertEquals(View.GONE, top(a).getView().findViewById(R.id.share).getVisibility());

        ListView pro = list(history(a, 2, 1));
        assertEquals(a.getString(R.string.scheduled), status(pro, 0));
        tapRow(pro, "Comptes pro");
        View detail = top(a).getView();
        assertTrue(top(a) instanceof ZenDetailOrangeFragment);
        assertEquals("Appel Zen planifié", text(detail, R.id.state));
        tap(detail.findViewById(R.id.cancel));
        // The state text changes only once the server has cancelled, so the test waits for it
        // before checking the hidden button and the timeline.
        StubServers.await(() -> text(detail, R.id.state).equals("Appel Zen annulé"));
        assertEquals(View.GONE, detail.findViewById(R.id.cancel).getVisibility());
        assertTrue(API.timeline().toString().contains("\"scheduled_request_status\":\"cancelled\""));

        // Back on the history, the row is no longer scheduled, and a pull to refresh comes to its end.
        a.onBackPressed();
        HistoryFragment back = shown(a, 2, 1);
        StubServers.await(() -> !status(list(back), 0).equals(a.getString(R.string.scheduled)));
        SwipeRefreshLayout swipe = back.getView().findViewById(R.id.swipe_container);
        back.onRefresh();
        StubServers.await(() -> !swipe.isRefreshing());
    }

    @Test
    public void finishedCallBackShowsItsWaitAndSharing() throws Exception {
        MainActivity a = start();
        assertEquals(0, callBack(104, "wf-104-svi", "rappel-svi", null));
        Thread.sleep(2100); // the stand-in ends 104's call-backs after 2 s
        ListView calls = list(history(a, 1, 1));
        assertEquals(a.getString(R.string.zenterminated), status(calls, 0));
        tapRow(calls, "Remboursements");
        View detail = top(a).getView();
        assertEquals(a.getString(R.string.zenterminated), text(detail, R.id.state));
        // The description carries the measured wait, 2 seconds, between its two texts.
        assertEquals(a.getString(R.string.contentzenterminated) + " 2 " + a.getString(R.string.secondes) + " " + a.getString(R.string.uselesswait),
                text(detail, R.id.description));
        // Sharing is offered once the call-back has finished.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.share).getVisibility());
    }

    @Test
    public void cancellingAnAppointmentNoLongerPendingAlerts() throws Exception {
        MainActivity a = start();
        assertEquals(0, callBack(201, "wf-201-rdv", null, "42"));
        tapRow(list(history(a, 2, 1)), "Comptes pro");
        JSONObject event = API.timeline().getJSONArray("timeline").getJSONObject(0);
        // Cancelling on the server first leaves the app's appointment no longer pending, so the
        // app's own cancel fails with the alert.
        assertTrue(API.cancelZenCall(event.getString("scheduled_request")));
        tap(top(a).getView().findViewById(R.id.cancel));
        awaitAlert("Impossible d'annuler l'appel");
    }

    @Test
    public void leavingWhileTheCancelIsSentClosesItsProgress() throws Exception {
        MainActivity a = start();
        assertEquals(0, callBack(201, "wf-201-rdv", null, "42"));
        tapRow(list(history(a, 2, 1)), "Comptes pro");
        Fragment detail = top(a);
        // The tap that starts the cancel is handed to Screens.leaveWhileSending together with the
        // detail screen.
        leaveWhileSending(a, detail, () -> tap(detail.getView().findViewById(R.id.cancel)));
    }

    @Test
    public void dateOfAnotherYearIsNotLabelledYesterday() {
        Calendar date = Calendar.getInstance();
        // One day back is labelled Hier; the same day a year earlier must not be, so the day alone
        // is not enough.
        date.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("Hier", Utils.getDateDescription(date.getTime(), false));
        date.add(Calendar.YEAR, -1);
        assertNotEquals("Hier", Utils.getDateDescription(date.getTime(), false));
    }

    @Test
    public void timelineKeepsCallsAndCallBacksOfTheAskedSegment() throws Exception {
        start();
        // commit writes synchronously, so Timeline reads the three events at once, without the
        // server.
        Utils.app.getSharedPreferences("VMH_timeline", Context.MODE_PRIVATE).edit().putString("timeline",
                "{\"timeline\":[{\"event_type\":2,\"number\":101},{\"event_type\":3,\"number\":101},{\"event_type\":5,\"number\":201}]}").commit();
        assertEquals(1, Timeline.getTimeline(1).size());
        assertEquals(201, Timeline.getTimeline(2).get(0).getInt("number"));
        assertEquals(2, Timeline.getTimeline(-1).size());
    }
}
