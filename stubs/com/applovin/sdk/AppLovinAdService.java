// Stand-in for the AppLovin SDK: the registry builds of it talk to its ad servers, so the
// project compiles and tests against this plain stand-in with only the members it calls.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Loads ads. Every load succeeds with a new AppLovinAd unless a test set an error code; the
 * answer is posted to the main looper, as the SDK answers on its own threads.
 */
public final class AppLovinAdService {
    private static volatile Integer sErrorCode;

    AppLovinAdService() {
    }

    /**
     * Test hook: later loads fail with this code until it is set to null, after which they
     * succeed again.
     */
    public static void setNextErrorCode(Integer code) {
        sErrorCode = code;
    }

    public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        final Integer errorCode = sErrorCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (errorCode == null) {
                    listener.adReceived(new AppLovinAd());
                } else {
                    listener.failedToReceiveAd(errorCode);
                }
            }
        });
    }
}
