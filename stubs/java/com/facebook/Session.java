// Stand-in for the Facebook SDK 3.x Session. The served facebook-android-sdk signs in only through
// the Facebook app or Facebook's web login, neither of which can run here; sign-in is a plain
// stand-in: the session opens at once for the signed-in user (access token = the user's id, the
// system property "facebook.user_id", default "10000001", an account of the Graph stand-in server)
// and grants the permissions asked for. Status callbacks run on the main thread, as in the SDK.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {
    private static Session activeSession;

    private final List<String> permissions = new ArrayList<String>(Collections.singletonList("public_profile"));
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;
        private StatusCallback callback;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.permissions = Arrays.asList(permissions);
        }

        public NewPermissionsRequest setRequestCode(int requestCode) {
            return this;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        activeSession = session;
        if (callback != null) session.callbacks.add(callback);
        session.accessToken = System.getProperty("facebook.user_id", "10000001");
        session.setState(SessionState.OPENED);
        return session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /** No login screen of this stand-in waits for a result. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        grant(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        grant(request);
    }

    private void grant(NewPermissionsRequest request) {
        if (request.callback != null && !callbacks.contains(request.callback)) callbacks.add(request.callback);
        for (String permission : request.permissions)
            if (!permissions.contains(permission)) permissions.add(permission);
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    private void setState(final SessionState newState) {
        state = newState;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
                    if (callbacks.contains(callback)) callback.call(Session.this, newState, null);
            }
        });
    }
}
