package testsupport;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in servers (stubs/server/main.js) on the port the app's settings name, and
 * waits for work the app does off the main thread.
 */
public final class StubServers {

    public static final int PORT = 18080;
    private static Process process;

    private StubServers() {
    }

    /** Starts a fresh server (fresh state seeded from stubs/server/seed-*.json). */
    public static synchronized void start() throws Exception {
        stop();
        File main = new File("stubs/server/main.js");
        process = new ProcessBuilder("node", main.getAbsolutePath(), String.valueOf(PORT))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("listening"))
            throw new IllegalStateException("stand-in server did not start: " + line);
        Thread drain = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; ) System.out.println("[stub] " + l);
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServers::stop));
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException ignored) {
            }
            process = null;
        }
    }

    /** Runs the main looper and waits until the condition holds (10 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean ok;
            try {
                ok = condition.call();
            } catch (Exception e) {
                ok = false;
            }
            if (Boolean.TRUE.equals(ok)) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
            Thread.sleep(20);
        }
    }
}
