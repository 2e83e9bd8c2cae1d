/*
 * Carries a notice's id and type and turns them to and from JSON; a missing id reads back as null
 * and a missing type as 0.
 */
package com.elmetia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeModel extends BaseModel {
   public String id;
   // 0: weak, 1: medium, 3: interstitial
   public int type;
   public JSONObject toJSON() throws JSONException{
      return new JSONObject().put("id", id).put("type", type);
   }
   public void fromJSON(JSONObject obj, Object parent){
      id = obj.optString("id", null);
      type = obj.optInt("type");
   }
}
