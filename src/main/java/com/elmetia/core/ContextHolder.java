/*
 * Keeps one process-wide Context in a static field; it reads null until setContext is called.
 */
package com.elmetia.core;

import android.content.Context;

public class ContextHolder {
   private static Context context;
   public static Context getContext(){
      return context;
   }
   public static void setContext(Context c){
      context = c;
   }
}
