package com.quadatra.example;

import android.Manifest;
import android.app.Application;

import com.lorradex.world.MainActivity;
import com.lorradex.world.Vibrate;
import com.quadatra.stubs.StubServerConfig;
import com.quadatra.udprealtime.u3d.api.ChatManageUnity3dExtension;
import com.quadatra.voice.lib.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Unity start: does what the Unity host does for the plug-in. Each standard-input line calls
 * one public method of ChatManageUnity3dExtension (`ChatSDKInit 2 app1 1 Game`,
 * `ChatSDKLogin alice room1`, `ChatMic true`, ...) or of Vibrate (`Vibrate.Start 300`,
 * `Vibrate.Stop`); every UnitySendMessage is printed by the Unity stand-in.
 * Run: mvn -q -Pexample test -Dexample=UnityHostExample -Dmic=voice.wav -Dspeaker=out.wav
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Devices.PacedAudioTrack.class, Devices.RawMediaExtractor.class})
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConfigManager.getInstance().setDelegate(new StubServerConfig());
        Devices.feedMicrophone(System.getProperty("mic"));
        Devices.recordSpeaker(System.getProperty("speaker"));
        Vibrate vibrate = new Vibrate() {
            @Override
            public void Start(int time) {
                super.Start(time);
                System.out.println("vibrator: " + (shadowOf(MainActivity.vibrator).isVibrating() ? "on" : "off")
                        + " for " + shadowOf(MainActivity.vibrator).getMilliseconds() + " ms");
            }

            @Override
            public void Stop() {
                super.Stop();
                System.out.println("vibrator: " + (shadowOf(MainActivity.vibrator).isCancelled() ? "cancelled" : "on"));
            }
        };
        try {
            new LineHost().add("Unity", ChatManageUnity3dExtension.Instance()).add("Vibrate", vibrate).run();
        } finally {
            Devices.close();
        }
    }
}
