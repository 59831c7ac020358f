/*
 * Exercises Zen call-back requests on numbers against StubServers: choosing voice-menu (SVI)
 * options, filling the form's DTMF fields or picking a timeslot, and the success and failure
 * alerts. The servers restart before each test, which the tests that stop them or hold their port
 * rely on. The helpers collect a form's EditTexts in view-tree order, format a date relative to
 * today, and walk from number 103's contact menu through its caller screen to the appointment
 * form.
 */
package vmh.fragment.zen;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.API;
import helpers.Utils;

import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.StubServers;
import vmh.MainActivity;
import vmh.fragment.numbers.NumberFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vmh.Screens.*;

/** Zen call-backs: services of a number, SVI choices, the form with DTMF fields or timeslots, and the answers. */
@RunWith(RobolectricTestRunner.class)
public class ZenJobTest {

    @Before
    public void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    /**
     * Pre-order depth-first walk, so EditTexts are appended in the order they appear in the tree
     * and index 0 is the first field. An EditText's own children are not searched, and other views
     * that are not groups add nothing.
     */
    static List<EditText> edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Today shifted by the given number of days, as yyyy-MM-dd in a US locale; day(1) is tomorrow,
     * the date the timeslots are matched against.
     */
    static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** 103's appointment form, reached through its caller screen. */
    static View appointmentForm(MainActivity a) throws Exception {
        open(a, NumberFragment.newInstance(103));
        tapRow(contactMenu(a), "CHOISIR SON CRÉNEAU DE RAPPEL");
        View caller = top(a).getView();
        // On this path the caller screen's button reads "next", unlike the plain call-back button
        // checked later.
        assertEquals(a.getString(R.string.next), ((Button) caller.findViewById(R.id.valid)).getText().toString());
        ((EditText) caller.findViewById(R.id.edit)).setText("0612345678");
        tap(caller.findViewById(R.id.valid));
        assertTrue(top(a) instanceof ZenFormFragment);
        return top(a).getView();
    }

    @Test
    public void callBackThroughTheVoiceMenuWithItsFields() throws Exception {
        // The caller number is stored beforehand, so the form's first field comes pre-filled with
        // it.
        Utils.setSetting("caller", "0612345678");
        MainActivity a = start();
        // The call-back reached from this page is for number 104, which is checked after sending.
        tap(page(a, 1), "REMBOURSEMENTS");
        tapRow(contactMenu(a), "ÊTRE APPELÉ DÈS QUE POSSIBLE");
        ListView choices = top(a).getView().findViewById(R.id.list);
        assertEquals(a.getString(R.string.zentitle1), ((TextView) top(a).getView().findViewById(R.id.zentitle)).getText().toString());
        assertEquals(Arrays.asList("Suivi d'un remboursement", "Adhésion"), rows(choices));
        // performItemClick takes a position and an id; item 0 opens the next SVI level, and idle()
        // lets the new list show before it is read again.
        choices.performItemClick(null, 0, 0);
        idle();
        choices = top(a).getView().findViewById(R.id.list);
        assertEquals(Arrays.asList("Soins courants", "Hospitalisation"), rows(choices));
        choices.performItemClick(null, 1, 1);
        idle();

        // The caller's number (remembered), then the member number asked by "Suivi d'un remboursement".
        View form = top(a).getView();
        List<EditText> fields = edits(form, new ArrayList<>());
        assertEquals(2, fields.size());
        assertEquals("0612345678", fields.get(0).getText().toString());
        // Four digits fail the member-number check with a general alert; eight digits are
        // accepted.
        fields.get(1).setText("1234");
        tap(form, a.getString(R.string.zenform_send));
        assertEquals("Veuillez vérifier votre saisie dans les champs.", alert());
        fields.get(1).setText("12345678");
        tap(form, a.getString(R.string.zenform_send));
        awaitAlert(a.getString(R.string.zen_success_init) + a.getString(R.string.zen_success_jaune));
        // The new call-back is the first timeline event, of type 5, on number 104.
        JSONObject event = API.timeline().getJSONArray("timeline").getJSONObject(0);
        assertEquals(5, event.getInt("event_type"));
        assertEquals(104, event.getInt("number"));

        // OK goes back to the number's screen.
        alertButton("OK");
        assertTrue(top(a) instanceof NumberFragment);
        assertEquals(104, top(a).getArguments().getInt("number_id"));
    }

    @Test
    public void appointmentAtATimeslotThenASecondCallBackIsRefused() throws Exception {
        MainActivity a = start();
        open(a, NumberFragment.newInstance(103));
        tapRow(contactMenu(a), "CHOISIR SON CRÉNEAU DE RAPPEL");
        View caller = top(a).getView();
        ((EditText) caller.findViewById(R.id.edit)).setText("612345678");
        tap(caller.findViewById(R.id.valid));
        assertEquals(a.getString(R.string.dtmffield1_error), ((EditText) caller.findViewById(R.id.edit)).getError().toString());
        a.onBackPressed();
        idle();

        View form = appointmentForm(a);
        assertNotNull(text(form, a.getString(R.string.zen_orange_header)));
        // Picking a slot asks for confirmation naming the caller's number and the hours; VALIDER
        // sends the appointment, which then shows in the timeline for tomorrow at 10:00:00.
        tap(form, "10h00 - 11h00");
        assertTrue(alert().startsWith("Vous souhaitez être rappelé au 0612345678 le "));
        assertTrue(alert().endsWith(" entre 10h00 et 11h00"));
        alertButton("VALIDER");
        awaitAlert(a.getString(R.string.zen_success_init) + "Nous vous rappellerons le ");
        assertTrue(API.timeline().toString().contains(day(1) + " 10:00:00"));
        alertButton("OK");
        // Dismissing the success alert starts a dial intent for the number's line.
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals("tel:0970200103", dial.getDataString());

        // A call-back on 103 while the appointment is pending.
        open(a, NumberFragment.newInstance(103));
        tapRow(contactMenu(a), "ÊTRE APPELÉ DÈS QUE POSSIBLE");
        // While the appointment is pending, the plain call-back button is shown and the request
        // ends in the zenfail3 alert.
        assertEquals(a.getString(R.string.zenbutton), ((Button) top(a).getView().findViewById(R.id.valid)).getText().toString());
        tap(top(a).getView().findViewById(R.id.valid));
        awaitAlert(a.getString(R.string.zenfail3text));
    }

    @Test
    public void slotTakenMeanwhileOrServerDownAlert() throws Exception {
        MainActivity a = start();
        View form = appointmentForm(a);
        // Books the 10h00 slot on the server first, so the app's own request for the same slot
        // ends in the zenfail4 alert.
        server("POST", "zen/appointments", "number=103&zen_workflow_id=wf-103-rdv&timeslot=31&timeslot_date=" + day(1));
        tap(form, "10h00 - 11h00");
        alertButton("VALIDER");
        awaitAlert(a.getString(R.string.zenfail4text));

        // With the servers down, another slot gets the connection-failure alert instead.
        StubServers.stop();
        tap(form, "14h00 - 15h00");
        alertButton("VALIDER");
        awaitAlert(a.getString(R.string.zenfail2text));
    }

    @Test
    public void leavingTheFormWhileTheCallBackIsSentCrashesNothing() throws Exception {
        MainActivity a = start();
        View form = appointmentForm(a);
        // A one-element array lets the lambda keep any exception uncaught on any thread; the
        // previous handler is put back in finally.
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        StubServers.stop();
        // A bare ServerSocket on the stub port takes the request but never answers, holding the
        // call in flight; the 10-second timeout keeps accept() from blocking forever.
        try (ServerSocket silent = new ServerSocket(StubServers.PORT)) {
            silent.setSoTimeout(10000);
            tap(form, "10h00 - 11h00");
            alertButton("VALIDER");
            Socket request = silent.accept(); // the server has the request and does not answer yet
            // Leaving the screen while the reply is pending, then closing both sockets, makes the
            // request fail after its form is gone; the one-second sleep gives background work time
            // to throw if it would.
            a.onBackPressed();
            idle();
            silent.close();
            request.close();
            Thread.sleep(1000);
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
