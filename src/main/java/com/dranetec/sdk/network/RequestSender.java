/*
 * Turns ApiRequests into Volley requests and queues them on a lazily created queue. sendRequest
 * serialises the body to a string, copies the URL, listeners, tag and header map into a
 * GsonRequest, and disables caching and Volley retries. GsonRequest merges fixed SDK headers with
 * the request's own, encodes the body as UTF-8, and parses each response body into a Gson
 * JsonObject for the success listener.
 */
package com.dranetec.sdk.network;

import android.content.Context;
import android.os.Build;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

class RequestSender {
    private final static String TAG = "RequestSender";
    private final Context context;
    /**
     * Created on first use by getRequestQueue; each RequestSender has its own queue.
     */
    private com.android.volley.RequestQueue requestQueue;

    RequestSender(Context context) {
        this.context = context;
    }

    /**
     * Double-checked creation on a class-wide lock, so two threads calling at once do not both
     * build a queue.
     */
    private com.android.volley.RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            synchronized (RequestSender.class) {
                // Double check to ensure singleton
                if (requestQueue == null)
                    requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
        }
        return requestQueue;
    }

    /*
     * Method to send a request with an associated TAG
     */
    void sendRequest(ApiRequest request, int httpMethod) {
        // The listeners are read from the request now, so a later setErrorListener on the
        // ApiRequest does not affect this Volley request; the header map is passed as the same
        // object.
        GsonRequest gsonRequest = new GsonRequest(httpMethod, request.getUrl(), context,
            request.getListener(), request.getErrorListener(), request.toJson().toString(),
            request.headers);

        gsonRequest.setTag(request.getTag());
        // 30 s timeout
        gsonRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, -1, 1.0f));
        gsonRequest.setShouldCache(false);

        getRequestQueue().add(gsonRequest);
    }


    /*
     * GSON Request
     */
    static class GsonRequest extends JsonRequest {

        private final Response.Listener<JsonObject> listener;
        private final HashMap<String, String> headers;
        private final Gson gson;
        private final String packageName;
        private final String body;

        /**
         * The body string goes to JsonRequest as well, but getBody below encodes the stored copy.
         */
        GsonRequest(int method, String url, Context context,
                    Response.Listener<JsonObject> listener, Response.ErrorListener errorListener,
                    String body, HashMap<String, String> headers) {
            super(method, url, body, listener, errorListener);
            this.listener = listener;
            this.gson = StaticUtilsAdapter.getEventGson();
            this.headers = headers;
            this.packageName = context.getPackageName();
            this.body = body;
        }

        // Different to super's method, takes string variable as the body.
        @Override
        public byte[] getBody() {
            try {
                return body.getBytes("utf-8");
            } catch (UnsupportedEncodingException uee) {
                Logger.error(TAG, "Exception occurred while getRequestBody: " + uee);
                return null;
            }
        }

        /**
         * Default headers go in first and the request's headers are copied over them, so a request
         * header of the same name wins; Device-Time and timezone are read on each call.
         */
        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> params = new HashMap<>();
            String apiVersion = "Android 3.4.7";
            String userAgent = "DraneTec " + apiVersion + " (Android " + Build.VERSION.RELEASE + ")";
            params.put("User-Agent", userAgent);
            String deviceTime = StaticUtilsAdapter.instance.getCurrentTimestamp();
            params.put("Device-Time", deviceTime);
            params.put("App-ID", packageName);
            params.put("timezone", TimeZone.getDefault().getID());
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
            return params;
        }

        @Override
        protected Response<JsonObject> parseNetworkResponse(com.android.volley.NetworkResponse response) {
            String json;
            try {
                // The charset comes from the response's Content-Type header; HttpHeaderParser
                // falls back to ISO-8859-1 when it names none.
                json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
                return Response.success(gson.fromJson(json, JsonObject.class),
                    HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                Logger.logException(TAG, "parseNetworkResponse: ", e);
                return Response.error(new com.android.volley.ParseError(response));
            } catch (JsonSyntaxException je) {
                Logger.logException(TAG, "parseNetworkResponse: ", je);
                return Response.error(new com.android.volley.ParseError(response));
            }
        }

        @Override
        protected void deliverResponse(Object response) {
            // JsonRequest is used as a raw type, so the response arrives as Object and is cast
            // back to the JsonObject produced by parseNetworkResponse.
            deliverJson((JsonObject) response);
        }

        protected void deliverJson(JsonObject response) {
            listener.onResponse(response);
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }
    }
}
