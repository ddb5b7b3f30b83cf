// Stand-in for the AppLovin SDK: the registry builds of it talk to its ad servers, so the
// project compiles and tests against this plain stand-in with only the members it calls.
package com.applovin.sdk;

import android.content.Context;

/**
 * The SDK: one instance per process, holding the ad service.
 */
public final class AppLovinSdk {
    private static AppLovinSdk sInstance;

    private final AppLovinAdService mAdService = new AppLovinAdService();

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk();
        }
        return sInstance;
    }

    public AppLovinAdService getAdService() {
        return mAdService;
    }
}
