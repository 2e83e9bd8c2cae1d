/*
 * Wraps Google Play's in-app billing service for one-time items. startSetup must run first: it
 * binds the service and reports whether billing is supported, and mService stays null until the
 * connection arrives. A purchase then goes from launchPurchaseFlow to the activity's
 * onActivityResult, on to handleActivityResult and finally to notifyServer. The request code and
 * listener are kept in fields between the first two steps. Inventory and network work run on new
 * threads, and every listener call from them is posted to the main looper through mHandler.
 * dispose unbinds the service and drops the pending listener.
 */
package com.pelriren.mecco.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Buys through Google Play's in-app billing service (version 3). A paid purchase is sent to the
 * game's payment server at the notify URL, and succeeds when that server accepts it.
 */
public class IabHelper {
    /**
     * Codes from Google Play are 0 or positive, while the helper's own codes sit below -1000, so
     * the two never overlap in an IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context mContext;
    private final String mNotifyUrl;
    /**
     * Bound to the main looper, so results from worker threads reach their listeners on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set only in onServiceConnected and cleared on disconnect or dispose; the query and purchase
     * calls dereference it, so they must follow the connection.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * The pending purchase: handleActivityResult acts only on a result whose request code matches,
     * and only while a listener is stored.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String notifyUrl) {
        mContext = ctx;
        mNotifyUrl = notifyUrl;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the billing service only where one answers; without it setup fails at once. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When nothing in Google Play's package answers the bind action, bindService is never
        // called and mServiceConn stays null, so dispose has nothing to unbind.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                // asInterface returns the stub itself when the service lives in this process, as
                // the test's stub does, and a proxy otherwise.
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Only an answer of 0 counts as supported; a RemoteException is reported as
                    // -1001, so the listener always hears back.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // The listener is called later from onServiceConnected, not from here.
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        // Guarded because setup may have returned before binding; unbinding a connection that was
        // never bound throws IllegalArgumentException.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // With the listener gone, a late activity result returns false instead of calling into a
        // disposed helper.
        mPurchaseListener = null;
    }

    /** Reads the owned purchases off the UI thread and hands them to the listener on it. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // A null continuation token asks for the first page only, and later pages are
                    // not requested.
                    Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt(RESPONSE_CODE);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The data and signature lists are parallel: entry i of each makes one
                        // Purchase. An unparsable entry ends the loop with -1002 and leaves the
                        // purchases added before it in the inventory.
                        for (int i = 0; i < data.size(); i++) {
                            inv.mPurchases.add(new Purchase(data.get(i), signatures.get(i)));
                        }
                    }
                    // A non-zero Google Play code is passed on as the result, with an empty
                    // inventory.
                    result = new IabResult(response, "Inventory refresh.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase data.");
                }
                // The posted Runnable needs an effectively final copy of the result.
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /** Starts Google Play's buy screen for the sku; its result comes to handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Constructing buy intent for " + sku);
        try {
            // extraData travels as the developer payload, which Google Play returns inside the
            // purchase JSON.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Both are stored before the buy screen starts, so handleActivityResult can match the
            // coming result to this flow.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException e) {
            // Cleared so that a stray result for this request code is not taken as the outcome of
            // the failed launch.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow."), null);
        }
    }

    /** Takes the result of the purchase flow under way; returns false for any other result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is taken and cleared before any callback, so each flow ends once, and a
        // repeated result returns false.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK) {
            // Reached on RESULT_OK with data whose RESPONSE_CODE is 0 or absent, since the default
            // counts as success; RESULT_OK with code 7 instead lands in the last branch as
            // "Unknown purchase response: -1".
            try {
                // Success is not reported here: the listener hears back only after the payment
                // server has answered on the worker thread.
                notifyServer(new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE")), listener);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase data."), null);
            }
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response: " + resultCode), null);
        }
        // True whenever the request code belonged to this helper's pending flow, whatever the
        // outcome.
        return true;
    }

    // POSTs the purchase data and signature to the payment server off the UI thread, and reports
    // back on the UI thread: a 2xx answer is a success, anything else a failure.
    private void notifyServer(final Purchase purchase, final OnIabPurchaseFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                int status;
                try {
                    // Each purchase opens a new connection to the notify URL given at
                    // construction, and any query string already on that URL is kept.
                    HttpURLConnection conn = (HttpURLConnection) new URL(mNotifyUrl).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Both values are URL-encoded as form fields, so the quotes and braces of the
                    // JSON survive the trip.
                    String body = "purchase_data=" + URLEncoder.encode(purchase.mOriginalJson, "UTF-8")
                            + "&signature=" + URLEncoder.encode(purchase.mSignature, "UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    // getResponseCode sends the request and waits for the status line of the
                    // answer.
                    status = conn.getResponseCode();
                    conn.disconnect();
                } catch (IOException e) {
                    Log.w(TAG, "Payment server not reached: " + e);
                    // -1 marks a server that was not reached; -1 / 100 is 0 in integer division,
                    // so it counts as a failure.
                    status = -1;
                }
                logDebug("Payment server answered " + status);
                // Only a 2xx status passes: 200 / 100 and 204 / 100 give 2, while 403 / 100 gives
                // 4. Either way the purchase is handed to the listener.
                final IabResult result = status / 100 == 2
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase accepted.")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Payment server answered " + status);
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onIabPurchaseFinished(result, purchase);
                    }
                });
            }
        }).start();
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
