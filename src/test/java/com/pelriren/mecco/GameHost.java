/*
 * Starts the game's AppActivity under Robolectric and replaces the static bridge methods of
 * MCActivity and ChannelActivity with shadows that log each call as text in the shared calls list.
 * A test calls start(), drives the game, then reads calls in order. The shadows act only in tests
 * that name them in Robolectric's config.
 */
package com.pelriren.mecco;

import com.facebook.FacebookSdk;
import com.pelriren.crazybattle.facebook.AppActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Starts the game as Android would, and records the calls into the native game. */
public class GameHost {
    /**
     * Static, so it outlives a single test until start() clears it; entries read like
     * "payCallback:1:msg", status before message.
     */
    public static final List<String> calls = new ArrayList<String>();

    public static ActivityController<AppActivity> start() {
        calls.clear();
        // Facebook's servers can't be reached from here: its background requests are not run
        FacebookSdk.setExecutor(task -> { });
        // setup() runs create, start, resume and the other first lifecycle steps, so calls already
        // holds whatever those steps sent to the native side.
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Implements(MCActivity.class)
    public static class ShadowMCActivity extends ShadowActivity {
        @Implementation
        protected static void dispatchEvent(String name, String param) {
            // A null name or param is logged as the text "null" by string concatenation.
            calls.add("dispatchEvent:" + name + ":" + param);
        }
    }

    @Implements(ChannelActivity.class)
    public static class ShadowChannelActivity extends ShadowMCActivity {
        @Implementation
        protected static void loginCallback(String accessToken) {
            calls.add("loginCallback:" + accessToken);
        }

        @Implementation
        protected static void logoutCallback() {
            calls.add("logoutCallback");
        }

        @Implementation
        protected static void payCallback(int status, String msg) {
            calls.add("payCallback:" + status + ":" + msg);
        }
    }
}
