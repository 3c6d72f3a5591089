package flipboard.model;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import java.util.ArrayList;
import java.util.List;

import flipboard.collect.ModelObject;

/**
 * An ad from the ad server. A native ad is shown as its item among the section's items; a full-page
 * ad shows one of its assets (images with clickable hot spots) as a page of its own.
 */
public class Ad extends ModelObject {
    public static final String TYPE_NO_AD = "no-ad";
    /** How long an ad may wait to be shown when the server gives no time to live, in seconds. */
    private static final long DEFAULT_TTL_SECONDS = 30 * 60;

    public String ad_id;
    public String ad_type;
    public String sub_type;
    public FeedItem item;
    public List<Asset> assets = new ArrayList<>();
    public String impression_value;
    public List<String> impression_tracking_urls;
    public String click_value;
    public List<String> click_tracking_urls;
    public AdMetricValues metric_values;
    public List<CompanionAds> companion_ads;
    public List<VendorVerification> vendor_verification_scripts;
    /** Url of the brand-safety keys that decide next to which items the ad may be placed. */
    public String brandsafety;
    public boolean deeplink_clicks;
    public boolean opensdk_preembedded;
    public int min_items_before_shown;
    public int min_pages_before_shown;
    /** Seconds the ad stays valid after it is received; 0 for the default. */
    public long ttl;
    /** The video a video ad plays when tapped. */
    public VideoInfo video_info;
    public String dfp_unit_id;
    public String dfp_template_id;
    public String placement_id;

    /** The loaded third-party ad that fills this ad's assets. */
    public transient NativeCustomTemplateAd dfpAd;

    /** When the ad was received (ms) and the page it is placed on; set on the client. */
    private transient long time;
    private transient int page;

    public String getImpressionValue() {
        return impression_value;
    }

    public AdMetricValues getMetricValues() {
        return metric_values;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /** Native ads ("native", "native_facebook", ...) show as an item among the section's items. */
    public boolean isNative() {
        return ad_type != null && ad_type.startsWith("native");
    }

    /** The server (or a failed load) said there is no ad to show. */
    public boolean isNoAd() {
        return TYPE_NO_AD.equals(ad_type);
    }

    /** Has what it needs to be shown: an item, or at least one asset. */
    public boolean isValid() {
        return !isNoAd() && (item != null || (assets != null && !assets.isEmpty()));
    }

    /** Filled by another ad network (Facebook, DFP) rather than by the ad server itself. */
    public boolean isThirdPartyNetworkAd() {
        return "native_facebook".equals(ad_type) || "full-page-dfp".equals(ad_type)
                || "facebook".equals(sub_type) || "native_adx".equals(sub_type) || "dfp".equals(sub_type);
    }

    /** True once the ad has waited longer than its time to live since it was received. */
    public boolean isExpired(long nowMillis) {
        long ttlMillis = (ttl > 0 ? ttl : DEFAULT_TTL_SECONDS) * 1000;
        return time > 0 && nowMillis - time > ttlMillis;
    }

    /**
     * The asset that fits the given size best: the one whose aspect ratio is closest to it, larger
     * assets winning ties. With exactFit set, only an asset that fills the size without letterbox
     * bars (or allows them) is returned. Null when there is none.
     */
    public Asset getBestAssetToDisplay(int width, int height, boolean exactFit) {
        if (assets == null || assets.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }
        float target = (float) width / height;
        Asset best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Asset asset : assets) {
            if (asset.width <= 0 || asset.height <= 0) {
                continue;
            }
            float diff = Math.abs((float) asset.width / asset.height - target);
            if (exactFit && diff > 0.01f && !asset.allowLetterbox) {
                continue;
            }
            if (best == null || diff < bestDiff - 0.0001f
                    || (Math.abs(diff - bestDiff) <= 0.0001f && asset.width * asset.height > best.width * best.height)) {
                best = asset;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** One image of a full-page ad, with the areas that can be tapped. */
    public static class Asset extends ModelObject {
        public String url;
        public int width;
        public int height;
        public boolean allowLetterbox;
        public String dfp_asset_id;
        public List<HotSpot> hot_spots = new ArrayList<>();
        /** The image already loaded by a third-party ad, used instead of url. */
        public transient Drawable drawable;
    }

    /** A video ad's video: where it is, its metrics, and whether it is shot upright. */
    public static class VideoInfo extends ModelObject {
        public String url;
        public AdMetricValues metric_values;
        public boolean vertical;
    }

    /** A tappable area of an asset, in the asset's pixels. */
    public static class HotSpot extends ModelObject {
        public int x;
        public int y;
        public int width;
        public int height;
        public String click_url;
        public String click_value;
    }
}
