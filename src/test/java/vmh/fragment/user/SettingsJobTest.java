/*
 * Checks the settings screen under Robolectric: validation of the email and phone fields, saving
 * of the name, email and caller settings, and notification channel switches that round-trip
 * through StubServers. StubServers is started once before all tests here and stopped after them,
 * so both tests share its state. openSettings builds MainActivity, calls settings(null) and idles
 * the main looper so the settings screen is shown before the test reads its views.
 */
package vmh.fragment.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.fr.ag2r.serviceclient.R;
import com.kyleduo.switchbutton.SwitchButton;

import helpers.API;
import helpers.Utils;
import helpers.VMHHTTP;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.StubServers;
import vmh.MainActivity;
import vmh.StartJobTest;
import vmh.helpers.Notif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings (names, email, phone, notification channels, push registration). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    private MainActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.settings(null);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void invalidEmailAndPhoneAreRefusedValidOnesSavedAndPushRegisteredAgain() throws Exception {
        MainActivity main = openSettings();
        // The start has registered for push once.
        SharedPreferences gcm = main.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // Push registration at start-up runs in the background, so the test waits until the
        // registration id is stored in the "MainActivity" preferences before reading it.
        StubServers.await(() -> gcm.getString(Notif.PROPERTY_REG_ID, "").length() > 0);
        String regId = gcm.getString(Notif.PROPERTY_REG_ID, "");
        // Counts how often the server has recorded this registration id, so the later wait can
        // expect exactly one more.
        int registered = StartJobTest.recorded("notifications", "registration_id", regId);
        EditText email = main.findViewById(R.id.emailparam);
        EditText tel = main.findViewById(R.id.telparam);
        // A plus sign in the email and a nine-digit number without its leading 0 are both refused:
        // each field gets an error and neither setting is written.
        email.setText("camille+promo@exemple.fr");
        tel.setText("612345678");
        main.findViewById(R.id.validparams).performClick();
        assertNotNull(email.getError());
        assertNotNull(tel.getError());
        assertEquals("", Utils.getSetting("email"));
        assertEquals("", Utils.getSetting("caller"));

        ((EditText) main.findViewById(R.id.fnameparam)).setText("Camille");
        email.setText("camille@exemple.fr");
        tel.setText("0612345678");
        // Valid values clear both errors and store first name, email and caller.
        main.findViewById(R.id.validparams).performClick();
        assertNull(email.getError());
        assertNull(tel.getError());
        assertEquals("Camille", Utils.getSetting("fname"));
        assertEquals("camille@exemple.fr", Utils.getSetting("email"));
        assertEquals("0612345678", Utils.getSetting("caller"));

        // The change registers for push again: the device's id reaches the server once more.
        StubServers.await(() -> StartJobTest.recorded("notifications", "registration_id", regId) == registered + 1);
    }

    @Test
    public void channelSwitchesRoundTripThroughTheServer() throws Exception {
        MainActivity main = openSettings();
        SwitchButton pushInfos = main.findViewById(R.id.param1).findViewById(R.id.ssms);
        SwitchButton mailNews = main.findViewById(R.id.param2).findViewById(R.id.smail);
        // Loader 0 reads both channels; this device's push channel has provider news on.
        StubServers.await(() -> pushInfos.isChecked());
        // The loaded value is also kept in the setting keyed by channel and field joined with a
        // colon.
        assertEquals("true", Utils.getSetting("android:provider_infos"));
        assertFalse(mailNews.isChecked());

        // The click writes the local setting at once, but the server copy changes later, so it is
        // polled through VMHHTTP.
        mailNews.performClick();
        assertEquals("true", Utils.getSetting("mail:newsletter"));
        StubServers.await(() -> VMHHTTP.requestObject("GET", "channels/mail", null, null).getBoolean("newsletter"));

        // Overwriting the local setting and then calling API.getChannel("mail") shows that reading
        // a channel replaces the local value with the server's.
        Utils.setSetting("mail:newsletter", "false");
        API.getChannel("mail");
        assertEquals("true", Utils.getSetting("mail:newsletter"));
    }
}
