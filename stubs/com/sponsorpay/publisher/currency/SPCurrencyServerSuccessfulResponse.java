// Stand-in for the SponsorPay SDK, which no registry serves at the version this project calls:
// only the members the project uses.
package com.sponsorpay.publisher.currency;

/**
 * A currency request's answer: the coins earned since the previous request.
 */
public class SPCurrencyServerSuccessfulResponse {
    private final double mDeltaOfCoins;
    private final String mLatestTransactionId;

    public SPCurrencyServerSuccessfulResponse(double deltaOfCoins, String latestTransactionId) {
        mDeltaOfCoins = deltaOfCoins;
        mLatestTransactionId = latestTransactionId;
    }

    public double getDeltaOfCoins() {
        return mDeltaOfCoins;
    }

    /**
     * The id of the account's latest earning, or null if it never earned.
     */
    public String getLatestTransactionId() {
        return mLatestTransactionId;
    }
}
