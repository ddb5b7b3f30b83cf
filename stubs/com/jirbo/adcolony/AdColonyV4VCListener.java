// Stand-in for the AdColony 2.x SDK, which no registry serves: the V4VC reward listener.
package com.jirbo.adcolony;

/** Told of every V4VC reward the network grants. */
public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
