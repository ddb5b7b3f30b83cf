// Stand-in for the SponsorPay SDK, which no registry serves at the version this project calls:
// only the member the project uses. The stand-in logs nothing.
package com.sponsorpay.utils;

/**
 * The SDK's logging switch.
 */
public class SponsorPayLogger {
    public static void enableLogging(boolean enabled) {
    }
}
