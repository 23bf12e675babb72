/*
 * Connects Unity's Login call to WGLoginActivity. It reads the login JSON from its intent and
 * launches the login screen with three values taken from it. On a successful result it sends
 * OnWGSDKLoginComplete to Unity, then finishes itself.
 */
package com.obmevio.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.obmevio.android.WGLoginActivity;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class WGUnityLoginActivity extends Activity {

    private String callbackId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String loginParams = getIntent().getStringExtra(ObmeVio.LOGIN_PARAMS);
        JSONObject params;
        try {
            // A missing extra is treated as "{}" and malformed JSON as an empty object, so
            // callbackId becomes "" instead of causing a failure.
            params = new JSONObject(loginParams != null ? loginParams : "{}");
        } catch (JSONException e) {
            params = new JSONObject();
        }

        this.callbackId = params.optString(ObmeVio.CALLBACK_ID_KEY);

        Intent intent = new Intent(this, WGLoginActivity.class);
        intent.putExtra("background", params.optString("wgbr"));
        intent.putExtra("account", params.optString("wga"));
        intent.putExtra("password", params.optString("wgp"));
        // Request code 1001 must match the check in onActivityResult, or the login result is never
        // forwarded.
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancel, sends nothing to Unity; finish runs in every case.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            ApiResponse response = data.getParcelableExtra("response");
            // Starts from the Gson serialization of the whole response, then put overwrites or
            // adds the flat keys Unity reads.
            UnityMessage message = UnityMessage.create("OnWGSDKLoginComplete", new Gson().toJson(response))
                    .put("error", response.getMessage())
                    .put("callbackId", callbackId);
            if (response.getData() != null) {
                message.put("uid", response.getData().getPlatformUid())
                        .put("type", response.getData().getType())
                        .put("existThisGame", response.getData().isPlayedGame())
                        .put("firstLogin", response.getData().isFirstLogin())
                        .put("accessToken", response.getData().getAccessToken())
                        .put("refreshToken", response.getData().getRefreshToken());
            }
            message.send();
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(WGSDK.TAG, "unity login activity resume");
    }
}
