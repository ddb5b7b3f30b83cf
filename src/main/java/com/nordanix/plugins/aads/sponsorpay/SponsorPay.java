/*
 * Wraps the SponsorPay SDK for one or more offer walls, configured by parallel lists, and turns
 * positive currency deltas from its server into Reward callbacks. The constructor checks the lists
 * and zips them into per-wall records. init subscribes a local-broadcast receiver and sets the
 * running flag, and destroy undoes both; every other public method throws IllegalStateException
 * until init has run. startSession stores a credential token per wall, which later launches and
 * reward queries read from mIdToCredentialToken. queryRewards lets only one request per wall run
 * at a time through an AtomicBoolean, and the listener clears that flag and queries again for as
 * long as positive deltas arrive.
 */
package com.nordanix.plugins.aads.sponsorpay;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.aads.util.Subscriber;
import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggerFactory;
import com.nordanix.plugins.aads.util.log.YLoggers;
import com.sponsorpay.advertiser.SponsorPayAdvertiser;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.currency.SPVirtualCurrencyConnector;
import com.sponsorpay.utils.SponsorPayLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class SponsorPay {

    /**
     * Receives one reward for each positive currency delta reported for a wall.
     */
    public interface Callbacks {

        void onSponsorPayRewardReceived(Reward reward);

    }

    /**
     * Immutable per-wall configuration; id, appId and securityToken must be non-null, while
     * currencyName may be null.
     */
    private static final class SponsorPayOfferWallData {
        public final String id;
        public final String appId;
        public final String securityToken;
        public final String currencyName;

        public SponsorPayOfferWallData(String id, String appId,
                                       String securityToken, String currencyName) {
            Common.require(id != null);
            Common.require(appId != null);
            Common.require(securityToken != null);
            this.id = id;
            this.appId = appId;
            this.securityToken = securityToken;
            this.currencyName = currencyName;
        }
    }

    /**
     * Action handled by SponsorPayBroadcastReceiver; an "offer-wall-id" string extra selects the
     * wall, and a missing or empty extra selects the first wall.
     */
    public static final String ACTION_LAUNCH_OFFER_WALL = "com.nordanix.plugins.aads.sponsorpay.LAUNCH_OFFER_WALL";

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final Callbacks mCallbacks;
    /**
     * Kept in the order of the constructor lists, so index 0 is the default wall for launches
     * without an ID.
     */
    private final List<SponsorPayOfferWallData> mOfferWalls;
    /**
     * One flag per wall ID, all created in the constructor; if offerWallIds holds the same ID
     * twice, both records share the later flag and the same credential token.
     */
    private final Map<String, AtomicBoolean> mIdToRunningQueryRewards;
    /**
     * Wall ID to the token returned by the SDK start call; it has no entry for a wall until
     * startSession runs, so lookups before then give null.
     */
    private final ConcurrentMap<String, String> mIdToCredentialToken;
    private final String mUserId;
    private final boolean mDebug;
    /**
     * Null when no pubArgs were given; otherwise keys follow list order, e.g. ["a","b"] gives
     * pub0=a and pub1=b.
     */
    private final HashMap<String, String> mOfferWallPubArgs;

    /**
     * Set by init and cleared by destroy; assertRunning checks it.
     */
    private boolean mRunning;

    public SponsorPay(AAdsPlatformEnvironment platformEnvironment,
                      Callbacks callbacks,
                      List<String> offerWallIds,
                      List<String> appIds,
                      List<String> securityTokens,
                      List<String> currencyNames,
                      String userId,
                      List<String> pubArgs,
                      boolean debug) {
        // The log call leaves out securityTokens and pubArgs.
        YLoggers.ctor(mLog, platformEnvironment, callbacks, offerWallIds,
                appIds, currencyNames, userId, debug);

        Common.require(platformEnvironment != null, "platformEnvironment == null");
        Common.require(callbacks != null, "callbacks == null");
        Common.require(offerWallIds != null, "offerWallIds == null");
        // At least one wall is required, which is what lets getOfferWall fall back to index 0.
        Common.require(offerWallIds.size() > 0, "offerWallIds.size() == 0");
        Common.require(appIds != null, "appIds == null");
        Common.require(appIds.size() == offerWallIds.size(), "appIds.size() != offerWallIds.size()");
        Common.require(securityTokens != null, "securityTokens == null");
        Common.require(securityTokens.size() == offerWallIds.size(), "securityTokens.size() != offerWallIds.size()");
        Common.require(currencyNames != null, "currencyNames == null");
        Common.require(currencyNames.size() == offerWallIds.size(), "currencyNames.size() != offerWallIds.size()");

        mPlatformEnvironment = platformEnvironment;
        mCallbacks = callbacks;
        mOfferWalls = new ArrayList<SponsorPayOfferWallData>();
        mIdToRunningQueryRewards = new ArrayMap<String, AtomicBoolean>();
        // The lists are paired by index; the checks in SponsorPayOfferWallData reject a null id,
        // app ID or token at any position.
        for(int i = 0; i < offerWallIds.size(); ++i){
            final SponsorPayOfferWallData owd = new SponsorPayOfferWallData(
                    offerWallIds.get(i),
                    appIds.get(i),
                    securityTokens.get(i),
                    currencyNames.get(i));
            mOfferWalls.add(owd);
            mIdToRunningQueryRewards.put(owd.id, new AtomicBoolean());
        }
        mIdToCredentialToken = new ConcurrentHashMap<String, String>();
        mUserId = userId;
        mDebug = debug;
        if(pubArgs != null){
            mOfferWallPubArgs = new HashMap<String, String>();
            for(int i = 0; i < pubArgs.size(); ++i){
                mOfferWallPubArgs.put("pub" + Integer.toString(i), pubArgs.get(i));
            }
        }
        else{
            mOfferWallPubArgs = null;
        }
    }

    /**
     * Subscribes the receiver on the current activity's event bus, keyed by this object so that
     * destroy can remove it, and passes mDebug on to SDK logging.
     */
    public void init() {
        YLoggers.method(mLog);

        final IntentFilter intentFilter = new IntentFilter(ACTION_LAUNCH_OFFER_WALL);
        LocalBroadcastManagerEventBus.getInstance(mPlatformEnvironment.getCurrentActivity()).
                subscribe(this, new SponsorPayBroadcastReceiver(), intentFilter);

        SponsorPayLogger.enableLogging(mDebug);

        mRunning = true;
    }

    /**
     * Unsubscribes only while running, so a second destroy, or destroy without init, does nothing
     * after logging.
     */
    public void destroy() {
        YLoggers.method(mLog);

        if(mRunning){
            mRunning = false;
            LocalBroadcastManagerEventBus.getInstance(mPlatformEnvironment.getCurrentActivity()).
                    unsubscribe(this);
        }
    }

    public void reportActionCompletion(String actionId) {
        YLoggers.method(mLog, actionId);
        assertRunning();

        SponsorPayAdvertiser.reportActionCompletion(actionId);
    }

    /**
     * Calls the SDK start once per wall with the shared user ID and stores each returned token,
     * replacing any token from an earlier session.
     */
    public void startSession() {
        YLoggers.method(mLog);
        assertRunning();

        for(SponsorPayOfferWallData owd : mOfferWalls){
            final String token = com.sponsorpay.SponsorPay.start(
                    owd.appId,
                    mUserId,
                    owd.securityToken,
                    mPlatformEnvironment.getCurrentActivity());
            mIdToCredentialToken.put(owd.id, token);
        }
    }

    public void launchOfferWall(String offerWallId) {
        YLoggers.method(mLog, offerWallId);
        assertRunning();

        launchOfferWallImpl(offerWallId);
    }

    public void launchOfferWall() {
        YLoggers.method(mLog);
        assertRunning();

        // The cast picks the String overload; a null ID makes getOfferWall return the first wall.
        launchOfferWallImpl((String)null);
    }

    public void queryRewards() {
        YLoggers.method(mLog);
        assertRunning();

        // Each wall is queried on its own; a wall whose request is still running is skipped.
        for(SponsorPayOfferWallData owd : mOfferWalls){
            queryRewards(owd);
        }
    }

    private void queryRewards(SponsorPayOfferWallData owd) {
        final AtomicBoolean query = mIdToRunningQueryRewards.get(owd.id);

        // Claims the wall's flag; if another request holds it, the call logs and returns instead
        // of starting a second request.
        final boolean res = query.compareAndSet(false, true);
        if(!res){
            mLog.d("REWARD",
                    "QUERY",
                    "IGNORE",
                    "t",
                    "state",
                    "m", "already-running",
                    "v",
                    owd.id);
            return;
        }

        // If setting up the request throws, the flag is released before rethrowing, so later
        // queries for this wall are not ignored forever.
        try{
            SPVirtualCurrencyConnector.shouldShowToastNotification(false);

            final String credentialToken = mIdToCredentialToken.get(owd.id);

            final SPCurrencyServerListener listener = new QueryRewardsListener(owd);

            // The listener releases the flag when the server answers with either an error or a
            // delta.
            SponsorPayPublisher.requestNewCoins(
                    credentialToken,
                    mPlatformEnvironment.getCurrentActivity(),
                    listener,
                    null,
                    null,
                    owd.currencyName);
        }catch(Throwable throwable){
            finishQueryRewards(owd);
            throw Common.propagate(throwable);
        }
    }

    private void assertRunning() {
        if(!mRunning){
            throw new IllegalStateException("Not running");
        }
    }

    /**
     * A non-empty ID is matched exactly by a linear search, giving null when nothing matches; a
     * null or empty ID gives the first wall. With walls "a" and "b": "b" gives the second, ""
     * gives "a", and "c" gives null.
     */
    private SponsorPayOfferWallData getOfferWall(String id) {
        SponsorPayOfferWallData res = null;

        if(!TextUtils.isEmpty(id)){
            for(SponsorPayOfferWallData owd : mOfferWalls){
                if(id.equals(owd.id)){
                    res = owd;
                    break;
                }
            }
        }
        else{
            if(!mOfferWalls.isEmpty()){
                res = mOfferWalls.get(0);
            }
        }
        return res;
    }

    private void launchOfferWallImpl(String offerWallId) {
        final SponsorPayOfferWallData owd = getOfferWall(offerWallId);
        if(owd != null){
            launchOfferWallImpl(owd);
        }
        else{
            // An unknown ID becomes an IllegalStateException that names the ID.
            throw new IllegalStateException("No offerwall with ID: " + offerWallId);
        }
    }

    private void launchOfferWallImpl(SponsorPayOfferWallData owd) {

        final String credentialToken = mIdToCredentialToken.get(owd.id);
        // Builds the offer-wall intent from the wall's token, its currency name and the shared pub
        // arguments, then starts it from the current activity.
        final Intent offerWallIntent = SponsorPayPublisher.
                getIntentForOfferWallActivity(
                    credentialToken,
                    mPlatformEnvironment.getCurrentActivity(),
                    true,
                    owd.currencyName,
                    mOfferWallPubArgs);
        mPlatformEnvironment.getCurrentActivity().startActivity(offerWallIntent);
    }

    private void finishQueryRewards(SponsorPayOfferWallData owd) {
        final AtomicBoolean query = mIdToRunningQueryRewards.get(owd.id);

        // Releases the flag; if it was already false, that is logged as an error and the flag is
        // set to false anyway.
        final boolean res = query.compareAndSet(true, false);
        if(!res){
            mLog.e("REWARD",
                    "QUERY",
                    "ERROR",
                    "t",
                    "state",
                    "m", "expected-id",
                    "v",
                    owd.id);
            query.set(false);
        }
    }

    /**
     * Goes through the public launch methods, so the same running check and unknown-ID exception
     * apply to broadcasts.
     */
    private class SponsorPayBroadcastReceiver implements Subscriber {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(TextUtils.equals(intent.getAction(), ACTION_LAUNCH_OFFER_WALL)){
                final String offerWallId = intent.getStringExtra("offer-wall-id");
                if(TextUtils.isEmpty(offerWallId)){
                    launchOfferWall();
                }
                else{
                    launchOfferWall(offerWallId);
                }
            }
        }
    }

    /**
     * Bound to one wall so its callbacks release that wall's flag.
     */
    private class QueryRewardsListener implements SPCurrencyServerListener {

        private final SponsorPayOfferWallData mOwd;

        public QueryRewardsListener(SponsorPayOfferWallData owd) {
            mOwd = owd;
        }

        @Override
        public void onSPCurrencyServerError(SPCurrencyServerErrorResponse response) {
            mLog.e("REWARD",
                    "RECEIVE",
                    "ERROR",
                    "code", response.getErrorCode(), "m", response.getErrorMessage());
            // An error only releases the flag; no retry is made.
            finishQueryRewards(mOwd);
        }

        @Override
        public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response) {
            mLog.d("REWARD",
                    "RECEIVE",
                    null,
                    "id", mOwd.id,
                    "v", response.getDeltaOfCoins(),
                    "latest-transaction", response.getLatestTransactionId());

            // The flag must be released before the re-query below, or queryRewards(mOwd) would
            // find it set and ignore itself.
            finishQueryRewards(mOwd);
            final double pointCount = response.getDeltaOfCoins();
            // The delta is truncated to int, e.g. 12.7 gives 12 points; a zero or negative delta
            // ends the query loop.
            if(pointCount > 0){
                final Reward reward = new SimpleReward(
                        "sponsorpay",
                        (int)pointCount,
                        mOwd.id);
                mCallbacks.onSponsorPayRewardReceived(reward);
                // After each positive delta, the wall is queried again until the server reports no
                // more.
                queryRewards(mOwd);
            }
        }
    }
}
