// Stand-in for Facebook's share media base class (SharePhoto, ShareVideo).
package com.facebook.share.model;

public abstract class ShareMedia {
    private final String kind;
    /** The image or video uri, or "bitmap" for a bitmap photo. */
    String source;

    ShareMedia(String kind) {
        this.kind = kind;
    }

    /** "photo:<uri>", "photo:bitmap" or "video:<uri>". */
    String entry() {
        return kind + ":" + source;
    }
}
