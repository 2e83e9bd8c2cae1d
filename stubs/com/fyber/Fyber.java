// Plain stand-in of the Fyber ad service's start: it keeps the settings and reaches no server.
package com.fyber;

import android.app.Activity;

public class Fyber {

    private final Settings settings = new Settings();

    /**
     * The app id and activity are ignored, unlike the real SDK, which starts with them.
     */
    public static Fyber with(String appId, Activity activity) {
        return new Fyber();
    }

    public Fyber withSecurityToken(String securityToken) {
        return this;
    }

    public Settings start() {
        return settings;
    }

    public static class Settings {

        public Settings notifyUserOnReward(boolean notify) {
            return this;
        }

        public Settings closeOfferWallOnRedirect(boolean close) {
            return this;
        }

        public Settings notifyUserOnCompletion(boolean notify) {
            return this;
        }
    }
}
