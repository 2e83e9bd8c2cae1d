/*
 * Buffers notice models that arrive in batches and sorts them by type into interstitial, medium
 * and weak lists, all held by one shared instance that getInstance creates on first use.
 * addNotifications files each batch, keeps at most one interstitial notice, persists it through
 * saveInterstitial and updates two global flags: bit 128 records that weak notices arrived, and
 * bit 64 tracks whether medium notices are pending. loadInterstitial restores the saved
 * interstitial from preferences. removeNotification and clearByType shrink the medium list and
 * recompute flag 64. The getters return the live lists, so changes made by callers alter the
 * stored state.
 */
package com.elmetia.notice;

import android.content.Context;
import android.content.SharedPreferences;

import com.kryptanium.util.KTLog;
import com.kryptanium.util.Prefs;
import com.elmetia.core.ContextHolder;
import com.elmetia.core.FeatureConfig;
import com.elmetia.core.Flags;
import com.elmetia.model.NoticeModel;
import com.elmetia.model.BaseModel;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeStack {
   static NoticeStack instance;
   ArrayList<BaseModel> interstitialNotifications=new ArrayList<BaseModel>();
   ArrayList<BaseModel> mediumNotifications=new ArrayList<BaseModel>();
   ArrayList<BaseModel> weakNotifications=new ArrayList<BaseModel>();
   /**
    * Receives the id of every model in every batch, including models of unhandled types; nothing
    * in this class removes ids or checks for duplicates.
    */
   ArrayList<String> notificationIds=new ArrayList<String>();
   public boolean enabled = false;
   // 0: flag not read yet, 1/2: medium flag was set/unset when first read, 3: medium notices cleared
   private int state=0;
   public static NoticeStack getInstance(){
      if(instance==null){
         instance = new NoticeStack();
      }
      return instance;
   }
   /**
    * A null batch is ignored with no flag changes. Every element must be a NoticeModel or the cast
    * throws partway through, leaving the earlier models of that batch already filed.
    */
   public void addNotifications(ArrayList<BaseModel> arr){
      if(arr!=null){
         // The flag is read once, at the first non-null batch, so that a flag 64 already set
         // beforehand is still set by the final Flags.set below, even when the medium list is
         // empty.
         if(state==0){
            state = Flags.isSet(64) ? 1:2;
         }
         ArrayList<BaseModel> mn= new ArrayList<BaseModel>();
         ArrayList<BaseModel> ins= new ArrayList<BaseModel>();
         boolean weakAdded=false;
         for (Iterator<BaseModel> iterator = arr.iterator(); iterator.hasNext();) {
            BaseModel model = iterator.next();
            NoticeModel myModel = (NoticeModel)model;
            notificationIds.add(myModel.id);
            switch (myModel.type) {
               case 3:
                  // When the feature is off, type 3 models are dropped, but their ids have already
                  // been recorded above.
                  if(FeatureConfig.interstitialEnabled){
                     ins.add(model);
                  }
                  break;
               case 1:
                  mn.add(model);
                  break;
               case 0:
                  weakNotifications.add(model);
                  weakAdded=true;
                  break;
               default:
                  break;
            }
         }
         if(!mn.isEmpty()){
            // New medium notices go in front in batch order, so the newest batch comes first; for
            // example [A] plus a batch [B, C] gives [B, C, A].
            mediumNotifications.addAll(0, mn);
         }
         if(FeatureConfig.interstitialEnabled && !ins.isEmpty()){
            interstitialNotifications.addAll(0, ins);
            // keep only the newest interstitial notification
            int deleteNum = (interstitialNotifications.size() - 1);
            for (int i = 0; i < deleteNum; i++) {
               interstitialNotifications.remove(interstitialNotifications.size() - 1);
            }
         }
         // Runs for every non-null batch, even one without interstitials.
         saveInterstitial();
         if(weakAdded){
            // Flag 128 is only ever set to true here; this class never clears it.
            Flags.set(128, true);
         }
         // Example: with state 2 and an empty medium list the flag becomes false; with state 1 it
         // stays true whatever the list holds.
         Flags.set(64, state == 1 || !mediumNotifications.isEmpty());
      }
   }
   /**
    * Stores the list as a JSON object under a single key, or removes the key when the list is
    * empty. If serialization throws, the error is logged and the editor is still committed without
    * the new value. Does nothing when interstitials are disabled.
    */
   private void saveInterstitial(){
      if(FeatureConfig.interstitialEnabled){
         Context c = ContextHolder.getContext();
         SharedPreferences.Editor editor = Prefs.edit(c);
         if (interstitialNotifications.isEmpty()) {
            editor.remove("kt_strong_notice_info");
         } else {
            try {
               JSONObject obj = new JSONObject();
               JSONArray interArr = new JSONArray();
               for (BaseModel model : interstitialNotifications) {
                  NoticeModel myModel = (NoticeModel) model;
                  interArr.put(myModel.toJSON());
               }
               obj.put("interstitial_notifications", interArr);
               editor.putString("kt_strong_notice_info", obj.toString());
            } catch (Exception e) {
               KTLog.d("KTNoticeArrayStack", "", e);
            }
         }
         Prefs.commit(editor);
      } 
   }
   /**
    * Appends the restored models to the current list rather than replacing it. A missing key does
    * nothing. Malformed JSON or a missing array throws inside the try and is logged, keeping any
    * models added before the failure.
    */
   public void loadInterstitial(){
      if(FeatureConfig.interstitialEnabled){
         Context c = ContextHolder.getContext();
         String json = Prefs.getPreferences(c).getString("kt_strong_notice_info", null);
         if (json != null) {
            try {
               JSONObject input = new JSONObject(json);
               JSONArray arr = input.optJSONArray("interstitial_notifications");
               int len = arr.length();
               for (int i = 0; i < len; i++) {
                  NoticeModel model = new NoticeModel();
                  model.fromJSON(arr.optJSONObject(i), null);
                  interstitialNotifications.add(model);
               }
            } catch (Exception e) {
               KTLog.d("KTNoticeArrayStack", "", e);
            }
         } 
      }
   }
   public ArrayList<BaseModel> getInterstitialNotifications(){
      return interstitialNotifications;
   }
   public ArrayList<BaseModel> getMediumNotifications(){
      return mediumNotifications;
   }
   /**
    * Only type 1 models are removed. Flag 64 is recomputed by the same rule that addNotifications
    * uses.
    */
   public void removeNotification(BaseModel model){
      if(model!=null){
         NoticeModel myModel=(NoticeModel) model;
         if(myModel.type==1){
            mediumNotifications.remove(model);
            Flags.set(64, (state==1||!mediumNotifications.isEmpty()));
         }
      }
   }
   /**
    * Only type 1 is handled. Setting state to 3 means the flag value captured at the first read no
    * longer counts, and because state is no longer 0 it is never read again, so from then on flag
    * 64 follows only the medium list.
    */
   public void clearByType(int type){
      switch (type) {
         case 1:
            mediumNotifications.clear();
            state = 3;
            Flags.set(64, false);
            break;

         default:
            break;
      }
   }
}
