package com.tds.common.net.exception;

/**
 * A reply with a non-2xx status. message is the HTTP reason phrase and responseBody the raw body.
 */
public class ServerException extends Exception {
    public final int statusCode;
    public final String message;
    public final String responseBody;

    public ServerException(int statusCode, String message, String responseBody) {
        super(message);
        this.statusCode = statusCode;
        this.message = message;
        this.responseBody = responseBody;
    }
}
