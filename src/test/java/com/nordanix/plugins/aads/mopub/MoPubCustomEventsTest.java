/*
 * Each test builds a custom event itself and calls loadInterstitial with localExtras and
 * serverExtras maps, then showInterstitial or onInvalidate. Every listener callback is recorded as
 * a string. The AdColony and InMobi adapters look up their manager in localExtras under the
 * adapter's own key and take the placement from serverExtras under "placement". The AppLovin
 * adapter is given only a true flag under a key, and it loads only with "applovin" and an
 * Activity. Static SDK hooks set each outcome and are cleared around every test.
 */
package com.nordanix.plugins.aads.mopub;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAdService;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.jirbo.adcolony.AdColony;
import com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.adcolony.AdColonyManager;
import com.nordanix.plugins.aads.inmobi.InMobiInterstitials;
import com.nordanix.plugins.aads.util.PlacementMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import rx.Observable;

/**
 * Plays MoPub's part: creates each custom event and loads, shows and invalidates it.
 */
@RunWith(RobolectricTestRunner.class)
public class MoPubCustomEventsTest {
    private Activity mActivity;
    private AAdsPlatformEnvironment mEnv;
    /**
     * Every placement maps to the default property "property", and just(1) marks the manager as
     * initialized.
     */
    private InMobiInterstitials mInMobi;

    /**
     * A blocking queue lets a test poll with a timeout, and toString prints the events in arrival
     * order, such as "[loaded, shown]".
     */
    private static class Recorder extends LinkedBlockingQueue<String>
            implements CustomEventInterstitialListener {
        @Override public void onInterstitialLoaded() {
            add("loaded");
        }

        @Override public void onInterstitialFailed(MoPubErrorCode errorCode) {
            // Failures are recorded by MoPubErrorCode name, so tests compare against strings such
            // as "NO_FILL".
            add(errorCode.name());
        }

        @Override public void onInterstitialShown() {
            add("shown");
        }

        @Override public void onInterstitialClicked() {
            add("clicked");
        }

        @Override public void onInterstitialDismissed() {
            add("dismissed");
        }
    }

    @Before public void setUp() {
        clearHooks();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mEnv = () -> mActivity;
        mInMobi = new InMobiInterstitials(mEnv, Observable.just(1),
                new PlacementMapper(Collections.<String, String>emptyMap(), "property"));
    }

    @After public void clearHooks() {
        AdColony.reset();
        IMInterstitial.setNextError(null);
        IMInterstitial.setNextShowError(null);
        IMInterstitial.setLeaveApplicationOnShow(false);
        AppLovinAdService.setNextErrorCode(null);
        AppLovinInterstitialAdDialog.setUserClicks(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts the manager into localExtras under key. The key may differ from the adapter's own key
     * to provoke a failure. The method then idles so main-thread work has run before the events
     * are read.
     */
    private static Recorder load(BasePlacementAdapter adapter, Context context, String key,
                                 Object manager, String placement) {
        final Recorder events = new Recorder();
        final Map<String, Object> local = new HashMap<>();
        local.put(key, manager);
        adapter.loadInterstitial(context, events, local, Collections.singletonMap("placement", placement));
        idle();
        return events;
    }

    /**
     * AppLovin gets only a true flag under key, plus empty serverExtras.
     */
    private Recorder loadAppLovin(MoPubAppLovin appLovin, Context context, String key) {
        final Recorder events = new Recorder();
        appLovin.loadInterstitial(context, events, Collections.<String, Object>singletonMap(key, true),
                Collections.<String, String>emptyMap());
        idle();
        return events;
    }

    @Test public void adColonyAdapterRunsThroughTheVideo() throws Exception {
        final AdColonyManager adColony = new AdColonyManager(mEnv, "app", null,
                Collections.singletonMap("level", "zone"), null, Collections.<String, String>emptyMap(),
                null, null);
        adColony.init();
        idle();
        final MoPubAdColony adapter = new MoPubAdColony();
        final Recorder events = load(adapter, mActivity, "adcolony", adColony.videos(), "level");
        // poll waits up to five seconds and also removes "loaded", so the later toString holds
        // only the events from show.
        assertEquals("loaded", events.poll(5, SECONDS));
        adapter.showInterstitial();
        assertEquals("[shown, dismissed]", events.toString());
    }

    @Test public void placementAdapterFailsLoadsWithTheirCodes() {
        // The AdColony adapter finds nothing under "adcolony" and reports INTERNAL_ERROR. An empty
        // placement gives ADAPTER_CONFIGURATION_ERROR. A non-Activity context, or an InMobi
        // NO_FILL, gives INTERNAL_ERROR.
        assertEquals("[INTERNAL_ERROR]", load(new MoPubAdColony(), mActivity, "inmobi", mInMobi, "level").toString());
        assertEquals("[ADAPTER_CONFIGURATION_ERROR]", load(new MoPubInMobi(), mActivity, "inmobi", mInMobi, "").toString());
        assertEquals("[INTERNAL_ERROR]",
                load(new MoPubInMobi(), mActivity.getApplication(), "inmobi", mInMobi, "level").toString());
        IMInterstitial.setNextError(IMErrorCode.NO_FILL);
        assertEquals("[INTERNAL_ERROR]", load(new MoPubInMobi(), mActivity, "inmobi", mInMobi, "level").toString());
    }

    @Test public void placementAdapterReportsClicksAndMapsShowErrors() {
        IMInterstitial.setLeaveApplicationOnShow(true);
        final MoPubInMobi adapter = new MoPubInMobi();
        final Recorder events = load(adapter, mActivity, "inmobi", mInMobi, "level");
        // One load serves one show. Leave-application adds clicked between shown and dismissed,
        // and a second show on the same adapter reports INTERNAL_ERROR.
        adapter.showInterstitial();
        assertEquals("[loaded, shown, clicked, dismissed]", events.toString());
        events.clear();
        adapter.showInterstitial();
        assertEquals("[INTERNAL_ERROR]", events.toString());

        final IMErrorCode[] errors = {IMErrorCode.NO_FILL, IMErrorCode.NETWORK_ERROR, IMErrorCode.INTERNAL_ERROR};
        // Show errors map differently from load errors: NETWORK_ERROR becomes
        // NETWORK_INVALID_STATE, while NO_FILL and INTERNAL_ERROR keep their names.
        final String[] codes = {"NO_FILL", "NETWORK_INVALID_STATE", "INTERNAL_ERROR"};
        for (int i = 0; i < errors.length; i++) {
            final MoPubInMobi failing = new MoPubInMobi();
            final Recorder failed = load(failing, mActivity, "inmobi", mInMobi, "level");
            IMInterstitial.setNextShowError(errors[i]);
            // The hook is cleared straight after show so the next round's load succeeds.
            failing.showInterstitial();
            IMInterstitial.setNextShowError(null);
            assertEquals("[loaded, " + codes[i] + "]", failed.toString());
        }

        IMInterstitial.setNextError(IMErrorCode.NO_FILL);
        final MoPubInMobi unloaded = new MoPubInMobi();
        final Recorder none = load(unloaded, mActivity, "inmobi", mInMobi, "level");
        unloaded.showInterstitial();
        // The failed load reports INTERNAL_ERROR, and showing anyway adds UNSPECIFIED.
        assertEquals("[INTERNAL_ERROR, UNSPECIFIED]", none.toString());
    }

    @Test public void invalidateCancelsAPendingLoad() {
        final MoPubInMobi adapter = new MoPubInMobi();
        // onInvalidate before any load must do no harm. Called after loadInterstitial, it must
        // keep every callback, even after idle, from reaching the listener.
        adapter.onInvalidate();
        final Recorder events = new Recorder();
        adapter.loadInterstitial(mActivity, events, Collections.<String, Object>singletonMap("inmobi", mInMobi),
                Collections.singletonMap("placement", "level"));
        adapter.onInvalidate();
        idle();
        assertEquals("[]", events.toString());
    }

    @Test public void appLovinLoadsAndShowsTheAd() {
        // setUserClicks makes the dialog report a click, so clicked appears between shown and
        // dismissed.
        AppLovinInterstitialAdDialog.setUserClicks(true);
        final MoPubAppLovin appLovin = new MoPubAppLovin();
        final Recorder events = loadAppLovin(appLovin, mActivity, "applovin");
        appLovin.showInterstitial();
        idle();
        assertEquals("[loaded, shown, clicked, dismissed]", events.toString());
    }

    @Test public void appLovinMapsFailures() {
        // Matched by index, 204 gives NO_FILL, 500 gives SERVER_ERROR, -1 gives INTERNAL_ERROR and
        // 0 gives UNSPECIFIED. Each round uses a new adapter.
        final int[] errors = {204, 500, -1, 0};
        final String[] codes = {"NO_FILL", "SERVER_ERROR", "INTERNAL_ERROR", "UNSPECIFIED"};
        for (int i = 0; i < errors.length; i++) {
            AppLovinAdService.setNextErrorCode(errors[i]);
            assertEquals("[" + codes[i] + "]", loadAppLovin(new MoPubAppLovin(), mActivity, "applovin").toString());
        }
        AppLovinAdService.setNextErrorCode(null);
        // A flag under the wrong key, or an application context instead of an Activity, fails the
        // load with INTERNAL_ERROR.
        assertEquals("[INTERNAL_ERROR]", loadAppLovin(new MoPubAppLovin(), mActivity, "adcolony").toString());
        assertEquals("[INTERNAL_ERROR]",
                loadAppLovin(new MoPubAppLovin(), mActivity.getApplication(), "applovin").toString());

        AppLovinAdService.setNextErrorCode(204);
        final MoPubAppLovin unloaded = new MoPubAppLovin();
        final Recorder events = loadAppLovin(unloaded, mActivity, "applovin");
        // After a NO_FILL load, show adds no event for AppLovin, unlike the UNSPECIFIED that the
        // InMobi adapter reports.
        unloaded.showInterstitial();
        idle();
        assertEquals("[NO_FILL]", events.toString());
    }
}
