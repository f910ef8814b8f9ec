/*
 * Mode settings with a single value; create sets it to 1, while the plain constructor leaves it
 * null.
 */
package com.dranetec.sdk.settings;

public class ModeSettings  extends SettingsBase {
    public Integer value;

    static ModeSettings create(){
        ModeSettings modeSettings = new ModeSettings();
        modeSettings.value = 1;
        return modeSettings;
    }
}
