package com.tds.common.reactor.exceptions;

/**
 * A failure with a numeric code, passed along a flow's error path.
 */
public class FlowException extends Exception {
    public final int code;

    public FlowException(int code, String message) {
        super(message);
        this.code = code;
    }
}
