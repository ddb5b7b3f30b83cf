// Stand-in for the SponsorPay SDK, which no registry serves at the version this project calls:
// only the members the project uses.
package com.sponsorpay.publisher.currency;

/**
 * A failed currency request.
 */
public class SPCurrencyServerErrorResponse {
    private final String mErrorCode;
    private final String mErrorMessage;

    public SPCurrencyServerErrorResponse(String errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
