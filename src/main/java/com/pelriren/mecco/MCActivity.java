/*
 * Base Android activity for a Cocos2d-x game that keeps a static reference to its live instance,
 * so that static helpers and native code can reach it. onCreate sets that reference, syncs the
 * OpenUDID store and keeps the screen on; onDestroy clears it and kills the process. Static
 * queries report the app label, device ID, model, memory and language. Instance methods check
 * connectivity, open URLs, and schedule or cancel local notifications through AlarmManager using a
 * receiver class supplied by the subclass, while dispatchEventEx forwards events to native code on
 * the GL thread.
 */
package com.pelriren.mecco;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import org.OpenUDID.OpenUDID_manager;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public abstract class MCActivity extends Cocos2dxActivity {

    private static final String TAG = "MCActivity";

    // Singleton
    protected static MCActivity s_activity = null;

    /**
     * Returns null before onCreate runs and after onDestroy.
     */
    public static MCActivity getActivity() {
        return s_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else here, because getAppName and other static helpers dereference
        // s_activity without a null check.
        s_activity = this;
        // Obtain unique device ID
        OpenUDID_manager.sync(this);

        // Keep screen active
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The process is killed right after this, which also ends every other component running in
        // the same process.
        s_activity = null;

        // Force quit
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // -------------------------------------------------------------------------
    // Initial

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {

        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

        // RGB565, no alpha, 16-bit depth, 8-bit stencil
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    // -------------------------------------------------------------------------
    // Load Library

    static {
        // Runs once when the class is first initialized, before any instance exists; if the
        // library cannot be found, UnsatisfiedLinkError is thrown.
        System.loadLibrary("NativeCrash");
    }

    // -------------------------------------------------------------------------

    public static String getAppName() {

        PackageManager pm = null;
        ApplicationInfo ai = null;

        try {
            // If the lookup throws NameNotFoundException, the exception is swallowed and ai stays
            // null.
            pm = s_activity.getApplicationContext().getPackageManager();
            ai = pm.getApplicationInfo(s_activity.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
        }

        // getApplicationLabel returns a CharSequence, which is cast to String here.
        return (String) pm.getApplicationLabel(ai);
    }

    public static String getUdid() {

        return OpenUDID_manager.getOpenUDID();
    }

    public static String getDeviceModel() {

        String manufacturer = Build.MANUFACTURER;

        String model = Build.MODEL;
        // Avoids repeating the maker: with manufacturer "Maker", model "Maker Pro" is returned as
        // is, while model "Pro" becomes "Maker Pro".
        if (model.startsWith(manufacturer)) {

            return model;

        } else {

            return manufacturer + " " + model;
        }
    }

    public static int getSystemMemory() {

        String path = "/proc/meminfo";
        int resultKb = 0;

        try {

            FileReader fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            String line = bufferedReader.readLine();
            bufferedReader.close();
            String[] elements = line.split("\\s+");
            // The first meminfo line looks like "MemTotal:  2048000 kB", which splits into three
            // tokens; index 1 gives 2048000 kB, and the return divides it down to 2000 MB. On
            // IOException the result is 0.
            resultKb = Integer.parseInt(elements[1]);

        } catch (IOException e) {
        }

        return resultKb / 1024;
    }

    public static String getSystemLanguage() {

        return Locale.getDefault().getLanguage();
    }

    /**
     * Used by both addNotification and removeNotification, so cancelling only works if both get
     * the same class.
     */
    public abstract Class getAlarmReceiverClass();

    public void exit(boolean confirm) {

        // finish leads to onDestroy, which ends the whole process.
        finish();
    }

    public boolean onKeyBack() {
        return false;
    }

    public boolean isNetworkAvailable() {

        boolean result = false;

        ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr == null) {
            return result;
        }

        NetworkInfo[] info = connMgr.getAllNetworkInfo();
        if (info == null || info.length <= 0) {
            return result;
        }

        for (int i = 0; i < info.length; i++) {
            // Returns true as soon as any one network reports CONNECTED.
            if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                result = true;
                break;
            }
        }

        return result;
    }

    public void bindAlias(String udid) {

    }

    public void openUrl(String url) {

        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // Throws ActivityNotFoundException if no installed app can handle the URI.
        startActivity(it);
    }

    public void addNotification(int notificationId, String content, float fireTime) {

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent clockIntent = new Intent(this, getAlarmReceiverClass());
        clockIntent.putExtra("id", notificationId);
        clockIntent.putExtra("content", content);
        // notificationId is the request code, so each ID gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras when the same ID is scheduled again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notificationId, clockIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // fireTime is in seconds, so 1.5 becomes an alarm 1500 ms from now. RTC_WAKEUP wakes the
        // device, and setting an equal PendingIntent replaces the earlier alarm.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (long) (fireTime * 1000), pendingIntent);
    }

    public void removeNotification(int notificationId) {

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent clockIntent = new Intent(this, getAlarmReceiverClass());
        // PendingIntent matching ignores extras, so this bare intent with the same request code
        // finds the one created in addNotification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notificationId, clockIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }

    protected static final String EVENT_APPLICATION = "event_application";

    // Dispatches the event to native code on the GL thread
    public void dispatchEventEx(final String name, final String param) {

        // Requires the GL view instance to exist; dispatchEvent then runs on the GL thread instead
        // of the caller's thread.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            public void run() {
                dispatchEvent(name, param);
            }
        });
    }

    public static native void dispatchEvent(String name, String param);
}
