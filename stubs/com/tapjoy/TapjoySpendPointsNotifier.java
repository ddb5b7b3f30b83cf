// Stand-in for the Tapjoy SDK, which no registry serves at the version this project calls: a
// listener TapjoyRx hands to TapjoyConnect. TapjoyConnect calls it on the main looper.
package com.tapjoy;

/**
 * The answer to TapjoyConnect.spendTapPoints: the balance left after spending.
 */
public interface TapjoySpendPointsNotifier {

    void onPointsSpent(String currencyName, int balance);

    void onSpendFailure(String reason);
}
