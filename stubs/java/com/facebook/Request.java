// Stand-in for the Facebook SDK 3.x Request. The served facebook-android-sdk sends Graph requests
// only to Facebook's own servers, which cannot be reached from here; this one does real HTTP to the
// Graph stand-in server at the system property "facebook.graph.url" (default
// http://localhost:18080/graph) + "/" + graph path, with the parameters as the query (GET, DELETE)
// or as a form body (POST) and the session's access token, and delivers its callback on the main
// thread as the SDK does. A non-2xx answer gives a FacebookRequestError with the server's message.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Request {
    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public void executeAsync() {
        new Thread() {
            @Override
            public void run() {
                final Response response = execute();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onCompleted(response);
                    }
                });
            }
        }.start();
    }

    private Response execute() {
        try {
            Uri.Builder params = new Uri.Builder();
            for (String key : parameters.keySet())
                params.appendQueryParameter(key, String.valueOf(parameters.get(key)));
            if (session != null && session.getAccessToken() != null)
                params.appendQueryParameter("access_token", session.getAccessToken());
            String query = params.build().getEncodedQuery();

            String url = System.getProperty("facebook.graph.url", "http://localhost:18080/graph") + "/" + graphPath;
            boolean post = httpMethod == HttpMethod.POST;
            HttpURLConnection con = (HttpURLConnection) new URL(post || query == null ? url : url + "?" + query).openConnection();
            con.setRequestMethod(httpMethod.name());
            if (post) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = con.getOutputStream();
                out.write((query == null ? "" : query).getBytes("UTF-8"));
                out.close();
            }
            int status = con.getResponseCode();
            InputStream in = status < 300 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                in.close();
            }
            String text = body.toString("UTF-8");
            if (status >= 200 && status < 300) return new Response(new JSONObject(text), null);
            JSONObject error = new JSONObject(text).optJSONObject("error");
            return new Response(null, new FacebookRequestError(error != null ? error.optString("message") : text));
        } catch (Exception e) {
            return new Response(null, new FacebookRequestError(String.valueOf(e.getMessage())));
        }
    }
}
