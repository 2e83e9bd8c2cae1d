/*
 * Abstract base activity that connects native game code to Facebook login and invites, Fyber
 * rewarded video, Google Play billing through IabHelper, and the ElmeTia service. onCreate reads
 * the keys from manifest meta-data, starts each SDK and registers callbacks. Results go back to
 * native code either through the static native callbacks or as string events passed to
 * dispatchEventEx. Three flags track video state: checkVideoAd raises the checking flag, and the
 * Fyber callbacks settle hasVideoAd and send VIDEO_OFFERED. showVideoAd launches the stored ad
 * intent, and playing ends when the virtual-currency reply arrives or the activity result reports
 * a failure. onActivityResult routes every result, first to billing, then to Facebook and Fyber.
 */
package com.pelriren.mecco;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.fyber.utils.FyberLogger;
import com.jirbo.adcolony.AdColony;
import com.elmetia.open.ElmeTia;
import com.pelriren.mecco.util.IabHelper;
import com.pelriren.mecco.util.IabResult;
import com.pelriren.mecco.util.Inventory;
import com.pelriren.mecco.util.Purchase;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RequestCallback to learn whether a video ad is available, and VirtualCurrencyCallback
 * to learn the reward after a video is watched.
 */
public abstract class ChannelActivity extends MCActivity implements RequestCallback, VirtualCurrencyCallback {
    private CallbackManager _callbackManager;
    /**
     * Ad intent handed over by onAdAvailable; showVideoAd starts it. It stays null until an ad has
     * been offered.
     */
    private Intent _intent;

    private static final String TAG = "ChannelActivity";
    /**
     * The two request codes must differ, because onActivityResult tells billing results from video
     * results only by their code.
     */
    private static final int RC_REQUEST_IAB = 9002;

    private static final int RC_REQUEST_VIDEO_REQUEST = 9001;

    private String _ktAppKey;
    private String _ktAppSecret;
    private String _fyberAppId;
    private String _fyberAppToken;
    /**
     * Stays null if the meta-data lookup fails, since onCreate only assigns it inside the try.
     */
    private String _iabNotifyUrl;

    private IabHelper _iabHelper = null;

    static {
        System.loadLibrary("ElmeTia");
        System.loadLibrary("KTAccountmanager");
        System.loadLibrary("KTChat");
        System.loadLibrary("KTFriendship");
        System.loadLibrary("KTLeaderboard");
        System.loadLibrary("KTTagging");
        System.loadLibrary("ImmEndpointWarpJ");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _callbackManager = null;

        // Empty defaults keep these fields non-null if getApplicationInfo throws before assigning
        // them.
        _ktAppKey = "";
        _ktAppSecret = "";
        _fyberAppId = "";
        _fyberAppToken = "";

        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA );
            _ktAppKey = appInfo.metaData.getString("ELMETIA_APP_KEY");
            _ktAppSecret = appInfo.metaData.getString("ELMETIA_APP_SECRET");
            Log.d(TAG, "KT config: " + _ktAppKey);

            // Read with getInt, so the meta-data value must be an integer; a missing key yields 0
            // and so the string "0". Concatenation with "" turns the number into the string Fyber
            // expects.
            _fyberAppId = "" + appInfo.metaData.getInt("FYBER_APP_ID");
            _fyberAppToken = appInfo.metaData.getString("FYBER_APP_TOKEN");
            Log.d(TAG, "Fyber config: " + _fyberAppId);

            // The parameters are appended with '&', so they join a query that the base URL already
            // has; for example a base ending in "?a=1" with channel X gives
            // "?a=1&channel=X&payway=GOOGLEPLAY".
            _iabNotifyUrl = appInfo.metaData.getString("IAB_NOTIFY_URL") + "&channel=" + appInfo.metaData.getString("IAB_CHANNEL") + "&payway=" + "GOOGLEPLAY";
            Log.d(TAG, "IAB notify url: " + _iabNotifyUrl);

        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "read meta data fail");
        }

        // ElmeTia receives the keys read above, or empty strings if the lookup failed.
        ElmeTia.startWithAppKey(this, _ktAppKey, _ktAppSecret);

        // The video flags are reset on every creation, so the native side starts with no ad
        // offered.
        _hasVideoAd = false;
        _isVideoChecking = false;
        _isVideoPlaying = false;

        // The Facebook SDK is initialized before the event logger, CallbackManager and
        // LoginManager below use it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        _callbackManager = CallbackManager.Factory.create();

        // A successful login triggers two Graph requests in sequence: "me" for id and name, then
        // "me/picture" for the avatar URL, and only when both succeed is loginCallbackEx called.
        // Any JSON failure, a cancel or an error reports failure as loginCallback with an empty
        // string.
        LoginManager.getInstance().registerCallback(_callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        final AccessToken accessToken = loginResult.getAccessToken();
                        final GraphRequest request = GraphRequest.newMeRequest(
                                accessToken,
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        Log.d(TAG, "me request complete: " + object);
                                        try {
                                            final String userId = object.getString("id");
                                            final String userName = object.getString("name");
                                            // The result is discarded; the call only makes a
                                            // missing picture field throw, which reports a failed
                                            // login.
                                            object.getJSONObject("picture");

                                            Bundle params = new Bundle();
                                            // With redirect false the picture endpoint returns
                                            // JSON holding data.url instead of the image itself,
                                            // which the nested callback reads.
                                            params.putBoolean("redirect", false);
                                            params.putString("type", "large");
                                            GraphRequest request = new GraphRequest(
                                                    accessToken,
                                                    "me/picture",
                                                    params,
                                                    HttpMethod.GET,
                                                    new GraphRequest.Callback() {
                                                        public void onCompleted(GraphResponse response)
                                                        {
                                                            try {
                                                                Log.d(TAG, "me picture request complete: " + response);
                                                                JSONObject user = response.getJSONObject();
                                                                JSONObject userData = user.getJSONObject("data");
                                                                String userAvatar = userData.getString("url");

                                                                loginCallbackEx(userId, userName, userAvatar);
                                                            } catch (JSONException e) {
                                                                loginCallback("");
                                                            }
                                                        }
                                                    }
                                            );

                                            request.executeAsync();
                                        } catch (JSONException e) {
                                            loginCallback("");
                                        }
                                    }
                                });
                        // The fields are attached after the request is built but before it runs;
                        // the first callback reads exactly these.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,picture");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "facebook login cancelled");
                        loginCallback("");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(TAG, "facebook login exception: " + exception.getMessage());
                        loginCallback("");
                    }
                });

        // IAB
        Log.d(TAG, "Creating IAB helper.");
        _iabHelper = new IabHelper(this, _iabNotifyUrl);

        // enable debug logging (for a production application, you should set this to false).
        _iabHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        _iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // A failed setup nulls the helper, so pay then reports -2 with "iab not
                // supported!" and onActivityResult skips billing.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    _iabHelper = null;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (_iabHelper != null) {

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    // The inventory result is only logged by _gotInventoryListener.
                    _iabHelper.queryInventoryAsync(_gotInventoryListener);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulling the helper after dispose makes pay and onActivityResult treat billing as
        // unavailable.
        if (_iabHelper != null) {
            _iabHelper.dispose();
            _iabHelper = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fyber is started on every resume with the id and token read in onCreate, and its reward
        // and completion notices are turned on.
        ElmeTia.onResume(this);

        FyberLogger.enableLogging(true);

        Fyber.Settings fyberSettings = Fyber.with(_fyberAppId, this)
                .withSecurityToken(_fyberAppToken)
                .start();

        fyberSettings.notifyUserOnReward(true).closeOfferWallOnRedirect(true).notifyUserOnCompletion(true);

        // AdColony is resumed and paused only when it has been configured; this class never
        // configures it.
        if(AdColony.isConfigured())
        {
            AdColony.resume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        ElmeTia.onPause(this);

        if(AdColony.isConfigured())
        {
            AdColony.pause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        Log.d(TAG, "on activity result, request:  " + requestCode + ", code: " + responseCode);

        // Pass on the activity result to the helper for handling
        if (_iabHelper == null || !_iabHelper.handleActivityResult(requestCode, responseCode, intent)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...

            _callbackManager.onActivityResult(requestCode, responseCode, intent);
            super.onActivityResult(requestCode, responseCode, intent);

            onFyberActivityResult(requestCode, responseCode, intent);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }

    }

    /**
     * All three availability outcomes clear the checking flag and send the same VIDEO_OFFERED
     * event, so the receiver must read hasVideoAd to learn whether an ad exists.
     */
    @Override
    public void onRequestError(RequestError requestError) {
        Log.d(TAG, "Something went wrong with the request: " + requestError.getDescription());

        _isVideoChecking = false;
        _hasVideoAd = false;
        
        dispatchEventEx(EVENT_APPLICATION, "VIDEO_OFFERED");
    }

    @Override
    public void onAdAvailable(Intent intent) {
        Log.d(TAG, "Ad is available");

        _isVideoChecking = false;
        _hasVideoAd = true;

        dispatchEventEx(EVENT_APPLICATION, "VIDEO_OFFERED");

        // The intent is kept for showVideoAd; a later offer replaces it.
        _intent = intent;
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        Log.d(TAG, "No ad available");

        _isVideoChecking = false;
        _hasVideoAd = false;

        dispatchEventEx(EVENT_APPLICATION, "VIDEO_OFFERED");
    }

    /**
     * Builds the event from the reward: currency "coins" with a delta of 25.0 gives
     * "VIDEO_WATCHED:coins:25", and the int cast drops any fraction, so 2.9 becomes 2.
     */
    @Override
    public void onSuccess(VirtualCurrencyResponse virtualCurrencyResponse) {
        _isVideoPlaying = false;

        double deltaOfCoins = virtualCurrencyResponse.getDeltaOfCoins();
        Log.d(TAG, "Virtual Currency Server success: " + deltaOfCoins);

        String event = "VIDEO_WATCHED:" + virtualCurrencyResponse.getCurrencyName() + ":" + (int)deltaOfCoins;
        dispatchEventEx(EVENT_APPLICATION, event);
    }

    /**
     * A currency error clears only the playing flag and sends no event, so the native side sees
     * playing end without a reward.
     */
    @Override
    public void onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse) {
        Log.d(TAG, "Virtual Currency Server error received - " + virtualCurrencyErrorResponse.getErrorMessage());

        _isVideoPlaying = false;
    }

    /**
     * Handles only the video request code. CLOSE_FINISHED leaves the playing flag set until the
     * currency reply arrives; every other status, and any non-OK result, clears it here.
     */
    protected void onFyberActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == RC_REQUEST_VIDEO_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {

                String message = intent.getStringExtra("ENGAGEMENT_STATUS");

                if (message.equals("CLOSE_FINISHED")) {

                    // playing ends once the virtual currency reply arrives
                    FyberLogger.i(TAG, "The video has finished after completing. The user will be rewarded.");

                } else {
                    if (message.equals("CLOSE_ABORTED")) {

                        FyberLogger.i(TAG, "The video has finished before completing. The user might have aborted it, " +
                                "either explicitly (by tapping the close button) or implicitly (by switching to another app) " +
                                "or it was interrupted by an asynchronous event like an incoming phone call.");

                    } else if (message.equals("ERROR")) {

                        FyberLogger.i(TAG, "The video was interrupted or failed to play due to an error.");

                    } else {
                        FyberLogger.i(TAG, "The video was interrupted due to unknowed error: " + message);
                    }

                    _isVideoPlaying = false;
                }
            }
            else {
                FyberLogger.i(TAG, "The video was interrupted due to request error");

                _isVideoPlaying = false;
            }
        }
    }

    /**
     * Runs on the UI thread. It raises the checking flag and requests a rewarded video, with
     * s_activity as the callback for both availability and currency results, so s_activity must be
     * a ChannelActivity or the cast fails.
     */
    public void checkVideoAd() {
        runOnUiThread(new Runnable() {
            public void run() {
                _isVideoChecking = true;
                RewardedVideoRequester.create((ChannelActivity)s_activity)
                        .withVirtualCurrencyRequester(VirtualCurrencyRequester.create((ChannelActivity)s_activity))
                        .request(s_activity);
            }
        });
    }

    /**
     * Precondition: onAdAvailable must have stored _intent. Clearing hasVideoAd before launch
     * stops the same ad from being offered twice.
     */
    public void showVideoAd() {
        runOnUiThread(new Runnable() {
            public void run() {
                _hasVideoAd = false;
                _isVideoPlaying = true;
                startActivityForResult(_intent, RC_REQUEST_VIDEO_REQUEST);
            }
        });
    }

    public boolean hasVideoAd() {
        return _hasVideoAd;
    }

    public boolean isVideoChecking() {
        return _isVideoChecking;
    }

    public boolean isVideoPlaying() {
        return _isVideoPlaying;
    }

    /**
     * With a current Profile, the profile id is reported at once through loginCallback and no
     * Graph requests are made; without one, the login dialog opens and the result arrives through
     * the callback registered in onCreate.
     */
    public void facebookLogin() {
        Profile profile = Profile.getCurrentProfile();
        if( profile == null)
        {
            Log.d(TAG, "facebook login new");
            LoginManager.getInstance().logInWithReadPermissions(
                    this,
                    Arrays.asList("public_profile", "email", "user_friends"));
        }
        else
        {
            String userId = profile.getId();
            Log.d(TAG, "facebook already logged in: " + userId);
            loginCallback(userId);
        }
    }

    /**
     * Reports logout to native code right after LogOut, without waiting on any callback.
     */
    public void facebookLogout() {
        LoginManager.getInstance().logOut();
        logoutCallback();
    }

    public void facebookLike(String appLikeUrl) {
    }

    /**
     * When the dialog cannot show, nothing happens and no event is sent. The callback is
     * registered on the shared _callbackManager, so the result comes back through
     * onActivityResult; only success sends FACEBOOK_INVITED, while cancel and error are just
     * logged.
     */
    public void facebookInvite(String appLinkUrl) {
        Log.d(TAG, "facebook invite");

        if( AppInviteDialog.canShow()){
            AppInviteContent invitecontent= new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .build();
            final AppInviteDialog appInviteDialog= new AppInviteDialog(this);
            appInviteDialog.registerCallback(_callbackManager,
                new FacebookCallback<AppInviteDialog.Result>() {
                    @Override
                    public void onSuccess(AppInviteDialog.Result result) {
                        dispatchEventEx(EVENT_APPLICATION, "FACEBOOK_INVITED");
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "facebook invite cancelled");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.d(TAG, "facebook invite exception: " + e.getMessage());
                    }
                });
            appInviteDialog.show(invitecontent);
        }
    }

    // IAB Helper
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener _gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                payCallback(result.getResponse() == -1005 ? -1 : -2, "Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                payCallback(-2, "Error purchasing. Authenticity verification failed.");
                return;
            }

            payCallback(0, "");
        }
    };

    /** Accepts every purchase; the developer payload is read but not checked. */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        return true;
    }

    public void login() {
        Log.d(TAG, "log in");
        facebookLogin();
    }

    public void logout() {
        facebookLogout();
    }

    /**
     * Runs on the UI thread because the billing helper launches an activity. ext is passed as the
     * last argument of launchPurchaseFlow, and the result comes back through
     * _purchaseFinishedListener once onActivityResult hands it to the helper.
     */
    public void pay(final String productName, final String ext, final String notifyUrl) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( _iabHelper == null)
                {
                    payCallback(-2, "iab not supported!");
                }
                else
                {
                    Log.d(TAG, "Launching purchase flow for: " + productName + ", ext: " + ext);
                    _iabHelper.launchPurchaseFlow(s_activity, productName, RC_REQUEST_IAB, _purchaseFinishedListener, ext);
                }
            }
        });
    }

    public static native void initCallback();
    /**
     * Despite its parameter name, loginCallback receives either a Facebook user id or an empty
     * string meaning failure.
     */
    public static native void loginCallback(String accessToken);
    public static native void loginCallbackEx(String userId, String userName, String userAvatar);
    public static native void logoutCallback();
    public static native void payCallback(int status, String msg);

    /**
     * These flags are written by the Fyber callbacks, showVideoAd and onFyberActivityResult, and
     * are read by native code through the three getters above.
     */
    private boolean _hasVideoAd;
    private boolean _isVideoChecking;
    private boolean _isVideoPlaying;
}
