/*
 * Opens the SDK's private preferences file by name; commit writes the editor's changes
 * synchronously before it returns.
 */
package com.kryptanium.util;

import android.content.Context;
import android.content.SharedPreferences;

// The SDK's one preferences file
public class Prefs {
   public static SharedPreferences getPreferences(Context c){
      return c.getSharedPreferences("kt_prefs", Context.MODE_PRIVATE);
   }
   public static SharedPreferences.Editor edit(Context c){
      return getPreferences(c).edit();
   }
   public static void commit(SharedPreferences.Editor editor){
      editor.commit();
   }
}
