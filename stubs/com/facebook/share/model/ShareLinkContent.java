// Stand-in for Facebook's link share content.
package com.facebook.share.model;

import android.net.Uri;

import java.util.Objects;

public class ShareLinkContent extends ShareContent {
    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentUrl(Uri url) { content.bundle.putString("contentUrl", Objects.toString(url, null)); return this; }
        /**
         * Returns the same object on every call, unlike the real builder.
         */
        public ShareLinkContent build() { return content; }
    }
}
