/*
 * Gives Unity static entry points that take string arguments, mostly JSON, and forwards them to
 * one shared WGSDK instance created by Init. Requests that finish later take a callbackId. That id
 * is echoed back in a UnityMessage sent to the game object named by WG_UNITY_GAME_OBJECT, and the
 * message's method name tells Unity which event completed. Init must run before every method that
 * touches wgsdk. Guest and gift flows take two steps: a click stores the SDK's callback in a
 * static field and notifies Unity, and a later SetGuestId or SetGiftResult call answers through
 * that stored callback.
 */
package com.obmevio.unity;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.obmevio.android.WGSDK;
import com.obmevio.android.auth.GuestIdCallback;
import com.obmevio.android.auth.GuestLoginClickListener;
import com.obmevio.android.billing.BeforePurchaseCallback;
import com.obmevio.android.billing.PurchaseCallback;
import com.obmevio.android.billing.PurchaseEx;
import com.obmevio.android.event.AppEvent;
import com.obmevio.android.event.DeleteRoleEvent;
import com.obmevio.android.event.EventCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.event.LevelUpEvent;
import com.obmevio.android.event.LoginContinueEvent;
import com.obmevio.android.event.PayEvent;
import com.obmevio.android.event.SetRoleEvent;
import com.obmevio.android.home.bind.BindAccountListener;
import com.obmevio.android.home.gift.GiftClickListener;
import com.obmevio.android.home.gift.GiftResultCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ObmeVio Unity adapter, Unity game use this class to invoke sdk's API
 */
public class ObmeVio {

    /**
     * log tag
     */
    public static final String TAG = "ObmeVio";

    /**
     * Every message sent back through UnityMessage.send is addressed to this game object name, so
     * the Unity side must use the same name.
     */
    static final String WG_UNITY_GAME_OBJECT = "ObmeVio";
    /**
     * Intent extra key shared with WGUnityLoginActivity, which reads the raw login JSON string
     * stored under it.
     */
    static final String LOGIN_PARAMS = "login_params";
    /**
     * Key that WGUnityLoginActivity reads from the login JSON; its value is echoed in
     * OnWGSDKLoginComplete.
     */
    static final String CALLBACK_ID_KEY = "callbackId";

    /**
     * Assigned only by Init and null until then; UseDebug, Login, SetGuestId, SetGiftResult and
     * HasPurchaseCache are the methods that do not dereference it.
     */
    private static WGSDK wgsdk;
    /**
     * Holds the callback from the most recent guest login click, overwritten on each click;
     * SetGuestId answers it.
     */
    private static GuestIdCallback guestIdCallback;
    /**
     * Holds the callback from the most recent gift send click, overwritten on each click and never
     * cleared; SetGiftResult answers it.
     */
    private static GiftResultCallback giftResultCallback;

    /**
     * init sdk
     * @param paramsString json string
     * @throws JSONException json error
     */
    public static void Init(String paramsString) throws JSONException {
        Log.d(TAG, "Init: " + paramsString);
        // Absent keys become optString's empty string and optInt's 0, so Init("{}") still calls
        // WGSDK.init; only malformed JSON throws.
        JSONObject p = new JSONObject(paramsString);
        wgsdk = WGSDK.init(UnityCaller.getUnityActivity(), p.optString("wggc"), p.optString("wggs"),
                p.optString("webClientId"), p.optString("channelId"),
                p.optInt("iapType"), p.optString("publicKey"));
    }

    /**
     * switch sdk debug mode
     * @param isDebug "True" to enable
     */
    public static void UseDebug(String isDebug) {
        Log.d(TAG, "UseDebug " + isDebug);
        // Only the exact string "True" enables debug mode; "true", "1" or null all disable it.
        WGSDK.useDebugMode("True".equals(isDebug));
    }

    /**
     * set device id
     * @param id device id
     */
    public static void SetDeviceID(String id) {
        wgsdk.setDeviceID(id);
    }

    /**
     * start WGUnityLoginActivity from the unity activity
     * @param paramsString extra params
     */
    public static void Login(String paramsString) {
        Log.d(TAG, "login: " + paramsString);
        // Login itself sends nothing to Unity. WGUnityLoginActivity runs the login screen and
        // turns its result into an OnWGSDKLoginComplete message.
        Intent intent = new Intent(UnityCaller.getUnityActivity(), WGUnityLoginActivity.class);
        // The string is passed on unparsed; WGUnityLoginActivity parses it and falls back to an
        // empty object for null or malformed input.
        intent.putExtra(LOGIN_PARAMS, paramsString);
        UnityCaller.getUnityActivity().startActivity(intent);
    }

    /**
     * a helper method that can invoked logout
     * @param paramsString extra params
     */
    public static void Logout(String paramsString) {
        Log.d(TAG, "logout: " + paramsString);
        wgsdk.logout();
        // Sent right after wgsdk.logout returns, with no fields and no callbackId; paramsString is
        // only logged.
        UnityMessage.create("OnWGSDKLogoutComplete").send();
    }

    /**
     * add a widget view to unity display
     * @param paramsString extra params
     * @throws JSONException json error
     */
    public static void AddWidget(String paramsString) throws JSONException {
        Log.d(TAG, "add widget: " + paramsString);
        JSONObject params = new JSONObject(paramsString);
        // When the keys are absent, ratio falls back to 0 and both gravities to empty strings.
        wgsdk.addWidget(params.optInt("ratio"),
                    params.optString("gravity"), params.optString("trashGravity"));
    }

    /**
     * remove the widget view from unity display
     * @param paramsString extra params
     */
    public static void RemoveWidget(String paramsString) {
        Log.d(TAG, "remove widget: " + paramsString);
        wgsdk.removeWidget();
    }

    /**
     * enable or disable half mode
     * @param useHalf "True" to enable
     */
    public static void SetHalfEnable(String useHalf) {
        // As with UseDebug, only the exact string "True" turns half mode on.
        wgsdk.setHalfEnable("True".equals(useHalf));
    }

    /**
     * use multi role
     * @param paramsString extra params
     */
    public static void UseMultiRole(String paramsString) {
        wgsdk.useMultiRole();
    }

    /**
     * set bind account listener
     * @param listener bind account listener
     */
    public static void SetBindAccountListener(BindAccountListener listener) {
        Log.d(TAG, "set bind account callback");
        wgsdk.setBindAccountListener(listener);
    }

    /**
     * unity game send log event
     * @param paramsString extra params
     * @param callbackId callback id
     * @throws JSONException josn error
     */
    public static void LogEvent(String paramsString, String callbackId) throws JSONException {
        Log.d(TAG, "log event: " + paramsString + " " + callbackId);
        JSONObject params = new JSONObject(paramsString);

        AppEvent event;
        // modelName picks the event class. Each case reads only the keys its constructor takes,
        // and missing keys become empty strings.
        switch (params.optString("modelName")) {
            case "WGSDKSetRoleEvent":
                event = new SetRoleEvent(params.optString("serverCode"), params.optString("roleName"),
                        params.optString("gameUid"), params.optString("roleId"));
                break;
            case "WGSDKDeleteRoleEvent":
                event = new DeleteRoleEvent(params.optString("serverCode"), params.optString("roleId"));
                break;
            case "WGSDKLevelUpEvent":
                event = new LevelUpEvent(params.optString("serverCode"), params.optString("value"), params.optString("roleId"));
                break;
            case "WGSDKLoginContinueEvent":
                event = new LoginContinueEvent(params.optString("serverCode"), params.optString("value"), params.optString("roleId"));
                break;
            case "WGSDKPayEvent":
                event = new PayEvent(params.optString("serverCode"), params.optString("roleName"),
                        params.optString("purchaseData"), params.optString("signature"), params.optString("roleId"));
                break;
            default:
                // An unknown or missing modelName returns before logEvent is called, so Unity
                // receives no OnWGSDKLogEventComplete for that callbackId.
                return;
        }

        wgsdk.logEvent(event, new EventCallback() {
            @Override
            public void onEventResponse(EventError error) {
                UnityMessage message = UnityMessage.create("OnWGSDKLogEventComplete");
                // On success the message carries only callbackId. On failure, error and message
                // hold the same text, status is "0" and errCode is the SDK's code.
                if (error != null) {
                    message.put("error", error.getMessage())
                            .put("status", "0")
                            .put("message", error.getMessage())
                            .put("errCode", error.getErrorCode());
                }
                // callbackId is the method argument captured by the anonymous class, which lets
                // Unity match this reply to its request.
                message.put("callbackId", callbackId).send();
            }
        });
    }

    /**
     * share click callback
     * @param callbackId callback id
     */
    public static void SetShareClickCallback(String callbackId) {
        Log.d(TAG, "set share click callback: " + callbackId);
        // Each share click reported by the SDK sends OnWGSDKSimpleCallback with the callbackId
        // given here.
        wgsdk.setShareClickListener(new WGSDK.OnClickListener() {
            @Override
            public void onClick() {
                UnityMessage.create("OnWGSDKSimpleCallback").put("callbackId", callbackId).send();
            }
        });
    }

    /**
     * Facebook sdk share
     * @param paramsString extra params
     * @param callbackId callback id
     * @throws JSONException json error
     */
    public static void Share(String paramsString, String callbackId) throws JSONException {
        Log.d(TAG, "share: " + paramsString + " " + callbackId);
        JSONObject params = new JSONObject(paramsString);

        ShareContent content;
        switch (params.optString("modelName")) {
            case "WGSDKShareLink":
                content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(params.optString("contentUrl")))
                        .build();
                break;
            case "WGSDKSharePhoto":
                SharePhotoContent.Builder contentBuilder = new SharePhotoContent.Builder();
                // Unlike the optString reads, getJSONArray throws JSONException when "content" is
                // missing, so a photo share needs that array even if it is empty.
                JSONArray sharePhotoArray = params.getJSONArray("content");
                for (int i = 0; i < sharePhotoArray.length(); i++) {
                    JSONObject photo = sharePhotoArray.getJSONObject(i);
                    contentBuilder.addPhoto(new SharePhoto.Builder()
                            .setImageUrl(Uri.parse(photo.optString("imageUrl")))
                            .build());
                }
                content = contentBuilder.build();
                break;
            case "WGSDKShareVideo":
                // "video" and "preview" must be present objects, because getJSONObject throws when
                // either is absent; localUrl and imageUrl inside them fall back to empty strings.
                ShareVideo video = new ShareVideo.Builder()
                        .setLocalUrl(Uri.parse(params.getJSONObject("video").optString("localUrl")))
                        .build();
                SharePhoto photo = new SharePhoto.Builder()
                        .setImageUrl(Uri.parse(params.getJSONObject("preview").optString("imageUrl")))
                        .build();
                content = new ShareVideoContent.Builder()
                        .setContentTitle(params.optString("contentTitle"))
                        .setContentDescription(params.optString("contentDescription"))
                        .setPreviewPhoto(photo)
                        .setVideo(video)
                        .build();

                break;
            case "WGSDKShareMedia":
                ShareMediaContent.Builder mediaBuilder = new ShareMediaContent.Builder();
                JSONArray array = params.getJSONArray("content");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject medium = array.getJSONObject(i);
                    // Entries whose type is neither "photo" nor "video" are skipped without error.
                    // For example, [{type:photo},{type:gif}] adds a single medium.
                    if ("photo".equals(medium.optString("type"))) {
                        mediaBuilder.addMedium(new SharePhoto.Builder()
                                .setImageUrl(Uri.parse(medium.optString("imageUrl")))
                                .build());
                    } else if ("video".equals(medium.optString("type"))) {
                        mediaBuilder.addMedium(new ShareVideo.Builder()
                                .setLocalUrl(Uri.parse(medium.optString("localUrl")))
                                .build());
                    }

                }
                content = mediaBuilder.build();
                break;
            default:
                content = null;
                break;
        }

        // The outcome returns through InnerFacebookCallback as one OnWGSDKSimpleCallback carrying
        // this callbackId.
        wgsdk.share(content, new InnerFacebookCallback(callbackId));
    }

    /**
     * share link
     * @param url link
     * @param callbackId callback id
     */
    public static void ShareLink(String url, String callbackId) {
        Log.d(TAG, "share link: " + url + " " + callbackId);
        wgsdk.shareLink(Uri.parse(url), new InnerFacebookCallback(callbackId));
    }

    /**
     * share media
     * @param uriArray json string
     * @param callbackId call back id
     * @throws JSONException json error
     */
    public static void ShareMedia(String uriArray, String callbackId) throws JSONException {
        Log.d(TAG, "share media: " + uriArray + " " + callbackId);
        JSONArray array = new JSONArray(uriArray);
        // Copies the JSON array into a String array of the same length and order, so ["a","b"]
        // becomes a two-element array with "a" first.
        String[] uris = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            uris[i] = array.getString(i);
        }
        wgsdk.shareMedia(uris, new InnerFacebookCallback(callbackId));
    }

    /**
     * Line sdk share text message
     * @param message text
     */
    public static void LineShareMessage(String message) {
        wgsdk.lineShareMessage(message);
    }

    /**
     * Line sdk share photo
     * @param uriString image uri
     */
    public static void LineSharePhoto(String uriString) {
        wgsdk.lineSharePhoto(uriString);
    }

    /**
     * set before purchase callback
     * @param callbackId callback id
     */
    public static void SetBeforePurchaseCallback(String callbackId) {
        Log.d(TAG, "set before purchase callback: " + callbackId);
        wgsdk.setBeforePurchaseCallback(new BeforePurchaseCallback() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<PurchaseEx> list) {
                // A responseCode of 0 sends nothing. Any other code sends an error message, with
                // the code's name taken from toErrorMessage.
                if (responseCode != 0) {
                    UnityMessage.create("OnWGSDKBeforePurchaseCallback")
                            .put("error", toErrorMessage(responseCode))
                            .put("callbackId", callbackId)
                            .send();
                }
            }

            @Override
            public void onConsumeFinished(int responseCode, PurchaseEx purchaseEx) {
                // Sent for every consume result, including code 0, whose error field is then "".
                // purchaseTime is divided by 1000L with truncation, so 12345678 is sent as the
                // string "12345".
                UnityMessage.create("OnWGSDKBeforePurchaseCallback")
                        .put("error", toErrorMessage(responseCode))
                        .put("orderId", purchaseEx.getOrderId())
                        .put("productId", purchaseEx.getProductId())
                        .put("purchaseTime", String.valueOf(purchaseEx.getPurchaseTime() / 1000L))
                        .put("callbackId", callbackId)
                        .send();
            }
        });
    }

    /**
     * set purchase callback
     * @param callbackId call back id
     */
    public static void SetPurchaseCallback(String callbackId) {
        Log.d(TAG, "set purchase callback: "+ callbackId);
        wgsdk.setPurchaseCallback(new PurchaseCallback() {
            @Override
            public void onLogPurchase(EventError error, PurchaseEx purchase) {
                // error is error.toString(), or "" when there is no error. purchaseTime is
                // converted the same way as in the before-purchase callback.
                UnityMessage.create("OnWGSDKPurchaseCallback")
                        .put("error", error != null ? error.toString() : "")
                        .put("orderId", purchase.getOrderId())
                        .put("productId", purchase.getProductId())
                        .put("purchaseTime", String.valueOf(purchase.getPurchaseTime() / 1000L))
                        .put("callbackId", callbackId)
                        .send();
            }
        });
    }

    /**
     * start purchase
     * @param skuCode sku code
     * @param productId product id
     * @param gameCurrency game currency
     * @param rate rate
     * @param extra extra params
     */
    public static void InitialPurchaseFlow(String skuCode, String productId,
                                           String gameCurrency, String rate, String extra) {
        // All five strings, including rate, are passed through unparsed.
        wgsdk.initialPurchaseFlow(skuCode, productId, gameCurrency, rate, extra);
    }

    /**
     * set guest login click listener
     * @param callbackId callback id
     */
    public static void SetGuestLoginClickListener(String callbackId) {
        Log.d(TAG, "set guest login click listener: "+ callbackId);
        wgsdk.setGuestLoginClickListener(new GuestLoginClickListener() {
            @Override
            public void onClick(GuestIdCallback callback) {
                // The callback is stored before Unity is notified, so Unity's reply through
                // SetGuestId can find it; a second click overwrites it.
                guestIdCallback = callback;
                UnityMessage.create("OnWGSDKGuestCallback")
                        .put("callbackId", callbackId)
                        .send();
            }
        });
    }

    /**
     * set guest id
     * @param guestId guest id
     */
    public static void SetGuestId(String guestId) {
        Log.d(TAG, "set guest id: "+ guestId);
        // Before any guest click there is no stored callback, and the id is dropped without a
        // message.
        if (guestIdCallback != null) {
            guestIdCallback.setGuestId(guestId);
        }
    }

    /**
     * set gift click callback
     * @param callbackId callback id
     */
    public static void SetGiftClickCallback(String callbackId) {
        Log.d(TAG, "set gift click listener: "+ callbackId);
        wgsdk.setGiftClickListener(new GiftClickListener() {
            @Override
            public void onSendClick(GiftResultCallback callback) {
                // The callback is stored for SetGiftResult. Unity then receives the server, role
                // and gift code read from wgsdk at the moment of the click.
                giftResultCallback = callback;
                UnityMessage.create("OnWGSDKGiftCallback")
                        .put("serverCode", wgsdk.getServerCode())
                        .put("roleId", wgsdk.getRoleId())
                        .put("roleName", wgsdk.getRoleName())
                        .put("giftCode", wgsdk.getGiftCode())
                        .put("callbackId", callbackId)
                        .send();
            }
        });
    }

    /**
     * set gift result
     * @param resultString result string
     */
    public static void SetGiftResult(String resultString) {
        Log.d(TAG, "set gift result: "+ resultString);
        // With no gift click yet, the result string is discarded.
        if (giftResultCallback != null) {
            giftResultCallback.setResult(resultString);
        }
    }

    /**
     * home button click call back
     * @param callbackId callback id
     */
    public static void SetHomeClickListener(String callbackId) {
        Log.d(TAG, "set home click listener: "+ callbackId);
        // Home, cafe and share clicks all use the method name OnWGSDKSimpleCallback, so only the
        // callbackId tells Unity which button fired.
        wgsdk.setHomeClickListener(new WGSDK.OnClickListener() {
            @Override
            public void onClick() {
                UnityMessage.create("OnWGSDKSimpleCallback").put("callbackId", callbackId).send();
            }
        });
    }

    /**
     * cafe button click call back
     * @param callbackId callback id
     */
    public static void SetCafeClickListener(String callbackId) {
        Log.d(TAG, "set cafe click listener: "+ callbackId);
        wgsdk.setCafeClickListener(new WGSDK.OnClickListener() {
            @Override
            public void onClick() {
                UnityMessage.create("OnWGSDKSimpleCallback").put("callbackId", callbackId).send();
            }
        });
    }

    /**
     * show questionnaire
     * @param uriString uri string
     */
    public static void ShowQuestionnaire(String uriString) {
        Log.d(TAG, "show questionnaire "+ uriString);
        wgsdk.showQuestionnaire(uriString);
    }

    /**
     * whether the sdk holds a purchase cache, false before Init
     */
    public static boolean HasPurchaseCache() {
        // The only method that checks whether Init has run; it returns false instead of using a
        // null wgsdk.
        if (wgsdk == null) {
            return false;
        }
        return wgsdk.hasPurchaseCache();
    }

    // maps a billing response code to its name
    private static String toErrorMessage(int code) {
        // Any code not listed, 0 included, maps to "", and callers send that as the error field.
        // For example, 7 gives ITEM_ALREADY_OWNED.
        switch (code) {
            case -1:
                return "SERVICE_DISCONNECTED";
            case 1:
                return "USER_CANCELED";
            case 2:
                return "SERVICE_UNAVAILABLE";
            case 3:
                return "BILLING_UNAVAILABLE";
            case 4:
                return "ITEM_UNAVAILABLE";
            case 5:
                return "DEVELOPER_ERROR";
            case 6:
                return "ERROR";
            case 7:
                return "ITEM_ALREADY_OWNED";
            case 8:
                return "ITEM_NOT_OWNED";
            default:
                return "";
        }
    }

    /**
     * Turns each Facebook share outcome into one OnWGSDKSimpleCallback with callbackId. Success
     * has no error field, cancel sends "USER_CANCELED", and an error sends the exception's
     * toString.
     */
    static class InnerFacebookCallback implements FacebookCallback<Sharer.Result> {

        private final String callbackId;

        InnerFacebookCallback(String callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            UnityMessage.create("OnWGSDKSimpleCallback").put("callbackId", callbackId).send();
        }

        @Override
        public void onCancel() {
            UnityMessage.create("OnWGSDKSimpleCallback")
                    .put("error", "USER_CANCELED")
                    .put("callbackId", callbackId)
                    .send();
        }

        @Override
        public void onError(FacebookException e) {
            Log.e(TAG, "facebook share failed: " + e.toString());
            UnityMessage.create("OnWGSDKSimpleCallback")
                    .put("error", e.toString())
                    .put("callbackId", callbackId)
                    .send();
        }
    }
}
