// Stand-in for the SponsorPay SDK, which no registry serves at the version this project calls:
// only the member the project uses. It keeps the toast switch so tests can read it.
package com.sponsorpay.publisher.currency;

/**
 * The SDK's switch for a toast after a currency request.
 */
public class SPVirtualCurrencyConnector {
    private static volatile boolean sShowToastNotification = true;

    public static void shouldShowToastNotification(boolean show) {
        sShowToastNotification = show;
    }

    /**
     * Test hook: the last value given to shouldShowToastNotification (true before any call).
     */
    public static boolean isToastNotificationShown() {
        return sShowToastNotification;
    }
}
