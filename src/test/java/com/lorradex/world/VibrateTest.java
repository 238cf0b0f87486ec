/*
 * Checks that Vibrate does nothing, and throws nothing, before MainActivity exists. Once the
 * activity is set up, Start(300) must vibrate the device for 300 ms and Stop must cancel it.
 * Robolectric's ShadowVibrator records the calls that reach the system service.
 */
package com.lorradex.world;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VibrateTest {

    @Test
    public void startVibratesForItsTimeOnceMainActivityExistsAndStopCancels() {
        ShadowVibrator device = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        // before the game's activity exists: nothing happens, and nothing fails
        new Vibrate().Start(300);
        new Vibrate().Stop();
        assertFalse(device.isVibrating());
        assertFalse(device.isCancelled());

        // setup takes MainActivity through create, start and resume, so it exists for the later
        // calls.
        Robolectric.buildActivity(MainActivity.class).setup();
        new Vibrate().Start(300);
        assertTrue(device.isVibrating());
        assertEquals(300, device.getMilliseconds());
        new Vibrate().Stop();
        assertTrue(device.isCancelled());
        assertFalse(device.isVibrating());
    }
}
