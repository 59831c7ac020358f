/*
 * Tests campaigns that reach MainActivity as intents of type ACTION_CAMPAIGN with a JSON payload.
 * They come from a pushed message through GcmIntentService and its notification, from in-app
 * intents aimed at a page, a number or a node, and from stored campaigns that a number screen
 * shows as alerts. The server restarts before each test, so seeded campaigns and recorded events
 * start fresh. Read state lives in the "campaignsRead" preference as objects with id and lastSeen,
 * which the helpers rewrite to move time.
 */
package vmh;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.StubServers;
import vmh.fragment.general.WebFragment;
import vmh.fragment.numbers.ListNodeFragment;
import vmh.fragment.numbers.NumberFragment;
import vmh.helpers.GcmIntentService;
import vmh.helpers.Notif;
import vmh.models.VMHNumber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vmh.Screens.*;

/** Campaigns opened through the main screen (type 2), from the app or from a pushed message. */
@RunWith(RobolectricTestRunner.class)
public class CampaignJobTest {

    @Before
    public void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    /**
     * Fields alternate keys and values, so ("id", "900", "title", "X") gives the payload
     * {"id":"900","title":"X"}.
     */
    static Intent campaign(String... fields) {
        return new Intent().putExtra("type", MainActivity.ACTION_CAMPAIGN)
                .putExtra("payload", new JSONObject(Utils.map(fields)).toString());
    }

    static String title(MainActivity a) {
        return ((TextView) a.findViewById(R.id.title_main)).getText().toString();
    }

    @Test
    public void pushedMessageIsNotifiedAndItsTapShowsTheCampaign() throws Exception {
        Context app = Utils.app;
        String msg = campaign("id", "900", "display_type", "WebView", "title", "Offre d'été",
                "message", "<p>Deux mois offerts</p>").getStringExtra("payload");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg));
        idle();
        Intent started = shadowOf(Utils.app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Offre d'été", shadowOf(n).getContentTitle().toString());
        MainActivity a = start(shadowOf(n.contentIntent).getSavedIntent());
        // Starting registered the device for push: the server holds its registration id.
        SharedPreferences gcm = a.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // Push registration finishes off the main thread, so the test waits for a non-empty id
        // before checking that the server recorded it.
        StubServers.await(() -> gcm.getString(Notif.PROPERTY_REG_ID, "").length() > 0);
        assertTrue(StartJobTest.recorded("notifications", "registration_id", gcm.getString(Notif.PROPERTY_REG_ID, "")) > 0);
        assertTrue(top(a) instanceof WebFragment);
        assertEquals("Offre d'été", title(a));
        String html = shadowOf((WebView) top(a).getView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<p>Deux mois offerts</p>"));
    }

    @Test
    public void inAppCampaignsOpenAPageANumberOrANode() throws Exception {
        MainActivity a = start();
        main.newIntent(campaign("display_type", "Alert", "title", "Tarifs", "action_destination", "WebView",
                "action_id", "https://example.com/tarifs"));
        idle();
        assertEquals("Tarifs", title(a));
        assertEquals("https://example.com/tarifs", shadowOf((WebView) top(a).getView()).getLastLoadedUrl());

        main.newIntent(campaign("display_type", "Alert", "action_destination", "Number", "action_id", "102"));
        idle();
        assertTrue(top(a) instanceof NumberFragment);
        assertEquals(VMHNumber.getNumber(102).getSkill(), title(a));

        main.newIntent(campaign("display_type", "Alert", "action_destination", "Node", "action_id", "1001"));
        idle();
        assertEquals(1001, ((ListNodeFragment) top(a)).getParent().getId());

        // Unknown targets open nothing.
        main.newIntent(campaign("display_type", "Alert", "action_destination", "Node", "action_id", "4242"));
        idle();
        assertEquals(1001, ((ListNodeFragment) top(a)).getParent().getId());
        main.newIntent(campaign("display_type", "Alert", "action_destination", "Number"));
        idle();
        assertEquals(1001, ((ListNodeFragment) top(a)).getParent().getId());
    }

    /** Number 101's screen with campaigns 1 (its alert) and 2 (node 1001's page) no longer muted. */
    static MainActivity number101() throws Exception {
        // Drops the read entries with id 1 and 2 and keeps the rest, so [1, 2, 3] becomes [3]. It
        // then waits for the sync to store "campaigns", because opening the screen earlier would
        // find no campaign to show.
        MainActivity a = start();
        JSONArray muted = read(), kept = new JSONArray();
        for (int i = 0; i < muted.length(); i++) if (muted.getJSONObject(i).getLong("id") > 2) kept.put(muted.get(i));
        prefs().edit().putString("campaignsRead", kept.toString()).commit();
        StubServers.await(() -> prefs().contains("campaigns"));
        open(a, NumberFragment.newInstance(101));
        return a;
    }

    /**
     * Null when no alert exists or the latest one was dismissed, so assertNull(shown()) checks
     * that an alert closed.
     */
    static AlertDialog shown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Taps the view in the open alert that shows this label; it throws if no alert is showing.
     */
    static void press(String label) {
        tap(shown().getWindow().getDecorView(), label);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Utils.app);
    }

    static JSONArray read() throws Exception {
        return new JSONArray(prefs().getString("campaignsRead", "[]"));
    }

    /** Moves campaign 1's last view back by some minutes. */
    static void age(int minutes) throws Exception {
        // lastSeen is shifted in the units of its stored value, minutes here, so age(59) turns
        // 1000 into 941. Only campaign 1 is changed.
        JSONArray read = read();
        for (int i = 0; i < read.length(); i++) {
            JSONObject seen = read.getJSONObject(i);
            if (seen.getLong("id") == 1) seen.put("lastSeen", seen.getLong("lastSeen") - minutes);
        }
        prefs().edit().putString("campaignsRead", read.toString()).commit();
    }

    @Test
    public void numberScreenShowsItsCampaignWhoseOkOpensItsTarget() throws Exception {
        MainActivity a = number101();
        assertEquals("Votre espace client", shadowOf(shown()).getTitle().toString());
        assertEquals("Consultez nos réponses sur la facturation avant d'appeler.", alert());
        StubServers.await(() -> {
            JSONArray events = recorded("events");
            JSONObject e = events.getJSONObject(events.length() - 1);
            return e.getString("type").equals("read_campaign") && e.getInt("id") == 1;
        });

        press("Voir");
        assertNull(shown());
        // The Voir button's target leaves as a started intent; passing it back through newIntent
        // replays it into the same activity.
        main.newIntent(shadowOf(a).getNextStartedActivity());
        idle();
        assertEquals(1001, ((ListNodeFragment) top(a)).getParent().getId());
        // The node's own campaign is a page: it opens at once, without an alert.
        JSONObject page = new JSONObject(shadowOf(a).getNextStartedActivity().getStringExtra("payload"));
        assertEquals(2, page.getInt("id"));
        assertNull(shown());
    }

    @Test
    public void laterWaitsForTheDisplayDelayAndNeverHidesForGood() throws Exception {
        MainActivity a = number101();
        press("Plus tard");
        age(59); // display_delay is 60 minutes
        open(a, NumberFragment.newInstance(101));
        assertNull(shown());
        age(2);
        open(a, NumberFragment.newInstance(101));
        assertNotNull(shown());
        press("Ne plus afficher");
        age(61);
        open(a, NumberFragment.newInstance(101));
        assertNull(shown());
    }
}
