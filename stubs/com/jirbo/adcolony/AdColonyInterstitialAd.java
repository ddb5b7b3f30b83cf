// Stand-in for the AdColony 2.x SDK, which no registry serves: the interstitial ad type.
package com.jirbo.adcolony;

/** A non-V4VC ad for one zone. */
public class AdColonyInterstitialAd extends AdColonyAd {

    AdColonyInterstitialAd(String zone) {
        super(zone);
    }
}
