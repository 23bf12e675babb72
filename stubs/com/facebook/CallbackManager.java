// Stand-in for Facebook's CallbackManager: routes share results to the registered callbacks.
package com.facebook;

import android.content.Intent;

import com.facebook.share.Sharer;

public interface CallbackManager {
    /** Calls the callback registered for requestCode; false when there is none. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }

        /** Stand-in plumbing for ShareDialog.registerCallback. */
        public static void register(CallbackManager manager, int requestCode, FacebookCallback<Sharer.Result> callback) {
            ((CallbackManagerImpl) manager).callbacks.put(requestCode, callback);
        }
    }
}
