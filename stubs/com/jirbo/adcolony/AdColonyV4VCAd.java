// Stand-in for the AdColony 2.x SDK, which no registry serves: the V4VC (rewarded) ad type.
package com.jirbo.adcolony;

/** A rewarded ad for one V4VC zone; the reward itself goes to the V4VC listeners. */
public class AdColonyV4VCAd extends AdColonyAd {

    public AdColonyV4VCAd(String zone) {
        super(zone);
    }
}
