// Stand-in for the Tapjoy SDK, which no registry serves at the version this project calls: a
// listener TapjoyRx hands to TapjoyConnect. TapjoyConnect calls it on the main looper.
package com.tapjoy;

/**
 * The answer to TapjoyConnect.getTapPoints: the balance.
 */
public interface TapjoyPointsNotifier {

    void onPoints(String currencyName, int balance);

    void onPointsFailure(String reason);
}
