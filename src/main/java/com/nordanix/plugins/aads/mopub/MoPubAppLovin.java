/*
 * Adapts AppLovin's interstitial SDK to MoPub's custom-event interface. Loading needs an Activity
 * context and a non-null "applovin" local extra, and then asks AppLovin's ad service for the next
 * interstitial, with this object as the load listener. The load callbacks store the received ad
 * and report the result to the MoPub listener on the Activity's UI thread. Showing builds an
 * AppLovin dialog on the UI thread for the stored ad and forwards its click, display and hide
 * events.
 */
package com.nordanix.plugins.aads.mopub;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggerFactory;
import com.nordanix.plugins.aads.util.log.YLoggers;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

/**
 * MoPubAppLovin - applovin native mopub SDK compatible interface
 */
class MoPubAppLovin extends CustomEventInterstitial implements AppLovinAdLoadListener {

    /**
     * The logger is created per runtime class.
     */
    private YLogger mLog = YLoggerFactory.getLogger(getClass());
    private CustomEventInterstitialListener mInterstitialListener;

    private AppLovinAdService adService;
    /**
     * Set during load before the ad request starts, so the load callbacks and show can post to its
     * UI thread.
     */
    private Activity parentActivity;
    /**
     * Most recent ad received; it is not cleared after showing.
     */
    private AppLovinAd lastReceived;

    public void loadInterstitial(final Context context,
                                 final CustomEventInterstitialListener interstitialListener,
                                 final Map<String, Object> localExtras,
                                 final Map<String, String> serverExtras) {
        YLoggers.method(mLog, context, interstitialListener, localExtras, serverExtras);
        mInterstitialListener = interstitialListener;
        if (context instanceof Activity) {
            parentActivity = (Activity) context;
            // Only the presence of the extra is checked; its value is never used.
            if (localExtras.get("applovin") == null) {
                mLog.i("PLACEMENT",
                        "DISABLE",
                        "CONFIG",
                        "k", "applovin",
                        "v", localExtras);
                mInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            } else {
                adService = AppLovinSdk.getInstance(context).getAdService();
                // The result arrives later through adReceived or failedToReceiveAd on this object.
                adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
            }
        } else {
            // A non-Activity context fails without a log entry, unlike the missing-extra case.
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }
    }

    public void showInterstitial() {
        YLoggers.method(mLog);
        // Copying into a final local makes the Runnable render the ad that was stored when show
        // was called, even if a later load replaces the field.
        final AppLovinAd adToRender = lastReceived;
        // With no ad stored, show returns quietly and the listener gets no callback.
        if (adToRender != null) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The dialog is created and shown on the UI thread, hence the runOnUiThread hop.
                    AppLovinInterstitialAdDialog adDialog =
                            AppLovinInterstitialAd.create(AppLovinSdk.getInstance(parentActivity), parentActivity);
                    adDialog.setAdClickListener(new AppLovinAdClickListener() {
                        public void adClicked(AppLovinAd ad) {
                            mInterstitialListener.onInterstitialClicked();
                        }
                    });
                    adDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
                        public void adDisplayed(AppLovinAd ad) {
                            mInterstitialListener.onInterstitialShown();
                        }

                        public void adHidden(AppLovinAd ad) {
                            mInterstitialListener.onInterstitialDismissed();
                        }
                    });
                    adDialog.showAndRender(adToRender);
                }
            });
        }
    }

    public void onInvalidate() {
        //nop
    }

    public void adReceived(final AppLovinAd ad) {
        YLoggers.method(mLog, ad);
        lastReceived = ad;
        // The loaded callback is posted to the UI thread, matching how the failure path reports.
        parentActivity.runOnUiThread(new Runnable() {
            public void run() {
                mInterstitialListener.onInterstitialLoaded();
            }
        });
    }

    /**
     * Examples: 204 gives NO_FILL, 503 gives SERVER_ERROR, -1 gives INTERNAL_ERROR, and 0 or 400
     * fall through to UNSPECIFIED.
     */
    public void failedToReceiveAd(final int errorCode) {
        parentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // 204: AppLovin no-fill code
                if (errorCode == 204) {
                    mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
                } else if (errorCode >= 500) {
                    mInterstitialListener.onInterstitialFailed(MoPubErrorCode.SERVER_ERROR);
                } else if (errorCode < 0) {
                    mInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
                } else {
                    mInterstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
                }
            }
        });
    }
}
