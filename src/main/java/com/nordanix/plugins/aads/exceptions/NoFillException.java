/*
 * Checked exception signalling no fill; each constructor forwards its message and/or cause
 * straight to Exception.
 */
package com.nordanix.plugins.aads.exceptions;

public class NoFillException extends Exception {
    public NoFillException() {
    }

    public NoFillException(String detailMessage) {
        super(detailMessage);
    }

    public NoFillException(Throwable throwable) {
        super(throwable);
    }

    public NoFillException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
