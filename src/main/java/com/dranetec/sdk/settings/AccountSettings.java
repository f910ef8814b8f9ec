package com.dranetec.sdk.settings;

public class AccountSettings extends SettingsBase {
    /**
     * Fixed at 50 for every instance.
     */
    public final Integer maxSize = 50;
    public String label;
    private String token;

    static AccountSettings create(){
        return new AccountSettings();
    }

    public String getToken() {
        return this.token;
    }

    /**
     * Package-private. ServerConfig stores the custom-events URL here.
     */
    void setToken(String token) {
        this.token = token;
    }
}
