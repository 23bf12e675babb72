// Stand-in for Facebook's photo share content.
package com.facebook.share.model;

import java.util.ArrayList;

public class SharePhotoContent extends ShareContent {
    public static class Builder {
        private final SharePhotoContent content = new SharePhotoContent();
        private final ArrayList<String> photos = new ArrayList<>();

        /**
         * Keeps only each photo's source text, so any bitmap is lost.
         */
        public Builder addPhoto(SharePhoto photo) { photos.add(photo.source); return this; }

        public SharePhotoContent build() {
            content.bundle.putStringArrayList("photos", photos);
            return content;
        }
    }
}
