package com.dranetec.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holds the annotation that marks ErrorDetails.code as a tracking error code.
 */
public final class TrackingError {

    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackingErrorCode {
    }

    private TrackingError() {
    }
}
