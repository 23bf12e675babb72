// Stand-in for Facebook's video share content.
package com.facebook.share.model;

public class ShareVideoContent extends ShareContent {
    public static class Builder {
        private final ShareVideoContent content = new ShareVideoContent();

        public Builder setContentTitle(String title) { content.bundle.putString("title", title); return this; }
        public Builder setContentDescription(String text) { content.bundle.putString("description", text); return this; }
        /**
         * Keeps only the preview's uri or the word bitmap, not the photo itself.
         */
        public Builder setPreviewPhoto(SharePhoto photo) { content.bundle.putString("preview", photo.source); return this; }
        public Builder setVideo(ShareVideo video) { content.bundle.putString("video", video.source); return this; }
        public ShareVideoContent build() { return content; }
    }
}
