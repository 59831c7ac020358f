/*
 * Robolectric tests of app start-up. They cover the splash screen's version check against the
 * server, first-run registration, and the sync of number tables, quick numbers and campaigns. They
 * also cover the cookie-consent dialog with its read-more screen, and the report of an uncaught
 * exception. StubServers runs for the whole class; the test that needs a silent server stops it,
 * binds its port with a bare ServerSocket and restarts it afterwards. Results are checked on
 * screen through Robolectric shadows, or by asking the server through Screens.server and
 * Screens.recorded what it holds for this device. StubServers.await runs the main looper until
 * asynchronous work shows up.
 */
package vmh;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.Constants;
import helpers.Utils;
import helpers.VMHCookies;
import helpers.VMHHTTP;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.StubServers;
import vmh.fragment.user.MoreInfoActivity;
import vmh.helpers.SplashActivity;
import vmh.models.VMHNumber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start, registration and sync, cookie consent and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    /**
     * One server serves all tests. The silent-server test restarts it in its finally block so that
     * later tests still find it.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    /** Records of this device among those the stand-in lists under route. */
    public static int recorded(String route, String key, String value) throws Exception {
        JSONArray mine = Screens.recorded(route);
        int n = 0;
        for (int i = 0; i < mine.length(); i++)
            if (mine.getJSONObject(i).optString(key).equals(value)) n++;
        return n;
    }

    @Test
    public void splashWithEqualVersionsOpensMain() throws Exception {
        // setup() takes the splash through create, start and resume. The await then waits until
        // the version check has made it finish.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StubServers.await(splash::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The screens are made for one orientation: turning the phone re-creates nothing.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                splash.getPackageManager().getActivityInfo(new ComponentName(splash, MainActivity.class), 0).screenOrientation);
    }

    @Test
    public void splashOfAnOlderAppShowsUpdateAlert() throws Exception {
        // Writes index 3 of api_vmh's private urls array through reflection. The array is the
        // field's own object, so the change is made in place.
        Field urls = Constants.URLS.class.getDeclaredField("urls");
        urls.setAccessible(true);
        ((String[]) urls.get(Utils.constants.api_vmh))[3] = "3.2.1"; // the app's version, older than the server's last one
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits until any dialog exists, then checks that it is the update alert and that it is
        // showing. While the alert is up, the splash neither starts another screen nor finishes.
        StubServers.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(((TextView) alert.findViewById(R.id.message)).getText().toString().contains("dernière version"));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void splashWaitsForTheVersionOffTheMainThreadAndWithoutOneOpensMain() throws Exception {
        // Frees the port so that a bare ServerSocket can take it. Connections to that socket are
        // accepted but never answered.
        StubServers.stop();
        try (ServerSocket silent = new ServerSocket(StubServers.PORT)) {
            // The server takes the request and does not answer yet: the screen is up meanwhile.
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertFalse(splash.isFinishing());
            // accept() blocks until the splash's request connects. Closing both sockets then ends
            // the request without a reply, and the splash must still go on to MainActivity.
            Socket request = silent.accept();
            silent.close();
            request.close();
            StubServers.await(splash::isFinishing);
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restarting in finally keeps the class-wide server up even if an assertion above
            // fails. By this point the try-with-resources block has already released the port.
            StubServers.start();
        }
    }

    @Test
    public void firstRunRegistersThenSyncsTablesQuickNumbersAndCampaigns() throws Exception {
        // App.onCreate has registered this new install; start() then syncs.
        StubServers.await(() -> VMHHTTP.subscribed && "3.2.2".equals(Utils.getSetting("appVersion")));
        // A non-empty "subscribed" setting, plus exactly one register record carrying version
        // 3.2.2, shows that registration ran once for this device.
        assertTrue(Utils.getSetting("subscribed").length() > 0);
        assertEquals(1, recorded("register", "app_version", "3.2.2"));

        // Each await waits for a different part of the sync. First the number table, shown by 203
        // being found. Then the quick numbers in the "quick_numbers" preferences, stored per
        // segment under "ent" and "par". Finally five campaigns in the default preferences.
        StubServers.await(() -> VMHNumber.getNumber(203) != null);
        assertEquals("Assurance pro", VMHNumber.getNumber(203).getSkill());
        assertEquals("Service 0,05 €/min + prix appel", VMHNumber.getNumber(105).getPricing());
        StubServers.await(() -> Utils.app.getSharedPreferences("quick_numbers", Context.MODE_PRIVATE).getString("ent", "").contains("Prévoyance"));
        assertEquals("Dépannage", new JSONArray(Utils.app.getSharedPreferences("quick_numbers", Context.MODE_PRIVATE)
                .getString("par", "")).getJSONObject(0).getString("business"));
        StubServers.await(() -> new JSONArray(PreferenceManager.getDefaultSharedPreferences(Utils.app).getString("campaigns", "[]")).length() == 5);
    }

    @Test
    public void expiredConsentRefusedIsToldToServer() throws Exception {
        // A fresh MainActivity shows the cookie dialog because consent has expired. The count is
        // read before the tap so that the refusal shows up as exactly one new record.
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog cookies = ShadowDialog.getLatestDialog();
        assertTrue(cookies.isShowing());
        int before = recorded("cookies", "refused", "true");

        // Refusing closes the dialog and stores a refusal that is no longer expired. The refusal
        // reaches the server asynchronously, hence the await.
        cookies.findViewById(R.id.refuse).performClick();

        assertFalse(cookies.isShowing());
        assertFalse(VMHCookies.isCookiesActivated());
        assertFalse(VMHCookies.isCookiesExpired());
        StubServers.await(() -> recorded("cookies", "refused", "true") == before + 1);
    }

    @Test
    public void expiredConsentAgreedIsRenewed() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog cookies = ShadowDialog.getLatestDialog();
        // Agreeing renews consent, leaving it activated and not expired. Nothing is checked on the
        // server here.
        cookies.findViewById(R.id.agree).performClick();
        assertFalse(cookies.isShowing());
        assertTrue(VMHCookies.isCookiesActivated());
        assertFalse(VMHCookies.isCookiesExpired());
    }

    @Test
    public void readMoreClosesOnceBothQuestionsAnswered() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The read-more button only records the start of MoreInfoActivity under Robolectric, so
        // the test builds that activity itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.read).performClick();
        assertEquals(MoreInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        MoreInfoActivity more = Robolectric.buildActivity(MoreInfoActivity.class).setup().get();
        ((RadioButton) more.findViewById(R.id.adsNo)).performClick();
        // With only the ads question answered, the screen stays open and consent is still expired.
        // The second answer then finishes it.
        assertFalse(more.isFinishing());
        assertTrue(VMHCookies.isCookiesExpired());
        ((RadioButton) more.findViewById(R.id.cookiesYes)).performClick();
        assertTrue(more.isFinishing());
        assertFalse(VMHCookies.isAdsActivated());
        assertTrue(VMHCookies.isCookiesActivated());
        assertFalse(VMHCookies.isCookiesExpired());
    }

    @Test
    public void uncaughtExceptionReachesCrashRecordWithUserAndVersion() throws Exception {
        // The thread dies with an exception, which goes to its uncaught-exception handler. join()
        // waits until that thread, handler included, has ended before the crash list is read.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash-report-check");
        });
        crashing.start();
        crashing.join();

        JSONArray crashes = new JSONArray(Screens.server("GET", "crash", null));
        // The newest crash record is taken as this one. Its extra object must name this device as
        // userId and carry 3.2.2 as appVersion.
        JSONObject last = crashes.getJSONObject(crashes.length() - 1);
        assertEquals("crash-report-check", last.getString("message"));
        assertEquals(Utils.getAndroidID(), last.getJSONObject("extra").getString("userId"));
        assertEquals("3.2.2", last.getJSONObject("extra").getString("appVersion"));
    }
}
