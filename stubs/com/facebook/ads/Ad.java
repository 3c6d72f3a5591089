// Stand-in for the Audience Network Ad interface: an ad with a placement that can be loaded.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void loadAd();
}
