/*
 * Each test clears AdColony's static state, builds a manager over a Robolectric activity and the
 * shared zone and item maps, and checks what reached AdColony or came out of the manager's
 * Observables. Configuration is posted to the main looper, so a test idles the looper after init
 * before asserting on AdColony. Placements a and b share zone z1, c uses z2, and the reward item
 * gems maps to gem.
 */
package com.nordanix.plugins.aads.adcolony;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.nordanix.plugins.aads.Reward;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.observers.TestSubscriber;

/** AdColonyManager as the game uses it, over the AdColony stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdColonyManagerTest {
    private Activity mActivity;
    /**
     * Two placements on z1 must still register that zone only once. With default zd, configure
     * receives exactly zd, z1 and z2.
     */
    private final Map<String, String> mZones = new HashMap<String, String>();
    private final Map<String, String> mItems = new HashMap<String, String>();

    @Before public void setUp() {
        AdColony.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mZones.put("a", "z1");
        mZones.put("b", "z1");
        mZones.put("c", "z2");
        mItems.put("gems", "gem");
    }

    private AdColonyManager manager(String defaultZone, String defaultItem, String customId, String store) {
        return new AdColonyManager(() -> mActivity, "app", defaultZone, mZones, defaultItem, mItems, customId, store);
    }

    /**
     * Builds a manager with no default zone, custom id or store, runs init and drains the main
     * looper, so AdColony is configured before the test continues.
     */
    private AdColonyManager started(String defaultItem) {
        final AdColonyManager m = manager(null, defaultItem, null, null);
        m.init();
        idle();
        return m;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * awaitTerminalEvent returns on timeout without failing, so callers still assert on the
     * outcome.
     */
    private static <T> TestSubscriber<T> await(Observable<T> o) {
        final TestSubscriber<T> ts = new TestSubscriber<T>();
        o.subscribe(ts);
        ts.awaitTerminalEvent(5, SECONDS);
        return ts;
    }

    private static TestSubscriber<Reward> rewards(AdColonyManager m) {
        final TestSubscriber<Reward> ts = new TestSubscriber<Reward>();
        m.getRewards().subscribe(ts);
        return ts;
    }

    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    private static Set<String> options() {
        // Client options arrive as one comma-separated string, and comparing them as a set ignores
        // their order.
        return set(AdColony.getClientOptions().split(","));
    }

    @Test public void initConfiguresAdColonyOnceOnTheUiThread() {
        shadowOf(mActivity.getPackageManager())
                .getInternalMutablePackageInfo(mActivity.getPackageName()).versionName = "1.2";
        final AdColonyManager m = manager("zd", null, "cid", "google");
        final TestSubscriber<Object> ts = new TestSubscriber<Object>();
        // init is called twice but configure must run only once. The returned Observable emits one
        // value, never completes, and gives that value to a subscriber added afterwards.
        final Observable<Object> initialized = m.init();
        initialized.subscribe(ts);
        m.init();
        // A count of zero before idle shows that init posts the configuration rather than running
        // it on the calling thread.
        assertEquals(0, AdColony.getConfigureCount());
        idle();
        assertEquals(1, AdColony.getConfigureCount());
        assertEquals("app", AdColony.getAppId());
        assertEquals(3, AdColony.getZones().length);
        assertEquals(set("zd", "z1", "z2"), set(AdColony.getZones()));
        assertEquals(set("version:1.2", "store:google"), options());
        assertEquals("cid", AdColony.getCustomID());
        ts.assertValueCount(1);
        ts.assertNotCompleted();
        final TestSubscriber<Object> late = new TestSubscriber<Object>();
        initialized.subscribe(late);
        late.assertValueCount(1);
    }

    @Test public void preloadAndShowRunThroughTheAd() {
        final AdColonyManager m = started(null);
        // Marking z2 as a V4VC zone makes placement c preload an AdColonyV4VCAd, while a, on z1,
        // gets an AdColonyVideoAd.
        AdColony.setV4VCZones("z2");
        final TestSubscriber<Object> video = await(m.videos().preload("a"));
        video.assertNoErrors();
        assertEquals(AdColonyVideoAd.class, video.getOnNextEvents().get(0).getClass());
        final TestSubscriber<Object> v4vc = await(m.videos().preload("c"));
        assertTrue(v4vc.getOnNextEvents().get(0) instanceof AdColonyV4VCAd);
        final TestSubscriber<Integer> show = await(m.videos().show(v4vc.getOnNextEvents().get(0)));
        // No click happens here, so only the shown code 10 arrives before completion.
        show.assertValues(10);
        show.assertCompleted();
    }

    @Test public void v4vcRewardReachesGetRewards() {
        final TestSubscriber<Reward> ts = rewards(started("coin"));
        // A successful reward of 5 gems becomes a Reward from "adcolony" of 5 "gem", mapped
        // through the item map.
        AdColony.deliverV4VCReward(true, "gems", 5);
        final Reward r = ts.getOnNextEvents().get(0);
        assertEquals("adcolony", r.getSource());
        assertEquals(5, r.getAmount());
        assertEquals("gem", r.getItem());
    }

    @Test public void storeOptionOnlyForGoogleOrAmazonAndEmptyCustomIdNotSent() {
        manager(null, null, "", "amazon").init();
        idle();
        // An empty custom id is not passed on, and a missing versionName still yields "version:".
        // A store of "other" adds no store option at all.
        assertEquals(set("version:", "store:amazon"), options());
        assertNull(AdColony.getCustomID());
        manager(null, null, null, "other").init();
        idle();
        assertEquals(set("version:"), options());
    }

    @Test public void preloadFailsForUnmappedPlacementOrUnreadyZone() {
        final AdColonyManager m = started(null);
        final TestSubscriber<Object> unmapped = await(m.videos().preload("x"));
        // x has no zone and no default zone was given, so preload fails with
        // IllegalArgumentException.
        unmapped.assertError(IllegalArgumentException.class);
        assertEquals("No mapping for x", unmapped.getOnErrorEvents().get(0).getMessage());
        // Clearing AdColony after init makes the preload of a end in one error and no value.
        AdColony.reset();
        final TestSubscriber<Object> unready = await(m.videos().preload("a"));
        assertEquals(1, unready.getOnErrorEvents().size());
        unready.assertNoValues();
    }

    @Test public void preloadBeforeInitWaitsForIt() {
        final AdColonyManager m = manager("zd", null, null, null);
        final TestSubscriber<Object> ts = new TestSubscriber<Object>();
        m.videos().preload("x").subscribe(ts);
        // Before init the preload stays pending. After init, x falls back to the default zone zd
        // and yields an AdColonyVideoAd.
        ts.awaitTerminalEvent(200, MILLISECONDS);
        ts.assertNoTerminalEvent();
        m.init();
        idle();
        ts.awaitTerminalEvent(5, SECONDS);
        ts.assertNoErrors();
        assertTrue(ts.getOnNextEvents().get(0) instanceof AdColonyVideoAd);
    }

    @Test public void rewardItemFallsBackToDefaultElseIsDropped() {
        final TestSubscriber<Reward> withDefault = rewards(started("coin"));
        // The unmapped item "other" takes the default coin, and the unsuccessful reward emits
        // nothing, leaving exactly one value.
        AdColony.deliverV4VCReward(true, "other", 2);
        AdColony.deliverV4VCReward(false, "gems", 3);
        assertEquals(1, withDefault.getOnNextEvents().size());
        assertEquals("coin", withDefault.getOnNextEvents().get(0).getItem());
        AdColony.reset();
        ShadowLog.clear();
        final TestSubscriber<Reward> noDefault = rewards(started(null));
        AdColony.deliverV4VCReward(true, "other", 2);
        noDefault.assertNoValues();
        // Without a default item, the unmapped reward is dropped and one log line is written under
        // the AdColonyManager tag.
        assertEquals(1, ShadowLog.getLogsForTag("AdColonyManager").size());
    }

    @Test public void destroyCompletesRewardsAndDetachesListener() {
        final AdColonyManager m = started(null);
        final TestSubscriber<Reward> ts = rewards(m);
        // destroy completes getRewards, and a reward delivered afterwards writes no log line, so
        // the listener is no longer attached.
        m.destroy();
        ts.assertCompleted();
        ShadowLog.clear();
        AdColony.deliverV4VCReward(true, "other", 2);
        assertTrue(ShadowLog.getLogsForTag("AdColonyManager").isEmpty());
    }
}
