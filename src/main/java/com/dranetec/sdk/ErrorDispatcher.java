/*
 * Sends tracking lifecycle events on to registered listeners and sends errors to this app's own
 * broadcast receivers for the tracking-error action as well. On construction it registers itself
 * with the default EventBus, and its subscriber methods turn error, start and stop events into
 * dispatchError, notifyStarted and notifyStopped. An error raised while no listener is registered
 * is held in a set and replayed to the next listener added. A start discards whatever is still
 * held.
 */
package com.dranetec.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dranetec.sdk.events.TrackingErrorEvent;
import com.dranetec.sdk.events.TrackingStartEvent;
import com.dranetec.sdk.events.TrackingStopEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ErrorDispatcher {
    /**
     * Copy-on-write iteration works on a snapshot, so a listener can remove itself during a
     * callback without a ConcurrentModificationException; CallbackAdapter does this from onError2
     * through notifyFailure.
     */
    private final CopyOnWriteArraySet<TrackingListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Guarded by its own monitor. ErrorDetails does not override equals or hashCode, so two errors
     * with the same code and message are both kept; only re-adding the same instance collapses.
     */
    private final Set<ErrorDetails> pendingErrors = new HashSet<>();
    private final Context context;
    private final List<ComponentName> receivers = new ArrayList<>();

    public ErrorDispatcher(Context context) {
        this.context = context;
        EventBus.getDefault().register(this);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> broadcastReceivers = packageManager.queryBroadcastReceivers(new Intent("com.dranetec.sdk.TRACKING_ERROR"), 0);
        for (ResolveInfo broadcastReceiver : broadcastReceivers) {
            String packageName = broadcastReceiver.activityInfo.applicationInfo.packageName;
            // Only receivers declared by this app's own package are kept, so each error broadcast
            // below is an explicit intent to a component inside the app.
            if (context.getPackageName().equals(packageName)) {
                receivers.add(new ComponentName(packageName, broadcastReceiver.activityInfo.name));
            }
        }
    }

    void addListener(TrackingListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
            // Held errors are replayed only to the listener being added, then cleared, so a
            // listener added later never sees them. Taking the same lock that dispatchError uses
            // for its empty check means each error is either queued before this drain or finds the
            // set non-empty and is delivered directly.
            synchronized (pendingErrors) {
                for (ErrorDetails pendingError : pendingErrors) {
                    listener.onError2(pendingError);
                }
                this.pendingErrors.clear();
            }
        }
    }

    void removeListener(TrackingListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    @Deprecated
    void notifyInitialized() {
        // Only CallbackAdapter listeners react; each calls its delegate's onSuccess and then
        // unregisters itself.
        for (TrackingListener listener : listeners) {
            if (listener instanceof TrackingFacade.CallbackAdapter) {
                ((TrackingFacade.CallbackAdapter)listener).notifySuccess();
            }
        }
    }

    void dispatchError(ErrorDetails error) {
        boolean queued;
        synchronized (pendingErrors) {
            // The check and the queueing share one lock so that addListener cannot add and drain
            // between them.
            queued = listeners.isEmpty();
            if (queued) {
                pendingErrors.add(error);
            }
        }
        // The broadcast goes out whether or not the error was queued for listeners.
        for (ComponentName receiver : receivers) {
            Intent errorIntent = new Intent("com.dranetec.sdk.TRACKING_ERROR");
            errorIntent.setComponent(receiver);
            errorIntent.putExtra("code", error.code);
            errorIntent.putExtra("message", error.message);
            context.sendBroadcast(errorIntent);
        }

        // A queued error reaches a listener that registers meanwhile by its replay alone.
        if (!queued) {
            for (TrackingListener listener : listeners) {
                listener.onError2(error);
            }
        }
    }

    void notifyStarted() {
        // Errors held from before this start are dropped, so a listener added afterwards is not
        // told of them.
        synchronized (pendingErrors) {
            pendingErrors.clear();
        }
        for (TrackingListener listener : listeners) {
            listener.onStarted();
        }
    }

    void notifyStopped() {
        for (TrackingListener listener : listeners) {
            listener.onStopped();
        }
    }

    @Subscribe
    public void onError(TrackingErrorEvent event) {
        // Clears the event if it was posted sticky, so a subscriber registering later does not
        // receive it again.
        EventBus.getDefault().removeStickyEvent(event);
        dispatchError(event.error);
    }

    @Subscribe
    public void onStart(TrackingStartEvent startEvent) {
        notifyStarted();
    }

    @Subscribe
    public void onStop(TrackingStopEvent stopEvent) {
        notifyStopped();
    }

    public interface TrackingListener {

        void onStarted();

        void onError2(ErrorDetails error);

        void onStopped();
    }
}
