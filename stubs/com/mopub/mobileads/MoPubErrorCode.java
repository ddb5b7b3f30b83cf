// Stand-in for the MoPub SDK: no registry serves the version whose custom-event API this
// project calls. Only the codes the project reports are here.
package com.mopub.mobileads;

/**
 * Why a custom event failed, as reported to MoPub.
 */
public enum MoPubErrorCode {
    NO_FILL,
    NETWORK_INVALID_STATE,
    INTERNAL_ERROR,
    UNSPECIFIED,
    ADAPTER_CONFIGURATION_ERROR,
    SERVER_ERROR
}
