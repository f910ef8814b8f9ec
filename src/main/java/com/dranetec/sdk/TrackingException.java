/*
 * Exceptions that carry an ErrorDetails. Each subclass replaces the default code 0 with its own: 1
 * for permission, 2 for location disabled, 3 for unexpected state. These are the codes
 * CallbackAdapter.onError2 maps back to these types.
 */
package com.dranetec.sdk;

@Deprecated
public class TrackingException extends Exception {
    ErrorDetails error = new ErrorDetails();


    public static class LocationDisabledException extends TrackingException {
        public LocationDisabledException() {
            super();
            error = new ErrorDetails(2);
        }
    }
    public static class PermissionException extends TrackingException {
        public PermissionException() {
            super();
            error = new ErrorDetails(1);

        }
    }
    public static class UnexpectedStateException extends TrackingException {
        public UnexpectedStateException() {
            super();
            error = new ErrorDetails(3);
        }
    }
}
