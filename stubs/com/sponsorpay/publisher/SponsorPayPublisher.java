// Stand-in for the SponsorPay SDK, which no registry serves at the version this project calls:
// only the members the project uses. It keeps one coin account per credential token, which tests
// fill through earn, and answers currency requests from it on the main looper as the SDK answers
// from its own threads.
package com.sponsorpay.publisher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the offer wall and answers currency requests: each answer is the coins earned since the
 * previous successful one.
 */
public class SponsorPayPublisher {
    public static final String OFFER_WALL_ACTIVITY = "com.sponsorpay.publisher.OfferWallActivity";
    public static final String EXTRA_CREDENTIAL_TOKEN = "com.sponsorpay.extra.CREDENTIAL_TOKEN";
    public static final String EXTRA_STAY_OPEN = "com.sponsorpay.extra.STAY_OPEN";
    public static final String EXTRA_CURRENCY_NAME = "com.sponsorpay.extra.CURRENCY_NAME";
    public static final String EXTRA_CUSTOM_PARAMS = "com.sponsorpay.extra.CUSTOM_PARAMS";

    private static final class Account {
        double mUnclaimedCoins;
        String mLatestTransactionId;
    }

    private static final Map<String, Account> sAccounts = new HashMap<String, Account>();
    private static int sTransactionCount;
    private static int sRequestCount;
    private static SPCurrencyServerErrorResponse sNextError;

    /**
     * An explicit intent for the offer wall activity; customParams (may be null) travels as a
     * serializable extra.
     */
    public static Intent getIntentForOfferWallActivity(String credentialToken, Context context,
                                                       boolean stayOpen, String currencyName,
                                                       HashMap<String, String> customParams) {
        final Intent intent = new Intent();
        intent.setClassName(context, OFFER_WALL_ACTIVITY);
        intent.putExtra(EXTRA_CREDENTIAL_TOKEN, credentialToken);
        intent.putExtra(EXTRA_STAY_OPEN, stayOpen);
        intent.putExtra(EXTRA_CURRENCY_NAME, currencyName);
        intent.putExtra(EXTRA_CUSTOM_PARAMS, customParams);
        return intent;
    }

    /**
     * Answers on the main looper. Only a null transactionId (since the last request) is
     * supported; customParams and currencyName do not change the answer.
     */
    public static void requestNewCoins(final String credentialToken, Context context,
                                       final SPCurrencyServerListener listener,
                                       String transactionId, Map<String, String> customParams,
                                       String currencyName) {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        if (transactionId != null) {
            throw new UnsupportedOperationException("transactionId != null");
        }
        synchronized (SponsorPayPublisher.class) {
            ++sRequestCount;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final SPCurrencyServerErrorResponse error;
                final SPCurrencyServerSuccessfulResponse success;
                synchronized (SponsorPayPublisher.class) {
                    error = sNextError;
                    sNextError = null;
                    if (error == null) {
                        final Account account = account(credentialToken);
                        success = new SPCurrencyServerSuccessfulResponse(
                                account.mUnclaimedCoins, account.mLatestTransactionId);
                        account.mUnclaimedCoins = 0;
                    } else {
                        success = null;
                    }
                }
                if (error != null) {
                    listener.onSPCurrencyServerError(error);
                } else {
                    listener.onSPCurrencyDeltaReceived(success);
                }
            }
        });
    }

    /**
     * Test hook: the account of credentialToken earns coins (a new transaction).
     */
    public static synchronized void earn(String credentialToken, double coins) {
        if (coins <= 0) {
            throw new IllegalArgumentException("coins <= 0");
        }
        final Account account = account(credentialToken);
        account.mUnclaimedCoins += coins;
        account.mLatestTransactionId = "transaction-" + (++sTransactionCount);
    }

    /**
     * Test hook: the next currency request, for any token, fails with this code and message.
     */
    public static synchronized void setNextError(String code, String message) {
        sNextError = new SPCurrencyServerErrorResponse(code, message);
    }

    /**
     * Test hook: the number of requestNewCoins calls so far.
     */
    public static synchronized int getRequestCount() {
        return sRequestCount;
    }

    /**
     * Test hook: forgets every account, request and pending error.
     */
    public static synchronized void reset() {
        sAccounts.clear();
        sTransactionCount = 0;
        sRequestCount = 0;
        sNextError = null;
    }

    private static Account account(String credentialToken) {
        Account account = sAccounts.get(credentialToken);
        if (account == null) {
            account = new Account();
            sAccounts.put(credentialToken, account);
        }
        return account;
    }
}
