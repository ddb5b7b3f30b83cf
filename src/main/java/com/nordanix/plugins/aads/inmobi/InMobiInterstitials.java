/*
 * Wraps InMobi interstitial ads as RxJava observables behind the IPlacementManager contract.
 * preload turns a placement name into a property id through the mapper, waits for the initialized
 * signal, then builds and loads an IMInterstitial on the Android main thread and emits it once
 * loaded. show takes that loaded object back, attaches a listener, displays it, and reports shown
 * and left-app events as integer codes until the ad is dismissed. Both flows translate InMobi
 * error codes into the plugin's exception types through the shared toThrowable helper.
 */
package com.nordanix.plugins.aads.inmobi;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.IPlacementManager;
import com.nordanix.plugins.aads.IPlacementMapper;
import com.nordanix.plugins.aads.exceptions.InternalErrorException;
import com.nordanix.plugins.aads.exceptions.NetworkErrorException;
import com.nordanix.plugins.aads.exceptions.NoFillException;
import com.nordanix.plugins.aads.exceptions.NotReadyException;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.RxUtil;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class InMobiInterstitials implements IPlacementManager {

    //required
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    //required
    private final Observable<?> mInitialized;
    //required
    private final IPlacementMapper mMapper;

    /**
     * All three collaborators are checked eagerly, so a misconfigured adapter fails at
     * construction time rather than on the first preload.
     */
    public InMobiInterstitials(AAdsPlatformEnvironment platformEnvironment, Observable<?> initialized,
                               IPlacementMapper mapper) {

        Common.require(platformEnvironment != null, "platformEnvironment == null");
        Common.require(initialized != null, "initialized == null");
        Common.require(mapper != null, "mapper == null");
        mPlatformEnvironment = platformEnvironment;
        mInitialized = initialized;
        mMapper = mapper;
    }

    /**
     * Load the next interstitial
     *
     * @return The preloaded interstitial placement
     */
    @Override
    public Observable<Object> preload(String name) {

        // A null name skips the mapper and goes straight to the error branch, as does a name the
        // mapper maps to null. The cast assumes this mapper yields String property ids.
        final String propertyId = (name == null) ? null : (String) mMapper.mapPlacement(name);
        // combineLatest only fires after mInitialized has emitted at least once, and first() keeps
        // just that first combination so later initialization signals don't start extra loads. If
        // mInitialized completes without emitting, first() ends the stream with a
        // NoSuchElementException.
        return (propertyId != null) ?
                Observable.combineLatest(Observable.just(propertyId), mInitialized, RxUtil.<String>first())
                        .first()
                        .flatMap(new PreloadFunc(mPlatformEnvironment))
                        .cast(Object.class) :
                Observable
                        .<Object>error(new IllegalArgumentException("No mapping for " + name));
    }

    @Override
    public Observable<Integer> show(Object place) {

        // Only an IMInterstitial (normally the object emitted by preload) is accepted. A null
        // place and a foreign type fail with different IllegalArgumentException messages.
        return (place instanceof IMInterstitial) ?
                Observable
                        .just(place)
                        .cast(IMInterstitial.class)
                        .flatMap(new ShowFunc()) :
                (place == null) ?
                        Observable
                                .error(new IllegalArgumentException("placement == null")) :
                        Observable
                                .error(new IllegalArgumentException("placement is of an unsupported type"));
    }

    /**
     * Maps NO_FILL to NoFillException, and both NETWORK_ERROR and INVALID_REQUEST to
     * NetworkErrorException. Every other code becomes InternalErrorException, and the last two
     * carry the code's text as their message.
     */
    private static Throwable toThrowable(IMErrorCode errorCode) {

        return (errorCode == IMErrorCode.NO_FILL) ?
                new NoFillException() :
                ((errorCode == IMErrorCode.NETWORK_ERROR) || (errorCode == IMErrorCode.INVALID_REQUEST)) ?
                        new NetworkErrorException(errorCode.toString()) :
                        new InternalErrorException(errorCode.toString());
    }

    /**
     * Each subscription to the observable returned by call creates and loads a fresh
     * IMInterstitial, so resubscribing issues a new ad request.
     */
    private static class PreloadFunc implements Func1<String, Observable<IMInterstitial>> {

        public final AAdsPlatformEnvironment platformEnvironment;

        public PreloadFunc(AAdsPlatformEnvironment platformEnvironment) {

            this.platformEnvironment = platformEnvironment;
        }

        @Override
        public Observable<IMInterstitial> call(final String propertyId) {

            // Because of subscribeOn, the IMInterstitial constructor and loadInterstitial run on
            // the Android main thread, using whatever activity is current at subscription time.
            return Observable
                    .create(new Observable.OnSubscribe<IMInterstitial>() {

                        @Override
                        public void call(final Subscriber<? super IMInterstitial> subscriber) {

                            final IMInterstitial ret = new IMInterstitial(
                                    platformEnvironment.getCurrentActivity(),
                                    propertyId);

                            ret.setIMInterstitialListener(new BaseIMInterstitialListener() {

                                @Override
                                public void onInterstitialFailed(IMInterstitial imInterstitial, IMErrorCode errorCode) {

                                    // The listener is detached as soon as loading resolves, so
                                    // this subscriber is not called again. A later show installs
                                    // its own listener.
                                    imInterstitial.setIMInterstitialListener(null);
                                    // If the subscriber has already unsubscribed, the failure is
                                    // silently dropped instead of being delivered to a finished
                                    // subscriber.
                                    if (!subscriber.isUnsubscribed()) {
                                        subscriber.onError(toThrowable(errorCode));
                                    }
                                }

                                @Override
                                public void onInterstitialLoaded(IMInterstitial imInterstitial) {

                                    imInterstitial.setIMInterstitialListener(null);
                                    // A late load result after unsubscription is discarded and the
                                    // loaded ad is not emitted. Otherwise the stream emits exactly
                                    // one interstitial and then completes.
                                    if (!subscriber.isUnsubscribed()) {
                                        subscriber.onNext(imInterstitial);
                                        subscriber.onCompleted();
                                    }
                                }
                            });
                            // Loading starts only after the listener is attached, so a fast load
                            // or failure callback cannot be missed.
                            ret.loadInterstitial();
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread());
        }
    }

    /**
     * The returned stream emits 10 when the ad screen appears and 30 when the user leaves the app.
     * It completes on dismissal and errors on failure or if the ad isn't ready.
     */
    private static class ShowFunc implements Func1<IMInterstitial, Observable<Integer>> {

        @Override
        public Observable<Integer> call(final IMInterstitial interstitial) {

            return Observable
                    .create(new Observable.OnSubscribe<Integer>() {

                        @Override
                        public void call(final Subscriber<? super Integer> subscriber) {

                            // Only an interstitial in the READY state is shown. Any other state
                            // fails the subscriber at once with NotReadyException and shows
                            // nothing.
                            if (interstitial.getState() == IMInterstitial.State.READY) {
                                interstitial.setIMInterstitialListener(new BaseIMInterstitialListener() {

                                    @Override
                                    public void onInterstitialFailed(IMInterstitial imInterstitial, IMErrorCode errorCode) {

                                        // Unlike the preload listener, this one stays attached
                                        // after failure, dismissal or leaving the app. It is only
                                        // replaced when another listener is set on the same
                                        // interstitial.
                                        if (!subscriber.isUnsubscribed()) {
                                            subscriber.onError(toThrowable(errorCode));
                                        }
                                    }

                                    @Override
                                    public void onShowInterstitialScreen(IMInterstitial imInterstitial) {

                                        // event code: shown
                                        if (!subscriber.isUnsubscribed()) {
                                            subscriber.onNext(10);
                                        }
                                    }

                                    @Override
                                    public void onDismissInterstitialScreen(IMInterstitial imInterstitial) {

                                        if (!subscriber.isUnsubscribed()) {
                                            // Dismissal is the only normal end of a show stream.
                                            // Leaving the application emits 30 but keeps the
                                            // stream open until the screen is dismissed.
                                            subscriber.onCompleted();
                                        }
                                    }

                                    @Override
                                    public void onLeaveApplication(IMInterstitial imInterstitial) {

                                        // event code: left the application
                                        if (!subscriber.isUnsubscribed()) {
                                            subscriber.onNext(30);
                                        }
                                    }
                                });
                                // show is called only after the listener is in place, so the shown
                                // event reaches this subscriber.
                                interstitial.show();
                            } else {
                                subscriber.onError(new NotReadyException());
                            }
                        }
                    });
        }
    }

    /**
     * This no-op listener lets the anonymous subclasses override just the callbacks they need.
     * Interaction callbacks are never overridden here, so ad interactions produce no events.
     */
    private static class BaseIMInterstitialListener implements IMInterstitialListener {
        @Override
        public void onInterstitialFailed(IMInterstitial imInterstitial, IMErrorCode errorCode) {
        }

        @Override
        public void onInterstitialLoaded(IMInterstitial imInterstitial) {
        }

        @Override
        public void onShowInterstitialScreen(IMInterstitial imInterstitial) {

        }

        @Override
        public void onDismissInterstitialScreen(IMInterstitial imInterstitial) {
        }

        @Override
        public void onInterstitialInteraction(IMInterstitial imInterstitial, Map<String, String> map) {

        }

        @Override
        public void onLeaveApplication(IMInterstitial imInterstitial) {
        }

    }
}
