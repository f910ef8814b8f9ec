package com.dranetec.sdk.network;

import android.content.Context;
import android.os.Build;

import com.b.a.a.g;
import com.b.a.a.k;
import com.b.a.a.m;
import com.b.a.p;
import com.google.gson.f;
import com.google.gson.o;
import com.google.gson.t;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Turns an ApiRequest into a queued JSON request carrying common headers.
 */
class RequestSender {
    private final static String TAG = "c";
    private final Context context;
    private com.b.a.o requestQueue;

    RequestSender(Context context) {
        this.context = context;
    }

    /**
     * The queue is created on first use from the application context, so it does not keep an
     * Activity context alive.
     */
    private com.b.a.o getRequestQueue() {
        if (requestQueue == null) {
            synchronized (RequestSender.class) {
                // Double check to ensure singleton
                if (requestQueue == null)
                    requestQueue = m.a(context.getApplicationContext());
            }
        }
        return requestQueue;
    }

    /*
     * Method to send a request with an associated TAG
     */
    void sendRequest(ApiRequest request, int httpMethod) {
        // The body is serialized to a string once here, and GsonRequest sends exactly that string.
        GsonRequest gsonRequest = new GsonRequest(httpMethod, request.getUrl(), context,
            request.getListener(), request.getErrorListener(), request.toJson().toString(),
            request.headers);

        gsonRequest.a((Object) request.getTag());
        // 30 s timeout
        gsonRequest.a(new com.b.a.e(30000, -1, 1.0f));
        gsonRequest.a(false);

        getRequestQueue().a(gsonRequest);
    }


    /*
     * GSON Request
     */
    static class GsonRequest extends k {

        private final p.b_2<o> listener;
        private final HashMap<String, String> headers;
        private final f gson;
        private final String packageName;
        private final String body;

        GsonRequest(int method, String url, Context context,
                    p.b_2<o> listener, p.a_2 errorListener,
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
        public byte[] o() {
            try {
                return body.getBytes("utf-8");
            } catch (UnsupportedEncodingException uee) {
                Logger.error(TAG, "Exception occurred while getRequestBody: " + uee);
                return null;
            }
        }

        @Override
        public Map<String, String> g() {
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
        protected p<o> a(com.b.a.k response) {
            String json;
            try {
                json = new String(
                    response.b, g.a(response.c));
                return p.a(gson.a(json, o.class),
                    g.a(response));
            } catch (UnsupportedEncodingException e) {
                Logger.logException(TAG, "parseNetworkResponse: ", e);
                return p.a(new com.b.a.m(response));
            } catch (t je) {
                Logger.logException(TAG, "parseNetworkResponse: ", je);
                return p.a(new com.b.a.m(response));
            }
        }

        @Override
        protected void b(Object response) {
            deliverJson((o) response);
        }

        protected void deliverJson(o response) {
            listener.onResponse(response);
        }

        @Override
        public String n() {
            return "application/json; charset=utf-8";
        }
    }
}
