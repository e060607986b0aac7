/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: firebase-messaging does not
 * resolve from the registry here, and the real one needs Google's servers and a project's
 * credentials. Started with a message Intent the way the push service delivers one, it builds a
 * RemoteMessage from the Intent's extras and hands it to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
