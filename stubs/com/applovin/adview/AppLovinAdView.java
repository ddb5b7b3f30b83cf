// Stand-in for the AppLovin SDK: the registry builds of it talk to its ad servers, so the
// project compiles and tests against this plain stand-in with only the members it calls.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdSize;

/**
 * Renders an ad: it is displayed, clicked if a test asked for a click, then hidden, all on the
 * calling thread.
 */
public class AppLovinAdView {
    private static volatile boolean sUserClicks;

    private AppLovinAdClickListener mClickListener;
    private AppLovinAdDisplayListener mDisplayListener;

    public AppLovinAdView(AppLovinAdSize size, Context context) {
    }

    /**
     * Test hook: while true, every rendered ad is clicked by the user before it is hidden.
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

    public void renderAd(AppLovinAd ad) {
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
