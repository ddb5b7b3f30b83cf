// Stand-in for the AppLovin SDK: the registry builds of it talk to its ad servers, so the
// project compiles and tests against this plain stand-in with only the members it calls.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

/**
 * The full-screen dialog that shows an interstitial ad: it is displayed, clicked if a test asked
 * for a click, then hidden, all on the calling thread.
 */
public class AppLovinInterstitialAdDialog {
    private static volatile boolean sUserClicks;

    private AppLovinAdClickListener mClickListener;
    private AppLovinAdDisplayListener mDisplayListener;

    AppLovinInterstitialAdDialog() {
    }

    /**
     * Test hook: while true, every shown ad is clicked by the user before it is hidden.
     */
    public static void setUserClicks(boolean userClicks) {
        sUserClicks = userClicks;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        mClickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        mDisplayListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        if (mDisplayListener != null) {
            mDisplayListener.adDisplayed(ad);
        }
        if (sUserClicks && mClickListener != null) {
            mClickListener.adClicked(ad);
        }
        if (mDisplayListener != null) {
            mDisplayListener.adHidden(ad);
        }
    }
}
