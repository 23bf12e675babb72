package com.obmevio.unity;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message used to send to unity
 */
public class UnityMessage {

    /**
     * Immutable after creation except through put.
     */
    private String methodName;
    private JSONObject params;

    /**
     * create an empty message
     * @param methodName method name
     * @return UnityMessage
     */
    public static UnityMessage create(String methodName) {
        return new UnityMessage(methodName, new JSONObject());
    }

    /**
     * create an message with json string
     * @param methodName method name
     * @param json json string
     * @return UnityMessage
     */
    public static UnityMessage create(String methodName, String json) {
        JSONObject params;
        try {
            // Malformed json falls back to empty params instead of failing, so the payload is lost
            // but the message still sends.
            params = new JSONObject(json);
        } catch (JSONException e) {
            params = new JSONObject();
        }

        return new UnityMessage(methodName, params);
    }

    private UnityMessage(String methodName, JSONObject params) {
        this.methodName = methodName;
        this.params = params;
    }

    /**
     * put key value to message
     * @param key key
     * @param value value
     * @return UnityMessage
     */
    public UnityMessage put(String key, Object value) {
        try {
            // In org.json, a null value removes the key, and a NaN or infinite double throws.
            params.put(key, value);
        } catch (JSONException e) {
            Log.e(ObmeVio.TAG, "put key: " + key + " value: " + value + " error: " + e.toString());
        }
        // Returns this so calls can be chained. A failed put is logged and skipped, not thrown.
        return this;
    }

    /**
     * send message to unity
     */
    public void send() {
        try {
            // Every message goes to the same Unity game object. Only the method name picks the
            // handler.
            UnityCaller.sendMessage(ObmeVio.WG_UNITY_GAME_OBJECT, this.methodName, this.params.toString());
        } catch (Exception e) {
            Log.e(ObmeVio.TAG, "send message to unity failed: " + e.toString());
        }
    }

}
