/*
 * Robolectric tests of MainActivity's all-numbers list, which is built from the quick numbers the
 * start-up sync caches per segment in the "quick_numbers" preferences. Each test waits for that
 * cache, opens the list with allNumbers(null) and reads rows by rendering them through the
 * adapter. Typing in the search field filters the rows, a tapped row starts the dialer, and
 * clearing the search rebuilds the list from what is cached.
 */
package vmh.fragment.numbers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.StubServers;
import vmh.MainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** All numbers by segment from the synced quick numbers, search, tap to dial. */
@RunWith(RobolectricTestRunner.class)
public class AllNumbersJobTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    /**
     * Renders the row at position through the adapter and reads the TextView with the given id. A
     * row without that view throws.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void quickNumbersBySegmentSearchAndTapToDial() throws Exception {
        // Waits until the "ent" segment is cached before the list is opened.
        StubServers.await(() -> Utils.app.getSharedPreferences("quick_numbers", Context.MODE_PRIVATE).contains("ent"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.allNumbers(null);
        // idle() runs the work posted while the list is being filled.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = main.findViewById(R.id.list);
        // Three headers over 5 + 3 + 2 numbers.
        assertEquals(13, list.getAdapter().getCount());
        // The headers sit at index 0, at 6 (after 1 + 5 rows) and at 10 (after 6 + 1 + 3), each
        // followed by its segment's numbers.
        assertEquals("PARTICULIER", text(list, 0, R.id.name));
        assertEquals("Dépannage", text(list, 1, R.id.business));
        assertEquals("PROFESSIONNEL", text(list, 6, R.id.name));
        assertEquals("ENTREPRISE", text(list, 10, R.id.name));

        ((EditText) main.findViewById(R.id.search)).setText("ASSURANCE");
        // "ASSURANCE" leaves one match, and its segment header is kept above it, giving two rows.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("PROFESSIONNEL", text(list, 0, R.id.name));
        assertEquals("Banque Horizon Pro", text(list, 1, R.id.name));

        // Tapping position 1 starts ACTION_DIAL, and the number keeps its spaces in the tel URI's
        // scheme-specific part.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("09 70 50 02 03", dial.getData().getSchemeSpecificPart());

        // Cancelling the search brings all 13 rows back.
        main.findViewById(R.id.search_cancel).performClick();
        assertEquals(13, list.getAdapter().getCount());
    }

    @Test
    public void clearingTheSearchShowsOnlyTheSegmentsCached() throws Exception {
        SharedPreferences quick = Utils.app.getSharedPreferences("quick_numbers", Context.MODE_PRIVATE);
        StubServers.await(() -> quick.contains("ent"));
        // Without "par", the list holds the professional header with 3 numbers, then the
        // enterprise header with 2: 7 rows, with ENTREPRISE at index 4.
        quick.edit().remove("par").commit();
        // Not resumed, so no new sync writes the segment back.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().get();
        main.allNumbers(null);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = main.findViewById(R.id.list);
        EditText search = main.findViewById(R.id.search);
        // Typing and then clearing makes the list rebuild from the cache, which no longer has the
        // removed segment.
        search.setText("ASSURANCE");
        search.setText("");
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("ENTREPRISE", text(list, 4, R.id.name));
    }
}
