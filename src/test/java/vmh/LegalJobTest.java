package vmh;

import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.StubServers;
import vmh.fragment.social.TwitterFragment;

import static org.junit.Assert.*;
import static vmh.Screens.*;

/** The legal notice from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class LegalJobTest {

    @Before
    public void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    @Test
    public void drawerEntryShowsTheLegalNotice() {
        MainActivity a = start();
        tap(page(a, 1), "DÉPANNAGE");
        tap(a.findViewById(R.id.drawer_layout), a.getString(R.string.legal));
        assertTrue(top(a) instanceof TwitterFragment);
        assertEquals(a.getString(R.string.legal), ((TextView) a.findViewById(R.id.title_main)).getText().toString());
        assertEquals(a.getString(R.string.legal_text), ((TextView) top(a).getView().findViewById(R.id.text)).getText().toString());
        // The new root leaves no screen behind it: Back stays on the notice, and the old root's
        // home screen is gone with it.
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(2, a.getSupportFragmentManager().getFragments().size());
        a.onBackPressed();
        assertTrue(top(a) instanceof TwitterFragment);
    }
}
