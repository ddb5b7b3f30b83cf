/*
 * Exercises InMobiInterstitials with a Robolectric activity as the environment. IMInterstitial
 * hooks force load errors, show errors or a leave-application event. The hooks are static, so they
 * are cleared both before and after each test. Preload results are read only after the main looper
 * has been idled.
 */
package com.nordanix.plugins.aads.inmobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.exceptions.InternalErrorException;
import com.nordanix.plugins.aads.exceptions.NetworkErrorException;
import com.nordanix.plugins.aads.exceptions.NoFillException;
import com.nordanix.plugins.aads.exceptions.NotReadyException;
import com.nordanix.plugins.aads.util.PlacementMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import rx.Observable;
import rx.observers.TestSubscriber;
import rx.subjects.PublishSubject;

/**
 * InMobiInterstitials as the game uses it, over the InMobi stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InMobiInterstitialsTest {
    private AAdsPlatformEnvironment mEnvironment;

    @Before public void setUp() {
        // Calling the @After method at the start also clears any hooks an earlier test left
        // behind.
        resetStandIn();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mEnvironment = () -> activity;
    }

    @After public void resetStandIn() {
        IMInterstitial.setNextError(null);
        IMInterstitial.setNextShowError(null);
        IMInterstitial.setLeaveApplicationOnShow(false);
    }

    @Test public void preloadAndShowRunThroughTheAd() {
        // A PublishSubject lets the test choose when initialization is signalled. Until the first
        // item arrives, preload emits nothing.
        final PublishSubject<Object> initialized = PublishSubject.create();
        final InMobiInterstitials ads = new InMobiInterstitials(mEnvironment, initialized,
                new PlacementMapper(Collections.singletonMap("level", "p1"), "p0"));
        final TestSubscriber<Object> preload = new TestSubscriber<Object>();
        ads.preload("level").subscribe(preload);
        idle();
        assertTrue(preload.getOnNextEvents().isEmpty());
        initialized.onNext(true);
        // Two init signals still produce exactly one ad and one completion.
        initialized.onNext(true);
        idle();
        preload.assertNoErrors();
        assertEquals(1, preload.getOnNextEvents().size());
        assertEquals(1, preload.getOnCompletedEvents().size());
        final IMInterstitial ad = (IMInterstitial) preload.getOnNextEvents().get(0);
        // The mapped name "level" gives property p1, so the default p0 goes unused.
        assertEquals("p1", ad.getPropertyId());

        IMInterstitial.setLeaveApplicationOnShow(true);
        final TestSubscriber<Integer> show = new TestSubscriber<Integer>();
        ads.show(ad).subscribe(show);
        show.assertNoErrors();
        // With leave-application on, show emits 10 and then 30 before it completes.
        show.assertReceivedOnNext(Arrays.asList(10, 30));
        assertEquals(1, show.getOnCompletedEvents().size());
    }

    @Test public void loadAndShowFailuresMapToExceptions() {
        final InMobiInterstitials ads = manager();
        final IMErrorCode[] codes = {IMErrorCode.NO_FILL, IMErrorCode.NETWORK_ERROR,
                IMErrorCode.INVALID_REQUEST, IMErrorCode.INTERNAL_ERROR};
        final Class<?>[] expected = {NoFillException.class, NetworkErrorException.class,
                NetworkErrorException.class, InternalErrorException.class};
        // Load and show share one error mapping, so each code is checked for both. The code's name
        // labels any failed assertion.
        for (int i = 0; i < codes.length; i++) {
            IMInterstitial.setNextError(codes[i]);
            assertEquals(codes[i].name(), expected[i], error(ads.preload("level")).getClass());
            // The hook is reset right after use so that preloading a fresh ad for the show check
            // succeeds.
            IMInterstitial.setNextError(null);
            final Object ad = preloaded(ads);
            IMInterstitial.setNextShowError(codes[i]);
            assertEquals(codes[i].name(), expected[i], error(ads.show(ad)).getClass());
            IMInterstitial.setNextShowError(null);
        }
    }

    @Test public void showAndPreloadRefuseWhatTheyCannotUse() {
        final InMobiInterstitials ads = manager();
        final Object ad = preloaded(ads);
        ads.show(ad).subscribe(new TestSubscriber<Integer>());
        // An ad that has already been shown once is refused with NotReadyException on a second
        // show.
        assertTrue(error(ads.show(ad)) instanceof NotReadyException);
        assertIllegal("placement == null", ads.show(null));
        // A String is not an ad. "other" has no mapping because this manager's default property is
        // null.
        assertIllegal("placement is of an unsupported type", ads.show("level"));
        assertIllegal("No mapping for other", ads.preload("other"));
    }

    private InMobiInterstitials manager() {
        // Observable.just(true) makes the manager count as initialized from the start.
        return new InMobiInterstitials(mEnvironment, Observable.just(true),
                new PlacementMapper(Collections.singletonMap("level", "p1"), null));
    }

    private static Object preloaded(InMobiInterstitials ads) {
        final TestSubscriber<Object> subscriber = new TestSubscriber<Object>();
        ads.preload("level").subscribe(subscriber);
        idle();
        subscriber.assertNoErrors();
        return subscriber.getOnNextEvents().get(0);
    }

    /**
     * Subscribes, drains the main looper and requires exactly one error, which it returns for the
     * caller to check.
     */
    private static Throwable error(Observable<?> observable) {
        final TestSubscriber<Object> subscriber = new TestSubscriber<Object>();
        observable.subscribe(subscriber);
        idle();
        assertEquals(1, subscriber.getOnErrorEvents().size());
        return subscriber.getOnErrorEvents().get(0);
    }

    private static void assertIllegal(String message, Observable<?> observable) {
        final Throwable e = error(observable);
        assertTrue(e instanceof IllegalArgumentException);
        assertEquals(message, e.getMessage());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
