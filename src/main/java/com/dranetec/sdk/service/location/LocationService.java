/*
 * Collects location fixes from the fused provider and turns them into Events for the
 * EventPipeline, tuning the request to the user's current activity. Tracking begins in START for
 * one high-accuracy fix. Every later mode change passes through CRITICAL, which gathers up to five
 * fast fixes in pendingLocations and sends them as one batch before switching to the mode mapped
 * from the activity. A Handler retry ends CRITICAL if those fixes never complete. A Timer task
 * asks for a single GPS fix when the fused provider reports no location. Bus events restart
 * tracking, change the activity or force a one-off fix.
 */
package com.dranetec.sdk.service.location;

import static com.dranetec.sdk.service.location.TrackingMode.CRITICAL;
import static com.dranetec.sdk.service.location.TrackingMode.START;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.dranetec.sdk.ErrorDetails;
import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.events.PushStartEvent;
import com.dranetec.sdk.events.TrackingErrorEvent;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.models.EventFactory;
import com.dranetec.sdk.models.ForceLocationUpdateEvent;
import com.dranetec.sdk.service.TrackingService;
import com.dranetec.sdk.service.health.LocationProviderEvent;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LocationService implements OnSuccessListener, TrackingService {
    private final static String logTag = "LocationService";
    private final Context context;
    private final com.dranetec.sdk.service.events.EventPipeline eventPipeline;
    /**
     * Captured from the constructing thread; fused updates and the single GPS updates are
     * delivered on this looper.
     */
    private final Looper looper = Looper.myLooper();
    private final SdkStorage sdkStorage;
    private final ServerConfig config;
    private boolean started = false;
    private final FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Null until startTracking; onActivityChanged also nulls it so updateTrackingMode treats any
     * mapped mode as a change.
     */
    private TrackingMode trackingMode = null;
    /**
     * Fed to TrackingMode.fromActivity; reread from SdkStorage on each startTracking and replaced
     * by onActivityChanged.
     */
    private String activity = "";
    /**
     * The no-argument constructor binds to the constructing thread's looper, which must exist; it
     * runs retryRunnable.
     */
    private final Handler handler = new Handler();
    private Runnable retryRunnable;
    /**
     * Last fix from a fused result that kept at least one event; handleLocation falls back to it.
     */
    private Location lastLocation = null;
    private Timer timer;
    /**
     * Events not yet enqueued, filled by the fused callback and the Timer's GPS listener.
     */
    private List<Event> pendingLocations = new Vector<>();
    private EventFactory eventFactory;

    public LocationService(Context context, ServerConfig config, com.dranetec.sdk.service.events.EventPipeline eventPipeline, SdkStorage sdkStorage) {
        this.context = context;
        this.config = config;
        this.sdkStorage = sdkStorage;
        this.eventPipeline = eventPipeline;
        this.eventFactory = new EventFactory();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        // Each kept fix becomes an event in pendingLocations; outside CRITICAL the batch is
        // enqueued at once, in CRITICAL it waits for a full batch.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A mock fix drops only itself; a batch of mock fixes alone changes nothing.
                boolean taken = false;
                for (Location location : locationResult.getLocations()) {
                    Logger.info(logTag, "Processing L0 location event: " + location.toString());
                    boolean isMockLocation = location.isFromMockProvider();
                    if (isMockLocation && sdkStorage.isReady()) {
                        Logger.debug(logTag, "Ignoring location from mock provider");
                        continue;
                    } else {
                        // Real fixes pass null rather than false as the mock flag; mock fixes are
                        // dropped only once sdkStorage.isReady().
                        Event newEvent = eventFactory.getLocationEventFromLocation(location,
                                isMockLocation ? true : null);

                        pendingLocations.add(newEvent);
                        taken = true;
                    }
                }
                if (!taken) {
                    return;
                }
                lastLocation = locationResult.getLastLocation();
                Logger.debug(logTag, trackingMode.name + " | " + locationResult.getLastLocation().getLatitude() + " - " + locationResult.getLastLocation().getLongitude() + " - " + locationResult.getLastLocation().getBearing() + " | " + activity + " | " + pendingLocations.size());

                // CRITICAL.maxUpdates is 5: with three events pending, a result adding two reaches
                // five, so sendNow is true, the five go out together and the mode is recomputed.
                boolean sendNow = trackingMode == CRITICAL && pendingLocations.size() >= CRITICAL.maxUpdates;
                if (trackingMode != CRITICAL || sendNow) {
                    eventPipeline.enqueue(new ArrayList<>(pendingLocations));
                    pendingLocations.clear();
                }
                // START requests one fix, so its first kept result always moves on; fromActivity
                // never returns START, so updateTrackingMode then enters CRITICAL.
                if (trackingMode == START || sendNow) {
                    updateTrackingMode();
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {

            }
        };

        // Fires CRITICAL.expirationMillis (50,000 ms) after CRITICAL begins; if five fixes never
        // arrived, it sends what was gathered and moves to the activity's mode.
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                if (trackingMode == CRITICAL) {
                    flushPendingLocations();
                    updateTrackingMode();
                }
            }
        };
    }

    @Override
    public void start() {
        if (started) {
            return;
        }

        Logger.debug(logTag, "starting location service");
        // Still registered after a failed start, which a later start() then tries again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Without location access it posts a sticky TrackingErrorEvent, picking the error code by
        // whether location permission is held, and stays unstarted.
        if (!StaticUtilsAdapter.instance.isLocationAvailable(context)) {
            Logger.error(logTag, "location permissions are not available");
            if (StaticUtilsAdapter.instance.hasLocationPermission(context)) {
                EventBus.getDefault().postSticky(new TrackingErrorEvent(new ErrorDetails(4)));
            } else {
                EventBus.getDefault().postSticky(new TrackingErrorEvent(new ErrorDetails(3)));
            }
            return;
        }

        startTracking();

        started = true;
        Logger.debug(logTag, "started location service");
    }

    @Override
    public void stop() {
        Logger.debug(logTag, "stopping location service");
        started = false;
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        handler.removeCallbacks(retryRunnable);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        flushPendingLocations();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Fastest interval is half the interval, and -1 for maxUpdates or expirationMillis leaves that
     * limit unset. Requesting again with the same callback replaces the earlier request, so each
     * call switches the active mode.
     */
    private void applyTrackingMode(TrackingMode mode) {
        LocationRequest request = LocationRequest.create();

        request.setPriority(mode.priority);

        request.setFastestInterval(mode.intervalMillis / 2);

        request.setInterval(mode.intervalMillis);

        request.setSmallestDisplacement(mode.smallestDisplacement);

        if (mode.maxUpdates != -1) {
            request.setNumUpdates(mode.maxUpdates);
        }

        if (mode.expirationMillis != -1) {
            request.setExpirationDuration(mode.expirationMillis);
        }

        try {
            fusedLocationClient.requestLocationUpdates(request, locationCallback, looper);
        } catch (SecurityException e) {
            // trackingMode already holds the new mode even though no request was made.
            Logger.error(logTag, "Security exception occurred while requesting location updates " +
                    e.getLocalizedMessage());
        }

    }

    /**
     * Resets to START: pending events are dropped unsent, the Timer is restarted and the activity
     * is reread from SdkStorage.
     */
    private void startTracking() {
        Logger.debug(logTag, "run-TrackingMode: START");
        if (!pendingLocations.isEmpty())
            pendingLocations.clear();

        // Cancelling first keeps a single PeriodicLocationTask running.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        // First run after 50,000 - 5000 = 45,000 ms, then every update interval minus 5 s, e.g.
        // 60,000 ms gives 55,000 ms; Timer rejects a non-positive period, so the interval must
        // exceed 5000 ms.
        timer.schedule(new PeriodicLocationTask(),
                CRITICAL.expirationMillis - 5000,
                config.getLocationUpdateInterval() - 5000);
        activity = sdkStorage.getLastActivity();
        trackingMode = START;
        applyTrackingMode(trackingMode);
    }

    /**
     * Removing the retry first keeps a single 50 s timer armed; leftover events go out before the
     * five-fix batch starts.
     */
    private void enterCriticalMode() {
        Logger.debug(logTag, "run-TrackingMode: CRITICAL");
        handler.removeCallbacks(retryRunnable);

        flushPendingLocations();

        trackingMode = CRITICAL;
        applyTrackingMode(trackingMode);

        handler.postDelayed(retryRunnable, CRITICAL.expirationMillis);
    }

    /**
     * If the mapped mode differs and tracking is not in CRITICAL, CRITICAL is entered and the
     * mapped mode waits for the callback or retry. Leaving CRITICAL cancels the retry and flushes
     * the batch. An unchanged mode is reapplied, renewing the request.
     */
    private void updateTrackingMode() {
        TrackingMode mode = TrackingMode.fromActivity(activity);
        if (mode != trackingMode) {
            if (trackingMode != CRITICAL) {
                enterCriticalMode();
                return;
            }
            handler.removeCallbacks(retryRunnable);
            flushPendingLocations();
        }

        Logger.debug(logTag, "run-TrackingMode: " + mode.name);

        trackingMode = mode;
        applyTrackingMode(trackingMode);
    }

    /**
     * A copy is enqueued so clearing the batch afterwards does not affect the list handed to the
     * pipeline.
     */
    private void flushPendingLocations() {
        if (!pendingLocations.isEmpty()) {
            eventPipeline.enqueue(new ArrayList<>(pendingLocations));
            pendingLocations.clear();
        }
    }

    @Subscribe
    public void onLocationSettingsChangeEvent(LocationProviderEvent locationSettingsChangeEvent) {
        // A disabled provider clears started and sends pending events; the enabled event restarts
        // tracking from START.
        if (locationSettingsChangeEvent.eventType.equals("LOCATION_PROVIDER_DISABLED")) {
            started = false;

            flushPendingLocations();
        } else if (locationSettingsChangeEvent.eventType.equals("LOCATION_PRODIVER_ENABLED")) {
            started = true;
            startTracking();
        }
    }

    /**
     * Only a real change acts. In START the new activity is just stored and START's own fix leads
     * on; in any other mode tracking goes through CRITICAL toward the new mode.
     */
    @Subscribe
    public void onActivityChanged(SdkStorage.LastActivityChangedEvent event) {
        if (!this.activity.equals(event.activity)) {
            Logger.debug(logTag, "change activity: " + event.activity);
            this.activity = event.activity;
            if (this.trackingMode != START) {
                this.trackingMode = null;
                updateTrackingMode();
            }
        }
    }

    /**
     * Restarts from START whatever started was, which drops pending events and reschedules the
     * Timer.
     */
    @Subscribe
    public void onPushStartEvent(PushStartEvent event) {
        this.started = true;
        startTracking();
    }

    /**
     * The last known location arrives in onSuccess and goes through handleLocation; a
     * SecurityException is only logged.
     */
    @Subscribe
    public void onForceLocationUpdate(ForceLocationUpdateEvent event) {
        if (fusedLocationClient == null) {
            Logger.warn(logTag, "Cannot fetch last location due to fused location provider been null");
            return;
        }

        try {
            Task<Location> task = fusedLocationClient.getLastLocation();
            task.addOnSuccessListener(this);
        } catch (SecurityException e) {
            Logger.error(logTag, "Exception occurred while polling last location: " + e.getMessage());
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onSuccess(Object location) {
        handleLocation((Location) location);
    }

    /**
     * Falls back in order: the given location, the GPS provider's last known fix, then
     * lastLocation; with none, nothing is sent. The chosen fix is enqueued at once as a single
     * event, bypassing pendingLocations and the tracking mode.
     */
    @SuppressLint("MissingPermission")
    public void handleLocation(Location location) {
        if (location == null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location == null) {
            location = lastLocation;
        }
        if (location != null) {
            boolean isMockLocation = location.isFromMockProvider();
            if (isMockLocation && sdkStorage.isReady()) {
                Logger.debug(logTag, "Ignoring location from mock provider");
                return;
            }
            eventPipeline.enqueue(Collections.singletonList(
                    eventFactory.getLocationEventFromLocation(location, isMockLocation ? true : null)
            ));
        }
    }

    /**
     * Runs on the Timer thread; when the completed availability result fails its
     * isLocationAvailable() test and location is available, asks for one GPS fix delivered on the
     * service looper.
     */
    private class PeriodicLocationTask extends TimerTask {

        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            Task<LocationAvailability> availabilityTask = fusedLocationClient.getLocationAvailability();
            availabilityTask.addOnCompleteListener(new OnCompleteListener<LocationAvailability>() {
                @Override
                public void onComplete(Task<LocationAvailability> task) {
                    if (task.getResult() != null && !task.getResult().isLocationAvailable() &&
                            StaticUtilsAdapter.instance.isLocationAvailable(context)
                            ) {
                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                        LocationListener locListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                // The existing batch is sent first; this fix's event then waits in
                                // pendingLocations until the next flush or CRITICAL batch.
                                flushPendingLocations();

                                boolean isMockLocation = location.isFromMockProvider();
                                if (isMockLocation && sdkStorage.isReady()) {
                                    Logger.debug(logTag, "Ignoring location from mock provider");
                                    return;
                                }
                                Event newEvent = eventFactory.getLocationEventFromLocation(location,
                                        isMockLocation ? true : null);

                                pendingLocations.add(newEvent);
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {

                            }

                            @Override
                            public void onProviderEnabled(String provider) {

                            }

                            @Override
                            public void onProviderDisabled(String provider) {

                            }
                        };
                        // Each run creates a new listener, and requestSingleUpdate delivers at
                        // most one fix to it on the service looper.
                        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locListener, looper);
                    }
                }
            });
        }
    }
}
