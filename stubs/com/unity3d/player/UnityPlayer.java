// Stand-in for the Unity engine's UnityPlayer: keeps and prints the messages sent to Unity.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to Unity, in order: {gameObject, method, json}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String json) {
        messages.add(new String[] {gameObject, method, json});
        System.out.println("Unity <- " + method + " " + json);
    }
}
