/*
 * Builds and posts the SDK's app notification. showNotification checks that the process is not an
 * instant app and that the user allows notifications, then asks buildNotification for the
 * Notification and posts it under the caller's id. buildNotification registers the notification
 * channel on Android O and later and fills in defaults for any missing launch intent, title, text
 * or icons. It returns an empty Notification if anything goes wrong. The private helpers resolve
 * those defaults from the host app's package info, its label and string resources.
 */
package com.dranetec.sdk.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dranetec.sdk.ResourceIds.StringIds;
import com.dranetec.sdk.TrackingFacade;
import com.dranetec.sdk.logging.Logger;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    public static void showNotification(Context context,
                                        int smallIconId,
                                        int largeIconId,
                                        String notificationTitle,
                                        String notificationText,
                                        int notificationId,
                                        PendingIntent intent) {
        // A SecurityException from any step is printed and swallowed, so callers never see it.
        try {
            // Nothing is posted for instant apps or for users who turned notifications off, and
            // nothing is logged.
            if (!com.google.android.gms.common.wrappers.InstantApps.isInstantApp(context)) {
                if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        Notification notification = NotificationHelper.buildNotification(context,
                                smallIconId,
                                largeIconId,
                                notificationTitle,
                                notificationText,
                                intent);
                        // Posting again with the same notificationId replaces the earlier
                        // notification instead of adding another.
                        notificationManager.notify(notificationId, notification);
                    } else {
                        Log.w(TrackingFacade.class.getSimpleName(),
                                "Cannot update notification: No reference to notification manger is available");
                    }
                }
            }
        } catch (SecurityException err) {
            err.printStackTrace();
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public static Notification buildNotification(Context context,
                                                 int smallIconId,
                                                 int largeIconId,
                                                 String notificationTitle,
                                                 String notificationText,
                                                 PendingIntent intent) {
        // Fallback result: an empty Notification is returned when any step below throws.
        Notification notification = new Notification();
        if (intent == null) {
            // The default tap action opens the host app's launcher activity; the intent may still
            // be null if the app has none.
            intent = createLaunchIntent(context);
        }
        try {
            // Set up notification Channel for Android O and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Low importance and no vibration or lights keep the notification quiet; the
                // channel id must match the one passed to the builder below.
                NotificationChannel channel = new NotificationChannel(
                        context.getString(StringIds.ht_service_notification_channel_id),
                        context.getString(StringIds.ht_service_notification_channel_name),
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.enableVibration(false);
                channel.enableLights(false);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(StringIds.ht_service_notification_channel_id));

            String title = getNotificationTitle(context, notificationTitle);
            String text = getNotificationText(context, notificationText);
            String group = context.getString(StringIds.ht_service_notification_group_key);
            Bitmap largeIcon = getAppIconBitmap(context, largeIconId);
            // Passing -1 for either icon id selects the host app's own icon.
            int smallIcon = getIconResourceId(context, smallIconId);
            // BigTextStyle lets long text expand beyond one line.
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(text);
            // Ongoing and auto-cancel are both set, with maximum priority for devices before O,
            // where no channel exists to set importance.
            builder
                    .setStyle(style)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(smallIcon)
                    .setGroup(group)
                    .setAutoCancel(true)
                    .setLargeIcon(largeIcon)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setOngoing(true)
                    .setContentIntent(intent);
            // Fixed ARGB accent color for the notification.
            builder.setColor(0xFF123456);
            notification = builder.build();
        } catch (Exception err) {
            Logger.error(TAG, "Exception occurred while getForegroundNotification: "
                    + err.getMessage());
            err.printStackTrace();
        }
        return notification;
    }

    private static PendingIntent createLaunchIntent(Context context) {
        // Fixed request code; with FLAG_UPDATE_CURRENT a later call reuses the same PendingIntent
        // and refreshes its extras.
        final int REQUEST_CODE = 101010;
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            Log.w(TAG, "Cannot create launch intent for package " + context.getPackageName());
            return null;
        }
        // SINGLE_TOP brings back an existing top activity instead of starting a second copy, and
        // the extra lets that activity tell it was opened from this notification.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.dranetec.service_notification.intent_type", "com.dranetec.intent_type.notification");
        return PendingIntent.getActivity(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Bitmap getAppIconBitmap(Context context, int largeIconId) throws PackageManager.NameNotFoundException {
        Drawable icon;
        // -1 means use the application icon from the package manager; otherwise the given drawable
        // resource is loaded.
        if (largeIconId == -1) {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            icon = context.getPackageManager().getApplicationIcon(app);
        } else {
            icon = ContextCompat.getDrawable(context, largeIconId);
        }
        Bitmap bitmap = drawableToBitmap(icon);
        // Scaled to a fixed 128 by 128 pixels without filtering, whatever the source size.
        bitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, false);
        return bitmap;
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {

        // A BitmapDrawable that has a bitmap is returned directly, without a copy.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size, such as plain colors, are drawn into a 1x1 bitmap;
        // otherwise the bitmap matches the intrinsic size, so a 48 by 72 drawable gives a 48x72
        // bitmap.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() , drawable
                    .getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set to the canvas size before draw, or the drawable paints into its
        // previous bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private static int getIconResourceId(Context context, int smallIconId) throws PackageManager.NameNotFoundException {
        if (smallIconId == -1) {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // app.icon is the resource id of the application icon declared in the manifest.
            return app.icon;
        } else {
            return smallIconId;
        }
    }

    private static String getNotificationTitle(Context context, String notificationTitle) throws PackageManager.NameNotFoundException {
        String title;
        // A null or empty title falls back to a formatted string resource filled with the app's
        // label.
        if (notificationTitle == null || notificationTitle.isEmpty()) {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String appName = (String) context.getPackageManager().getApplicationLabel(app);
            title = context.getString(StringIds.ht_service_notification_title, appName);
        } else {
            title = notificationTitle;
        }
        return title;
    }

    private static String getNotificationText(Context context, String notificationText) {
        // Null or empty text falls back to the default text resource.
        return notificationText == null || notificationText.isEmpty()
                ? context.getString(StringIds.ht_service_notification_text)
                : notificationText;
    }
}
