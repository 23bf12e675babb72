/*
 * Reaches Unity's player class by name through reflection, caching the Class and its
 * UnitySendMessage Method in static fields after the first lookup so later calls skip the search.
 * getUnityActivity reads the current activity, and sendMessage forwards a game object name, a
 * method name and a JSON string. Errors are logged and lead to null or no send; they are not
 * rethrown.
 */
package com.obmevio.unity;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Caller of unity API
 */
public class UnityCaller {

    private static Class<?> unityPlayer;
    private static Method unitySendMessage;

    /**
     * get current running unity activity
     * @return unity activity
     */
    public static Activity getUnityActivity() {
        try {
            if (unityPlayer == null) {
                unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            }
            // get(null) reads a static field. A null activity is logged but still returned, so
            // callers can receive null.
            Activity activity = (Activity) unityPlayer.getField("currentActivity").get(null);
            if (activity == null) {
                Log.d(ObmeVio.TAG, "get unity current activity is null");
            }
            return activity;
        } catch (Exception e) {
            Log.e(ObmeVio.TAG, "get unity activity failed: " + e.toString());
            return null;
        }
    }

    /**
     * send message to unity
     * @param gameObject game object
     * @param methodName method name
     * @param json json string
     */
    public static void sendMessage(String gameObject, String methodName, String json) {
        try {
            if (unityPlayer == null) {
                unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            }
            if (unitySendMessage == null) {
                unitySendMessage = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            }
            unitySendMessage.invoke(unityPlayer, gameObject, methodName, json);
        } catch (Exception e) {
            Log.e(ObmeVio.TAG, "send message to unity failed: " + e.toString());
        }
    }

}
