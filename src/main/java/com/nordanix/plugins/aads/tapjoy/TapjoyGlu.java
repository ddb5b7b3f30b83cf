/*
 * Static bridge to the Tapjoy SDK. init builds a cached Rx observable of the connect instance and
 * joins user-ID and pause/resume subjects to it, so values pushed before the connection finishes
 * are applied once it arrives. getPoints reads the server balance, spends all of it, adds the
 * amount to a counter in SharedPreferences, and reportPending reports the stored total through
 * Callbacks. Only clearPoints resets that total, so each report repeats the full amount until the
 * caller clears it, and sGetPending keeps one query chain running at a time. When appId or
 * secretKey is empty, init returns early and leaves the static state null, which getPoints,
 * setUserID, onPause, onResume, showFullScreenAd and clearPoints check for and then do nothing.
 */
package com.nordanix.plugins.aads.tapjoy;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.AdTimer;
import com.nordanix.plugins.aads.util.SimpleAdTimer;
import com.nordanix.plugins.aads.util.Tuple2;
import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggerFactory;
import com.nordanix.plugins.aads.util.log.YLoggers;
import com.tapjoy.TapjoyConnect;

import java.util.Hashtable;

import rx.Observable;
import rx.Observer;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class TapjoyGlu {
    public interface Callbacks {
        void onTapjoyPointsReceived(int points);
    }

    private static final YLogger sLog = YLoggerFactory.getLogger(TapjoyGlu.class);

    private static Callbacks sCallbacks;

    /**
     * Carries 1 for pause and 2 for resume; the subscriber ignores any other value.
     */
    private static Subject<Integer, Integer> sPauseResume;
    private static Subject<String, String> sUserId;
    /**
     * Cached so that every subscriber shares one connect request, and later subscribers get the
     * stored instance or error.
     */
    private static Observable<TapjoyConnect> sInst;
    /**
     * True from the start of getPoints until reportPending runs at the end of each branch of its
     * chain.
     */
    private static boolean sGetPending;
    private static AdTimer sTimer;
    private static Context sContext;
    private static AAdsPlatformEnvironment sPlatformEnvironment;
    private static final String SHAREDPREF_NAME = "aads";
    /**
     * Running total of points spent on the server and not yet cleared by clearPoints.
     */
    private static final String SHAREDPREF_KEY_TJ_PENDING = "tjpending";

    public static void init(AAdsPlatformEnvironment platformEnvironment,
                            Callbacks callbacks,
                            String appId,
                            String secretKey,
                            int interstitialTimeoutSeconds,
                            boolean useAdvertisingId) {
        YLoggers.method(sLog, platformEnvironment, callbacks, appId, interstitialTimeoutSeconds, useAdvertisingId);
        // Empty credentials leave every static field unset, so later calls fall through their null
        // checks.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(secretKey)) return;

        sPlatformEnvironment = platformEnvironment;
        // The application context is stored rather than the activity, so the SharedPreferences
        // access later does not hold on to the activity.
        sContext = platformEnvironment.getCurrentActivity().getApplicationContext();
        sCallbacks = callbacks;

        // Converts seconds to milliseconds, e.g. 30 gives 30000.
        sTimer = new SimpleAdTimer(interstitialTimeoutSeconds * 1000);

        TapjoyConnect.enableLogging(sLog.isDebugEnabled());

        final Hashtable<String, String> flags = new Hashtable<String, String>();
        if (!useAdvertisingId) {
            flags.put("disable_advertising_id_check", "true");
        }

        sInst = TapjoyRx.requestTapjoyConnect(sPlatformEnvironment.getCurrentActivity(), appId, secretKey, flags)
                .doOnNext(new Action1<TapjoyConnect>() {
                    @Override
                    public void call(TapjoyConnect tapjoy) {
                        sLog.d("LIFECYCLE",
                                "INIT",
                                "OK",
                                "n", "tapjoy");
                        getPoints();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                })
                .cache();

        // Serialized subjects let setUserID, onPause and onResume push values from different
        // threads while still emitting them one at a time.
        sUserId = PublishSubject.<String>create().toSerialized();
        sPauseResume = PublishSubject.<Integer>create().toSerialized();

        // combineLatest waits for both the connect instance and a user ID, so an ID set before the
        // connection finishes is applied when it does, and each later ID is applied again.
        Observable.combineLatest(sInst, sUserId, TapjoyRx.<TapjoyConnect, String>tuple2())
                .subscribe(new Action1<Tuple2<TapjoyConnect, String>>() {
                    @Override
                    public void call(Tuple2<TapjoyConnect, String> v) {
                        v._1.setUserID(v._2);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        YLoggers.error(sLog, throwable, "MISC", "SET_USER_ID");
                    }
                });

        // Applies the latest pause or resume value to the instance, including one pushed before
        // the connection finished.
        Observable.combineLatest(sInst, sPauseResume, TapjoyRx.<TapjoyConnect, Integer>tuple2())
                .subscribe(new Action1<Tuple2<TapjoyConnect, Integer>>() {
                    @Override
                    public void call(Tuple2<TapjoyConnect, Integer> v) {
                        if (v._2 == 1) {
                            v._1.appPause();
                        } else if (v._2 == 2) {
                            v._1.appResume();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        YLoggers.error(sLog, throwable, "LIFECYCLE", "PAUSE_RESUME");
                    }
                });
    }

    /**
     * Reads the SDK's global instance rather than sInst, so nothing happens until a connection has
     * produced it.
     */
    public static void launch() {
        YLoggers.method(sLog);
        if (TapjoyConnect.getTapjoyConnectInstance() != null) {
            TapjoyConnect.getTapjoyConnectInstance().showOffers();
        }
    }

    public static void launch(String currencyId) {
        YLoggers.method(sLog, currencyId);
        if (TapjoyConnect.getTapjoyConnectInstance() != null) {
            TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(currencyId, true);
        }
    }

    /**
     * Each call subscribes a fresh full-screen ad request; the ad is shown only when that request
     * completes, and any items it emits are ignored.
     */
    public static void showFullScreenAd() {
        YLoggers.method(sLog);
        if (sInst != null) {
            sInst.flatMap(new Func1<TapjoyConnect, Observable<?>>() {
                @Override
                public Observable<?> call(TapjoyConnect tapjoy) {
                    return TapjoyRx.getFullScreenAd(tapjoy);
                }
            })
                    .subscribe(new Observer<Object>() {
                        @Override
                        public void onCompleted() {
                            TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
                        }

                        @Override
                        public void onError(Throwable e) {
                            YLoggers.warn(sLog, e, "PLACEMENT",
                                    "SHOW", "n", "full_screen");
                        }

                        @Override
                        public void onNext(Object o) {
                        }
                    });
        }
    }

    /**
     * sTimer decides per placement whether showing is allowed; onShown is recorded before the ad
     * is requested, whatever the request's result.
     */
    public static void show(String placement) {
        YLoggers.method(sLog, placement);
        if (TapjoyConnect.getTapjoyConnectInstance() == null ||
                !sTimer.canShow(placement)) {
            return;
        }
        sTimer.onShown(placement);
        showFullScreenAd();
    }

    public static void actionComplete(String actionID) {
        YLoggers.method(sLog, actionID);
        if (TapjoyConnect.getTapjoyConnectInstance() != null) {
            TapjoyConnect.getTapjoyConnectInstance().actionComplete(actionID);
        }
    }

    /**
     * Chain: query balance, spend all of it, add to the stored total, report; every branch ends in
     * reportPending, which clears the guard.
     */
    public static void getPoints() {
        YLoggers.method(sLog);
        // Skipped while a chain is already running or before a successful init.
        if (sGetPending || sInst == null) return;
        // Set before subscribing, as a cached result or error may arrive during subscribe.
        sGetPending = true;

        sInst.flatMap(new Func1<TapjoyConnect, Observable<TapjoyRx.TapjoyPoints>>() {
            @Override
            public Observable<TapjoyRx.TapjoyPoints> call(TapjoyConnect tapjoy) {
                return TapjoyRx.getTapPoints(tapjoy);
            }
        })
                .subscribe(new Action1<TapjoyRx.TapjoyPoints>() {
                               @Override
                               public void call(final TapjoyRx.TapjoyPoints points) {
                                   sLog.d("REWARD",
                                           "RECEIVE",
                                           null,
                                           "v", points.amount,
                                           "n", points.currencyName);
                                   // If 0 balance, no need to consume
                                   if (points.amount <= 0) {
                                       // Even with nothing to spend, an earlier stored total is
                                       // still reported.
                                       reportPending();
                                       return;
                                   }

                                   // Spends the whole balance just read, e.g. reading 50 leads to
                                   // a spend of 50.
                                   sInst.flatMap(new Func1<TapjoyConnect, Observable<TapjoyRx.TapjoyPoints>>() {
                                       @Override
                                       public Observable<TapjoyRx.TapjoyPoints> call(TapjoyConnect tapjoy) {
                                           return TapjoyRx.spendTapPoints(tapjoy, points.amount);
                                       }
                                   })
                                           .subscribe(new Action1<TapjoyRx.TapjoyPoints>() {
                                               @Override
                                               public void call(TapjoyRx.TapjoyPoints points) {
                                                   sLog.d("REWARD",
                                                           "CONSUME",
                                                           null,
                                                           "v", points.amount,
                                                           "n", points.currencyName);

                                                   // Add pending if tapjoy consumed successfully
                                                   if (sContext != null) {
                                                       final SharedPreferences sp = sContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
                                                       final SharedPreferences.Editor edit = sp.edit();
                                                       // The amount added comes from the spend response,
                                                       // because this parameter hides the queried one; e.g.
                                                       // a stored 20 plus a response amount of 50 stores
                                                       // 70, and commit writes it before reportPending
                                                       // reads it.
                                                       final int pending = sp.getInt(SHAREDPREF_KEY_TJ_PENDING, 0);
                                                       edit.putInt(SHAREDPREF_KEY_TJ_PENDING, points.amount + pending);
                                                       edit.commit();
                                                   }
                                                   reportPending();
                                               }
                                           }, new Action1<Throwable>() {
                                               @Override
                                               public void call(Throwable throwable) {
                                                   // This handler sees the outer parameter, so the log
                                                   // shows the queried amount.
                                                   YLoggers.error(sLog, throwable, "REWARD", "CONSUME",
                                                           null,
                                                           "v", points.amount,
                                                           "n", points.currencyName);
                                                   // After a failed spend nothing is added, but the
                                                   // older stored total is still reported and the guard
                                                   // is released.
                                                   reportPending();
                                               }
                                           });

                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   YLoggers.error(sLog, throwable, "REWARD", "QUERY");
                                   // A failed query also releases the guard and reports whatever
                                   // total is already stored.
                                   reportPending();
                               }
                           }
                );
    }

    /**
     * Removes the stored total; without this call every reportPending repeats the same amount.
     */
    public static void clearPoints() {
        if (sContext == null)
            return;

        sLog.d("REWARD",
                "CONSUME",
                null,
                "t", "local");
        final SharedPreferences sp = sContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = sp.edit();
        edit.remove(SHAREDPREF_KEY_TJ_PENDING);
        edit.commit();
    }

    /**
     * Dropped when init has not created the subject; before the connection finishes, combineLatest
     * holds the latest ID.
     */
    public static void setUserID(String userID) {
        YLoggers.method(sLog, userID);
        if (sUserId != null)
            sUserId.onNext(userID);
    }

    public static void onPause() {
        YLoggers.method(sLog);
        if (sPauseResume != null)
            sPauseResume.onNext(1);
    }

    public static void onResume() {
        YLoggers.method(sLog);
        if (sPauseResume != null)
            sPauseResume.onNext(2);
    }

    /**
     * Releases the getPoints guard first, then reports the whole stored total, not only the amount
     * just spent; a total of zero sends no callback.
     */
    private static void reportPending() {
        YLoggers.method(sLog);
        sGetPending = false;
        if (sContext != null) {
            final SharedPreferences sp = sContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
            final int pending = sp.getInt(SHAREDPREF_KEY_TJ_PENDING, 0);
            if(pending > 0) {
                sCallbacks.onTapjoyPointsReceived(pending);
            }
        }
    }
}
