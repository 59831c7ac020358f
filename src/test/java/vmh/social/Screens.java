package vmh.social;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import testsupport.StubServers;
import vmh.MainActivity;
import vmh.fragment.general.VMHFragment;
import vmh.fragment.numbers.NumberFragment;
import vmh.fragment.social.TwitterFragment;

/** Steps shared by the social jobs' tests: the screens a user goes through, and the stand-in servers. */
final class Screens {
    private Screens() {
    }

    static MainActivity main() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubServers.await(() -> top(a) != null);
        return a;
    }

    static VMHFragment top(MainActivity a) {
        return (VMHFragment) a.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @SuppressWarnings("unchecked")
    static <T extends VMHFragment> T await(MainActivity a, Class<T> type) throws Exception {
        StubServers.await(() -> type.isInstance(top(a)) && top(a).getView() != null);
        return (T) top(a);
    }

    /**
     * Opens the number's screen as a tap on home does, the contact menu entry labelled so, then on
     * the screen it opens the entry with the given id (R.id.page or R.id.exchanges).
     */
    static void contact(MainActivity a, int number, String label, int entry) throws Exception {
        top(a).openFragment(NumberFragment.newInstance(number));
        NumberFragment n = await(a, NumberFragment.class);
        StubServers.await(() -> {
            n.getView().findViewById(R.id.contactUs).performClick();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView list = menu.findViewById(R.id.menu_list);
        click(list, label, R.id.name);
        await(a, TwitterFragment.class).getView().findViewById(entry).performClick();
    }

    /** Lets work in flight (requests and their callbacks) finish: half a second of main looper. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 500;
        StubServers.await(() -> System.currentTimeMillis() > end);
    }

    /** Texts of the list's rows (the view with the given id in each), in list order. */
    static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView t = list.getAdapter().getView(i, null, list).findViewById(id);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    static View row(ListView list, String text, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = v.findViewById(id);
            if (t != null && t.getText().toString().equals(text)) return v;
        }
        throw new AssertionError("no row " + text);
    }

    static void click(ListView list, String text, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = v.findViewById(id);
            if (t != null && t.getText().toString().equals(text)) {
                list.performItemClick(v, i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The message of the app's latest alert (AG2RAlert), or null. */
    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d == null ? null : d.findViewById(R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /** A request to the stand-in servers; returns the body, or "HTTP <status>" for an error. */
    static String http(String method, String path, String screenName) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + StubServers.PORT + path).openConnection();
        con.setRequestMethod(method);
        if (screenName != null) con.setRequestProperty("X-Screen-Name", screenName);
        if (method.equals("POST")) {
            con.setDoOutput(true);
            OutputStream out = con.getOutputStream();
            out.close();
        }
        if (con.getResponseCode() >= 300) return "HTTP " + con.getResponseCode();
        InputStream in = con.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) body.write(b);
        return body.toString("UTF-8");
    }
}
