// Plain stand-in of the AdColony ad service: nothing configures it here.
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {

    public static boolean isConfigured() {
        // Fixed false; the real one turns true once configured.
        return false;
    }

    public static void resume(Activity activity) {
    }

    public static void pause() {
    }
}
