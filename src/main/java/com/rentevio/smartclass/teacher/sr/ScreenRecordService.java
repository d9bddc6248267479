/*
 * Runs screen capture as a foreground service. onCreate posts an ongoing notification, then
 * creates a ScreenRecordManager and shows it. A "setup_media_projection" command carrying the
 * consent result code and intent turns that grant into a MediaProjection and hands it to the
 * manager. Any other command, or a grant that yields no projection, stops the service. onDestroy
 * removes the notification, then hides and drops the manager.
 */
package com.rentevio.smartclass.teacher.sr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import com.rentevio.njodin.teacher.R;

public class ScreenRecordService extends Service {

    /**
     * Computed once when the class loads, so every startForeground call in the process reuses the
     * same id and so updates the same notification.
     */
    private static final int notificationId = (int) System.nanoTime();
    private ScreenRecordManager recordManager;

    /**
     * The ongoing notification that a service capturing the screen shows in the foreground.
     */
    public static Notification buildNotification(Service service, int textResId) {
        ApplicationInfo info = service.getApplicationInfo();
        CharSequence contentText = service.getString(textResId);
        Notification.Builder builder = new Notification.Builder(service.getApplicationContext())
                .setSmallIcon(info.icon)
                .setContentTitle(info.loadLabel(service.getPackageManager()))
                .setContentText(contentText)
                .setTicker(contentText)
                .setWhen(System.currentTimeMillis());
        // From Android O a notification must belong to a channel; the package name is the channel
        // id, so each call recreates the same single channel rather than adding new ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(info.packageName,
                    info.loadLabel(service.getPackageManager()),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(false);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            // If the notification manager is unavailable, no channel id is set and the
            // notification is built without one.
            if (manager != null) {
                manager.createNotificationChannel(channel);
                builder.setChannelId(channel.getId());
            }
        }
        Notification n = builder.build();
        // Assigning the flags replaces any the builder set, leaving only ongoing and no-clear, so
        // the user cannot swipe the notification away.
        n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        return n;
    }

    private void startRecording() {
        // The null check stops repeated calls from creating a second manager; stopRecording clears
        // the field, so a later call builds a fresh one.
        if (recordManager == null) {
            recordManager = new ScreenRecordManager(this);
            recordManager.show();
        }
    }

    private void stopRecording() {
        if (recordManager != null) {
            recordManager.hide();
            recordManager = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification is posted in onCreate, before any start command is handled, so the
        // service is already in the foreground when the projection arrives.
        startForeground(notificationId, buildNotification(this, R.string.screen_record));
        startRecording();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        stopRecording();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean ok;
        String cmd = intent.getStringExtra("cmd");
        // The command is handled only from Lollipop, where MediaProjectionManager exists; on older
        // versions every command stops the service.
        if ("setup_media_projection".equals(cmd) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            if (manager != null) {
                // A missing result code defaults to 0, which does not yield a projection.
                int resultCode = intent.getIntExtra("resultCode", 0);
                Intent data = intent.getParcelableExtra("data");
                MediaProjection mediaProjection = manager.getMediaProjection(resultCode, data);
                if (mediaProjection != null) {
                    // recordManager was created in onCreate, which runs before the first
                    // onStartCommand.
                    recordManager.setProjection(mediaProjection);
                    ok = true;
                } else {
                    ok = false;
                }
            } else {
                ok = false;
            }
        } else {
            ok = false;
        }

        // Each failure path stops the service, which leads to onDestroy tearing down the
        // notification and the manager.
        if (!ok) stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
