package com.tapsdk.billboard.exceptions;

/**
 * Not a Throwable. It only carries the code and message passed to billboard callbacks.
 */
public class TapBillboardException {
    public int code;
    public String message;

    public TapBillboardException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Code -1, with the throwable's message, or its toString() when it has none.
     */
    public TapBillboardException(Throwable throwable) {
        this(-1, throwable.getMessage() != null ? throwable.getMessage() : throwable.toString());
    }

    @Override
    public String toString() {
        return "TapBillboardException{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
