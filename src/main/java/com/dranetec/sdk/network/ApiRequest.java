package com.dranetec.sdk.network;

import com.b.a.p;
import com.google.gson.i;
import com.google.gson.l;
import com.google.gson.o;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.CustomEvent;
import com.dranetec.sdk.models.DeviceInfo;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Description of one HTTP call. The sender changes headers, errorListener and attempts between
 * sends.
 */
public class ApiRequest {

    private static final Object lock = new Object();
    private static o sdkInfo;

    private final String tag;
    private final String url;
    private final p.b_2<o> listener;
    private p.a_2 errorListener;
    final int method;
    final HashMap<String, String> headers;
    final l body;

    /**
     * attempts counts sends that ended in a 401. Resending stops when it equals maxAttempts.
     */
    final Integer maxAttempts = 2;
    Integer attempts = 0; // number of times this request was sent

    ApiRequest(String tag, String url, l body,
                      p.b_2<o> listener, p.a_2 errorListener,
                      int requestMethod) {
        this.tag = tag;
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
        this.method = requestMethod;
        this.headers = new HashMap<>();
        this.body = body;
    }

    /**
     * Returns null when events do not serialize to a JSON array or deviceId is null, so callers
     * must check the result.
     */
    public static ApiRequest createEventsRequest(String tag, String url, String deviceId,
                                                 List<Event> events,
                                                 p.b_2<o> listener,
                                                 p.a_2 errorListener) {
        i json = buildEventsJson(deviceId, events, tag);
        if (json == null) {
            return null;
        }
        return new ApiRequest(tag, url, json, listener, errorListener, 1);
    }

    public static ApiRequest createDeviceInfoRequest(String tag, String url, String deviceId, DeviceInfo deviceInfo, p.b_2<o> listener,
                                                     p.a_2 errorListener) {
        // Device info must serialize to a JSON object. device_id is added to the body.
        l eventBodyJson = StaticUtilsAdapter.getEventGson().a(deviceInfo);
        if (!(eventBodyJson instanceof o)) {
            Logger.error(tag, "Invalid device info format");
            return null;
        }

        if (deviceId == null) {
            return null;
        }

        o requestObj = (o) eventBodyJson;
        requestObj.a("device_id", deviceId);
        // The id is appended with no separator, so url is expected to end with "/". For example,
        // ".../devices/" with "abc" gives ".../devices/abc".
        String fullUrl = url + deviceId;
        Logger.debug(tag, "Device info url is " + fullUrl);
        return new ApiRequest(tag, fullUrl, requestObj, listener, errorListener,
                7);
    }

    public static ApiRequest createRequest(String tag, String url,
                                           p.b_2<o> listener,
                                           p.a_2 errorListener) {
        // This request has no body.
        return new ApiRequest(tag, url, null, listener, errorListener, 0);

    }

    public static ApiRequest createCustomEventsRequest(String tag, String url, String deviceId,
                                                       List<CustomEvent> events,
                                                       p.b_2<o> listener,
                                                       p.a_2 errorListener) {
        i json = buildEventsJson(deviceId, events, tag);
        if (json == null) {
            return null;
        }

        String urlWithId;
        // A slash is added only when missing, so "x/events" and "x/events/" both give
        // "x/events/<deviceId>".
        if (url.endsWith("/")) {
            urlWithId = url + deviceId;
        } else {
            urlWithId = url + "/" + deviceId;
        }
        return new ApiRequest(tag, urlWithId, json, listener, errorListener, 1);
    }

    /**
     * Converts the request body to a JSON tree.
     * This is the payload that is sent to the service.
     */

    public Object toJson() {
        return StaticUtilsAdapter.getEventGson().a(body);
    }

    public String getTag() {
        return tag;
    }

    public String getUrl() {
        return url;
    }

    public p.b_2<o> getListener() {
        return listener;
    }

    p.a_2 getErrorListener() {
        return errorListener;
    }

    void setErrorListener(p.a_2 errorListener) {
        this.errorListener = errorListener;
    }

    private static i buildEventsJson(String deviceId,
                                                       List<?> events,
                                                       String tag) {
        l eventBodyJson = StaticUtilsAdapter.getEventGson().a(events);
        if (!(eventBodyJson instanceof i)) {
            Logger.error(tag, "Invalid events argument, should be of list type but got: " + events);
            return null;
        }

        if (deviceId == null) {
            return null;
        }

        i jsonArray = (i) eventBodyJson;
        // Only object elements get source and device_id. Other elements pass through unchanged.
        for (l e : jsonArray) {
            if (e.h()) {
                e.k().a("source", getSdkInfo());
                e.k().a("device_id", deviceId);
            }
        }
        return jsonArray;
    }

    /**
     * Built once as {"sdk_version": "Android 3.4.7"}. The same object is attached as source to
     * every event.
     */
    private static o getSdkInfo() {
        if (sdkInfo == null) {
            synchronized (lock) {
                sdkInfo = new o();
                sdkInfo.a("sdk_version", "Android " + "3.4.7");
            }
        }
        return sdkInfo;
    }
}
