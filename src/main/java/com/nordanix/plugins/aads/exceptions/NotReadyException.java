package com.nordanix.plugins.aads.exceptions;

/**
 * Checked exception for an ad that is not ready to show.
 */
public class NotReadyException extends Exception {
    public NotReadyException() {
    }
}
