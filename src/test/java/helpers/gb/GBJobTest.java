/*
 * Exercises the GB contract and document helpers against the node stub server that StubServers
 * starts before each test, plus rule checks on GBContract and GBDocuments that need no server.
 * Each test starts from a reseeded server, a logged-off GBHTTP and an empty GBUtils.INST.contracts
 * list, so server tests call configure() first to log in and load the seeded contracts.
 * Asynchronous results are observed with StubServers.await, which idles the Robolectric main
 * looper and polls a condition for up to 10 s. Dialogs are found through ShadowAlertDialog. The
 * last test swaps the stub for an in-process HttpServer on the same port to inspect raw requests.
 */
package helpers.gb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import helpers.Utils;
import helpers.gb.GBHTTP.GBMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.StubServers;
import vmh.Screens;
import vmh.models.FileItem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Contracts and documents (helpers.gb) against the contract stand-in, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class GBJobTest {

    /**
     * Rebuilt for every test; it is the context for dialogs and the activity whose started intents
     * the document tests read back through shadowOf.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // start() stops any running process first, so every test sees the seeded data and none of
        // an earlier test's changes.
        StubServers.start();
        // Static login state and the shared contract list would otherwise carry over into the next
        // test, and size checks such as the expected count of 2 would then fail.
        GBHTTP.logOff();
        GBUtils.INST.contracts.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs once per class; between tests the next start() already stops the previous process.
     */
    @AfterClass
    public static void tearDown() {
        StubServers.stop();
    }

    /**
     * Blocks until configure's completion callback has fired, so callers can read
     * GBUtils.INST.contracts right away.
     */
    private void configure() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        GBUtils.INST.configure(activity, () -> done.set(true), null);
        StubServers.await(done::get);
    }

    /**
     * Linear search by the "name" field that returns the first match, or null when no contract has
     * that name.
     */
    private static GBContract contract(String name) {
        for (GBContract c : GBUtils.INST.contracts)
            if (c.optString("name").equals(name)) return c;
        return null;
    }

    /**
     * ProgressDialog extends AlertDialog, so a spinner shown during a request would match too; it
     * is excluded so that the test gets the result or input dialog.
     */
    private static AlertDialog awaitDialog() throws Exception {
        StubServers.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Asks the stub server, through Screens.server with GET, for what it recorded under
     * greenbureau-data, and parses the reply as a JSON array.
     */
    private static JSONArray vmhTracking() throws Exception {
        return new JSONArray(Screens.server("GET", "greenbureau-data", null));
    }

    @Test
    public void configureRegistersLogsInSavesAndTracksNewContracts() throws Exception {
        configure();

        // The seed holds two contracts: the health one loads cleanly, and the electricity one
        // carries the SupplierUserError message. The saved setting keeps the health contract
        // first.
        assertTrue(GBHTTP.isLogged());
        assertEquals(2, GBUtils.INST.contracts.size());
        GBContract health = contract("Complémentaire santé"), power = contract("Electricité");
        JSONArray saved = new JSONArray(Utils.getSetting("GBContracts"));
        assertEquals(health.getId(), saved.getJSONObject(0).getString("identifier"));
        assertEquals("Identifiants incorrects !", power.getErrorMsg());
        assertFalse(health.isFetching());

        // Tracking is sent after configure returns, so the test waits for one record per contract.
        // Each record must be a ContractCreated PUT with the app's referrer and the id of a loaded
        // contract.
        StubServers.await(() -> vmhTracking().length() == 2);
        JSONArray tracked = vmhTracking();
        for (int i = 0; i < 2; i++) {
            JSONObject t = tracked.getJSONObject(i);
            assertEquals("PUT", t.getString("method"));
            assertEquals("ContractCreated", t.getString("status"));
            assertEquals(Utils.constants.getGBReferrer(), t.getString("supplier"));
            assertNotNull(contractById(t.getString("contract")));
        }
    }

    /**
     * Same search as contract(), but by getId(); returns null once a contract is gone, which the
     * delete test relies on.
     */
    private static GBContract contractById(String id) {
        for (GBContract c : GBUtils.INST.contracts)
            if (c.getId().equals(id)) return c;
        return null;
    }

    @Test
    public void renameTakesTheNameTheServerKept() throws Exception {
        configure();
        GBContract c = contract("Complémentaire santé");
        AtomicBoolean done = new AtomicBoolean();
        c.rename(activity, () -> done.set(true), null);
        AlertDialog dialog = awaitDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Ma mutuelle");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubServers.await(done::get);

        assertEquals("Ma mutuelle", c.getName());
        assertTrue(Utils.getSetting("GBContracts").contains("Ma mutuelle"));
    }

    @Test
    public void deleteRemovesTheContractAfterConfirmation() throws Exception {
        configure();
        String id = contract("Electricité").getId();
        AtomicBoolean done = new AtomicBoolean();
        contract("Electricité").delete(activity, () -> done.set(true), null);
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubServers.await(done::get);

        assertNull(contractById(id));
        assertEquals(1, GBUtils.INST.contracts.size());
    }

    @Test
    public void rescrapeFetchesThenRefetchesUntilTheFinalStatus() throws Exception {
        configure();
        GBContract c = contract("Complémentaire santé");
        AtomicBoolean done = new AtomicBoolean();
        c.rescrape(activity, () -> done.set(true), null);
        StubServers.await(done::get);
        assertTrue(c.isFetching());   // Fetching, or UserOK once the refresh timer has read it

        // GBUtils.subscribe refetches fetching contracts every 3 s.
        StubServers.await(() -> "DataOK".equals(c.optString("status")));
        // The refreshed seeded contract holds 3 operations.
        assertEquals(3, c.optJSONArray("operations").length());
    }

    @Test
    public void unsignedRequestIsRefusedAndReported() throws Exception {
        configure();
        GBHTTP.logOff();
        contract("Complémentaire santé").rescrape(activity, null, null);
        assertEquals("Le contrat n'a pas pu être actualisé !", shadowOf(awaitDialog()).getMessage().toString());
    }

    @Test
    public void markAllAsReadMarksUnreadOperationsOnTheServer() throws Exception {
        configure();
        GBContract c = contract("Complémentaire santé");
        c.markAllAsRead();
        StubServers.await(() -> {
            JSONArray ops = c.optJSONArray("operations");
            for (int i = 0; i < ops.length(); i++)
                if (!ops.getJSONObject(i).getBoolean("read")) return false;
            return true;
        });
    }

    @Test
    public void downloadedDocumentOpensInAViewerOrThePdfHandler() throws Exception {
        configure();
        JSONArray docs = contract("Complémentaire santé").optJSONArray("documents");
        JSONObject text = docs.getJSONObject(1), pdf = docs.getJSONObject(0);

        GBDocuments.downloadFile(activity, text, null);
        StubServers.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        File file = GBDocuments.getFile(text);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(Uri.fromFile(file), view.getData());
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("Carte de tiers payant"));

        AtomicBoolean pdfShown = new AtomicBoolean();
        GBDocuments.downloadFile(activity, pdf, () -> pdfShown.set(true));
        StubServers.await(pdfShown::get);
        assertTrue(new String(Files.readAllBytes(GBDocuments.getFile(pdf).toPath())).startsWith("%PDF"));
        // The text document's intent was already taken by getNextStartedActivity, so null here
        // shows the PDF download started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void contractRules() throws Exception {
        assertEquals("Identifiants incorrects !", new GBContract(new JSONObject("{status:'SupplierUserError'}")).getErrorMsg());
        assertEquals("Votre contrat est actuellement bloqué !", new GBContract(new JSONObject("{status:'LockedError'}")).getErrorMsg());
        assertEquals("Compte clos", new GBContract(new JSONObject("{status:'CustomError',custom_error_msg:'Compte clos'}")).getErrorMsg());
        String generic = "Nous rencontrons une erreur sur la récupération de vos opérations.";
        assertEquals(generic, new GBContract(new JSONObject("{status:'CustomError'}")).getErrorMsg());
        assertEquals(generic, new GBContract(new JSONObject("{status:'DataOK'}")).getErrorMsg());

        // Fetching needs one of these three statuses and a non-empty account_uuid; an empty or
        // missing uuid gives false even with Fetching.
        for (String s : new String[]{"Empty", "Fetching", "ScrapUserOK"})
            assertTrue(s, new GBContract(new JSONObject().put("account_uuid", "u").put("status", s)).isFetching());
        assertFalse(new GBContract(new JSONObject("{account_uuid:'u',status:'DataOK'}")).isFetching());
        assertFalse(new GBContract(new JSONObject("{account_uuid:'',status:'Fetching'}")).isFetching());
        assertFalse(new GBContract(new JSONObject("{status:'Fetching'}")).isFetching());

        // This package is the health-insurer build: income means a health contract.
        assertTrue(new GBContract(new JSONObject("{service_name:'health',operations:[{kind:'expense'}]}")).isIncome());
        // An energy contract with no operations is not income.
        assertFalse(new GBContract(new JSONObject("{service_name:'energy'}")).isIncome());

        // Name order: a non-empty custom_name, else name, else the default "Contrat"; an empty
        // custom_name counts as absent.
        assertEquals("Mine", new GBContract(new JSONObject("{custom_name:'Mine',name:'N'}")).getName());
        assertEquals("N", new GBContract(new JSONObject("{custom_name:'',name:'N'}")).getName());
        assertEquals("Contrat", new GBContract(new JSONObject()).getName());
    }

    @Test
    public void documentFileStaysInTheCacheAndAMissingOneIsReported() throws Exception {
        File file = GBDocuments.getFile(new JSONObject("{id:'7',name:'a.pdf'}"));
        assertEquals(new File(Utils.app.getExternalCacheDir(), "7_a.pdf"), file);
        assertNull(GBDocuments.getFile(new JSONObject("{id:'7',name:'/../../x'}")));

        // Nothing was downloaded for id 8, so openFile reports the missing file.
        GBDocuments.openFile(activity, new JSONObject("{id:'8',name:'none.txt',file:{type:'text/plain'}}"), null);
        assertEquals("Le fichier souhaité est introuvable !", shadowOf(awaitDialog()).getMessage().toString());
    }

    @Test
    public void documentThatNoAppOpensIsReported() throws Exception {
        JSONObject doc = new JSONObject("{id:'9',name:'a.xyz',file:{type:'application/x-none'}}");
        // Writing the file first skips the missing-file branch, so the dialog can only come from
        // the failed launch.
        Files.write(GBDocuments.getFile(doc).toPath(), "x".getBytes());
        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // handles the intent, as a device without a viewer for application/x-none would.
        shadowOf(activity.getApplication()).checkActivities(true);
        GBDocuments.openFile(activity, doc, null);
        assertEquals("Aucune application ne permet d'ouvrir ce fichier !", shadowOf(awaitDialog()).getMessage().toString());
    }

    @Test
    public void requestIsMultipartInKeyOrderWithSignatureHeadersAndFilesLast() throws Exception {
        StubServers.stop();
        AtomicReference<String> body = new AtomicReference<>(), type = new AtomicReference<>();
        HashMap<String, String> headers = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", StubServers.PORT), 0);
        server.createContext("/gb/", ex -> {
            body.set(new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"));
            type.set(ex.getRequestHeaders().getFirst("Content-Type"));
            for (String h : new String[]{"Gb-Identifier", "Gb-Timestamp", "Gb-Hash"})
                if (ex.getRequestHeaders().containsKey(h)) headers.put(h, ex.getRequestHeaders().getFirst(h));
            // The length 2 matches the two bytes of "{}" written next.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        server.start();
        try {
            File f = new File(activity.getCacheDir(), "r.txt");
            try (FileOutputStream out = new FileOutputStream(f)) { out.write("DATA".getBytes()); }
            HashMap<String, FileItem> files = new HashMap<>();
            files.put("doc", new FileItem(new Intent().setData(Uri.fromFile(f))));

            // With a token set, requests carry the three signature headers checked below.
            GBHTTP.setToken("00ff");
            // The expected body shows the rules. Fields go out in key order a, b, c whatever the
            // insertion order. The JSON array under "a" becomes one part per element. The empty
            // value of "c" is sent as the text null. File parts come after all fields.
            assertTrue(GBHTTP.uploadFiles(GBMethod.PUT, "user-contracts/u", Utils.map("b", "2", "a", "[\"x\",\"y\"]", "c", ""), files));

            // The header's boundary is this string without its first two dashes; body delimiters
            // use it whole, and the closing one adds "--".
            String b = "-----------------------------------------------rtbdt62h4d6bhte6rt4";
            assertEquals("multipart/form-data; boundary=" + b.substring(2), type.get());
            String part = b + "\r\nContent-Disposition: form-data; name=\"";
            assertEquals(part + "a\"\r\n\r\nx\r\n" + part + "a\"\r\n\r\ny\r\n" + part + "b\"\r\n\r\n2\r\n"
                    + part + "c\"\r\n\r\nnull\r\n" + part + "doc\"; filename=\"r.txt\"\r\nContent-Type: "
                    + files.get("doc").getFileType() + "\r\n\r\nDATA\r\n" + b + "--", body.get());
            assertEquals(GBUtils.getId(), headers.get("Gb-Identifier"));
            // Gb-Timestamp is in seconds and must be within 60 s of the test's clock.
            assertTrue(Math.abs(Long.parseLong(headers.get("Gb-Timestamp")) - System.currentTimeMillis() / 1000) < 60);
            assertTrue(headers.containsKey("Gb-Hash"));

            // Logged off, a GET with no parameters is form-urlencoded with an empty body and no
            // signature headers.
            GBHTTP.logOff();
            headers.clear();
            assertTrue(GBHTTP.requestSuccess(GBMethod.GET, "user-contracts", null));
            assertEquals("application/x-www-form-urlencoded", type.get());
            assertEquals("", body.get());
            assertTrue(headers.isEmpty());
        } finally {
            // Stopped in finally so the port is free for the next test's StubServers.start even
            // when an assertion fails.
            server.stop(0);
        }
    }
}
