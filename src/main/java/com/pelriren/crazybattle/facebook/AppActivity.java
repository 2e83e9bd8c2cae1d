/*
 * Game activity for the Facebook channel; ChannelActivity does the work, and this class names
 * AlarmReceiver for alarms.
 */
package com.pelriren.crazybattle.facebook;

import com.pelriren.mecco.ChannelActivity;

public class AppActivity extends ChannelActivity {

    @Override
    public Class getAlarmReceiverClass() {
        return AlarmReceiver.class;
    }
}
