/*
 * Turns a scheduled broadcast into a system notification whose id and text come from the intent's
 * "id" and "content" extras; tapping it opens AppActivity. Any notification already showing under
 * the same id is cancelled first, so each id shows at most one notification at a time.
 */
package com.pelriren.crazybattle.facebook;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        int message_id = intent.getExtras().getInt("id");
        nm.cancel(message_id);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.push)
                        .setContentTitle(context.getResources().getText(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText( intent.getExtras().getString("content")))
                        .setContentText(intent.getExtras().getString("content"))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL);

        Intent notificationIntent = new Intent(context, AppActivity.class);
        // SINGLE_TOP reuses AppActivity if it is already on top, instead of stacking a new
        // instance.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, message_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);
        Notification n  = mBuilder.build();
        // The light flag is ORed onto the built notification, so the defaults set on the builder
        // are kept.
        n.flags |= Notification.FLAG_SHOW_LIGHTS;


        nm.notify(message_id, n);
    }
}
