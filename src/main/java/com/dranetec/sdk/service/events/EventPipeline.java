/*
 * Writes batches of Events through the database helper, then announces on the EventBus that stored
 * events are available. It reads the offline state from SdkStorage at construction and again on
 * each HealthCheckEvent. Once the device has been offline past a fixed grace period, it stops
 * writing. The constructor registers the instance with the bus, so health checks reach it from
 * creation on.
 */
package com.dranetec.sdk.service.events;

import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.service.healthcheck.HealthCheckEvent;
import com.dranetec.sdk.storage.database.SdkDatabaseHelper;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EventPipeline {

    private final static String logTag = "EventPipeline";

    private final SdkDatabaseHelper sink;
    private final StaticUtilsAdapter clock;
    /**
     * Holds sdkStorage.isOffline().
     */
    private boolean offline;
    private final SdkStorage sdkStorage;
    /**
     * Long.MAX_VALUE while online, so the check in sendEvents never drops events; when offline,
     * the time after which writes stop.
     */
    private long offlineDeadline = Long.MAX_VALUE;

    public EventPipeline(SdkDatabaseHelper sink, StaticUtilsAdapter clock, SdkStorage sdkStorage) {
        this.sink = sink;
        this.clock = clock;

        EventBus.getDefault().register(this);
        this.sdkStorage = sdkStorage;
        this.offline = sdkStorage.isOffline();
        if (this.offline) {
            // events are still written for 12 hours after going offline
            this.offlineDeadline = sdkStorage.getOfflineStarted() + 43200000L;
        }
    }


    public void enqueue(List<Event> events) {
        sendEvents(events);
    }

    private void sendEvents(List<Event> events) {
        // Past the deadline the batch is discarded, not kept for later; before it, events are
        // written as usual. An empty list still posts EventsAvailableEvent.
        if (offline && offlineDeadline < clock.currentTimeMillis()) {
            Logger.debug(logTag, "Not writing events due to disconnect");
            return;
        }
        for (Event dbEvent : events) {
            sink.addEvent(dbEvent);
        }

        Logger.info(logTag, "collection pipeline send task succeeded");

        // notify subscribers that stored events are available
        EventBus.getDefault().post(new EventsAvailableEvent());
    }

    @Subscribe
    public void onDeviceConnectivityChanged(HealthCheckEvent connectivityChanged) {
        this.offline = this.sdkStorage.isOffline();
        if (this.offline) {
            offlineDeadline = this.sdkStorage.getOfflineStarted() + 43200000L;
        } else {
            offlineDeadline = Long.MAX_VALUE;
        }
    }
}
