/*
 * Drives the share buttons of the call-back detail screen, opened for a succeeded request, and
 * checks what each one starts: the intent, the clipboard text, and the toast or alert. Before each
 * test the stub servers start, the main activity is built, and a ZenDetailFragment is opened from
 * the top fragment and awaited until its view exists. The servers stop only once, after the whole
 * class.
 */
package vmh.social;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.fr.ag2r.serviceclient.R;

import testsupport.StubServers;
import vmh.MainActivity;
import vmh.fragment.zen.ZenDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A successful Zen call-back is shared on Facebook (share dialog + clipboard) or Twitter. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {
    private MainActivity a;
    private ZenDetailFragment detail;

    @Before
    public void openSucceededCallBack() throws Exception {
        StubServers.start();
        a = Screens.main();
        // A request marked succeeded, with a start date and a waiting time of 600; the tests check
        // only the fixed opening and ending of the shared text, so the saved-time wording in
        // between is left unchecked.
        JSONObject request = new JSONObject().put("request_status", "succeeded")
                .put("sequence_init_date", 1433150000L).put("sequence_waiting_time", 600);
        Screens.top(a).openFragment(ZenDetailFragment.newInstance(new JSONObject().put("event_type", 5), request));
        // Waits until the detail is the top fragment and has a view, because the tests click
        // buttons found through getView().
        detail = Screens.await(a, ZenDetailFragment.class);
    }

    @AfterClass
    public static void stop() {
        StubServers.stop();
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void facebookSharesThroughTheShareDialogAndCopiesTheStatus() {
        // Registering an app for ACTION_SEND with type text/plain lets the package manager resolve
        // the share intent; the next test leaves this out and gets the alert instead.
        ResolveInfo facebookApp = new ResolveInfo();
        facebookApp.activityInfo = new android.content.pm.ActivityInfo();
        facebookApp.activityInfo.packageName = "com.example.share";
        facebookApp.activityInfo.name = "Share";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), facebookApp);

        detail.getView().findViewById(R.id.facebook).performClick();
        // getNextStartedActivity takes the first intent the activity started, so this is the share
        // intent itself.
        assertEquals(Intent.ACTION_SEND, shadowOf(a).getNextStartedActivity().getAction());
        String status = clipboard().getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(status, status.startsWith("Grâce au rappel automatique, j'ai économisé "));
        assertTrue(status, status.endsWith(" d'attente au téléphone avec le service client."));
        assertEquals("Status copié dans le presse-papiers", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookWithoutShareAppAlertsAndCopiesNothing() {
        detail.getView().findViewById(R.id.facebook).performClick();
        // Runs posted main-looper work so that the alert is showing before its message is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Partage impossible : installez l'application Facebook", Screens.alert());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(clipboard().hasPrimaryClip());
    }

    @Test
    public void twitterOpensTheTweetIntentWithTheStatus() {
        detail.getView().findViewById(R.id.twitter).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        // Host and path are joined so that the check does not depend on the URI's scheme.
        assertEquals("www.twitter.com/intent/tweet", uri.getHost() + uri.getPath());
        String text = uri.getQueryParameter("text");
        assertTrue(text, text.startsWith("Rappelé par le service client : j'ai économisé ") && text.endsWith(" d'attente !"));
    }
}
