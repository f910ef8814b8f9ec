/*
 * Immutable pair of an error code and a message; the shorter constructors default the code to 0
 * and the message to an empty string.
 */
package com.dranetec.sdk;

public class ErrorDetails {
    @TrackingError.TrackingErrorCode
    public final int code;
    public final String message;

    public ErrorDetails() {
        this(0);
    }

    public ErrorDetails(int code) {
        this(code, "");
    }

    public ErrorDetails(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
