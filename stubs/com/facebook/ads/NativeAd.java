// Stand-in for an Audience Network NativeAd: records its placement and the views it is tied to; with no ad server every load ends in a no-fill error, so its assets stay null.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAd implements Ad {
    private final Context context;
    private final String placementId;
    private AdListener adListener;
    private View registeredView;
    private int loadCount;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Records the load and tells the listener, if any, that no ad filled it. */
    @Override
    public void loadAd() {
        loadCount++;
        if (adListener != null) {
            adListener.onError(this, AdError.NO_FILL);
        }
    }

    public int getLoadCount() {
        return loadCount;
    }

    /** Loaded ads only have assets; none is ever loaded here. */
    public boolean isAdLoaded() {
        return false;
    }

    public String getId() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public void registerViewForInteraction(View view) {
        registeredView = view;
    }

    public void unregisterView() {
        registeredView = null;
    }

    /** The view registered for interaction, or null. */
    public View getRegisteredView() {
        return registeredView;
    }

    /** An image asset: its URL and size in pixels. */
    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
