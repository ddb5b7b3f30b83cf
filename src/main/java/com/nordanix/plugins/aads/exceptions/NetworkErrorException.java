/*
 * Checked exception for network errors, offering the four usual constructors that pass a message
 * and/or a cause to Exception.
 */
package com.nordanix.plugins.aads.exceptions;

public class NetworkErrorException extends Exception {
    public NetworkErrorException() {
    }

    public NetworkErrorException(String detailMessage) {
        super(detailMessage);
    }

    public NetworkErrorException(Throwable throwable) {
        super(throwable);
    }

    public NetworkErrorException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
