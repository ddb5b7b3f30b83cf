// Stand-in for the MoPub SDK: no registry serves the version whose custom-event API this
// project calls. MoPub hosts custom events and is not rebuilt; a test plays its part by creating
// the custom event and calling these methods.
package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

/**
 * An interstitial ad network adapter that MoPub loads, shows and invalidates.
 */
public abstract class CustomEventInterstitial {

    /**
     * How the custom event reports back to MoPub.
     */
    public interface CustomEventInterstitialListener {
        void onInterstitialLoaded();

        void onInterstitialFailed(MoPubErrorCode errorCode);

        void onInterstitialShown();

        void onInterstitialClicked();

        void onInterstitialDismissed();
    }

    protected abstract void loadInterstitial(Context context,
                                             CustomEventInterstitialListener customEventInterstitialListener,
                                             Map<String, Object> localExtras,
                                             Map<String, String> serverExtras);

    protected abstract void showInterstitial();

    protected abstract void onInvalidate();
}
