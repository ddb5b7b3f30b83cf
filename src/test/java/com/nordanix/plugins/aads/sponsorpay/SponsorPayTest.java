/*
 * Drives the SponsorPay class the way the game does and checks what reaches the SponsorPay SDK
 * classes and the local broadcast bus. Each test starts from a SponsorPay built over two offer
 * walls, whose parallel lists pair wall ids with app ids, security keys and currency names by
 * index. Calls need init and then startSession before they work. SDK answers and broadcasts are
 * delivered on the main looper, so tests idle it before checking rewards or launches. setUp clears
 * all shared static state, so no receiver or recording carries over between tests.
 */
package com.nordanix.plugins.aads.sponsorpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.nordanix.plugins.aads.Reward;
import com.sponsorpay.advertiser.SponsorPayAdvertiser;
import com.sponsorpay.publisher.SponsorPayPublisher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SponsorPay as the game drives it, over the SponsorPay stand-in and the local broadcast bus.
 */
@RunWith(RobolectricTestRunner.class)
public class SponsorPayTest {
    private static final List<String> IDS = Arrays.asList("w1", "w2");
    private static final List<String> APPS = Arrays.asList("app1", "app2");
    private static final List<String> KEYS = Arrays.asList("s1", "s2");
    private static final List<String> NAMES = Arrays.asList("c1", "c2");
    /**
     * Each token comes from the SDK's own credentialToken for one app id and the user, so matching
     * the launched intent's token shows which wall's app id was used.
     */
    private static final String TOKEN1 = com.sponsorpay.SponsorPay.credentialToken("app1", "user");
    private static final String TOKEN2 = com.sponsorpay.SponsorPay.credentialToken("app2", "user");

    /**
     * Filled in delivery order through the reward sink passed to SponsorPay.
     */
    private final List<Reward> mRewards = new ArrayList<Reward>();
    private Activity mActivity;
    private SponsorPay mSponsorPay;

    @Before public void setUp() throws Exception {
        // Clears the LocalBroadcastManager singleton through its private field, so receivers
        // registered by an earlier test's SponsorPay cannot answer this test's broadcasts; setUp
        // throws if the field is ever renamed.
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        com.sponsorpay.SponsorPay.reset();
        SponsorPayAdvertiser.reset();
        SponsorPayPublisher.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built but not started, which misuseFails depends on to get "Not running".
        mSponsorPay = create(APPS, NAMES);
    }

    @After public void tearDown() {
        mSponsorPay.destroy();
        SponsorPayPublisher.reset();
    }

    private SponsorPay create(List<String> appIds, List<String> currencyNames) {
        return new SponsorPay(() -> mActivity, mRewards::add, IDS, appIds, KEYS, currencyNames,
                "user", Arrays.asList("a", "b"), false);
    }

    /**
     * init must come first; startSession alone fails with "Not running", as misuseFails shows.
     */
    private void start() {
        mSponsorPay.init();
        mSponsorPay.startSession();
    }

    /**
     * Runs every due task on the main looper, including those posted while it runs, so a chain of
     * repeated reward queries runs to its end.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity consumes the intent, so successive calls check successive launches in
     * order.
     */
    private void assertOpened(String token, String currencyName) {
        final Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SponsorPayPublisher.OFFER_WALL_ACTIVITY, intent.getComponent().getClassName());
        assertEquals(token, intent.getStringExtra(SponsorPayPublisher.EXTRA_CREDENTIAL_TOKEN));
        assertEquals(currencyName, intent.getStringExtra(SponsorPayPublisher.EXTRA_CURRENCY_NAME));
    }

    /**
     * A null id leaves out the extra, and SponsorPay then opens the first wall.
     */
    private void broadcast(String offerWallId) {
        final Intent intent = new Intent(SponsorPay.ACTION_LAUNCH_OFFER_WALL);
        if (offerWallId != null) {
            intent.putExtra("offer-wall-id", offerWallId);
        }
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        idle();
    }

    /**
     * Compares the whole list in order as source:amount:item; with no arguments it asserts that no
     * reward arrived.
     */
    private void assertRewards(String... amountsAndItems) {
        final List<String> actual = new ArrayList<String>();
        for (Reward reward : mRewards) {
            actual.add(reward.getSource() + ":" + reward.getAmount() + ":" + reward.getItem());
        }
        assertEquals(Arrays.asList(amountsAndItems), actual);
    }

    private static void assertFails(Class<? extends Throwable> type, String message,
                                    ThrowingRunnable call) {
        assertEquals(message, assertThrows(type, call).getMessage());
    }

    @Test public void sessionsLaunchAndReportReachTheSdk() {
        start();
        // One session per app id in list order, so index 1 holds the second app with the shared
        // user and the second key.
        final List<com.sponsorpay.SponsorPay.Session> sessions = com.sponsorpay.SponsorPay.getSessions();
        assertEquals(2, sessions.size());
        assertEquals("app2", sessions.get(1).appId);
        assertEquals("user", sessions.get(1).userId);
        assertEquals("s2", sessions.get(1).securityToken);

        mSponsorPay.launchOfferWall("w2");
        // Peeks without consuming, so assertOpened below still reads this same intent.
        final Intent intent = shadowOf(mActivity).peekNextStartedActivity();
        assertOpened(TOKEN2, "c2");
        // The custom arguments "a" and "b" arrive keyed by position as pub0 and pub1.
        final Map<String, String> pubArgs = new HashMap<String, String>();
        pubArgs.put("pub0", "a");
        pubArgs.put("pub1", "b");
        assertEquals(pubArgs, intent.getSerializableExtra(SponsorPayPublisher.EXTRA_CUSTOM_PARAMS));

        mSponsorPay.reportActionCompletion("level-1");
        assertEquals(Collections.singletonList("level-1"), SponsorPayAdvertiser.getReportedActions());
    }

    @Test public void queryRewardsPaysEachWallsWholeDelta() {
        start();
        SponsorPayPublisher.earn(TOKEN1, 3);
        // Earning 2.7 pays a reward of 2, so only the whole part of the delta is paid.
        SponsorPayPublisher.earn(TOKEN2, 2.7);
        mSponsorPay.queryRewards();
        idle();
        assertRewards("sponsorpay:3:w1", "sponsorpay:2:w2");
    }

    @Test public void misuseFails() {
        // Each list is checked against the size of the offer wall id list, so a shorter list fails
        // before anything starts.
        assertFails(IllegalArgumentException.class, "appIds.size() != offerWallIds.size()",
                () -> create(APPS.subList(0, 1), NAMES));
        assertFails(IllegalArgumentException.class, "currencyNames.size() != offerWallIds.size()",
                () -> create(APPS, NAMES.subList(0, 1)));

        assertFails(IllegalStateException.class, "Not running", mSponsorPay::startSession);
        assertFails(IllegalStateException.class, "Not running", () -> mSponsorPay.launchOfferWall("w1"));
        assertFails(IllegalStateException.class, "Not running", mSponsorPay::launchOfferWall);
        assertFails(IllegalStateException.class, "Not running", mSponsorPay::queryRewards);
        assertFails(IllegalStateException.class, "Not running",
                () -> mSponsorPay.reportActionCompletion("level-1"));

        start();
        assertFails(IllegalStateException.class, "No offerwall with ID: w9",
                () -> mSponsorPay.launchOfferWall("w9"));
        // The unknown id throws before any activity is started.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test public void broadcastOpensTheNamedOrFirstWallUntilDestroyed() {
        start();
        mSponsorPay.launchOfferWall();
        assertOpened(TOKEN1, "c1");
        broadcast("w2");
        assertOpened(TOKEN2, "c2");
        // With no id the broadcast opens the first wall, w1, just like launchOfferWall().
        broadcast(null);
        assertOpened(TOKEN1, "c1");

        mSponsorPay.destroy();
        // After destroy the receiver is gone, so the broadcast opens nothing.
        broadcast("w2");
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test public void rewardsRepeatUntilTheDeltaIsZero() {
        start();
        SponsorPayPublisher.earn(TOKEN1, 3);
        mSponsorPay.queryRewards();
        // Runs only the first answer: w1 is paid 3 and sends a new request, and the 4 earned next
        // is what that request sees.
        shadowOf(Looper.getMainLooper()).runOneTask();
        SponsorPayPublisher.earn(TOKEN1, 4);
        idle();
        assertRewards("sponsorpay:3:w1", "sponsorpay:4:w1");
        // Requests: w1 and w2 once each, w1 again after paying 3 and once more after paying 4;
        // that last answer returns a delta of zero and stops the chain.
        assertEquals(4, SponsorPayPublisher.getRequestCount());
    }

    @Test public void oneQueryPerWallAtATimeAndAnErrorReleasesIt() {
        start();
        mSponsorPay.queryRewards();
        mSponsorPay.queryRewards();
        // Two requests, not four: the second query sends nothing while a wall's first request is
        // still unanswered.
        assertEquals(2, SponsorPayPublisher.getRequestCount());
        idle();

        SponsorPayPublisher.earn(TOKEN1, 5);
        // The next answer is an error, so the 5 earned is not paid in this round.
        SponsorPayPublisher.setNextError("500", "down");
        mSponsorPay.queryRewards();
        idle();
        assertRewards();

        mSponsorPay.queryRewards();
        idle();
        // The next query pays the 5, so the error released the wall and the balance was still
        // owed.
        assertRewards("sponsorpay:5:w1");
    }
}
