// Stand-in for Facebook's CallbackManager implementation.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.Sharer;

import java.util.HashMap;
import java.util.Map;

class CallbackManagerImpl implements CallbackManager {
    /**
     * Only share callbacks can be kept here, one per request code; the real manager holds
     * callbacks of any result type.
     */
    final Map<Integer, FacebookCallback<Sharer.Result>> callbacks = new HashMap<>();

    /** An "error" extra: onError; RESULT_OK: onSuccess with the "postId" extra; else onCancel. */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<Sharer.Result> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        Intent extras = data == null ? new Intent() : data;
        if (extras.getStringExtra("error") != null) {
            callback.onError(new FacebookException(extras.getStringExtra("error")));
        } else if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(new Sharer.Result(extras.getStringExtra("postId")));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
