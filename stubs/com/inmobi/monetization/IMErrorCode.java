// Stand-in for the InMobi SDK (com.inmobi.monetization), which no registry serves at the
// version the project calls: the error codes the project tells apart.
package com.inmobi.monetization;

/** Why a load or a show failed. */
public enum IMErrorCode {
    NO_FILL,
    NETWORK_ERROR,
    INVALID_REQUEST,
    INTERNAL_ERROR
}
