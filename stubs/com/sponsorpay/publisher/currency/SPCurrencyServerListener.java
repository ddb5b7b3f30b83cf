// Stand-in for the SponsorPay SDK, which no registry serves at the version this project calls:
// only the members the project uses.
package com.sponsorpay.publisher.currency;

/**
 * Receives the answer to a currency request, on the main thread.
 */
public interface SPCurrencyServerListener {

    void onSPCurrencyServerError(SPCurrencyServerErrorResponse response);

    void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response);
}
