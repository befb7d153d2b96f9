/*
 * Stand-in for the Unity engine's UnityPlayer (the host program that runs the game): it cannot be
 * had here. UnitySendMessage records each message the game would receive, in order.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** "object.method(message)" for each message sent. */
    public static final List<String> messages = new ArrayList<String>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
        messages.add(gameObject + "." + method + "(" + message + ")");
    }
}
