// Stand-in for the Sentry Android client (com.joshdholtz.sentry), which no registry serves: init
// installs an uncaught-exception handler that builds an event for the throwable, lets the capture
// listener add to it, posts it as JSON to the DSN URL and hands on to the previous handler.
package com.joshdholtz.sentry;

import android.content.Context;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

public class Sentry {
    private static SentryEventCaptureListener captureListener;

    public static void init(Context context, final String dsn) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init replaces the handler rather than reporting each crash twice.
        final Thread.UncaughtExceptionHandler previous = current instanceof Handler ? ((Handler) current).previous : current;
        Thread.setDefaultUncaughtExceptionHandler(new Handler(dsn, previous));
    }

    public static void setCaptureListener(SentryEventCaptureListener listener) {
        captureListener = listener;
    }

    public interface SentryEventCaptureListener {
        SentryEventBuilder beforeCapture(SentryEventBuilder builder);
    }

    public static class SentryEventBuilder {
        private final JSONObject event = new JSONObject();
        private final JSONObject extra = new JSONObject();

        SentryEventBuilder(Throwable e) throws Exception {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            event.put("event_id", UUID.randomUUID().toString().replace("-", ""));
            event.put("timestamp", System.currentTimeMillis() / 1000);
            event.put("level", "fatal");
            event.put("platform", "java");
            event.put("message", String.valueOf(e.getMessage()));
            event.put("exception", new JSONObject().put("type", e.getClass().getName()).put("value", e.getMessage()));
            event.put("stacktrace", trace.toString());
            event.put("extra", extra);
        }

        public JSONObject getExtra() {
            return extra;
        }
    }

    private static class Handler implements Thread.UncaughtExceptionHandler {
        final String dsn;
        final Thread.UncaughtExceptionHandler previous;

        Handler(String dsn, Thread.UncaughtExceptionHandler previous) {
            this.dsn = dsn;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            try {
                SentryEventBuilder builder = new SentryEventBuilder(e);
                if (captureListener != null) builder = captureListener.beforeCapture(builder);
                final byte[] body = builder.event.toString().getBytes("UTF-8");
                // Posted from its own thread (the crashing one may be the main thread), waited for
                // before the process goes on to die.
                Thread post = new Thread() {
                    @Override
                    public void run() {
                        try {
                            HttpURLConnection con = (HttpURLConnection) new URL(dsn).openConnection();
                            con.setRequestMethod("POST");
                            con.setDoOutput(true);
                            con.setRequestProperty("Content-Type", "application/json");
                            OutputStream out = con.getOutputStream();
                            out.write(body);
                            out.close();
                            con.getResponseCode();
                            con.disconnect();
                        } catch (Exception ignored) {
                        }
                    }
                };
                post.start();
                post.join(10000);
            } catch (Exception ignored) {
            }
            if (previous != null) previous.uncaughtException(thread, e);
            else {
                // No handler before this one: report as the JVM does without any.
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                e.printStackTrace();
            }
        }
    }
}
