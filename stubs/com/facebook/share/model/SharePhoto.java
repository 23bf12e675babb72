// Stand-in for Facebook's shared photo (an image uri or a bitmap).
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Objects;

public class SharePhoto extends ShareMedia {
    SharePhoto() {
        super("photo");
    }

    public static class Builder {
        private final SharePhoto photo = new SharePhoto();

        public Builder setImageUrl(Uri url) { photo.source = Objects.toString(url, null); return this; }
        /**
         * The bitmap itself is dropped; the real builder keeps it.
         */
        public Builder setBitmap(Bitmap bitmap) { photo.source = "bitmap"; return this; }
        public SharePhoto build() { return photo; }
    }
}
