// Stand-in for Facebook's shared video (a local uri).
package com.facebook.share.model;

import android.net.Uri;

import java.util.Objects;

public class ShareVideo extends ShareMedia {
    ShareVideo() {
        super("video");
    }

    public static class Builder {
        private final ShareVideo video = new ShareVideo();

        /**
         * Stores the uri as text; the real video keeps the Uri.
         */
        public Builder setLocalUrl(Uri url) { video.source = Objects.toString(url, null); return this; }
        public ShareVideo build() { return video; }
    }
}
