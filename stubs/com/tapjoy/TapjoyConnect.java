// Stand-in for the Tapjoy SDK, which no registry serves at the version this project calls: only
// the members the project uses. It connects anything with an app id and a secret key, keeps a
// point balance that tests raise through earn, records what it is asked to do, and answers
// requests on the main looper as the SDK answers from its own threads.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * The connected Tapjoy session. Tests read what it recorded through the instance getters and
 * start afresh with reset.
 */
public class TapjoyConnect {
    private static TapjoyConnect sInstance;
    private static int sBalance;
    private static final String CURRENCY_NAME = "points";
    private static String sNextFullScreenAdError;

    private final String mAppId;
    private final String mSecretKey;
    private final Hashtable<String, String> mFlags;
    private final List<String> mCompletedActions = new ArrayList<String>();
    private String mUserId;
    private int mPauseCount;
    private int mResumeCount;
    private int mOffersShown;
    private String mOffersCurrencyId;
    private boolean mFullScreenAdLoaded;
    private int mFullScreenAdsShown;

    private TapjoyConnect(String appId, String secretKey, Hashtable<String, String> flags) {
        mAppId = appId;
        mSecretKey = secretKey;
        mFlags = flags != null ? new Hashtable<String, String>(flags) : new Hashtable<String, String>();
    }

    /**
     * Fails for an empty app id or secret key. On success the new instance replaces the previous
     * one before the notifier hears of it.
     */
    public static void requestTapjoyConnect(Context context, final String appId,
                                            final String secretKey,
                                            final Hashtable<String, String> flags,
                                            final TapjoyConnectNotifier notifier) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.isEmpty() || secretKey == null || secretKey.isEmpty()) {
                    if (notifier != null) {
                        notifier.onConnectFailure("missing app id or secret key");
                    }
                    return;
                }
                synchronized (TapjoyConnect.class) {
                    sInstance = new TapjoyConnect(appId, secretKey, flags);
                }
                if (notifier != null) {
                    notifier.onConnectSuccess();
                }
            }
        });
    }

    /**
     * Null until a connect succeeds.
     */
    public static synchronized TapjoyConnect getTapjoyConnectInstance() {
        return sInstance;
    }

    public static synchronized void enableLogging(boolean enabled) {
    }

    public synchronized void setUserID(String userId) {
        mUserId = userId;
    }

    public synchronized void appPause() {
        ++mPauseCount;
    }

    public synchronized void appResume() {
        ++mResumeCount;
    }

    public synchronized void showOffers() {
        ++mOffersShown;
        mOffersCurrencyId = null;
    }

    public synchronized void showOffersWithCurrencyID(String currencyId, boolean currencySelector) {
        ++mOffersShown;
        mOffersCurrencyId = currencyId;
    }

    /**
     * Shows the ad that getFullScreenAd loaded, once; without one it shows nothing.
     */
    public synchronized void showFullScreenAd() {
        if (mFullScreenAdLoaded) {
            mFullScreenAdLoaded = false;
            ++mFullScreenAdsShown;
        }
    }

    public synchronized void actionComplete(String actionId) {
        mCompletedActions.add(actionId);
    }

    public void getTapPoints(final TapjoyPointsNotifier notifier) {
        post(new Runnable() {
            @Override
            public void run() {
                final String currencyName;
                final int balance;
                synchronized (TapjoyConnect.class) {
                    currencyName = CURRENCY_NAME;
                    balance = sBalance;
                }
                notifier.onPoints(currencyName, balance);
            }
        });
    }

    /**
     * Fails for a negative amount or one above the balance; otherwise answers the balance left.
     */
    public void spendTapPoints(final int amount, final TapjoySpendPointsNotifier notifier) {
        post(new Runnable() {
            @Override
            public void run() {
                final String currencyName;
                final int balance;
                synchronized (TapjoyConnect.class) {
                    currencyName = CURRENCY_NAME;
                    balance = sBalance;
                    if (amount >= 0 && amount <= balance) {
                        sBalance -= amount;
                    }
                }
                if (amount < 0) {
                    notifier.onSpendFailure("negative amount: " + amount);
                } else if (amount > balance) {
                    notifier.onSpendFailure("balance " + balance + " below " + amount);
                } else {
                    notifier.onPointsSpent(currencyName, balance - amount);
                }
            }
        });
    }

    public void getFullScreenAd(final TapjoyFullScreenAdNotifier notifier) {
        post(new Runnable() {
            @Override
            public void run() {
                final String error;
                synchronized (TapjoyConnect.class) {
                    error = sNextFullScreenAdError;
                    sNextFullScreenAdError = null;
                }
                if (error != null) {
                    notifier.onFullScreenAdFailure(error);
                    return;
                }
                synchronized (TapjoyConnect.this) {
                    mFullScreenAdLoaded = true;
                }
                notifier.onFullScreenAdLoaded();
            }
        });
    }

    /**
     * Test hook: the user earns points on the account.
     */
    public static synchronized void earn(int points) {
        if (points <= 0) {
            throw new IllegalArgumentException("points <= 0");
        }
        sBalance += points;
    }

    /**
     * Test hook: the account's balance.
     */
    public static synchronized int getBalance() {
        return sBalance;
    }

    /**
     * Test hook: the next full-screen ad load, on any instance, fails with this reason.
     */
    public static synchronized void setNextFullScreenAdError(String reason) {
        sNextFullScreenAdError = reason;
    }

    /**
     * Test hook: no instance, an empty balance, no pending error.
     */
    public static synchronized void reset() {
        sInstance = null;
        sBalance = 0;
        sNextFullScreenAdError = null;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getSecretKey() {
        return mSecretKey;
    }

    public Hashtable<String, String> getFlags() {
        return new Hashtable<String, String>(mFlags);
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized int getPauseCount() {
        return mPauseCount;
    }

    public synchronized int getResumeCount() {
        return mResumeCount;
    }

    public synchronized int getOffersShown() {
        return mOffersShown;
    }

    /**
     * The currency id of the last offer wall shown, null if shown through showOffers.
     */
    public synchronized String getOffersCurrencyId() {
        return mOffersCurrencyId;
    }

    public synchronized int getFullScreenAdsShown() {
        return mFullScreenAdsShown;
    }

    public synchronized List<String> getCompletedActions() {
        return Collections.unmodifiableList(new ArrayList<String>(mCompletedActions));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
