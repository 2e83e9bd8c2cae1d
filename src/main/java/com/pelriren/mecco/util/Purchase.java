/*
 * Keeps Google Play's raw purchase JSON and signature unchanged, since notifyServer sends them as
 * they came, and pulls out the developer payload.
 */
package com.pelriren.mecco.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as Google Play reports it: its JSON data and the signature of that data. */
public class Purchase {
    final String mOriginalJson;
    final String mSignature;
    private final String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Parsing at construction makes bad JSON throw JSONException to the caller; a missing
        // developerPayload reads as an empty string.
        mDeveloperPayload = new JSONObject(jsonPurchaseInfo).optString("developerPayload");
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
