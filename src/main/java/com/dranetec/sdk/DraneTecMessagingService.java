/*
 * Receives push tokens and push messages from Firebase Cloud Messaging and turns SDK payloads into
 * tracking commands. A new token goes to SdkCore.setPushToken, which stores it and re-registers
 * the device when a publishable key is stored. For an incoming message, the data map is checked
 * for the SDK payload key. That entry's JSON value is parsed with the SDK's event Gson into a
 * Command. The Command then starts or stops tracking through SdkCore's remote-command methods,
 * using the shared SdkStorage singleton.
 */
package com.dranetec.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonSyntaxException;
import com.dranetec.sdk.events.PushStartEvent;
import com.dranetec.sdk.storage.SdkPreferences;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

/**
 * Handles pushes. Only data messages with a "dranetec" entry are treated as SDK commands;
 * onMessageReceived(Map) returns false for all others so the host app can deal with them.
 */
public class DraneTecMessagingService extends FirebaseMessagingService {
    private static final String TAG = "HTMessagingService";
    private static final String DRANETEC_PAYLOAD_KEY = "dranetec";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // A null token is logged and dropped, so nothing is stored and no registration is
        // attempted.
        if (token == null) {
            Log.d(TAG, "onNewToken: null token received");
            return;
        }

        Log.d(TAG, "onNewToken: new token received");
        SdkCore.setPushToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d(TAG, "onMessageReceived: " + message);
        // Delegates to the public map overload so both entry points follow the same path; the
        // returned flag only chooses the log text.
        boolean isProcessedMessage = onMessageReceived(message.getData());
        Log.d(TAG, "onMessageReceived: " + (isProcessedMessage ? "processed." : "ignored."));
    }

    /**
     * @param data push notification payload
     * @return true - was processed, false - doesn't contain commands payload
     */
    public boolean onMessageReceived(Map<String, String> data) {
        Log.d(TAG, "onMessageReceived: " + data);
        // True is returned whenever the key is present, even when the JSON is malformed or
        // deserializes to null, so such a payload still counts as handled and is not left to the
        // host app.
        if (data != null && data.containsKey(DRANETEC_PAYLOAD_KEY)) {
            Log.d(TAG, "onMessageReceived: with payload " + data.get(DRANETEC_PAYLOAD_KEY));

            Gson eventGson = StaticUtilsAdapter.getEventGson();
            Command command = null;
            try {
                // Gson maps the JSON field "tracking" to mTrackingCommand; for a payload of
                // {"tracking":"STOP"} the command value is "STOP". A syntax error is caught below
                // and leaves command null.
                command = eventGson.fromJson(data.get(DRANETEC_PAYLOAD_KEY), Command.class);
            } catch (JsonSyntaxException e) {
                Log.w(TAG, "onMessageReceived: mailformed json", e);
            }
            if (command != null) {
                command.executeCommand(this);
            } else {
                Log.d(TAG, "onMessageReceived: can't deserialize dranetec payload");
            }
            return true;
        }
        return false;
    }

    public static class Command {
        private static final String START = "START";
        private static final String STOP = "STOP";
        @SerializedName("tracking")
        private final String mTrackingCommand;

        public Command(String trackingCommand) {
            mTrackingCommand = trackingCommand;
        }

        /**
         * Does nothing when no publishable key is stored. The command match is exact and
         * case-sensitive, so "start" falls into the unknown-command branch and only logs a
         * warning.
         */
        public void executeCommand(Context context) {
            final SdkStorage sdkStorage = SdkStorage.getInstance(new SdkPreferences(context));
            final String publishableKey = sdkStorage.getPublishableKey();
            if (TextUtils.isEmpty(publishableKey)) {
                Log.d(TAG, "publishable key is missing");
                return;
            }
            if (START.equals(mTrackingCommand)) {
                Log.d(TAG, "execute L0 Command: starting tracking");
                SdkCore.startTrackingFromRemoteCommand(context, sdkStorage);
                // Posted on the default EventBus only for START, after the start call has
                // returned.
                EventBus.getDefault().post(new PushStartEvent());
            } else if (STOP.equals(mTrackingCommand)) {
                Log.d(TAG, "execute L0 Command: stopping tracking");
                SdkCore.stopTrackingFromRemoteCommand(context, sdkStorage);
            } else {
                Log.w(TAG, "executeCommand: Can't parse command");
            }
        }
    }
}
