// Stand-in for the AdColony 2.x SDK, which no registry serves: the video ad type.
package com.jirbo.adcolony;

/** A video ad for one zone. */
public class AdColonyVideoAd extends AdColonyInterstitialAd {

    public AdColonyVideoAd(String zone) {
        super(zone);
    }
}
