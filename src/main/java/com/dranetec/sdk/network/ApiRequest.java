/*
 * Describes one HTTP call for the network layer: URL, method, extra headers, JSON body, success
 * and error listeners, and a send counter. The static factories build the body and URL for each
 * endpoint and return null when the device id is null or Gson does not produce the expected JSON
 * shape. RequestSender turns the body and headers into a Volley request, while
 * AuthenticatedRequestSender adds the bearer header, swaps the error listener and increments
 * attempts on each 401 resend until attempts reaches maxAttempts.
 */
package com.dranetec.sdk.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.CustomEvent;
import com.dranetec.sdk.models.DeviceInfo;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.util.HashMap;
import java.util.List;

public class ApiRequest {

    private static final Object lock = new Object();
    /**
     * Built lazily by getSdkInfo and shared by every event body; volatile so a thread that sees it
     * non-null also sees its completed contents.
     */
    private static volatile JsonObject sdkInfo;

    private final String tag;
    private final String url;
    private final Response.Listener<JsonObject> listener;
    /**
     * Not final because AuthenticatedRequestSender replaces it with a 401-handling wrapper and
     * later restores the previous listener.
     */
    private Response.ErrorListener errorListener;
    final int method;
    /**
     * Read by RequestSender when it builds headers; entries added here override the default
     * headers of the same name.
     */
    final HashMap<String, String> headers;
    final JsonElement body;

    /**
     * AuthenticatedRequestSender compares this with attempts using equals, so with 2 the request
     * is sent at most twice: the first send and one resend after a 401.
     */
    final Integer maxAttempts = 2;
    Integer attempts = 0; // number of times this request was sent

    ApiRequest(String tag, String url, JsonElement body,
                      Response.Listener<JsonObject> listener, Response.ErrorListener errorListener,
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
     * Posts the events as a JSON array to url as given, each object element tagged with the SDK
     * source object and device_id.
     */
    public static ApiRequest createEventsRequest(String tag, String url, String deviceId,
                                                 List<Event> events,
                                                 Response.Listener<JsonObject> listener,
                                                 Response.ErrorListener errorListener) {
        JsonArray json = buildEventsJson(deviceId, events, tag);
        if (json == null) {
            return null;
        }
        return new ApiRequest(tag, url, json, listener, errorListener, Request.Method.POST);
    }

    /**
     * Example: url "base/devices/" with deviceId "d1" gives "base/devices/d1". No separator is
     * inserted, unlike createCustomEventsRequest, so url must already end with one. The device id
     * is also written into the body.
     */
    public static ApiRequest createDeviceInfoRequest(String tag, String url, String deviceId, DeviceInfo deviceInfo, Response.Listener<JsonObject> listener,
                                                     Response.ErrorListener errorListener) {
        JsonElement eventBodyJson = StaticUtilsAdapter.getEventGson().toJsonTree(deviceInfo);
        if (!(eventBodyJson instanceof JsonObject)) {
            Logger.error(tag, "Invalid device info format");
            return null;
        }

        if (deviceId == null) {
            return null;
        }

        JsonObject requestObj = (JsonObject) eventBodyJson;
        requestObj.addProperty("device_id", deviceId);
        String fullUrl = url + deviceId;
        Logger.debug(tag, "Device info url is " + fullUrl);
        return new ApiRequest(tag, fullUrl, requestObj, listener, errorListener,
                Request.Method.PATCH);
    }

    public static ApiRequest createRequest(String tag, String url,
                                           Response.Listener<JsonObject> listener,
                                           Response.ErrorListener errorListener) {
        return new ApiRequest(tag, url, null, listener, errorListener, Request.Method.GET);

    }

    public static ApiRequest createCustomEventsRequest(String tag, String url, String deviceId,
                                                       List<CustomEvent> events,
                                                       Response.Listener<JsonObject> listener,
                                                       Response.ErrorListener errorListener) {
        JsonArray json = buildEventsJson(deviceId, events, tag);
        if (json == null) {
            return null;
        }

        // Inserts a slash only when needed: "base/custom" and "base/custom/" with deviceId "d1"
        // both give "base/custom/d1".
        String urlWithId;
        if (url.endsWith("/")) {
            urlWithId = url + deviceId;
        } else {
            urlWithId = url + "/" + deviceId;
        }
        return new ApiRequest(tag, urlWithId, json, listener, errorListener, Request.Method.POST);
    }

    /**
     * Converts the request body to a JSON tree.
     * This is the payload that is sent to the service.
     */

    public Object toJson() {
        return StaticUtilsAdapter.getEventGson().toJsonTree(body);
    }

    public String getTag() {
        return tag;
    }

    public String getUrl() {
        return url;
    }

    public Response.Listener<JsonObject> getListener() {
        return listener;
    }

    Response.ErrorListener getErrorListener() {
        return errorListener;
    }

    void setErrorListener(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Logs and returns null when Gson does not turn events into a JsonArray, and returns null when
     * deviceId is null. Only object elements gain the source and device_id fields; other elements
     * pass through unchanged.
     */
    private static JsonArray buildEventsJson(String deviceId,
                                                       List<?> events,
                                                       String tag) {
        JsonElement eventBodyJson = StaticUtilsAdapter.getEventGson().toJsonTree(events);
        if (!(eventBodyJson instanceof JsonArray)) {
            Logger.error(tag, "Invalid events argument, should be of list type but got: " + events);
            return null;
        }

        if (deviceId == null) {
            return null;
        }

        JsonArray jsonArray = (JsonArray) eventBodyJson;
        for (JsonElement e : jsonArray) {
            if (e.isJsonObject()) {
                // The same sdkInfo instance is added to every element rather than a copy per
                // event.
                e.getAsJsonObject().add("source", getSdkInfo());
                e.getAsJsonObject().addProperty("device_id", deviceId);
            }
        }
        return jsonArray;
    }

    /**
     * Double-checked locking: the unsynchronised read serves the common case, and the second check
     * under the lock stops two threads from each building the object.
     */
    private static JsonObject getSdkInfo() {
        if (sdkInfo == null) {
            synchronized (lock) {
                if (sdkInfo == null) {
                    // Published only once complete.
                    JsonObject info = new JsonObject();
                    info.addProperty("sdk_version", "Android " + "3.4.7");
                    sdkInfo = info;
                }
            }
        }
        return sdkInfo;
    }
}
