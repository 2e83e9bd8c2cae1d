/*
 * Robolectric tests of ChannelActivity's Facebook sign-in, rewarded video and Google Play payment
 * paths, run through AppActivity. Results reach the game as strings in GameHost.calls, such as
 * "payCallback:0:". The payment test stands up a local HttpServer as the payment server. It also
 * registers a BillingService stub that Robolectric hands out for the billing bind intent, so the
 * whole path from pay to the server's answer runs.
 */
package com.pelriren.mecco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.Profile;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.RequestError;
import com.pelriren.crazybattle.facebook.AppActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ChannelActivityTest {

    @Test
    public void signsInWithFacebook() {
        // With a current profile, login calls back with that profile's id at once.
        Profile.setCurrentProfile(new Profile("1001", "Ann", null, "Lee", "Ann Lee", null));
        AppActivity activity = GameHost.start().get();
        activity.login();
        assertEquals(Arrays.asList("loginCallback:1001"), GameHost.calls);

        // Without a profile, login opens FacebookActivity for a result, and a cancel reports an
        // empty id.
        Profile.setCurrentProfile(null);
        activity.login();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("loginCallback:1001", "loginCallback:"), GameHost.calls);
    }

    @Test
    public void signsOutAndInvites() {
        AppActivity activity = GameHost.start().get();
        Profile.setCurrentProfile(new Profile("1001", "Ann", null, "Lee", "Ann Lee", null));
        AccessToken.setCurrentAccessToken(new AccessToken("token", "1000000000", "1001", null, null, null, null, null));
        // logout clears the current profile and access token, then calls logoutCallback.
        activity.logout();
        assertNull(Profile.getCurrentProfile());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(Arrays.asList("logoutCallback"), GameHost.calls);

        // No Facebook app and no app settings from the network here: the dialog can't show
        activity.facebookInvite("https://example.com/applink");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("logoutCallback"), GameHost.calls);
    }

    @Test
    public void checksForRewardedVideo() {
        AppActivity activity = GameHost.start().get();
        // Under Robolectric the check ends at once: VIDEO_OFFERED is dispatched and no ad is held.
        activity.checkVideoAd();
        assertEquals(Arrays.asList("dispatchEvent:event_application:VIDEO_OFFERED"), GameHost.calls);
        assertFalse(activity.hasVideoAd());
        assertFalse(activity.isVideoChecking());

        // Availability and a request error each dispatch VIDEO_OFFERED again, three in total, and
        // the error drops the held ad.
        activity.onAdAvailable(new Intent("video"));
        assertTrue(activity.hasVideoAd());
        activity.onRequestError(new RequestError("timeout"));
        assertFalse(activity.hasVideoAd());
        assertEquals(Collections.nCopies(3, "dispatchEvent:event_application:VIDEO_OFFERED"), GameHost.calls);
    }

    @Test
    public void playsRewardedVideoAndRewards() {
        AppActivity activity = GameHost.start().get();
        activity.onAdAvailable(new Intent("video"));
        activity.showVideoAd();
        // The ad's intent is started for result with request code 9001, and the ad is spent once
        // shown.
        ShadowActivity.IntentForResult video = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("video", video.intent.getAction());
        assertEquals(9001, video.requestCode);
        assertTrue(activity.isVideoPlaying());
        assertFalse(activity.hasVideoAd());

        // A finished close keeps playing set until the currency reward arrives. onSuccess then
        // dispatches VIDEO_WATCHED with the currency name and amount, with 25.0 written as 25.
        shadowOf(activity).receiveResult(video.intent, Activity.RESULT_OK,
                new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_FINISHED"));
        assertTrue(activity.isVideoPlaying());
        activity.onSuccess(new VirtualCurrencyResponse(25.0, "coins"));
        assertFalse(activity.isVideoPlaying());
        assertTrue(GameHost.calls.contains("dispatchEvent:event_application:VIDEO_WATCHED:coins:25"));
    }

    @Test
    public void endsPlayingWhenTheVideoDoesNotFinish() {
        AppActivity activity = GameHost.start().get();
        // An aborted close, an error status and a cancel with no data each end playing without
        // waiting for a reward.
        for (Intent result : new Intent[] {new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_ABORTED"),
                new Intent().putExtra("ENGAGEMENT_STATUS", "ERROR"), null}) {
            activity.onAdAvailable(new Intent("video"));
            activity.showVideoAd();
            Intent video = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(video, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            assertFalse(activity.isVideoPlaying());
        }
        // A currency error leaves playing false, and no VIDEO_WATCHED was dispatched anywhere in
        // this test.
        activity.showVideoAd();
        activity.onError(new VirtualCurrencyErrorResponse("server down"));
        assertFalse(activity.isVideoPlaying());
        assertFalse(GameHost.calls.stream().anyMatch(c -> c.contains("VIDEO_WATCHED")));
    }

    @Test
    public void payWithoutBillingIsNotSupported() {
        AppActivity activity = GameHost.start().get();
        // No billing service answers under Robolectric, so pay fails at once with -2 and "iab not
        // supported!".
        activity.pay("gems_100", "order-1", "");
        assertEquals(Arrays.asList("payCallback:-2:iab not supported!"), GameHost.calls);
    }

    /** The test's own Google Play billing service: it sells anything and owns nothing. */
    static class BillingService extends IInAppBillingService.Stub {
        /**
         * Each buy request is recorded as sku:payload for the test to check.
         */
        final ArrayList<String> buys = new ArrayList<String>();

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Answering 0 lets setup succeed.
            return 0;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            buys.add(sku + ":" + payload);
            Bundle b = new Bundle();
            // The buy intent only needs to be a real PendingIntent; Robolectric records the intent
            // sender request rather than running it.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("buy"), 0));
            return b;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = new Bundle();
            // Empty parallel lists: nothing is owned.
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return b;
        }
    }

    @Test
    public void paysThroughGooglePlayAndThePaymentServer() throws Exception {
        // Held in an array so the handler lambda reads the status that the test sets later.
        final int[] status = {200};
        final ArrayList<String> posts = new ArrayList<String>();
        // Port 0 binds any free port, which is read back below for the notify URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/pay", exchange -> {
            // Records the query string and the decoded form body of each post as one string.
            posts.add(exchange.getRequestURI().getQuery() + " "
                    + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ShadowPackageManager pm = shadowOf(app.getPackageManager());
            // The notify URL comes from the manifest meta-data. The recorded query shows that
            // channel and payway parameters are added to it.
            pm.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString(
                    "IAB_NOTIFY_URL", "http://localhost:" + server.getAddress().getPort() + "/pay?game=test");
            ComponentName play = new ComponentName("com.android.vending", "BillingService");
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            // The service is declared with the bind action so the helper's queryIntentServices
            // check finds it, and binding then delivers the stub.
            pm.addServiceIfNotPresent(play);
            pm.addIntentFilterForService(play, new IntentFilter(bind.getAction()));
            BillingService billing = new BillingService();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, play, billing);
            ActivityController<AppActivity> controller = GameHost.start();
            AppActivity activity = controller.get();

            // The order id goes to Google Play as the payload, and the buy screen is started with
            // request code 9002. A cancel then returns -1.
            activity.pay("gems_100", "order-1", "");
            assertEquals(Arrays.asList("gems_100:order-1"), billing.buys);
            assertEquals(9002, shadowOf(activity).getLastIntentSenderRequest().requestCode);
            shadowOf(activity).callOnActivityResult(9002, Activity.RESULT_CANCELED, null);
            assertTrue(GameHost.calls.remove(0).startsWith("payCallback:-1:"));

            String data = "{\"productId\":\"gems_100\",\"developerPayload\":\"order-1\"}";
            // RESPONSE_CODE 0 with data and a signature makes a paid purchase, so the helper posts
            // it and reports 0 once the server answers 200.
            Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk");
            activity.pay("gems_100", "order-1", "");
            shadowOf(activity).callOnActivityResult(9002, Activity.RESULT_OK, paid);
            assertEquals("payCallback:0:", awaitCall());
            // After decoding, the server sees the purchase JSON and signature unchanged.
            assertEquals("game=test&channel=facebook&payway=GOOGLEPLAY purchase_data=" + data + "&signature=c2lnbmVk",
                    posts.get(0));

            // A 403 answer turns the same purchase into a -2 callback.
            status[0] = 403;
            activity.pay("gems_100", "order-2", "");
            shadowOf(activity).callOnActivityResult(9002, Activity.RESULT_OK, paid);
            assertTrue(awaitCall().startsWith("payCallback:-2:"));

            controller.pause().stop().destroy();
            // Destroying the activity unbinds the billing connection once.
            assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        } finally {
            // Stopped even when an assertion fails, so the port is freed.
            server.stop(0);
        }
    }

    // The payment server is reached off the UI thread; its answer comes back on the main looper
    private static String awaitCall() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, and runs the main looper each time so the
        // posted result reaches GameHost. If nothing comes, remove(0) throws and the test fails.
        for (int i = 0; i < 500 && GameHost.calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return GameHost.calls.remove(0);
    }
}
