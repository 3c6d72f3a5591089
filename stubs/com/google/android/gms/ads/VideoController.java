// Stand-in for a native ad's video controller: whether the ad has video and its aspect ratio.
package com.google.android.gms.ads;

public final class VideoController {
    private final boolean hasVideoContent;
    private final float aspectRatio;

    public VideoController(boolean hasVideoContent, float aspectRatio) {
        this.hasVideoContent = hasVideoContent;
        this.aspectRatio = aspectRatio;
    }

    public boolean hasVideoContent() {
        return hasVideoContent;
    }

    /** Width over height of the video, or 0 when there is none. */
    public float getAspectRatio() {
        return hasVideoContent ? aspectRatio : 0f;
    }
}
