/*
 * Starts the notice SDK from an activity. It keeps the application context, which outlives the
 * activity, and then has the notice stack load its interstitial.
 */
package com.elmetia.open;

import android.app.Activity;

import com.elmetia.core.ContextHolder;
import com.elmetia.notice.NoticeStack;

public class ElmeTia {
   public static void startWithAppKey(Activity activity, String appKey, String appSecret){
      ContextHolder.setContext(activity.getApplicationContext());
      NoticeStack.getInstance().loadInterstitial();
   }
   // The ElmeTia server is not part of this project, so there is nothing to resume or pause.
   public static void onResume(Activity activity){
   }
   public static void onPause(Activity activity){
   }
}
