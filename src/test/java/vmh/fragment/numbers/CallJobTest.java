/*
 * Robolectric tests of CallFragment. They cover the subtitle with number and pricing, the
 * three-level wait indicator and the timeslot graph dialog. They also cover the call button: its
 * CALL_PHONE permission request, the dial intent, the notification and the server events.
 * Screens.start launches MainActivity, and either a home-page tap or Screens.open brings up the
 * call screen. StubServers is started before each test and stopped after the class. Tests that
 * must hold back the server's wait level swap the AsyncTask executor for a PausedExecutorService
 * and run it when they choose. One test moves the default time zone and restores it in finally.
 */
package vmh.fragment.numbers;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.API;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import testsupport.StubServers;
import vmh.MainActivity;
import vmh.helpers.TimeslotGraph;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vmh.Screens.*;

/** The call screen: pricing, wait level, timeslot graph, the call with its permission and notification. */
@RunWith(RobolectricTestRunner.class)
public class CallJobTest {

    @Before
    public void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    /**
     * True when exactly the indicator for level (1 to 3) is selected and the other two are not.
     * With level 0, true only when none is selected.
     */
    static boolean selected(View call, int level) {
        int[] ids = {R.id.colorattente1, R.id.colorattente2, R.id.colorattente3};
        for (int i = 0; i < 3; i++)
            if (call.findViewById(ids[i]).isSelected() != (i + 1 == level)) return false;
        return true;
    }

    /**
     * Counts this device's "events" records with the given type for a number. getString and getInt
     * throw on a record that lacks either field.
     */
    static int events(String type, int number) throws Exception {
        JSONArray all = recorded("events");
        int n = 0;
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("type").equals(type) && all.getJSONObject(i).getInt("id") == number) n++;
        return n;
    }

    /** The number last dialled among the screens started, or null. */
    static String dialled(MainActivity a) {
        // Drains every started intent and keeps the data of the last ACTION_DIAL. The intents are
        // consumed, so a later call sees only newer ones.
        String tel = null;
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (Intent.ACTION_DIAL.equals(i.getAction())) tel = i.getDataString();
        return tel;
    }

    static void grant(MainActivity a) {
        // Grants the permission on the application shadow, so later permission checks pass.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    @Test
    public void callScreenShowsPricingAndWaitThenDialsAfterPermissionAndLeavesANotification() throws Exception {
        MainActivity a = start();
        tap(page(a, 1), "DÉPANNAGE");
        View call = top(a).getView();
        // The header is call_subtitle with the number and an empty second argument, followed by
        // the pricing text.
        assertEquals(a.getString(R.string.call_subtitle, "09 70 10 01 01", "") + " Service gratuit + prix appel",
                ((TextView) call.findViewById(R.id.header)).getText().toString());
        assertTrue(selected(call, 1));

        tap(call.findViewById(R.id.wait_row));
        Dialog graph = ShadowDialog.getLatestDialog();
        assertNotNull(graph.findViewById(R.id.graph));
        // The dialog shows one day column for each of the seven days.
        assertEquals(7, ((ViewGroup) graph.findViewById(R.id.journees)).getChildCount());
        // The grey day columns run the graph's whole height.
        TimeslotGraph drawn = graph.findViewById(R.id.graph);
        Canvas canvas = new Canvas();
        // onDraw is called directly on a plain Canvas, and the shadow records the rectangles
        // drawn. The first rectangle, a day column, must reach the view's full height.
        drawn.onDraw(canvas);
        assertTrue(drawn.getHeight() > 0);
        assertEquals(drawn.getHeight(), shadowOf(canvas).getDrawnRect(0).bottom, 0f);
        tap(graph.findViewById(R.id.close));

        // The first tap only requests the permission; nothing is dialled until a granted result
        // comes back.
        tap(call.findViewById(R.id.call));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(dialled(a));
        grant(a);
        // Passing the request code back as a granted answer resumes the call, which dials the
        // number as a tel: URI.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:09 70 10 01 01", dialled(a));

        // Notification 1 opens MainActivity with type 1 and number_id 101 in its content intent.
        Notification n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        Intent vote = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), vote.getComponent().getClassName());
        assertEquals(1, vote.getIntExtra("type", 0));
        assertEquals(101, vote.getIntExtra("number_id", 0));

        // The consult and dial events each reach the server once, and the first timeline entry has
        // event type 2.
        StubServers.await(() -> events("number_consult", 101) == 1 && events("dial", 101) == 1);
        assertEquals(2, API.timeline().getJSONArray("timeline").getJSONObject(0).getInt("event_type"));
    }

    @Test
    public void refusedPermissionAlertsAndDialsNothing() {
        MainActivity a = start();
        open(a, CallFragment.newInstance(101, true));
        tap(top(a).getView().findViewById(R.id.call));
        // A denial must show an alert and start no dialer.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Vous n'avez pas autorisé l'envoi d'appels", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(dialled(a));
    }

    @Test
    public void serverWaitLevelReplacesTheClosedEstimateAndTheDialerIsDialed() throws Exception {
        MainActivity a = start();
        // AsyncTask work waits in the paused executor until runAll, so the screen's state before
        // the server answers can be checked.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // 302 has no timeslot: the wait row is hidden and the number shows closed until the server says 2.
        open(a, CallFragment.newInstance(302, true));
        View call = top(a).getView();
        TextView wait = call.findViewById(R.id.textattente);
        Button button = call.findViewById(R.id.call);
        assertEquals(View.GONE, call.findViewById(R.id.wait_row).getVisibility());
        assertEquals(a.getString(R.string.closed), wait.getText().toString());
        assertFalse(button.isEnabled());
        // runAll sends the request. The reply comes back through the main looper, which await
        // keeps running until level 2 is selected.
        background.runAll();
        StubServers.await(() -> selected(call, 2));
        assertEquals(a.getString(R.string.wait_level), wait.getText().toString());
        assertTrue(button.isEnabled());
        // Once the number is open, the call button is enabled and its text is white.
        assertEquals(a.getColor(R.color.white), button.getCurrentTextColor());

        grant(a);
        tap(button);
        assertEquals("tel:+33970300302", dialled(a));
    }

    @Test
    public void aWaitLevelArrivingAfterTheCallScreenIsLeftIsDropped() {
        MainActivity a = start();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The screen is left before the held wait-level task runs; after a second of idling it is
        // detached, so getActivity() returns null.
        CallFragment call = open(a, CallFragment.newInstance(302, true));
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(call.getActivity());
        // When the held task finally runs, its result is dropped, and the NumbersFragment stays on
        // top.
        background.runAll();
        idle();
        assertTrue(top(a) instanceof NumbersFragment);
    }

    @Test
    public void onSundayTheSlotsOfDaySevenGiveTheWaitLevel() {
        // Finds the next Sunday at 12:00 UTC: set() moves within the current week, so a time
        // already past is pushed one week ahead.
        Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        noon.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        if (noon.getTimeInMillis() < System.currentTimeMillis()) noon.add(Calendar.DATE, 7);
        TimeZone zone = TimeZone.getDefault();
        // A zone in which it is now Sunday about noon; 101 is open every day at level 1.
        TimeZone.setDefault(new SimpleTimeZone((int) (noon.getTimeInMillis() - System.currentTimeMillis()), "Sunday"));
        try {
            MainActivity a = start();
            // The executor is never run, so the server's answer never arrives and the level comes
            // from day seven's local timeslots alone.
            ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
            open(a, CallFragment.newInstance(101, true));
            assertTrue(selected(top(a).getView(), 1));
        } finally {
            // Restoring the default zone even on failure keeps the shifted clock out of the tests
            // that run after this one.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void timeslotGraphSpansWholeHoursAroundTheNumbersSlots() {
        MainActivity a = start();
        open(a, CallFragment.newInstance(102, true));
        tap(top(a).getView().findViewById(R.id.wait_row));
        // 102 opens 08:00-20:00: hour lines 08 to 20 between padding hours 07 and 21.
        ViewGroup hours = ShadowDialog.getLatestDialog().findViewById(R.id.horaires);
        // Children 0 and last are padding hours, so the hour lines run from index 1 to the
        // second-last child.
        assertEquals("08", ((TextView) hours.getChildAt(1)).getText().toString());
        assertEquals("20", ((TextView) hours.getChildAt(hours.getChildCount() - 2)).getText().toString());
    }
}
