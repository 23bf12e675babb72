// Stand-in for Facebook's share content base class.
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareContent {
    final Bundle bundle = new Bundle();

    /** The content's fields, as the share screen receives them. */
    public Bundle toBundle() {
        return bundle;
    }
}
