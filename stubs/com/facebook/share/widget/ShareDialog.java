// Stand-in for Facebook's ShareDialog: starts the share screen for a result from the fragment.
package com.facebook.share.widget;

import android.app.Fragment;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    /** Request code of the share screen; its result goes to CallbackManager.onActivityResult. */
    public static final int REQUEST_CODE = 0xface;

    private final Fragment fragment;

    public ShareDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        CallbackManager.Factory.register(callbackManager, REQUEST_CODE, callback);
    }

    /** Starts "com.facebook.share.SHARE" with the content's fields in the Bundle extra "content". */
    public void show(ShareContent content) {
        fragment.startActivityForResult(new Intent("com.facebook.share.SHARE").putExtra("content", content.toBundle()), REQUEST_CODE);
    }
}
