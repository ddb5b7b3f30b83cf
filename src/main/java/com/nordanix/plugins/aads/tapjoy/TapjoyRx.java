/*
 * Each factory passes an anonymous notifier to one Tapjoy SDK method and turns its callbacks into
 * stream events. Points results go through succeed, which emits the value and then completes.
 * Connect success and full-screen success are handled inline, and every failure callback goes
 * through fail. Every path checks isUnsubscribed first, so a callback that arrives after the
 * subscriber has left is dropped. No scheduler is applied, so the SDK call runs on the subscribing
 * thread and events arrive on whatever thread the SDK calls back on. tuple2 supplies a pairing
 * Func2 for zip-style operators.
 */
package com.nordanix.plugins.aads.tapjoy;

import android.app.Activity;

import com.nordanix.plugins.aads.exceptions.InternalErrorException;
import com.nordanix.plugins.aads.util.Tuple2;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyPointsNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.util.Hashtable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func2;

/**
 * The Tapjoy SDK's callbacks as Observables. Each call to the SDK runs on subscription, once per
 * subscriber. A failure reported by the SDK ends the stream with an InternalErrorException that
 * carries the SDK's reason.
 */
public class TapjoyRx {

    /**
     * A point amount in the app's Tapjoy currency.
     */
    public static final class TapjoyPoints {
        /**
         * currencyName is whatever the SDK reported. amount is a balance when it comes from
         * getTapPoints, but the spent amount when it comes from spendTapPoints.
         */
        public final String currencyName;
        public final int amount;

        public TapjoyPoints(String currencyName, int amount) {
            this.currencyName = currencyName;
            this.amount = amount;
        }
    }

    /**
     * Emits the connected instance, then completes.
     */
    public static Observable<TapjoyConnect> requestTapjoyConnect(final Activity activity,
                                                                 final String appId,
                                                                 final String secretKey,
                                                                 final Hashtable<String, String> flags) {
        return Observable.create(new Observable.OnSubscribe<TapjoyConnect>() {
            @Override
            public void call(final Subscriber<? super TapjoyConnect> subscriber) {
                // The connected instance is read from the static getTapjoyConnectInstance when
                // onConnectSuccess runs; the callback itself does not pass it in.
                TapjoyConnect.requestTapjoyConnect(activity, appId, secretKey, flags,
                        new TapjoyConnectNotifier() {
                            @Override
                            public void onConnectSuccess() {
                                if (subscriber.isUnsubscribed()) return;
                                subscriber.onNext(TapjoyConnect.getTapjoyConnectInstance());
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onConnectFailure(String reason) {
                                fail(subscriber, reason);
                            }
                        });
            }
        });
    }

    /**
     * Emits the balance, then completes.
     */
    public static Observable<TapjoyPoints> getTapPoints(final TapjoyConnect tapjoy) {
        return Observable.create(new Observable.OnSubscribe<TapjoyPoints>() {
            @Override
            public void call(final Subscriber<? super TapjoyPoints> subscriber) {
                tapjoy.getTapPoints(new TapjoyPointsNotifier() {
                    @Override
                    public void onPoints(String currencyName, int balance) {
                        succeed(subscriber, new TapjoyPoints(currencyName, balance));
                    }

                    @Override
                    public void onPointsFailure(String reason) {
                        fail(subscriber, reason);
                    }
                });
            }
        });
    }

    /**
     * Emits the amount spent (not the balance left), then completes.
     */
    public static Observable<TapjoyPoints> spendTapPoints(final TapjoyConnect tapjoy,
                                                          final int amount) {
        return Observable.create(new Observable.OnSubscribe<TapjoyPoints>() {
            @Override
            public void call(final Subscriber<? super TapjoyPoints> subscriber) {
                // amount is captured so the success callback can report the requested figure.
                tapjoy.spendTapPoints(amount, new TapjoySpendPointsNotifier() {
                    @Override
                    public void onPointsSpent(String currencyName, int balance) {
                        // The callback's balance is dropped. Spending 50 out of 120 emits
                        // TapjoyPoints(name, 50), not 70.
                        succeed(subscriber, new TapjoyPoints(currencyName, amount));
                    }

                    @Override
                    public void onSpendFailure(String reason) {
                        fail(subscriber, reason);
                    }
                });
            }
        });
    }

    /**
     * Emits nothing and completes once an ad is loaded.
     */
    public static Observable<Void> getFullScreenAd(final TapjoyConnect tapjoy) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {
                tapjoy.getFullScreenAd(new TapjoyFullScreenAdNotifier() {
                    @Override
                    public void onFullScreenAdLoaded() {
                        // No onNext is ever sent, so subscribers learn of the load only through
                        // onCompleted, and operators that wait for an item see none.
                        if (subscriber.isUnsubscribed()) return;
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onFullScreenAdFailure(String reason) {
                        fail(subscriber, reason);
                    }
                });
            }
        });
    }

    /**
     * Returns a Func2 that puts its two arguments into a new Tuple2, keeping their order as _1 and
     * _2.
     */
    public static <A, B> Func2<A, B, Tuple2<A, B>> tuple2() {
        return new Func2<A, B, Tuple2<A, B>>() {
            @Override
            public Tuple2<A, B> call(A a, B b) {
                return new Tuple2<A, B>(a, b);
            }
        };
    }

    /**
     * A single isUnsubscribed check covers both the onNext and the onCompleted that follows it.
     */
    private static <T> void succeed(Subscriber<? super T> subscriber, T value) {
        if (subscriber.isUnsubscribed()) return;
        subscriber.onNext(value);
        subscriber.onCompleted();
    }

    /**
     * The SDK's reason becomes the message of a new InternalErrorException, and nothing is emitted
     * before the error.
     */
    private static void fail(Subscriber<?> subscriber, String reason) {
        if (subscriber.isUnsubscribed()) return;
        subscriber.onError(new InternalErrorException(reason));
    }
}
