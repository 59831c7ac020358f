/*
 * Checks the rating prompt shown at start-up by counting launches. launch() ends any previous
 * activity, clears the recorded dialogs, starts again and returns the latest dialog only if it is
 * showing. Nothing is expected on the first four launches, the prompt on the fifth, and nothing
 * after item 2 is chosen.
 */
package vmh.helpers;

import android.app.AlertDialog;

import com.fr.ag2r.serviceclient.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.StubServers;
import vmh.MainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vmh.Screens.*;

/** The rating prompt that the main screen offers from its fifth launch. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    @Before
    public void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    static AlertDialog launch() {
        ShadowAlertDialog.reset();
        // Tearing the previous activity down makes each call one fresh launch; main is the
        // activity controller from Screens.
        if (main != null) main.pause().stop().destroy();
        start();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void promptFromTheFifthLaunchUntilTheUserDeclines() {
        // With main cleared, the first launch skips the teardown.
        main = null;
        for (int i = 1; i < 5; i++) assertNull("launch " + i, launch());
        AlertDialog prompt = launch();
        assertEquals("Vous aimez " + main.get().getString(R.string.app_name) + " ?", shadowOf(prompt).getTitle().toString());
        // "No" stops the prompts.
        shadowOf(prompt).clickOnItem(2);
        assertNull(launch());
    }
}
