package vmh;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.StubServers;
import vmh.fragment.general.WebFragment;
import vmh.fragment.numbers.ListNodeFragment;
import vmh.fragment.numbers.NumberFragment;
import vmh.helpers.GcmIntentService;
import vmh.models.VMHNumber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vmh.Screens.*;

/** Job 15: campaigns opened through the main screen (type 2), from the app or from a pushed message. */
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
    }
}
