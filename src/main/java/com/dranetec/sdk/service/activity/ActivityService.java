/*
 * Tracks the user's physical activity through two feeds from the Play services
 * activity-recognition client: transition updates for six activity types, and periodic recognition
 * updates. Each feed reaches a broadcast receiver that reposts its result on the EventBus. This
 * service turns each result into an Event through EventFactory and attaches step data from
 * StepsDataProvider. It enqueues the event on the EventPipeline only when SdkStorage reports a
 * different activity from the stored one. start() must run before the handlers can work, since it
 * creates the factory and step tracker and registers with the bus; stop() removes both feeds and
 * unregisters.
 */
package com.dranetec.sdk.service.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.ActivityData;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.models.EventData;
import com.dranetec.sdk.models.EventFactory;
import com.dranetec.sdk.models.StepsData;
import com.dranetec.sdk.service.TrackingService;
import com.dranetec.sdk.service.events.EventPipeline;
import com.dranetec.sdk.service.events2.StepsDataProvider;
import com.dranetec.sdk.settings.ServerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ActivityService implements TrackingService {

    private final static String logTag = "ActivityService";
    private final SdkStorage sdkStorage;
    /**
     * The six DetectedActivity types for which buildTransitionRequest asks for both enter and exit
     * transitions.
     */
    private static final List<Integer> activityTypes = Arrays.asList(DetectedActivity.IN_VEHICLE,
            DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT, DetectedActivity.RUNNING,
            DetectedActivity.STILL, DetectedActivity.WALKING);
    private final Context context;
    private final ServerConfig config;
    private final EventPipeline eventPipeline;
    /**
     * Guards start() against running twice; stop() clears it so the service can be started again.
     */
    private Boolean started;
    /**
     * Null until start() runs; both bus handlers call it to build events.
     */
    private EventFactory eventFactory;
    private StepsDataProvider stepsTracker;

    /**
     * Request code 0 with the same receiver class yields a matching PendingIntent each time, which
     * lets stop() rebuild it to remove updates registered earlier.
     */
    private static PendingIntent createPendingIntent(Class<? extends BroadcastReceiver> cls, Context context) {
        Intent intent = new Intent(context, cls);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    public ActivityService(Context context, ServerConfig config, EventPipeline eventPipeline, SdkStorage sdkStorage) {

        this.config = config;
        this.context = context;
        this.sdkStorage = sdkStorage;
        this.eventPipeline = eventPipeline;
        started = false;
    }

    @Override
    public void start() {
        if (started) {
            return;
        }

        // minimal activity recognition confidence
        eventFactory = new EventFactory().setConfidenceThreshold(70);
        // Registering before the update requests lets this service receive results that the
        // receivers post once updates begin.
        EventBus.getDefault().register(this);
        ActivityTransitionRequest request = buildTransitionRequest();
        PendingIntent pendingIntent = createPendingIntent(TransitionBroadcastReceiver.class, context);
        Logger.info(logTag, "Setting Task to request Activity Transition Updates: ");

        // The request is asynchronous; its outcome is only logged by the listeners below, and
        // start() marks the service started either way.
        Task<Void> task = ActivityRecognition.getClient(context).requestActivityTransitionUpdates(
                request, pendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logger.info(logTag, "Request Activity Transition Updates: Successfully");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Logger.error(logTag, "Request Activity Transition Updates: Failure " + e.getMessage());
            }
        });

        stepsTracker = new StepsDataProvider(context);
        Logger.info(logTag, "started activity service");
        started = true;
        // onActivityRecognitionResult removes these periodic updates once a result produces an
        // event; calling requestActivityRecognition again re-registers them.
        requestActivityRecognition();
    }

    @Override
    public void stop() {
        Logger.info(logTag, "stopping activity service");
        started = false;
        ActivityRecognition.getClient(context).removeActivityTransitionUpdates(
                createPendingIntent(TransitionBroadcastReceiver.class, context));
        ActivityRecognition.getClient(context)
                .removeActivityUpdates(createPendingIntent(ActivityRecognitionBroadcastReceiver.class, context));

        EventBus.getDefault().unregister(this);
        if (stepsTracker != null) {
            stepsTracker.unregister();
        }
    }

    /**
     * Attaches step data when a tracker exists, then lets EventFactory decide whether the result
     * becomes an event; a null event returns early and leaves periodic updates running.
     */
    @Subscribe
    public void onActivityRecognitionResult(ActivityRecognitionEvent recognition) {
        StepsData stepsInfo = null;
        if (stepsTracker != null) {
            // The milliseconds are multiplied by 1,000,000 here, while the transition path passes
            // its nanoseconds unscaled.
            stepsInfo = stepsTracker.getStepsData(recognition.result.getElapsedRealtimeMillis() * 1000 * 1000);
        }
        Event event = eventFactory.getActivityEvent(recognition.result, stepsInfo);
        if (event == null) {
            Logger.info(logTag, "Ignoring recognized L0 activity " + recognition.result.toString());
            return;
        }

        // Periodic recognition is switched off here even when the activity then proves unchanged
        // and nothing is enqueued.
        ActivityRecognition.getClient(context)
                .removeActivityUpdates(createPendingIntent(ActivityRecognitionBroadcastReceiver.class, context));

        String currentActivity = extractActivity(event.data);
        // false from setLastActivity means the activity matches the stored one, so no event is
        // sent.
        if (!sdkStorage.setLastActivity(currentActivity)) {
            Logger.debug(logTag, "Ignoring event for same activity " + currentActivity);
            return;
        }

        eventPipeline.enqueue(Collections.singletonList(event));
    }

    /**
     * Passes the event's nanosecond elapsed time to the step tracker; on a changed activity it
     * resets the step baseline before enqueuing, which the recognition path never does.
     */
    @Subscribe
    public void onActivityTransitionResult(ActivityTransitionMessage transitionEvent) {
        Event event = eventFactory.getActivityEvent(transitionEvent.transitionEvent,
                stepsTracker.getStepsData(transitionEvent.transitionEvent.getElapsedRealTimeNanos()));

        // A null event means EventFactory rejected the transition; it is dropped without touching
        // the stored activity.
        if (event != null) {
            String currentActivity = extractActivity(event.data);
            if (!sdkStorage.setLastActivity(currentActivity)) {
                Logger.debug(logTag, "Ignoring event for same activity " + currentActivity);
                return;
            }

            if (stepsTracker != null) {
                stepsTracker.resetBaseline();
            }
            eventPipeline.enqueue(Collections.singletonList(event));
        }
    }

    /**
     * Returns the activity value for ActivityData payloads and, logged as an error, an empty
     * string for any other payload type.
     */
    private static String extractActivity(EventData data) {

        if (data instanceof ActivityData) {
            return ((ActivityData) data).value;
        } else {
            Logger.error(logTag, "Cannot extract activity from eventData");
            return "";
        }
    }

    /**
     * Asks for recognition results at a 10 * 1000 ms interval, delivered to
     * ActivityRecognitionBroadcastReceiver; outcome is only logged.
     */
    public void requestActivityRecognition() {
        Task<Void> task = ActivityRecognition.getClient(context)
                .requestActivityUpdates(10 * 1000L, createPendingIntent(ActivityRecognitionBroadcastReceiver.class, context));

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logger.verbose(logTag, "Recognized Activity request was sent successfully");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Logger.error(logTag, "Failed to create ActivityRecognition fetch request " + e.getMessage());
            }
        });
    }


    /**
     * Builds an enter and an exit transition per type, so the six types give 12 transitions; if
     * any builder throws, the partial list is discarded and a request with an empty list is
     * returned.
     */
    private ActivityTransitionRequest buildTransitionRequest() {
        List<ActivityTransition> transitions = new ArrayList<>();

        try {
            for (int activityType : activityTypes) {
                transitions.add(new ActivityTransition.Builder()
                        .setActivityType(activityType)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

                transitions.add(new ActivityTransition.Builder()
                        .setActivityType(activityType)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());
            }
        } catch (Exception e) {
            Logger.error(logTag, "Error creating transitions list " + e.toString());
            return new ActivityTransitionRequest(Collections.<ActivityTransition>emptyList());
        }

        return new ActivityTransitionRequest(transitions);
    }
}
