// Stand-in for Facebook's mixed photo and video share content.
package com.facebook.share.model;

import java.util.ArrayList;

public class ShareMediaContent extends ShareContent {
    public static class Builder {
        private final ShareMediaContent content = new ShareMediaContent();
        private final ArrayList<String> media = new ArrayList<>();

        /**
         * Keeps only a text entry for each medium, not the medium itself.
         */
        public Builder addMedium(ShareMedia medium) { media.add(medium.entry()); return this; }

        public ShareMediaContent build() {
            content.bundle.putStringArrayList("media", media);
            return content;
        }
    }
}
