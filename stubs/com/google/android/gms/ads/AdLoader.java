// Stand-in for the Play services AdLoader: records its requests; with no ad server every load ends in a no-fill failure.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the Play services AdLoader, which requests ads over the network and reports later, this
 * stub fails every load at once, on the calling thread.
 */
public class AdLoader {
    private final Context context;
    private final String adUnitId;
    private final AdListener adListener;
    private final List<String> customTemplateIds;
    private final boolean unifiedNativeAdRequested;
    private final List<PublisherAdRequest> requests = new ArrayList<>();

    private AdLoader(Builder builder) {
        this.context = builder.context;
        this.adUnitId = builder.adUnitId;
        this.adListener = builder.adListener;
        this.customTemplateIds = Collections.unmodifiableList(new ArrayList<>(builder.customTemplateIds));
        this.unifiedNativeAdRequested = builder.unifiedNativeAdListener != null;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public List<String> getCustomTemplateIds() {
        return customTemplateIds;
    }

    public boolean isUnifiedNativeAdRequested() {
        return unifiedNativeAdRequested;
    }

    /** Loads complete at once, so none is ever in progress. */
    public boolean isLoading() {
        // The library's loader returns true while a request is still pending.
        return false;
    }

    public synchronized List<PublisherAdRequest> getRequests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    /** Records the request and tells the ad listener, if any, that no ad filled it. */
    public void loadAd(PublisherAdRequest request) {
        synchronized (this) {
            requests.add(request);
        }
        if (adListener != null) {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private AdListener adListener;
        private final List<String> customTemplateIds = new ArrayList<>();
        private NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener customTemplateAdLoadedListener;
        private NativeCustomTemplateAd.OnCustomClickListener customClickListener;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener unifiedNativeAdListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forCustomTemplateAd(String templateId,
                                           NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener,
                                           NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            customTemplateIds.add(templateId);
            // Only the last template's listeners are kept, unlike the library, which keeps them
            // per template id.
            customTemplateAdLoadedListener = loadedListener;
            customClickListener = clickListener;
            return this;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            unifiedNativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
