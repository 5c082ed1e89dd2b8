// Stand-in for HMS Push's HmsMessageService: a Service that passes delivered messages and new tokens to its subclass.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Delivery is by startService: an Intent extra "message_data" (the payload string) reaches
 * onMessageReceived, an extra "token" reaches onNewToken.
 */
public class HmsMessageService extends Service {
    public static final String EXTRA_MESSAGE_DATA = "message_data";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_MESSAGE_DATA)) {
            onMessageReceived(new RemoteMessage(intent.getStringExtra(EXTRA_MESSAGE_DATA)));
        }
        if (intent != null && intent.hasExtra(EXTRA_TOKEN)) {
            onNewToken(intent.getStringExtra(EXTRA_TOKEN));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
