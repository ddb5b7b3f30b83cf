// Stand-in for the AppLovin SDK: the registry builds of it talk to its ad servers, so the
// project compiles and tests against this plain stand-in with only the members it calls.
package com.applovin.sdk;

/**
 * The kind of ad to load.
 */
public enum AppLovinAdSize {
    INTERSTITIAL
}
