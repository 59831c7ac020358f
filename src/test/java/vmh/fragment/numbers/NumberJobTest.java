/*
 * Checks what a number's screen offers: the top of its FAQ ranking with a row opening the full
 * list, a heart that toggles the number as a favourite, and a contact menu built from the number's
 * channels and the Zen services the server reports open. Tests open NumberFragment directly or tap
 * through the home page, then read the rows of the contact menu; one test stops the servers to see
 * the menu without them.
 */
package vmh.fragment.numbers;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fr.ag2r.serviceclient.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.StubServers;
import vmh.MainActivity;
import vmh.fragment.zen.CallZenFragment;
import vmh.helpers.Favorite;
import vmh.models.VMHNumber;

import static org.junit.Assert.*;
import static vmh.Screens.*;

/** A number's screen: top FAQ, "more", favourite heart and contact menu. */
@RunWith(RobolectricTestRunner.class)
public class NumberJobTest {

    @Before
    public void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    @Test
    public void numberScreenShowsTopFiveFaqMoreHeartAndContactMenu() throws Exception {
        MainActivity a = start();
        tap(page(a, 1), "FACTURATION");
        ListView faq = top(a).getView().findViewById(R.id.list);
        // trees_ranking [1003,1001,1002,1004,1005,1006]: the first five, then the "more" row.
        assertEquals(Arrays.asList("Déménagement", "Comment lire ma facture ?", "Changer de tarif",
                "Relevé de compteur", "Paiement en ligne"), rows(faq));
        // The more row is the last of the seven adapter positions, 6.
        assertEquals(7, faq.getAdapter().getCount());
        faq.performItemClick(null, 6, 0);
        idle();
        // The more row opens the whole ranking, six questions in the same order.
        assertTrue(top(a) instanceof RootNodesFragment);
        assertEquals(Arrays.asList("Déménagement", "Comment lire ma facture ?", "Changer de tarif",
                "Relevé de compteur", "Paiement en ligne", "Espace client"), rows(top(a).getView().findViewById(R.id.list)));
        a.onBackPressed();
        idle();

        // The heart is the first view of the menu bar; on the FACTURATION screen it marks number
        // 102, and its selected state follows the favourite.
        View heart = ((LinearLayout) a.findViewById(R.id.menu)).getChildAt(0);
        tap(heart);
        assertTrue(heart.isSelected());
        assertTrue(Favorite.isFavorite(VMHNumber.getNumber(102)));

        ListView menu = contactMenu(a);
        assertEquals(Arrays.asList("VIA FACEBOOK", "VIA TWITTER", "PAR EMAIL", "APPELER"), rows(menu));
        tapRow(menu, "APPELER");
        assertTrue(top(a) instanceof CallFragment);
        a.onBackPressed();
        idle();

        // A second tap removes the favourite, so the home page's favourites table is empty after
        // going back.
        tap(((LinearLayout) a.findViewById(R.id.menu)).getChildAt(0));
        assertFalse(Favorite.isFavorite(VMHNumber.getNumber(102)));
        a.onBackPressed();
        idle();
        assertEquals(0, ((android.widget.TableLayout) page(a, 1).findViewById(R.id.favorites)).getChildCount());
    }

    @Test
    public void contactMenuOffersWhatTheNumberHas() throws Exception {
        MainActivity a = start();
        // Each case pairs a number id with its expected rows joined by |, split on an escaped pipe
        // since split takes a regex.
        for (Object[] c : new Object[][]{{202, "APPELER"}, {301, "VIA FACEBOOK|APPELER"}, {104, "VIA TWITTER|ÊTRE APPELÉ DÈS QUE POSSIBLE|APPELER"}}) {
            open(a, NumberFragment.newInstance((Integer) c[0]));
            assertEquals(Arrays.asList(((String) c[1]).split("\\|")), rows(contactMenu(a)));
        }
        // A number without FAQ hides the questions' header.
        open(a, NumberFragment.newInstance(202));
        assertEquals(View.GONE, top(a).getView().findViewById(R.id.header).getVisibility());
    }

    @Test
    public void zenEntriesFollowTheServicesTheServerHasOpen() throws Exception {
        MainActivity a = start();
        open(a, NumberFragment.newInstance(103));
        ListView menu = contactMenu(a);
        // Number 103 has both Zen services open, listed before the plain call.
        assertEquals(Arrays.asList("CHOISIR SON CRÉNEAU DE RAPPEL", "ÊTRE APPELÉ DÈS QUE POSSIBLE", "APPELER"), rows(menu));
        tapRow(menu, "ÊTRE APPELÉ DÈS QUE POSSIBLE");
        assertTrue(top(a) instanceof CallZenFragment);

        // Other customers take every appointment slot: the timeslot service is left out.
        for (String[] slot : new String[][]{{"31", "1"}, {"32", "2"}, {"32", "2"}}) {
            // Booking dates are counted from today and formatted in Locale.US as yyyy-MM-dd, for
            // one day and two days ahead.
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, Integer.parseInt(slot[1]));
            server("POST", "zen/appointments", "number=103&zen_workflow_id=wf-103-rdv&timeslot=" + slot[0]
                    + "&timeslot_date=" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()));
        }
        // Reopening the screen asks the server again, which now reports the timeslot service
        // closed.
        open(a, NumberFragment.newInstance(103));
        assertEquals(Arrays.asList("ÊTRE APPELÉ DÈS QUE POSSIBLE", "APPELER"), rows(contactMenu(a)));

        // Server out of reach: no Zen entry at all.
        StubServers.stop();
        open(a, NumberFragment.newInstance(103));
        assertEquals(Collections.singletonList("APPELER"), rows(contactMenu(a)));
    }

    @Test
    public void zenServicesStillLoadingWhenAnotherScreenOpensLoadOnTheWayBack() throws Exception {
        MainActivity a = start();
        FragmentManager fm = a.getSupportFragmentManager();
        top(a).openFragment(NumberFragment.newInstance(103));
        // Running the transaction at once puts the number's screen up, so the replace that follows
        // comes before idle lets the services response be handled.
        fm.executePendingTransactions();
        // The next screen replaces the number's view before the services can arrive.
        fm.beginTransaction().replace(R.id.content, ListNodeFragment.newInstance(1001), "child2").addToBackStack("child2").commit();
        fm.executePendingTransactions();
        // Going back rebuilds the number's view, which then shows the services that arrived
        // meanwhile.
        a.onBackPressed();
        idle();
        assertEquals(Arrays.asList("CHOISIR SON CRÉNEAU DE RAPPEL", "ÊTRE APPELÉ DÈS QUE POSSIBLE", "APPELER"), rows(contactMenu(a)));
    }
}
