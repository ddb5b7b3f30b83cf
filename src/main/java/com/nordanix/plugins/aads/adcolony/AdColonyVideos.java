/*
 * Turns placement names into ready AdColony ad objects and plays them. preload maps a name to an
 * ad zone, waits for the first init signal, then builds a V4VC or video ad for that zone and emits
 * it only if it is already ready, failing otherwise; this work is subscribed on the io scheduler.
 * show takes an object produced by preload, attaches a listener, emits 10 when playback starts and
 * completes when the attempt finishes. The type switches accept only V4VC and interstitial ads and
 * throw for anything else.
 */
package com.nordanix.plugins.aads.adcolony;

import android.support.annotation.NonNull;

import com.nordanix.plugins.aads.IPlacementManager;
import com.nordanix.plugins.aads.IPlacementMapper;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.RxUtil;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyInterstitialAd;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyVideoAd;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AdColonyVideos implements IPlacementManager, IPlacementMapper {
    private final Observable<Object> mInitializedStream;
    private final IPlacementMapper mPlacementMapper;

    private final Func1<String, Observable<AdColonyAd>> mPreloadFunc = new PreloadFunc();
    private final Func1<AdColonyAd, Observable<Integer>> mShowFunc = new ShowFunc();

    public AdColonyVideos(@NonNull Observable<Object> initializedStream, @NonNull IPlacementMapper placementMapper) {
        // first() makes preload wait only for the first init value; an init error is propagated to
        // the preload subscriber instead.
        mInitializedStream = initializedStream.first();
        mPlacementMapper = placementMapper;
    }

    @Override public Object mapPlacement(String name) {
        return mPlacementMapper.mapPlacement(name);
    }

    @Override
    public Observable<Object> preload(String name) {
        // An unmapped name produces an error observable rather than a thrown exception.
        final Object adZone = mapPlacement(name);
        if (adZone != null) {
            // Zipping with the init signal holds the zone back until configuration has emitted;
            // single() then enforces exactly one zone before the ad is built.
            return Observable.just((String) adZone)
                .zipWith(mInitializedStream, RxUtil.first())
                .single()
                .flatMap(mPreloadFunc)
                .cast(Object.class)
                .subscribeOn(Schedulers.io());
        }
        return Observable.error(new IllegalArgumentException("No mapping for " + name));
    }

    @Override
    public Observable<Integer> show(Object placement) {
        // The placement must be an AdColonyAd from preload; any other object fails the cast as
        // soon as show is called, before any subscription.
        return Observable.just((AdColonyAd) placement).flatMap(mShowFunc);
    }

    /**
     * Throws for any ad type other than V4VC or interstitial, the same rule show and withListener
     * follow.
     */
    private static boolean isReady(@NonNull AdColonyAd ad) {
        final boolean ready;
        if (ad instanceof AdColonyV4VCAd) {
            ready = ((AdColonyV4VCAd) ad).isReady();
        } else if (ad instanceof AdColonyInterstitialAd) {
            ready = ((AdColonyInterstitialAd) ad).isReady();
        } else {
            throw new IllegalArgumentException("Unknown ad type " + Common.cls(ad));
        }
        return ready;
    }

    private static void show(@NonNull AdColonyAd ad) {
        if (ad instanceof AdColonyV4VCAd) {
            ((AdColonyV4VCAd) ad).show();
        } else if (ad instanceof AdColonyInterstitialAd) {
            ((AdColonyInterstitialAd) ad).show();
        } else {
            throw new IllegalArgumentException("Unknown ad type " + Common.cls(ad));
        }
    }

    /**
     * Returns the ad given back by the SDK's withListener, and that is the instance that gets
     * shown.
     */
    private static AdColonyAd withListener(AdColonyAd ad, AdColonyAdListener listener) {
        final AdColonyAd result;
        if (ad instanceof AdColonyV4VCAd) {
            result = ((AdColonyV4VCAd) ad).withListener(listener);
        } else if (ad instanceof AdColonyInterstitialAd) {
            result = ((AdColonyInterstitialAd) ad).withListener(listener);
        } else {
            throw new IllegalArgumentException("Unknown ad type " + Common.cls(ad));
        }
        return result;
    }

    /**
     * The show stream never errors by itself: it emits 10 on start and completes when the attempt
     * finishes, whether or not the ad actually played.
     */
    private static class ShowFunc implements Func1<AdColonyAd, Observable<Integer>> {
        @Override
        public Observable<Integer> call(final AdColonyAd adColonyAd) {
            return Observable.create(new Observable.OnSubscribe<Integer>() {
                @Override
                public void call(final Subscriber<? super Integer> subscriber) {
                    AdColonyAd ad = withListener(adColonyAd, new AdColonyAdListener() {
                        @Override
                        public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onAdColonyAdStarted(AdColonyAd adColonyAd) {
                            // 10 signals that the ad has started
                            subscriber.onNext(10);
                        }
                    });
                    // The listener is attached before show so the start and finish callbacks reach
                    // this subscriber.
                    show(ad);
                }
            });
        }
    }

    private class PreloadFunc implements Func1<String, Observable<AdColonyAd>> {
        @Override
        public Observable<AdColonyAd> call(final String adZone) {
            return Observable.create(new Observable.OnSubscribe<AdColonyAd>() {
                @Override public void call(Subscriber<? super AdColonyAd> subscriber) {
                    final AdColonyAd ad;
                    // The zone's kind decides the ad class: V4VC zones get a reward ad, all others
                    // a plain video ad.
                    if (AdColony.isZoneV4VC(adZone)) {
                        ad = new AdColonyV4VCAd(adZone);
                    } else {
                        ad = new AdColonyVideoAd(adZone);
                    }
                    // Readiness is checked once with no retry or wait; a zone that has not loaded
                    // yet fails with "Not ready".
                    if (isReady(ad)) {
                        subscriber.onNext(ad);
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new Exception("Not ready"));
                    }
                }
            });
        }
    }
}
