// Stand-in for socialauth-android's SocialAuthAdapter (socialauth-android is not served). Sign-in
// is a plain stand-in: authorize completes at once for the signed-in account whose screen_name is
// the system property "twitter.screen_name" (default "client_demo"). API calls are real HTTP
// through the served socialauth library (org.brickred:socialauth, util.HttpUtil / Response /
// AccessGrant): the "https://api.twitter.com" part of the URL is replaced by the system property
// "twitter.api.url" (default http://localhost:18080/twitter, the Twitter stand-in server) and the
// signed-in screen_name goes in the X-Screen-Name header in place of an OAuth signature.
package org.brickred.socialauth.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.brickred.socialauth.util.AccessGrant;
import org.brickred.socialauth.util.HttpUtil;
import org.brickred.socialauth.util.Response;

public class SocialAuthAdapter {
    private static final String API = "https://api.twitter.com";

    public enum Provider {
        TWITTER("twitter");

        private final String name;

        Provider(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final DialogListener listener;
    private final Map<Provider, String> callbacks = new HashMap<Provider, String>();
    private CurrentProvider current;

    public SocialAuthAdapter(DialogListener listener) {
        this.listener = listener;
    }

    public void addProvider(Provider provider, int logo) {
        callbacks.put(provider, null);
    }

    public void addCallBack(Provider provider, String callBack) {
        callbacks.put(provider, callBack);
    }

    /** Signs in as the configured account and reports it on the main thread. */
    public void authorize(Context context, final Provider provider) {
        if (!callbacks.containsKey(provider)) {
            listener.onError(new SocialAuthError("Provider not added: " + provider, null));
            return;
        }
        AccessGrant grant = new AccessGrant(System.getProperty("twitter.screen_name", "client_demo"), "");
        grant.setProviderId(provider.toString());
        grant.setAttribute("screen_name", grant.getKey());
        current = new CurrentProvider(grant);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle();
                values.putString("provider", provider.toString());
                listener.onComplete(values);
            }
        });
    }

    public CurrentProvider getCurrentProvider() {
        return current;
    }

    public Response api(String url, String methodType, Map<String, String> params, Map<String, String> headerParams, String body) throws Exception {
        return current.api(url, methodType, params, headerParams, body);
    }

    /** Posts a tweet with the bitmap attached (statuses/update_with_media); returns the HTTP status. */
    public int uploadImage(String message, String fileName, Bitmap bitmap, int quality) throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        bitmap.compress(fileName.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, image);
        Map<String, String> params = new HashMap<String, String>();
        params.put("status", message);
        Response response = HttpUtil.doHttpRequest(current.url(API + "/1.1/statuses/update_with_media.json"), "POST", params,
                current.headers(null), new ByteArrayInputStream(image.toByteArray()), fileName, "media[]");
        return response.getStatus();
    }

    /** The signed-in provider: its access grant and its API calls. */
    public static class CurrentProvider {
        private final AccessGrant grant;

        CurrentProvider(AccessGrant grant) {
            this.grant = grant;
        }

        public AccessGrant getAccessGrant() {
            return grant;
        }

        public Response api(String url, String methodType, Map<String, String> params, Map<String, String> headerParams, String body) throws Exception {
            String target = url(url);
            if (params != null && !params.isEmpty())
                target += (target.contains("?") ? "&" : "?") + HttpUtil.buildParams(params);
            return HttpUtil.doHttpRequest(target, methodType, body, headers(headerParams));
        }

        String url(String url) {
            return url.startsWith(API) ? System.getProperty("twitter.api.url", "http://localhost:18080/twitter") + url.substring(API.length()) : url;
        }

        Map<String, String> headers(Map<String, String> headerParams) {
            Map<String, String> headers = new HashMap<String, String>();
            if (headerParams != null) headers.putAll(headerParams);
            headers.put("X-Screen-Name", (String) grant.getAttribute("screen_name"));
            return headers;
        }
    }
}
