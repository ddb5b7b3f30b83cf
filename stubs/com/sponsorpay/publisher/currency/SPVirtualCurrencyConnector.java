// Stand-in for the SponsorPay SDK, which no registry serves at the version this project calls:
// only the member the project uses. The stand-in shows no toasts.
package com.sponsorpay.publisher.currency;

/**
 * The SDK's switch for a toast after a currency request.
 */
public class SPVirtualCurrencyConnector {
    public static void shouldShowToastNotification(boolean show) {
    }
}
