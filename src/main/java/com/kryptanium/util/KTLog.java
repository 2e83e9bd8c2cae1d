/*
 * Passes a debug message and its throwable straight to Android's Log.d.
 */
package com.kryptanium.util;

import android.util.Log;

public class KTLog {
   public static void d(String tag, String msg, Throwable e){
      Log.d(tag, msg, e);
   }
}
