// Stand-in for the InMobi SDK (com.inmobi.monetization), which no registry serves at the
// version the project calls: the interstitial listener the project implements.
package com.inmobi.monetization;

import java.util.Map;

/** Told of an interstitial's load result and of its show. */
public interface IMInterstitialListener {
    void onInterstitialFailed(IMInterstitial interstitial, IMErrorCode errorCode);

    void onInterstitialLoaded(IMInterstitial interstitial);

    void onShowInterstitialScreen(IMInterstitial interstitial);

    void onDismissInterstitialScreen(IMInterstitial interstitial);

    void onInterstitialInteraction(IMInterstitial interstitial, Map<String, String> params);

    void onLeaveApplication(IMInterstitial interstitial);
}
