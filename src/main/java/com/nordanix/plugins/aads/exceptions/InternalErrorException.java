package com.nordanix.plugins.aads.exceptions;

/**
 * Checked exception for an error inside the ad network.
 */
public class InternalErrorException extends Exception {
    public InternalErrorException(String detailMessage) {
        super(detailMessage);
    }
}
