/*
 * Robolectric tests of NoticeStack. Each test restarts the game to get a fresh singleton and feeds
 * it notices of types 0 to 3. The tests then check the medium and interstitial lists and bits 64
 * and 128 in Flags. They also check that the interstitial survives a restart only while the
 * feature is on.
 */
package com.elmetia.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmetia.core.ContextHolder;
import com.elmetia.core.FeatureConfig;
import com.elmetia.core.Flags;
import com.elmetia.model.BaseModel;
import com.elmetia.model.NoticeModel;
import com.kryptanium.util.Prefs;
import com.pelriren.mecco.GameHost;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticeStackTest {

    private static NoticeModel notice(String id, int type) {
        NoticeModel n = new NoticeModel();
        n.id = id;
        n.type = type;
        return n;
    }

    /**
     * Copies the models into a mutable ArrayList, the type that addNotifications takes.
     */
    private static ArrayList<BaseModel> notices(BaseModel... models) {
        return new ArrayList<BaseModel>(Arrays.asList(models));
    }

    // The game starts anew: a new process, whose start starts ElmeTia
    private static NoticeStack restart() {
        // Clearing the static instance first makes getInstance build a new stack, so any state it
        // has comes back only from preferences.
        NoticeStack.instance = null;
        GameHost.start();
        return NoticeStack.getInstance();
    }

    @Before
    public void setUp() {
        // FeatureConfig is static, so the switch is set back on before every test.
        FeatureConfig.interstitialEnabled = true;
    }

    @Test
    public void sortsNoticesByTypeAndRestoresTheInterstitial() {
        NoticeStack stack = restart();
        NoticeModel weak = notice("w1", 0), medium1 = notice("m1", 1), medium2 = notice("m2", 1);
        // Type 0 and type 2 notices appear in neither list checked here. Medium notices come back
        // newest first, and only the last interstitial is kept.
        stack.addNotifications(notices(weak, medium1, notice("i1", 3), notice("x", 2)));
        stack.addNotifications(notices(medium2, notice("i2", 3)));

        assertEquals(Arrays.asList(medium2, medium1), stack.getMediumNotifications());
        assertEquals(1, stack.getInterstitialNotifications().size());
        assertEquals("i2", ((NoticeModel) stack.getInterstitialNotifications().get(0)).id);
        assertTrue(Flags.isSet(128));
        assertTrue(Flags.isSet(64));

        // The new stack's interstitial, with its id and type, comes from what the first stack
        // saved.
        NoticeModel restored = (NoticeModel) restart().getInterstitialNotifications().get(0);
        assertEquals("i2", restored.id);
        assertEquals(3, restored.type);
    }

    @Test
    public void removingAndClearingMediumNoticesUpdatesTheFlag() {
        NoticeStack stack = restart();
        NoticeModel medium1 = notice("m1", 1), medium2 = notice("m2", 1);
        stack.addNotifications(notices(medium1, medium2));
        // Removing a notice that was never added changes nothing.
        stack.removeNotification(notice("w", 0));
        stack.removeNotification(medium1);
        assertEquals(Arrays.asList(medium2), stack.getMediumNotifications());
        assertTrue(Flags.isSet(64));
        // Bit 64 stays set while any medium notice remains and clears with the last one.
        stack.removeNotification(medium2);
        assertFalse(Flags.isSet(64));
        assertFalse(Flags.isSet(128));

        stack.addNotifications(notices(medium1));
        // clearByType(1) empties the medium list and clears bit 64 as well.
        stack.clearByType(1);
        assertTrue(stack.getMediumNotifications().isEmpty());
        assertFalse(Flags.isSet(64));
    }

    @Test
    public void aMediumFlagLeftByAnEarlierRunStaysUntilCleared() {
        NoticeStack stack = restart();
        // A bit 64 set before any medium notice arrives survives the removal of the only medium
        // notice.
        Flags.set(64, true);
        NoticeModel medium = notice("m1", 1);
        stack.addNotifications(notices(medium));
        stack.removeNotification(medium);
        assertTrue(Flags.isSet(64));

        // After clearByType(1), the next addNotifications call with no medium notice leaves bit 64
        // clear.
        stack.clearByType(1);
        stack.addNotifications(notices(notice("w1", 0)));
        assertFalse(Flags.isSet(64));
    }

    @Test
    public void keepsNoInterstitialWhenTheFeatureIsOff() {
        FeatureConfig.interstitialEnabled = false;
        NoticeStack stack = restart();
        stack.addNotifications(notices(notice("i1", 3)));
        assertTrue(stack.getInterstitialNotifications().isEmpty());
        // With the feature off, nothing is written under kt_strong_notice_info.
        assertNull(Prefs.getPreferences(ContextHolder.getContext()).getString("kt_strong_notice_info", null));
    }
}
