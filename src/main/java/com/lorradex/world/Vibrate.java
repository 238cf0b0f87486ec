/*
 * Starts and stops vibration through the vibrator stored by MainActivity, only logging when that
 * field is still null or the device reports no vibrator.
 */
package com.lorradex.world;

import android.util.Log;

public class Vibrate {
    public Vibrate() {
        Log.i("Vibrate","Vibrate");
    }

    /**
     * time is the duration in milliseconds passed to Vibrator.vibrate.
     */
    public void Start(int time){
        if (MainActivity.vibrator==null){
            Log.i("Vibrate","vibrator ==null)");
        }
        else if (!MainActivity.vibrator.hasVibrator()) {
            Log.i("Vibrate","!vibrator.hasVibrator()");
        }else {
            MainActivity.vibrator.vibrate(time);
        }
    }

    public void Stop(){
        if (MainActivity.vibrator==null){
            Log.i("Vibrate","vibrator ==null)");
        }
        else if (!MainActivity.vibrator.hasVibrator()) {
            Log.i("Vibrate","!vibrator.hasVibrator()");
        }else {
            MainActivity.vibrator.cancel();
        }
    }
}
