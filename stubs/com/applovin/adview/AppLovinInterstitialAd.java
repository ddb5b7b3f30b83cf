// Stand-in for the AppLovin SDK: the registry builds of it talk to its ad servers, so the
// project compiles and tests against this plain stand-in with only the members it calls.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

/**
 * Makes the dialogs that show interstitial ads over an Activity.
 */
public final class AppLovinInterstitialAd {
    private AppLovinInterstitialAd() {
    }

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog();
    }
}
