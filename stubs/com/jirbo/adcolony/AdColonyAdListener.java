// Stand-in for the AdColony 2.x SDK, which no registry serves: the ad listener the project
// implements.
package com.jirbo.adcolony;

/** Told when an ad starts and when its show attempt ends. */
public interface AdColonyAdListener {
    void onAdColonyAdAttemptFinished(AdColonyAd ad);

    void onAdColonyAdStarted(AdColonyAd ad);
}
