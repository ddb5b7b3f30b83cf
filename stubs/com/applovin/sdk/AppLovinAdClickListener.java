// Stand-in for the AppLovin SDK: the registry builds of it talk to its ad servers, so the
// project compiles and tests against this plain stand-in with only the members it calls.
package com.applovin.sdk;

/**
 * Told when the user clicks a rendered ad.
 */
public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
