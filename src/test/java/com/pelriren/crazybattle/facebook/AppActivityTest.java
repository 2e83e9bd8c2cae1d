/*
 * Robolectric tests of the Facebook-channel activity started through GameHost. They cover its
 * launch setup and teardown, the device facts it hands to the game, URL opening, event dispatch,
 * exit, and local notifications scheduled through AlarmManager. The checks read ShadowLog,
 * reflected fields of the GL view and the shadows of system services.
 */
package com.pelriren.crazybattle.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elmetia.core.ContextHolder;
import com.facebook.FacebookSdk;
import com.pelriren.mecco.GameHost;
import com.pelriren.mecco.MCActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.OpenUDID.OpenUDID_manager;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * True if any log line under the tag has exactly this message.
     */
    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void startsResumesPausesAndDestroys() {
        ActivityController<AppActivity> controller = GameHost.start();
        AppActivity activity = controller.get();

        // While it is alive, the activity is MCActivity's static current activity, and destroy
        // clears it.
        assertSame(activity, MCActivity.getActivity());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The GL view is the content root's first child, with a 5-6-5 bit colour buffer, no alpha,
        // a 16-bit depth buffer and an 8-bit stencil buffer.
        assertSame(Cocos2dxGLSurfaceView.getInstance(), content.getChildAt(0));
        Object chooser = ReflectionHelpers.getField(content.getChildAt(0), "mEGLConfigChooser");
        for (String[] size : new String[][] {{"mRedSize", "5"}, {"mGreenSize", "6"}, {"mBlueSize", "5"},
                {"mAlphaSize", "0"}, {"mDepthSize", "16"}, {"mStencilSize", "8"}}) {
            assertEquals(size[0], Integer.parseInt(size[1]), (int) ReflectionHelpers.getField(chooser, size[0]));
        }
        assertTrue(MCActivity.getUdid().length() > 0);
        // Start-up logs the configured keys and the billing notify URL; the URL already carries
        // the channel and payway parameters.
        assertTrue(logged("ChannelActivity", "KT config: elmetia-app-key"));
        assertTrue(logged("ChannelActivity", "Fyber config: 10000"));
        assertTrue(logged("ChannelActivity", "IAB notify url: http://localhost:8080/pay?game=crazybattle&channel=facebook&payway=GOOGLEPLAY"));
        assertSame(activity.getApplicationContext(), ContextHolder.getContext());
        assertEquals("1000000000", FacebookSdk.getApplicationId());
        // No billing service exists under Robolectric, so setup ends with code 3, and the failure
        // is logged rather than thrown.
        assertTrue(logged("ChannelActivity", "Problem setting up in-app billing: IabResult: Billing service unavailable on device. (response: 3)"));

        controller.pause().stop().destroy();
        assertNull(MCActivity.getActivity());
    }

    @Test
    public void tellsTheGameAboutTheDevice() {
        ActivityController<AppActivity> controller = GameHost.start();
        assertEquals("Battle Game", MCActivity.getAppName());

        String udid = MCActivity.getUdid();
        controller.pause().stop().destroy();
        // Clearing OpenUDID's cached value makes the next start read the UDID again, and it must
        // match the earlier one.
        ReflectionHelpers.setStaticField(OpenUDID_manager.class, "openUDID", null);
        AppActivity activity = GameHost.start().get();
        assertEquals(udid, MCActivity.getUdid());

        // A model that already starts with the manufacturer is kept as it is, while a model
        // without it gets the manufacturer prefixed.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Acme X1");
        assertEquals("Acme X1", MCActivity.getDeviceModel());
        ShadowBuild.setModel("X1");
        assertEquals("Acme X1", MCActivity.getDeviceModel());

        // System memory is MemTotal in megabytes: 16303412 kB / 1024 gives 15921 by integer
        // division.
        assertEquals(Integer.parseInt(memTotalKb()) / 1024, MCActivity.getSystemMemory());
        // The language is the language code of the default locale.
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr", MCActivity.getSystemLanguage());

        assertTrue(activity.isNetworkAvailable());
        // Marking every network disconnected is enough to make isNetworkAvailable false.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        assertFalse(activity.isNetworkAvailable());
    }

    private static String memTotalKb() {
        try {
            // Takes the number from the first line of /proc/meminfo, such as "MemTotal: 16303412
            // kB"; on a host without that file the test fails.
            return Files.readAllLines(Paths.get("/proc/meminfo")).get(0).split("\\s+")[1];
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void opensUrlsDispatchesEventsAndExits() {
        AppActivity activity = GameHost.start().get();

        // openUrl starts an ACTION_VIEW intent for the same URI.
        activity.openUrl("https://example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/news"), view.getData());

        activity.dispatchEventEx("event_application", "RESUMED");
        // dispatchEventEx reaches the game as a dispatchEvent call recorded by GameHost.
        assertTrue(GameHost.calls.contains("dispatchEvent:event_application:RESUMED"));

        activity.exit(true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void schedulesPostsReplacesAndCancelsLocalNotifications() {
        AppActivity activity = GameHost.start().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        // A second add under id 7 replaces the first, and removal cancels 8, so one alarm remains.
        // The delay is in seconds: 60 gives now plus 60000 ms.
        activity.addNotification(7, "Your energy is full", 1.5f);
        activity.addNotification(7, "Come back to battle", 60);
        activity.addNotification(8, "Daily reward", 5);
        activity.removeNotification(8);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(ShadowSystem.currentTimeMillis() + 60000, alarm.getTriggerAtMs());

        // Firing the alarm and running the main looper posts notification 7. It is titled with the
        // app name, shows the replacing text and opens AppActivity.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("Battle Game", shadowOf(n).getContentTitle().toString());
        assertEquals("Come back to battle", shadowOf(n).getContentText().toString());
        assertEquals(AppActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
