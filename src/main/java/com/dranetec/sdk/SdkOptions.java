/*
 * Carries location and activity switches and a base URL, built through a Builder; DEFAULT has both
 * switches on and an empty URL.
 */
package com.dranetec.sdk;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class SdkOptions {

    static final SdkOptions DEFAULT = new Builder().build();

    boolean enableLocation = true;
    boolean enableActivity = true;

    String baseUrl = "";

    private SdkOptions() {
    }

    @SuppressWarnings({"UnusedReturnValue", "unused"})
    public static final class Builder {
        SdkOptions options = new SdkOptions();

        public Builder setEnabled(boolean enabled) {
            options.enableLocation = enabled;
            options.enableActivity = enabled;
            return this;
        }

        public SdkOptions build() {
            // Returns the builder's own options object, not a copy.
            return options;
        }
    }
}
