package com.lorradex.world;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VibrateTest {

    @Test
    public void vibratesOnlyOnceMainActivityExists() {
        MainActivity.vibrator = null;
        new Vibrate().Start(300);
        assertNull(MainActivity.vibrator);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
        ShadowVibrator vibrator = shadowOf(MainActivity.vibrator);
        new Vibrate().Start(300);
        assertTrue(vibrator.isVibrating());
        assertEquals(300, vibrator.getMilliseconds());
        new Vibrate().Stop();
        assertTrue(vibrator.isCancelled());
    }
}
