/*
 * Stand-in for the Facebook SDK 3.x Session, a sign-in service that can't be had here. Opening a
 * session signs in at once: it becomes OPENED with a fresh access token and the callback is
 * called. Nothing is saved, so restoreSession finds no session. Only the members the app calls.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public static Session restoreSession(Context context, Object cachingStrategy,
                                         StatusCallback callback, Bundle bundle) {
        return null;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
                                            StatusCallback callback) {
        Session session = new Builder(activity).build();
        setActiveSession(session);
        session.open(callback);
        return session;
    }

    public void openForRead(OpenRequest request) {
        open(request.callback);
    }

    private void open(StatusCallback callback) {
        accessToken = UUID.randomUUID().toString();
        state = SessionState.OPENED;
        if (callback != null) {
            callback.call(this, state, null);
        }
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        state = SessionState.CLOSED;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
