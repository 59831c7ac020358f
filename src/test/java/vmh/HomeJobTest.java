/*
 * Robolectric tests of the home pager on the main screen. Each segment page lays its skill groups
 * out three cells to a row and shows favourites, read from the "nums-favs" setting, above a
 * separator. A tapped group opens either a NumberFragment or a CallFragment for its number. Every
 * test launches MainActivity through Screens.start and drives it with the tap, page and top
 * helpers, while StubServers answers the app's network calls for the whole class. Each Back press
 * is followed by idle() so the home screen is restored before the next tap, because page() only
 * returns pages whose views currently exist.
 */
package vmh;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.StubServers;
import vmh.fragment.numbers.CallFragment;
import vmh.fragment.numbers.NumberFragment;
import vmh.helpers.Favorite;
import vmh.helpers.Navigation;
import vmh.models.VMHNumber;

import static org.junit.Assert.*;
import static vmh.Screens.*;

/** The home page's segment pages, favourites and skill groups. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

    /**
     * StubServers is started once for the class, before any test launches the activity, and
     * stopped once after the last test.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    /**
     * Reads the "number_id" argument of the screen on top, which is the number it was opened for.
     * A screen created without arguments would fail here with a NullPointerException.
     */
    static int number(MainActivity a) {
        return top(a).getArguments().getInt("number_id");
    }

    @Test
    public void segmentPagesShowSkillGroupsThatOpenTheirNumber() {
        MainActivity a = start();
        View page = page(a, 1);
        assertEquals(a.getString(R.string.part_def), ((android.widget.TextView) page.findViewById(R.id.define)).getText().toString());
        // Dépannage, Facturation, Contrat (103 and 105 together), Remboursements: three cells a row.
        TableLayout groups = page.findViewById(R.id.numbers);
        // Four groups at three per row give two rows: three cells, then one.
        assertEquals(2, groups.getChildCount());
        assertEquals(3, ((TableRow) groups.getChildAt(0)).getChildCount());
        assertEquals(1, ((TableRow) groups.getChildAt(1)).getChildCount());
        // With no favourites saved, the separator stays hidden. The favourites test checks the
        // visible case.
        assertEquals(View.GONE, page.findViewById(R.id.separator).getVisibility());

        tap(page, "FACTURATION");
        assertTrue(top(a) instanceof NumberFragment);
        assertEquals(102, number(a));
        // Back plus an idle pass returns to the home screen, so that page(a, 1) finds a live view
        // again.
        a.onBackPressed();
        idle();
        tap(page(a, 1), "DÉPANNAGE");
        assertTrue(top(a) instanceof CallFragment);
        assertEquals("Dépannage", top(a).title);
        a.onBackPressed();
        idle();

        // Tab index 2 moves the pager to item 2. Segment 3's page then offers Prévoyance, which
        // opens 302.
        ViewGroup segments = top(a).getView().findViewById(R.id.segments);
        tap(segments.getChildAt(2));
        assertEquals(2, ((ViewPager) top(a).getView().findViewById(R.id.viewPager)).getCurrentItem());
        tap(page(a, 3), "PRÉVOYANCE");
        assertEquals(302, number(a));
    }

    @Test
    public void favouritesShowOnTheirSegmentPageAndAGroupOpensItsFirstProvider() {
        // Three ids are saved, but segment 1's favourites row holds two cells in saved order, 105
        // before 101, so 301 is not shown on this page.
        Utils.setSetting("nums-favs", "[105,301,101]");
        MainActivity a = start();
        View page = page(a, 1);
        TableRow favourites = (TableRow) ((TableLayout) page.findViewById(R.id.favorites)).getChildAt(0);
        assertEquals(2, favourites.getChildCount());
        assertNotNull(text(favourites.getChildAt(0), "Mutuelle Azur"));
        assertNotNull(text(favourites.getChildAt(1), "DÉPANNAGE"));
        // Once favourites exist, the separator becomes visible.
        assertEquals(View.VISIBLE, page.findViewById(R.id.separator).getVisibility());

        // The "Contrat" group holds 103 (Banque Horizon) and 105 (Mutuelle Azur): its cell opens 103.
        tap(page.findViewById(R.id.numbers), "CONTRAT");
        // The search is limited to R.id.numbers so the tap cannot land on a favourite cell that
        // carries the same label.
        assertEquals(103, number(a));
        a.onBackPressed();
        idle();
        // The pager took its pages back without getItem: resetUI still reloads them.
        Favorite.createFavorite(VMHNumber.getNumber(102));
        // After 102 is added as a favourite, resetUI rebuilds the pages, and the favourites row
        // grows from two cells to three.
        top(a).resetUI();
        assertEquals(3, ((TableRow) ((TableLayout) page(a, 1).findViewById(R.id.favorites)).getChildAt(0)).getChildCount());
        // The favourite of 105 also carries the CONTRAT label, and tapping it opens 105 itself
        // rather than the group's first number.
        tap(page(a, 1).findViewById(R.id.favorites), "CONTRAT");
        assertEquals(105, number(a));
    }

    @Test
    public void numbersWithoutAnythingButAPhoneGoStraightToTheCallScreen() {
        start();
        // nextFrag picks the next screen for a number: 101 gets a CallFragment, and each id in the
        // loop gets a NumberFragment. The id is the assertion message, so a failure names it.
        assertTrue(Navigation.nextFrag(VMHNumber.getNumber(101)) instanceof CallFragment);
        for (int id : new int[]{102, 103, 202, 301}) // FAQ, Zen, foreign number, Facebook page
            assertTrue("" + id, Navigation.nextFrag(VMHNumber.getNumber(id)) instanceof NumberFragment);
    }
}
