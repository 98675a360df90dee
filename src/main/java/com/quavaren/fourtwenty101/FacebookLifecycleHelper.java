/*
 * Makes sure a Facebook Session is active before the base UiLifecycleHelper's onCreate runs, and
 * lets the app switch Facebook application ids at runtime. The id last given to setApplicationId
 * is kept in a static field shared by all instances, so a later onCreate with no active or
 * restorable session builds its session with that id, falling back to a string resource when none
 * was set.
 */
package com.quavaren.fourtwenty101;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

public class FacebookLifecycleHelper extends UiLifecycleHelper {

    private static String __applicationId;

    private final Activity _activity;
    private final Session.StatusCallback _callback;

    
    public FacebookLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        super(activity, callback);
        _activity = activity;
        _callback = callback;
    }

    public void setApplicationId(String applicationId) {
        Session session = Session.getActiveSession();
        if (session != null) {
            // With the same id the current session, open or not, is left untouched.
            if (session.getApplicationId().equals(applicationId)) {
                return;
            }
            session.closeAndClearTokenInformation();
        }

        __applicationId = applicationId;
        session = new Session.Builder(_activity)
            .setApplicationId(applicationId)
            .build();
        session.addCallback(_callback);
        // Only a session that found a cached token is opened here; any other stays in its created
        // state.
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
            session.openForRead(null);
        }

        Session.setActiveSession(session);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(_activity, null, _callback, savedInstanceState);
            }

            if (session == null) {
                if (__applicationId == null) {
                    __applicationId = _activity.getString(R.string.settings_facebook_id);
                }

                session = new Session.Builder(_activity)
                    .setApplicationId(__applicationId)
                    .build();
            }

            Session.setActiveSession(session);
        }
        // The active session is put in place first so it already exists when the base helper's
        // onCreate runs.
        super.onCreate(savedInstanceState);
    }
}
