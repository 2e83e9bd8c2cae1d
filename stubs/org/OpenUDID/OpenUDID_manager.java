// Working replacement of OpenUDID: a random id made once and kept in the app's preferences.
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {

    private static String openUDID;

    /**
     * Finishes at once, unlike the real OpenUDID, whose sync completes in the background.
     */
    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
        openUDID = prefs.getString("openudid", null);
        if (openUDID == null) {
            openUDID = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("openudid", openUDID).commit();
        }
    }

    public static String getOpenUDID() {
        return openUDID;
    }
}
