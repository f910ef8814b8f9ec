/*
 * Collects a snapshot of app, device, OS and push-token details into one object, whose fields Gson
 * writes under hyphenated keys such as app-name and os-version. getDeviceData fills every field.
 * It reads the build constants, the package manager, values cached in SdkStorage and helpers on
 * the shared StaticUtilsAdapter instance. The push token is read from storage first and is fetched
 * from Firebase only when none is stored, after which it is saved back.
 */
package com.dranetec.sdk.models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.annotations.SerializedName;
import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.util.Objects;

public class DeviceInfo {

    @SerializedName("app-name")
    private String appPackageName;

    @SerializedName("app-version-number")
    private int appVersionNumber;

    @SerializedName("app-version-string")
    private String appVersion;

    @SerializedName("device-brand")
    private String deviceManufacturer;

    @SerializedName("device-hardware")
    private String deviceHardware;

    @SerializedName("device-meta")
    private String metaData;

    @SerializedName("device-model")
    private String model;

    @SerializedName("name")
    private String name;

    @SerializedName("network-operator")
    private String networkOperator;

    @SerializedName("os-hardware-identifier")
    private String osDeviceIdentifier;

    /**
     * osName is fixed and getDeviceData never changes it.
     */
    @SerializedName("os-name")
    private String osName = "Android";

    @SerializedName("os-version")
    private String osVersion;

    @SerializedName("play-services-version")
    private String playServicesVersion;

    @SerializedName("push_token")
    private String pushToken;

    @SerializedName("recorded-at")
    private String recordedAt;

    @SerializedName("sdk-version")
    private String sdkVersion;

    @SerializedName("timezone")
    private String timeZone;

    private static final String TAG = "DeviceInfo";

    public static DeviceInfo getDeviceData(Context context, SdkStorage sdkStorage) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.appPackageName = context.getPackageName();
        // The app version number and the SDK version below are constants in this code, not values
        // read from the host app's package.
        deviceInfo.appVersionNumber = 3004007;
        deviceInfo.appVersion = getAppVersion(context);
        deviceInfo.deviceManufacturer = Build.MANUFACTURER;
        deviceInfo.deviceHardware = Build.HARDWARE;
        // Meta data and name come from values already stored in SdkStorage; this method reads them
        // but does not set them.
        deviceInfo.metaData = sdkStorage.getKeyMetaData();
        deviceInfo.model = Build.MODEL;
        deviceInfo.name = sdkStorage.getKeyName();
        // Upper-cased operator name, or empty when no telephony service is available.
        deviceInfo.networkOperator = StaticUtilsAdapter.instance.getNetworkOperatorName(context);
        // Empty string, not null, when the platform has no Android ID.
        deviceInfo.osDeviceIdentifier = StaticUtilsAdapter.instance.getAndroidId(context);
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        deviceInfo.playServicesVersion = getPlayServicesVersion(context);
        deviceInfo.pushToken = sdkStorage.getPushToken();
        // Only a missing stored token triggers a Firebase lookup; a token already in storage is
        // reused as is.
        if (deviceInfo.pushToken == null) {
            try {
                String token = FirebaseInstanceId.getInstance().getToken();
                Logger.debug(TAG, "getDeviceData: push token obtained");
                sdkStorage.setPushToken(token);
                deviceInfo.pushToken = token;
            } catch (Exception err) {
                Logger.warn(TAG, "Exception getting push token " + err.getMessage());
            }
        }
        // UTC time with milliseconds, as produced by StaticUtilsAdapter.formatDate.
        deviceInfo.recordedAt = StaticUtilsAdapter.instance.getCurrentTimestamp();
        deviceInfo.sdkVersion = "3.4.7";
        deviceInfo.timeZone = StaticUtilsAdapter.instance.getTimeZoneId();
        return deviceInfo;
    }

    /**
     * Returns the Google Play services versionCode as text, or null when that package is not
     * installed.
     */
    private static String getPlayServicesVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return Integer.toString(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the host app's versionName, or an empty string if the package lookup fails.
     */
    private static String getAppVersion(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceInfo that = (DeviceInfo) o;
        // recordedAt is left out of equals and hashCode, so two snapshots that differ only in
        // capture time are equal.
        return appVersionNumber == that.appVersionNumber &&
                Objects.equals(appPackageName, that.appPackageName) &&
                Objects.equals(appVersion, that.appVersion) &&
                Objects.equals(deviceManufacturer, that.deviceManufacturer) &&
                Objects.equals(deviceHardware, that.deviceHardware) &&
                Objects.equals(metaData, that.metaData) &&
                Objects.equals(model, that.model) &&
                Objects.equals(name, that.name) &&
                Objects.equals(networkOperator, that.networkOperator) &&
                Objects.equals(osDeviceIdentifier, that.osDeviceIdentifier) &&
                Objects.equals(osName, that.osName) &&
                Objects.equals(osVersion, that.osVersion) &&
                Objects.equals(playServicesVersion, that.playServicesVersion) &&
                Objects.equals(pushToken, that.pushToken) &&
                Objects.equals(sdkVersion, that.sdkVersion) &&
                Objects.equals(timeZone, that.timeZone);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appPackageName, appVersionNumber, appVersion, deviceManufacturer, deviceHardware, metaData, model, name, networkOperator, osDeviceIdentifier, osName, osVersion, playServicesVersion, pushToken, sdkVersion, timeZone);
    }
}
