/*
 * Drives the static TapjoyGlu API the way the game does and checks the state recorded on the
 * TapjoyConnect instance. init takes the keys, a per-placement timeout of 30 seconds and the
 * advertising-id choice. Connecting finishes on the main looper, so tests idle it before reading
 * the instance. Calls made before that are applied once it connects. Points spent from the Tapjoy
 * balance are added to a total kept in the "aads" preferences under "tjpending", and each report
 * passes that total to onTapjoyPointsReceived.
 */
package com.nordanix.plugins.aads.tapjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.tapjoy.TapjoyConnect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * TapjoyGlu as the game drives it, over the Tapjoy stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TapjoyGluTest {
    /**
     * Each total reported through onTapjoyPointsReceived, in order.
     */
    private final List<Integer> mReceived = new ArrayList<Integer>();
    private Activity mActivity;

    @Before public void setUp() throws Exception {
        TapjoyConnect.reset();
        // Resets every static non-final field of TapjoyGlu, so an earlier test's connection,
        // callbacks and timers do not leak in; this relies on each such field being a boolean or a
        // reference, since setting null on another primitive type throws IllegalArgumentException.
        for (Field field : TapjoyGlu.class.getDeclaredFields()) {
            final int mod = field.getModifiers();
            if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? false : null);
            }
        }
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After public void tearDown() {
        TapjoyConnect.reset();
    }

    /**
     * The 30 is the per-placement wait in seconds that
     * eachPlacementWaitsOutTheTimeoutEvenAfterAFailedLoad measures.
     */
    private void init(String appId, String secretKey, boolean useAdvertisingId) {
        final AAdsPlatformEnvironment env = new AAdsPlatformEnvironment() {
            @Override public Activity getCurrentActivity() {
                return mActivity;
            }
        };
        TapjoyGlu.init(env, new TapjoyGlu.Callbacks() {
            @Override public void onTapjoyPointsReceived(int points) {
                mReceived.add(points);
            }
        }, appId, secretKey, 30, useAdvertisingId);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The preferences file where TapjoyGlu keeps the pending points total.
     */
    private SharedPreferences prefs() {
        return mActivity.getApplicationContext().getSharedPreferences("aads", Context.MODE_PRIVATE);
    }

    @Test public void sessionCallsReachTheConnectedSdk() {
        init("app", "secret", false);
        // Made before idling, so before the connection completes; the value still reaches the
        // instance.
        TapjoyGlu.setUserID("early");
        idle();
        final TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
        assertEquals("app", tapjoy.getAppId());
        assertEquals("secret", tapjoy.getSecretKey());
        // Turning the advertising id off shows up as this one flag set to "true".
        assertEquals("true", tapjoy.getFlags().get("disable_advertising_id_check"));
        assertEquals("early", tapjoy.getUserId());

        TapjoyGlu.setUserID("late");
        // Each pause is passed on, so the second one counts as well.
        TapjoyGlu.onPause();
        TapjoyGlu.onPause();
        TapjoyGlu.onResume();
        TapjoyGlu.launch();
        // launch() without a currency leaves the currency id unset; launch("gold") sets it, and
        // both count as offers shown.
        assertNull(tapjoy.getOffersCurrencyId());
        TapjoyGlu.launch("gold");
        TapjoyGlu.actionComplete("level1");
        idle();
        assertEquals("late", tapjoy.getUserId());
        assertEquals(2, tapjoy.getPauseCount());
        assertEquals(1, tapjoy.getResumeCount());
        assertEquals(2, tapjoy.getOffersShown());
        assertEquals("gold", tapjoy.getOffersCurrencyId());
        assertEquals(Collections.singletonList("level1"), tapjoy.getCompletedActions());
    }

    @Test public void usingTheAdvertisingIdSetsNoFlag() {
        init("app", "secret", true);
        idle();
        assertTrue(TapjoyConnect.getTapjoyConnectInstance().getFlags().isEmpty());
    }

    /**
     * An empty app id or a null secret key turns every call into a no-op: no instance is made,
     * nothing is reported and even clearPoints leaves the stored 4 untouched.
     */
    @Test public void emptyKeysLeaveEveryCallDoingNothing() {
        prefs().edit().putInt("tjpending", 4).commit();
        for (String[] keys : new String[][] {{"", "secret"}, {"app", null}}) {
            init(keys[0], keys[1], false);
            TapjoyGlu.setUserID("u");
            TapjoyGlu.onPause();
            TapjoyGlu.getPoints();
            TapjoyGlu.show("p");
            TapjoyGlu.launch();
            TapjoyGlu.actionComplete("a");
            TapjoyGlu.clearPoints();
            idle();
            assertNull(TapjoyConnect.getTapjoyConnectInstance());
        }
        assertTrue(mReceived.isEmpty());
        assertEquals(4, prefs().getInt("tjpending", 0));
    }

    @Test public void connectingSpendsTheBalanceAndReportsIt() {
        // The 7 is in the balance before connecting, so connecting spends it, reports 7 and stores
        // 7.
        TapjoyConnect.earn(7);
        init("app", "secret", false);
        idle();
        assertEquals(Collections.singletonList(7), mReceived);
        assertEquals(0, TapjoyConnect.getBalance());
        assertEquals(7, prefs().getInt("tjpending", 0));
    }

    @Test public void storedTotalAddsUpUntilCleared() {
        prefs().edit().putInt("tjpending", 5).commit();
        init("app", "secret", false);
        idle();
        TapjoyConnect.earn(10);
        TapjoyGlu.getPoints();
        TapjoyGlu.getPoints();
        idle();
        // 5 is the stored total reported at connect, 15 is that total plus the 10 spent; the two
        // back-to-back getPoints calls report only one new total.
        assertEquals(Arrays.asList(5, 15), mReceived);
        assertEquals(0, TapjoyConnect.getBalance());

        // With nothing new in the balance, getPoints still reports the unchanged total of 15.
        TapjoyGlu.getPoints();
        idle();
        assertEquals(Arrays.asList(5, 15, 15), mReceived);

        // clearPoints removes the key, and the following getPoints reports nothing.
        TapjoyGlu.clearPoints();
        TapjoyGlu.getPoints();
        idle();
        assertEquals(3, mReceived.size());
        assertFalse(prefs().contains("tjpending"));
    }

    @Test public void showLoadsAndShowsTheAd() {
        init("app", "secret", false);
        idle();
        TapjoyGlu.show("level_end");
        idle();
        assertEquals(1, TapjoyConnect.getTapjoyConnectInstance().getFullScreenAdsShown());
    }

    /**
     * Each placement may show once per 30 seconds, counted from its last attempt even when that
     * load failed, while different placements do not wait on each other.
     */
    @Test public void eachPlacementWaitsOutTheTimeoutEvenAfterAFailedLoad() {
        init("app", "secret", false);
        idle();
        final TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
        TapjoyGlu.show("a");
        idle();
        // "a" is still waiting and is skipped; "b" has its own timer and shows, making 2.
        TapjoyGlu.show("a");
        TapjoyGlu.show("b");
        idle();
        assertEquals(2, tapjoy.getFullScreenAdsShown());

        // The load for "c" fails, is logged as a warning under the TapjoyGlu tag, and still starts
        // the wait for "c".
        TapjoyConnect.setNextFullScreenAdError("no fill");
        TapjoyGlu.show("c");
        idle();
        TapjoyGlu.show("c");
        idle();
        assertEquals(2, tapjoy.getFullScreenAdsShown());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TapjoyGlu")) {
            logged |= item.type == Log.WARN && item.msg.contains("no fill");
        }
        assertTrue(logged);

        // At 29 seconds "a" is still waiting; one more second reaches 30, and then both "a" and
        // "c" show, making 4.
        shadowOf(Looper.getMainLooper()).idleFor(29, TimeUnit.SECONDS);
        TapjoyGlu.show("a");
        idle();
        assertEquals(2, tapjoy.getFullScreenAdsShown());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        TapjoyGlu.show("a");
        TapjoyGlu.show("c");
        idle();
        assertEquals(4, tapjoy.getFullScreenAdsShown());
    }
}
