/*
 * Bridges a MoPub custom interstitial to a placement manager, which is taken from the local extras
 * under a key passed to the constructor. Loading checks the manager, the placement server extra
 * and the context in that order, and reports the first problem to the MoPub listener. If all three
 * pass, it subscribes to the manager's preload stream, keeps the last emitted ad and reports the
 * load once the stream completes. Showing hands that stored ad to the manager's show stream and
 * turns its integer events, completion and errors into listener callbacks. It therefore depends on
 * a successful load first, because the manager and the ad are stored there, and both subscriptions
 * are kept in one field that invalidation cancels.
 */
package com.nordanix.plugins.aads.mopub;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.nordanix.plugins.aads.IPlacementManager;
import com.nordanix.plugins.aads.exceptions.InternalErrorException;
import com.nordanix.plugins.aads.exceptions.NetworkErrorException;
import com.nordanix.plugins.aads.exceptions.NoFillException;
import com.nordanix.plugins.aads.exceptions.NotReadyException;
import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggers;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

import rx.Subscriber;
import rx.Subscription;

/**
 * The constructor's key picks which local extra holds the placement manager, so the same adapter
 * body works for managers registered under different keys.
 */
class BasePlacementAdapter extends CustomEventInterstitial {
    /**
     * Server-extra key whose value names the placement to preload.
     */
    private static final String PLACEMENT_KEY = "placement";

    private final YLogger mLog;
    private final String mPlacementManagerKey;
    private CustomEventInterstitialListener mInterstitialListener;
    private IPlacementManager mPlacementManager;
    /**
     * Last value emitted by the preload stream; it stays null if the stream completes without
     * emitting, and it is passed to show as is.
     */
    private Object mAd;
    /**
     * Holds only the most recent subscription; the one from preload is replaced when show
     * subscribes.
     */
    private Subscription mSub;

    public BasePlacementAdapter(String placementManagerKey, YLogger log) {
        mLog = log;
        mPlacementManagerKey = placementManagerKey;
    }

    @Override
    protected void loadInterstitial(Context context,
                                    CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String, Object> localExtras,
                                    Map<String, String> serverExtras) {
        mInterstitialListener = customEventInterstitialListener;
        // A missing key gives null, which is handled below, but a value of another type throws
        // ClassCastException here instead of reaching the listener.
        mPlacementManager =
                (IPlacementManager) localExtras.get(mPlacementManagerKey);
        final String placement = serverExtras.get(PLACEMENT_KEY);
        // Only the first failed check is reported, so the listener gets exactly one failure
        // callback and preload is never started.
        if (mPlacementManager == null) {
            mLog.i("PLACEMENT",
                    "DISABLE",
                    "CONFIG",
                    "k", mPlacementManagerKey,
                    "v", localExtras);
            mInterstitialListener
                    .onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        } else if (TextUtils.isEmpty(placement)) {
            mLog.e("PLACEMENT",
                    "LOAD",
                    "ERROR",
                    "t", "arg",
                    "m", "placement-is-empty",
                    "k", PLACEMENT_KEY,
                    "v", serverExtras);
            // A null or empty placement counts as a configuration problem, unlike the other
            // checks, which report INTERNAL_ERROR.
            mInterstitialListener
                    .onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else if (!(context instanceof Activity)) {
            mLog.e("PLACEMENT",
                    "LOAD",
                    "ERROR",
                    "t", "arg",
                    "m", "context-is-not-activity",
                    "v", context);
            mInterstitialListener
                    .onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        } else {
            // Loaded is reported only on completion, after any onNext has stored the ad, so a
            // stream that emits and then errors is reported as a failure.
            mSub = mPlacementManager.preload(placement)
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onCompleted() {
                            mInterstitialListener.onInterstitialLoaded();
                        }

                        @Override
                        public void onError(Throwable e) {
                            YLoggers.warn(mLog, e, "PLACEMENT", "LOAD");
                            mInterstitialListener
                                    .onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
                        }

                        @Override
                        public void onNext(Object o) {
                            mAd = o;
                        }
                    });
        }
    }

    @Override
    protected void showInterstitial() {
        YLoggers.method(mLog);
        // Uses the manager and ad stored by a load that got past validation.
        mSub = mPlacementManager.show(mAd)
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                        mInterstitialListener.onInterstitialDismissed();
                    }

                    @Override
                    public void onError(Throwable e) {
                        YLoggers.warn(mLog, e, "PLACEMENT", "SHOW");
                        // Show errors are mapped by exception type, while load errors always
                        // become INTERNAL_ERROR.
                        mInterstitialListener.onInterstitialFailed(toMoPubErrorCode(e));
                    }

                    // Event values other than the two handled below are ignored.
                    @Override
                    public void onNext(Integer e) {
                        // Placement events: 10 is reported as shown, 30 as clicked
                        if (e == 10) {
                            mInterstitialListener.onInterstitialShown();
                        } else if (e == 30) {
                            mInterstitialListener.onInterstitialClicked();
                        }
                    }
                });
    }

    @Override
    protected void onInvalidate() {
        // The guard skips a field never set because load failed validation, and a stream that has
        // already ended.
        if (mSub != null && !mSub.isUnsubscribed()) {
            mSub.unsubscribe();
        }
    }

    /**
     * Example: a NoFillException gives NO_FILL and a NotReadyException gives INTERNAL_ERROR, while
     * any exception type not listed here, such as IllegalStateException, falls through to
     * UNSPECIFIED.
     */
    private static MoPubErrorCode toMoPubErrorCode(Throwable e) {
        return e instanceof NoFillException ? MoPubErrorCode.NO_FILL :
                e instanceof NetworkErrorException ? MoPubErrorCode.NETWORK_INVALID_STATE :
                        e instanceof NotReadyException || e instanceof InternalErrorException ? MoPubErrorCode
                                .INTERNAL_ERROR : MoPubErrorCode.UNSPECIFIED;
    }
}
