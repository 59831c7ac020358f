/*
 * Drives the app through Robolectric against the local servers of StubServers to check FAQ screens
 * and the contact form from end to end. Static helpers find a form field by name on the top
 * ListNodeFragment, type into it or read what it shows, pull the HTML of a node's card, write
 * sized files into the cache and push them through the attachments screen's picker. Each test
 * starts from Screens.start and taps through the screens. It then reads what the servers recorded
 * (events, forms, files) to see what the app actually sent. The servers start before each test and
 * stop once after the class.
 */
package vmh.fragment.numbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import testsupport.StubServers;
import vmh.MainActivity;
import vmh.helpers.formFields.FormField;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vmh.Screens.*;

/** FAQ nodes and their actions, and the contact form (every widget, validation, attachments, sending). */
@RunWith(RobolectricTestRunner.class)
public class FaqFormJobTest {

    @Before
    public void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    /**
     * Searches only the fields of the screen on top, which must be a ListNodeFragment or the cast
     * throws; an unknown name fails the test with an AssertionError rather than returning null.
     */
    static FormField field(MainActivity a, String name) {
        for (FormField f : ((ListNodeFragment) top(a)).getFields())
            if (f.getName().equals(name)) return f;
        throw new AssertionError("no field " + name);
    }

    /**
     * Only for text inputs: the content view is cast to EditText, so a choice or picker field
     * throws here.
     */
    static void type(MainActivity a, String name, String text) {
        ((EditText) field(a, name).getContent()).setText(text);
    }

    /**
     * Reads through TextView, which EditText extends, so it returns both typed text and the labels
     * that pickers and choice dialogs write into a field.
     */
    static String shown(MainActivity a, String name) {
        return ((TextView) field(a, name).getContent()).getText().toString();
    }

    /**
     * Returns the HTML last passed to loadDataWithBaseURL of the first WebView among the
     * container's children, or null when the screen has none.
     */
    static String html(View screen) {
        ViewGroup list = screen.findViewById(R.id.container);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof WebView) return shadowOf((WebView) list.getChildAt(i)).getLastLoadDataWithBaseURL().data;
        return null;
    }

    /**
     * Writes size zero bytes, replacing any earlier file of that name; only the length matters to
     * the attachment size checks.
     */
    static File file(MainActivity a, String name, int size) throws Exception {
        File f = new File(a.getCacheDir(), name);
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    /** Adds a file on the attachments screen: its "Ajouter" tile, then the file the picker returns. */
    static void attach(MainActivity a, File file) {
        GridView grid = top(a).getView().findViewById(R.id.grid);
        // The add tile is the last item of the grid, so its position is count - 1 whatever number
        // of files is already kept.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        // Taking the started activity consumes it, so each call reads the picker it opened itself;
        // the file is handed over even if it was never written.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Lets the app handle the returned Uri on the main looper before the caller checks the
        // grid or an alert.
        idle();
    }

    static JSONObject lastForm() throws Exception {
        JSONArray forms = recorded("forms");
        // The newest form is the last one recorded; null instead of an exception when nothing was
        // sent.
        return forms.length() == 0 ? null : forms.getJSONObject(forms.length() - 1);
    }

    @Test
    public void faqNodeShowsItsCardChildrenActionsAndSubForms() throws Exception {
        MainActivity a = start();
        tap(page(a, 1), "FACTURATION");
        tapRow(top(a).getView().findViewById(R.id.list), "Comment lire ma facture ?");
        View node = top(a).getView();
        // The card reaches the WebView as a full HTML body, so markup from the node's content,
        // such as bold, is kept.
        assertTrue(html(node).contains("<body><p>Votre facture indique votre <b>consommation</b>"));
        // A link that no installed app opens leaves the card as it is.
        shadowOf(a.getApplication()).checkActivities(true);
        ViewGroup parts = node.findViewById(R.id.container);
        WebView card = null;
        for (int i = 0; i < parts.getChildCount(); i++) if (parts.getChildAt(i) instanceof WebView) card = (WebView) parts.getChildAt(i);
        assertTrue(shadowOf(card).getWebViewClient().shouldOverrideUrlLoading(card, "espace-client://factures"));
        // Activity checking is switched off again so the later call and email actions can start
        // their activities.
        shadowOf(a.getApplication()).checkActivities(false);
        assertNotNull(text(node, a.getString(R.string.astuce)));
        assertNotNull(text(node, a.getString(R.string.numberform_header)));
        assertNotNull(text(node, "Contester une facture"));

        tap(node, "Le détail de la consommation");
        // A child node keeps the question of the FAQ node it came from as its title.
        assertEquals("Comment lire ma facture ?", top(a).title);
        assertTrue(html(top(a).getView()).contains("deux relevés"));
        a.onBackPressed();
        idle();
        tap(node, "Appeler le service dépannage");
        tap(top(a).getView(), a.getString(R.string.number_call));
        assertTrue(top(a) instanceof CallFragment);
        // The call action goes through an intermediate screen whose call button opens CallFragment
        // for number 101; two backs then return to the node.
        assertEquals(101, top(a).getArguments().getInt("number_id"));
        a.onBackPressed();
        a.onBackPressed();
        idle();
        tap(node, "Écrire au service facturation");
        tap(top(a).getView(), a.getString(R.string.sendemail));
        // The mail intent comes wrapped in EXTRA_INTENT of the started activity, so it is
        // unwrapped before checking action and recipient.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("facturation@energie-plus.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Viewing the node, then its child, is reported as a faq event for 1001 and a faq2 event
        // for 1011; await polls until both are recorded.
        StubServers.await(() -> recorded("events").toString().contains("\"type\":\"faq\",\"id\":1001")
                && recorded("events").toString().contains("\"type\":\"faq2\",\"id\":1011"));
    }

    @Test
    public void contactFormWithEveryWidgetAndAFileReachesTheServer() throws Exception {
        // The stored caller number prefills the phone field before anything is typed.
        Utils.setSetting("caller", "0611223344");
        MainActivity a = start();
        tap(page(a, 1), "FACTURATION");
        tapRow(contactMenu(a), "PAR EMAIL");
        ((TextView) text(field(a, "civilite").getContent(), "Monsieur")).performClick();
        type(a, "nom", "Martin");
        type(a, "email", "l.martin@example.com");
        assertEquals("0611223344", shown(a, "n-de-telephone"));
        type(a, "code-client", "1234");
        tap(field(a, "date-naissance").getContent());
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero based, so MAY is 4; the field still shows 17/05/1980 and sends
        // 1980-05-17.
        date.updateDate(1980, Calendar.MAY, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tap(field(a, "heure-rappel").getContent());
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tap(field(a, "rendez-vous").getContent());
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, Calendar.JANUARY, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the appointment's date opens a time dialog, so the latest dialog is now a
        // TimePickerDialog.
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("17/05/1980", shown(a, "date-naissance"));
        assertEquals("02/01/2031 14:30", shown(a, "rendez-vous"));
        tap(field(a, "deja-client").getContent());
        tap(field(a, "contrat").getContent());
        // Item 1 is the second choice; the field shows its label Gaz while the form sends its
        // value gaz.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Gaz", shown(a, "contrat"));
        tap(field(a, "canaux").getContent());
        // Multiple choice keeps items 0 and 2, shown joined by a comma and sent as a JSON array of
        // values.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Courrier, SMS", shown(a, "canaux"));
        ((TextView) text(field(a, "sujets").getContent(), "Compteur")).performClick();

        // This choice moves on to node 1009, which holds the attachments and message; the sent
        // form lists both nodes passed through, [1007,1009].
        tap(top(a).getView(), "Autre demande");
        tap(field(a, "pieces-jointes").getContent());
        attach(a, file(a, "facture.pdf", 2048));
        tap(top(a).getView().findViewById(R.id.validate));
        assertEquals("1 fichier sélectionné", shown(a, "pieces-jointes"));
        type(a, "message", "Bonjour");
        tap(field(a, "envoyer").getContent());

        awaitAlert("Votre message a bien été envoyé.");
        JSONObject sent = lastForm();
        JSONObject f = sent.getJSONObject("fields");
        assertEquals("[1007,1009]", f.getString("nodes"));
        // Times are compared on their first 5 and 16 characters only, so whatever follows the
        // minutes in the server value is ignored.
        assertEquals("m|Martin|l.martin@example.com|0611223344|1234|1980-05-17|09:05|2031-01-02 14:30|1|gaz|[\"courrier\",\"sms\"]|[\"compteur\"]|Bonjour",
                String.join("|", f.getString("civilite"), f.getString("nom"), f.getString("email"), f.getString("n-de-telephone"),
                        f.getString("code-client"), f.getString("date-naissance"), f.getString("heure-rappel").substring(0, 5), f.getString("rendez-vous").substring(0, 16),
                        f.getString("deja-client"), f.getString("contrat"), f.getString("canaux"), f.getString("sujets"), f.getString("message")));
        JSONObject attached = sent.getJSONArray("files").getJSONObject(0);
        assertEquals("pieces-jointes|0facture.pdf|2048", attached.getString("field") + "|" + attached.getString("filename") + "|" + attached.getInt("size"));
        // A successful send keeps the typed email as the user's setting, and the app then goes
        // back to the home screen.
        assertEquals("l.martin@example.com", Utils.getSetting("email"));
        StubServers.await(() -> top(a) instanceof NumbersFragment);
    }

    @Test
    public void fieldsAreValidatedByWidgetBeforeAChoiceOrASending() throws Exception {
        MainActivity a = start();
        open(a, ListNodeFragment.newInstance(1007));
        // Empty required fields fail, while the optional ones pass empty.
        for (String name : new String[]{"civilite", "nom", "email", "contrat"}) assertFalse(name, field(a, name).isValid());
        for (String name : new String[]{"n-de-telephone", "code-client", "date-naissance", "heure-rappel", "deja-client", "canaux", "sujets"})
            assertTrue(name, field(a, name).isValid());
        // A partial client code fails even though an empty one passes, so it is cleared before
        // choosing.
        type(a, "code-client", "12");
        assertFalse(field(a, "code-client").isValid());
        type(a, "code-client", "");
        tap(top(a).getView(), "Réclamation");
        // With fields still invalid the choice is refused and the screen still shows node 1007.
        assertEquals(1007, ((ListNodeFragment) top(a)).getParent().getId());

        ((TextView) text(field(a, "civilite").getContent(), "Madame")).performClick();
        type(a, "nom", "Martin");
        type(a, "email", "l.martin@");
        assertFalse(field(a, "email").isValid());
        type(a, "email", "l.martin@example.com");
        tap(field(a, "contrat").getContent());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        tap(top(a).getView(), "Réclamation");
        // Once every field passes, the same choice opens node 1008.
        assertEquals(1008, ((ListNodeFragment) top(a)).getParent().getId());
        // A multi-line message passes even empty.
        assertTrue(field(a, "message").isValid());

        // The sub-form of a FAQ node lists every invalid field and sends nothing.
        open(a, ListNodeFragment.newInstance(1014, null, null, true));
        type(a, "numero-facture", "123");
        type(a, "email", "");
        tap(field(a, "envoyer").getContent());
        assertEquals("Veuillez vérifier votre saisie dans les champs suivants :\n- numero-facture\n- email\n", alert());
        // Gives a form sent despite the alert time to reach the server before checking that none
        // was recorded.
        Thread.sleep(200);
        assertNull(lastForm());
        type(a, "numero-facture", "F123456");
        type(a, "email", "l.martin@example.com");
        tap(field(a, "envoyer").getContent());
        StubServers.await(() -> lastForm() != null);
        // A sub-form opened on its own sends only its own node.
        assertEquals("[1014]", lastForm().getJSONObject("fields").getString("nodes"));
    }

    @Test
    public void aMainScreenRecreatedOverTheAttachmentsOpensOnTheHomePage() throws Exception {
        MainActivity a = start();
        open(a, ListNodeFragment.newInstance(1009));
        tap(field(a, "pieces-jointes").getContent());
        // Recreating over the attachments screen lands on the home page instead of restoring it;
        // the old instance is gone, so the new one is read through main.get().
        main.recreate();
        idle();
        assertTrue(top(main.get()) instanceof NumbersFragment);
    }

    @Test
    public void attachmentsKeepUnderTheirSizeBudget() throws Exception {
        MainActivity a = start();
        open(a, ListNodeFragment.newInstance(1009));
        // Attachments are required: the field fails until a file is kept.
        assertFalse(field(a, "pieces-jointes").isValid());
        tap(field(a, "pieces-jointes").getContent());
        assertEquals("Ajoutez vos justificatifs (4,5 Mo au plus)", ((TextView) top(a).getView().findViewById(R.id.title)).getText().toString());
        GridView grid = top(a).getView().findViewById(R.id.grid);

        // 3,000,000 + 1,600,000 = 4,600,000 bytes goes over the budget, so the second file is
        // refused and only the first stays.
        attach(a, file(a, "releve.pdf", 3000000));
        attach(a, file(a, "photo.jpg", 1600000));
        assertEquals("Le fichier n'a pas pu être ajouté, la taille de l'ensemble des fichiers doit être inférieure à 4.5 Mo.", alert());
        // This file was never written, so adding it fails with the not-found alert.
        attach(a, new File(a.getCacheDir(), "absent.pdf"));
        assertEquals("Le fichier n'a pas pu être ajouté car il n'a pas été localisé.", alert());
        // Two grid items: the one file kept plus the add tile.
        assertEquals(2, grid.getAdapter().getCount());

        // Removing the first file gives its size back.
        grid.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button removed the 3,000,000-byte file, so 1,600,000 bytes now fit
        // alone.
        idle();
        attach(a, file(a, "photo.jpg", 1600000));
        // The only file sits at position 0, and its tile shows the name with a 0 prefix, as the
        // sent form does.
        assertEquals("0photo.jpg", text(grid.getAdapter().getView(0, null, grid), "0photo.jpg").getText().toString());
        assertEquals(2, grid.getAdapter().getCount());
        tap(top(a).getView().findViewById(R.id.validate));
        assertTrue(field(a, "pieces-jointes").isValid());
    }
}
