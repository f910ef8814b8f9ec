/*
 * Per-account settings: a fixed event batch size of 50, plus the events and custom-events URLs
 * that ServerConfig.updateUrls fills from the base API host.
 */
package com.dranetec.sdk.settings;

public class AccountSettings extends SettingsBase {
    public final Integer eventBatchSize = 50;
    public String eventsUrl;
    private String customEventsUrl;

    static AccountSettings create(){
        return new AccountSettings();
    }

    public String getCustomEventsUrl() {
        return this.customEventsUrl;
    }

    void setCustomEventsUrl(String customEventsUrl) {
        this.customEventsUrl = customEventsUrl;
    }
}
