package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class, which the game host hands to the plug-in at run
 * time. It only keeps the current activity and prints each message sent to the game, one line per
 * call, so that a run shows what Unity would have received.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("UnitySendMessage " + object + "." + method + " " + message);
    }
}
