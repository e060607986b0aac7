/*
 * Handles incoming Firebase messages. Each one is logged and shown as a notification when it
 * carries a notification payload. It is then announced inside the app through a broadcast with
 * action MESSAGE_RECEIVED, posted through the handler. The notification uses the channel id that
 * BootActivity registers and opens MainActivity when tapped.
 */
package com.braridex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GCMReceiverService extends FirebaseMessagingService {

    private static final String TAG = "GCMReceiverService";
    public static final String INTENT_FILTER = "MESSAGE_RECEIVED";

    /**
     * Constructed with the service on the main thread, so the broadcast runnable is queued on the
     * main looper.
     */
    private Handler mHandler = new Handler();

    /**
     * Called when message is received.
     * @param message Remote message that has been received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "From: " + message.getFrom());

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());
        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
        }
        sendNotification(message);
        // The broadcast goes out for every message, data-only ones included, even though those
        // show no notification.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(INTENT_FILTER);
                sendBroadcast(intent);
            }
        });
    }

    private void sendNotification(RemoteMessage message) {
        // Data-only messages carry no notification payload to show
        if (message.getNotification() == null) {
            return;
        }
        String title = message.getNotification().getTitle();
        String body = message.getNotification().getBody();

        Notification.Builder builder = new Notification.Builder(getApplicationContext(),
                        getString(R.string.default_notification_channel_id));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        // An empty title falls back to the app name, while a null title is passed through as is.
        builder.setContentTitle("".equals(title) ? getString(R.string.app_name) : title);
        builder.setContentText(body);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setColor(getColor(R.color.colorAccent));

        Intent intent = new Intent(this, MainActivity.class);
        // Request code 0 with the same plain intent means all these notifications open
        // MainActivity through one shared PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(1, builder.build());
    }

}
