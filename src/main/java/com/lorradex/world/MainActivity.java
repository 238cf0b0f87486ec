/*
 * Unity host activity that, on creation, stores the system vibrator in a static field for other
 * classes to use without an activity reference.
 */
package com.lorradex.world;

import android.app.Service;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vibrator=(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        Log.i("MyActivity","onCreate");
    }
    public static Vibrator vibrator;
}
