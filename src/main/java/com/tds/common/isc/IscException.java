/*
 * Wraps a failed inter-module lookup or call, keeping the underlying cause.
 */
package com.tds.common.isc;

public class IscException extends Exception {
    public IscException(String message, Throwable cause) {
        super(message, cause);
    }
}
