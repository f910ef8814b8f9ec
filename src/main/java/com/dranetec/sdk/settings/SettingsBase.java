/*
 * Common Serializable base, so each settings type can be serialized as part of ServerConfig.
 */
package com.dranetec.sdk.settings;

import java.io.Serializable;

class SettingsBase implements Serializable {
}
