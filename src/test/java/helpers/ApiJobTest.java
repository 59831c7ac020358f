/*
 * Robolectric tests run the API and VMHHTTP calls against stub servers started once for the class
 * and stopped after it. Calls that return nothing, such as sendEvent and sync, are checked by
 * handing a condition to StubServers.await, and most Zen checks read the server's timeline through
 * latestEvent.
 */
package helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.StubServers;
import vmh.Screens;
import vmh.models.FileItem;
import vmh.models.UpdateTime;
import vmh.models.VMHNumber;

import static org.junit.Assert.*;

/** The rules the VMH client rests on: errors by status, Zen result codes, sync times, forms. */
@RunWith(RobolectricTestRunner.class)
public class ApiJobTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    private static JSONObject latestEvent() throws Exception {
        // Takes the first timeline entry, which the tests treat as the event just recorded.
        return API.timeline().getJSONArray("timeline").getJSONObject(0);
    }

    @Test
    public void statusOf300OrMoreThrowsVMHException() throws Exception {
        try {
            VMHHTTP.requestObject("GET", "no/such/route", null, null);
            fail();
        } catch (VMHException e) {
            // getConnection throws VMHException for any status of 300 or more, here the 404 of an
            // unknown route.
            assertEquals(404, e.status);
        }
        // numberInfos catches that exception through get and returns null, while a known number
        // returns its object.
        assertNull(API.numberInfos(999));
        assertEquals(2, API.numberInfos(302).getInt("attente"));
    }

    @Test
    public void zenCallCodesAndTimeline() throws Exception {
        API.sendEvent("dial", 101);
        // sendEvent returns before its request is sent, so the test waits for the event to show
        // up.
        StubServers.await(() -> latestEvent().getInt("event_type") == 2 && latestEvent().getInt("number") == 101);

        HashMap<String, String> call = Utils.map("code", "rappel", "workflow_id", "wf-103-rappel", "number", "103", "caller", "0612345678");
        assertEquals(0, API.zenCall(call, false));
        JSONObject callBack = latestEvent();
        assertEquals(5, callBack.getInt("event_type"));
        assertEquals("pending", API.getZenRequest(callBack.getInt("request")).getString("request_status"));
        // Repeating the call while the first request is pending gives -2.
        assertEquals(-2, API.zenCall(call, false));
        assertEquals(-1, API.zenCall(Utils.map("code", "none", "number", "101"), false));

        JSONObject slot = API.numberServices(201, "rdv-pro").getJSONObject(0).getJSONArray("timeslots").getJSONObject(0);
        HashMap<String, String> appoint = Utils.map("zen_workflow_id", "wf-201-rdv", "number", "201",
                "timeslot", slot.getString("timeslot_id"), "timeslot_date", "2000-01-01");
        // A timeslot date that does not match the slot gives -3; with the slot's own date the same
        // payload gives 0.
        assertEquals(-3, API.zenCall(appoint, true));
        appoint.put("timeslot_date", slot.getString("date"));
        assertEquals(0, API.zenCall(appoint, true));
        String scheduled = latestEvent().getString("scheduled_request");
        assertTrue(latestEvent().isNull("request"));
        assertTrue(API.cancelZenCall(scheduled));
        assertEquals("cancelled", latestEvent().getString("scheduled_request_status"));
        // The second cancel fails on the server; cancelZenCall catches the thrown VMHException and
        // returns false.
        assertFalse(API.cancelZenCall(scheduled));
    }

    @Test
    public void syncAsksForRowsSinceItsTimeAndStoresTheServersTime() throws Exception {
        // The first sync (App start) wrote the new number; the quick numbers come last.
        StubServers.await(() -> Utils.app.getSharedPreferences("quick_numbers", Context.MODE_PRIVATE).contains("par"));
        assertNotNull(VMHNumber.getNumber(203));
        // Deleting the row locally shows whether sync writes it back.
        Utils.vmhDB.getWritableDatabase().execSQL("DELETE FROM number WHERE number_id=?", new Object[]{203});
        Calendar later = Calendar.getInstance();
        later.add(Calendar.YEAR, 50);
        // A stored time 50 years ahead makes sync ask for rows since then, so 203 is not sent
        // again.
        UpdateTime.updateTime(later);

        API.sync(new String[]{"number"});

        // The stored time going back before that later time shows the server's update_time
        // replaced it, even though it is earlier.
        StubServers.await(() -> UpdateTime.getUpdateTime().before(later));
        assertNull(VMHNumber.getNumber(203));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sendFormPostsFieldsAndFileParts() throws Exception {
        File file = new File(Utils.app.getCacheDir(), "releve.txt");
        Files.write(file.toPath(), "index 4521".getBytes("UTF-8"));
        // A raw list lets FileItem objects sit in a map typed for Uri lists, which sendForm passes
        // on through its raw cast.
        ArrayList list = new ArrayList();
        list.add(new FileItem(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))));
        HashMap<String, ArrayList<Uri>> files = new HashMap<>();
        files.put("pieces-jointes", list);

        assertNotNull(API.sendForm(null, Utils.map("nodes", "[1009]", "message", "Relevé joint"), files));

        // The forms the stub server stored are read back; the last one is the form just sent.
        JSONArray forms = new JSONArray(Screens.server("GET", "forms", null));
        JSONObject form = forms.getJSONObject(forms.length() - 1);
        assertEquals("Relevé joint", form.getJSONObject("fields").getString("message"));
        JSONObject part = form.getJSONArray("files").getJSONObject(0);
        assertEquals("pieces-jointes", part.getString("field"));
        assertEquals("releve.txt", part.getString("filename"));
        // The file part's bytes come back as Base64, decoded here with flag 0 (DEFAULT).
        assertEquals("index 4521", new String(android.util.Base64.decode(part.getString("data"), 0), "UTF-8"));
    }
}
