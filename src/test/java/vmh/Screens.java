package vmh;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.StubServers;
import vmh.fragment.general.VMHFragment;
import vmh.fragment.numbers.NumberFragment;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app's screens in the tests of the main jobs: taps, the top screen, alerts, stand-in records. */
public final class Screens {

    private Screens() {
    }

    /** The main screen last started. */
    public static ActivityController<MainActivity> main;

    /** The main screen as the launcher opens it, with campaigns muted (they are another job's). */
    public static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static MainActivity start(Intent intent) {
        JSONArray never = new JSONArray();
        for (int id = 1; id <= 20; id++) never.put(new JSONObject(Utils.map("id", "" + id, "never", "true")));
        PreferenceManager.getDefaultSharedPreferences(Utils.app).edit().putString("campaignsRead", never.toString()).commit();
        intent.setClass(Utils.app, MainActivity.class);
        MainActivity a = (main = Robolectric.buildActivity(MainActivity.class, intent).setup()).get();
        idle();
        return a;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The screen on top of the root container (tagged "child" + depth by the app). */
    public static VMHFragment top(MainActivity a) {
        FragmentManager fm = a.getSupportFragmentManager();
        return (VMHFragment) fm.findFragmentByTag("child" + fm.getBackStackEntryCount());
    }

    /** The home page of a segment (1 to 3). */
    public static View page(MainActivity a, int segment) {
        for (Fragment f : top(a).getChildFragmentManager().getFragments())
            if (f.getArguments().getInt("segment") == segment && f.getView() != null) return f.getView();
        throw new AssertionError("no page for segment " + segment);
    }

    /** Opens a screen the way the app's screens open the next one. */
    public static <T extends Fragment> T open(MainActivity a, T f) {
        top(a).openFragment(f);
        idle();
        return f;
    }

    /** The first view under root showing exactly text (or, with a trailing "*", starting with it). */
    public static TextView text(View root, String text) {
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
            String s = ((TextView) root).getText().toString();
            if (text.endsWith("*") ? s.startsWith(text.substring(0, text.length() - 1)) : s.equals(text)) return (TextView) root;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = text(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps v, or the nearest ancestor that listens for taps. */
    public static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    public static void tap(View root, String text) {
        TextView t = text(root, text);
        if (t == null) throw new AssertionError("no \"" + text + "\" on screen");
        tap(t);
    }

    /** Taps the row of a list that shows text. */
    public static void tapRow(AdapterView<?> list, String text) {
        Adapter adapter = list.getAdapter();
        for (int pos = 0; pos < adapter.getCount(); pos++) {
            View row = adapter.getView(pos, null, list);
            if (text(row, text) != null) {
                list.performItemClick(row, pos, adapter.getItemId(pos));
                idle();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\"");
    }

    /** The message of the app's alert on top (AG2RAlert), or null. */
    public static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        View m = d == null || !d.isShowing() ? null : d.findViewById(R.id.message);
        return m instanceof TextView ? ((TextView) m).getText().toString() : null;
    }

    /** Taps a button of the app's alert on top. */
    public static void alertButton(String label) {
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.buttons), label);
    }

    /** Waits (running the main looper) until the app's alert on top shows a message starting with text. */
    public static void awaitAlert(String text) throws Exception {
        StubServers.await(() -> alert() != null && alert().startsWith(text));
    }

    /** The number screen's contact menu, once the number's Zen services are known. */
    public static ListView contactMenu(MainActivity a) throws Exception {
        VMHFragment number = top(a);
        Field state = NumberFragment.class.getDeclaredField("zcState");
        state.setAccessible(true);
        StubServers.await(() -> !String.valueOf(state.get(number)).equals("ZC_FETCHING"));
        tap(number.getView().findViewById(R.id.contactUs));
        return ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
    }

    /** The texts (R.id.name) of a list's rows. */
    public static List<String> rows(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
            View name = list.getAdapter().getView(pos, null, list).findViewById(R.id.name);
            if (name != null) out.add(((TextView) name).getText().toString());
        }
        return out;
    }

    /** What the VMH stand-in answers on route: GET, or another method as another device. */
    public static String server(String method, String route, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + StubServers.PORT + "/vmh/" + route).openConnection();
        con.setRequestMethod(method);
        if (body != null) {
            con.setRequestProperty("Vmh-Identifier", "another-device-" + System.nanoTime());
            con.setRequestProperty("Vmh-Timestamp", "" + System.currentTimeMillis() / 1000);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (InputStream in = con.getResponseCode() < 300 ? con.getInputStream() : con.getErrorStream();
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Records of this device under a read-only listing of the VMH stand-in. */
    public static JSONArray recorded(String route) throws Exception {
        JSONArray all = new JSONArray(server("GET", route, null)), mine = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).optString("identifier").equals(Utils.getAndroidID())) mine.put(all.get(i));
        return mine;
    }

    /**
     * Sends through a server that takes the request and drops it once the screen is left, leaves
     * the screen meanwhile and waits until the progress shown for the sending closes.
     */
    public static void leaveWhileSending(MainActivity a, Fragment screen, Runnable send) throws Exception {
        StubServers.stop();
        Dialog progress;
        try (ServerSocket silent = new ServerSocket(StubServers.PORT)) {
            send.run();
            progress = ShadowDialog.getLatestDialog();
            a.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(screen.getActivity());
        }
        StubServers.await(() -> !progress.isShowing());
    }
}
