// Stand-in for the Tapjoy SDK, which no registry serves at the version this project calls: a
// listener TapjoyRx hands to TapjoyConnect. TapjoyConnect calls it on the main looper.
package com.tapjoy;

/**
 * The answer to TapjoyConnect.requestTapjoyConnect.
 */
public interface TapjoyConnectNotifier {

    void onConnectSuccess();

    void onConnectFailure(String reason);
}
