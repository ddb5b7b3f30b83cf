// Stand-in for the SponsorPay SDK, which no registry serves at the version this project calls:
// only the member the project uses. It keeps the logging switch so tests can read it.
package com.sponsorpay.utils;

/**
 * The SDK's logging switch.
 */
public class SponsorPayLogger {
    private static volatile boolean sLoggingEnabled;

    public static void enableLogging(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    /**
     * Test hook: the last value given to enableLogging.
     */
    public static boolean isLoggingEnabled() {
        return sLoggingEnabled;
    }
}
