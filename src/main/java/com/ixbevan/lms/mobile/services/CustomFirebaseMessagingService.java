/*
 * Handles Firebase Cloud Messaging for the app. For each message it logs the payload, schedules a
 * delayed network-bound WorkManager job when data is present, and builds a notification from the
 * data map alone. Tapping the notification opens LoginActivity marked as launched from a push. The
 * titles "Redeem_Point" and "Redeem_Voucher" post no notification and instead close the matching
 * QR dialog on the main thread, while any other title tells HomeFragment that a notification
 * arrived. On a new token it stores the token in ApplicationClass and registers it with the
 * server, but only when the user is logged in and no Huawei token is stored.
 */
package com.ixbevan.lms.mobile.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.HomeFragment;
import com.ixbevan.lms.mobile.ui.general.LoginActivity;
import com.ixbevan.lms.mobile.ui.general.RedeemPointFragment;
import com.ixbevan.lms.mobile.ui.general.VoucherDetailsActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FMS";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The null check guards the logging only; the size check further down calls getData()
        // again without it.
        if (remoteMessage.getData() != null && !remoteMessage.getData().isEmpty()) {
            Log.e("FCM_DEBUG", "DATA PAYLOAD: " + remoteMessage.getData().toString());
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                Log.e("FCM_DEBUG", "KEY: " + entry.getKey() + " VALUE: " + entry.getValue());
            }
        } else {
            Log.e("FCM_DEBUG", "DATA PAYLOAD: EMPTY");
        }

        if (remoteMessage.getNotification() != null) {
            Log.e("FCM_DEBUG", "NOTIFICATION TITLE: " + remoteMessage.getNotification().getTitle());
            Log.e("FCM_DEBUG", "NOTIFICATION BODY: " + remoteMessage.getNotification().getBody());
        } else {
            Log.e("FCM_DEBUG", "NOTIFICATION PAYLOAD: NULL");
        }

        // Optional: metadata
        Log.e("FCM_DEBUG", "FROM: " + remoteMessage.getFrom());
        Log.e("FCM_DEBUG", "MESSAGE ID: " + remoteMessage.getMessageId());

        // The job is scheduled before the notification is built, so it is queued even when
        // notification building later throws.
        if (remoteMessage.getData().size() > 0) {
            scheduleJob();
        }

        // The notification object is passed on, but sendNotification reads title, body and sound
        // only from the data map.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();

        // Exceptions from building the notification are logged, so a message without the
        // expected data keys shows nothing and does not end the service.
        try {
            sendNotification(notification, data);
        } catch (Exception e) {
            Log.e(TAG, "Failed to build notification", e);
        }

    }

    /**
     * The current time in milliseconds is both the job's input value and its unique work name.
     * With KEEP, a second message in the same millisecond finds that name already queued and its
     * request is dropped.
     */
    private void scheduleJob() {
        String sessionId = String.valueOf(System.currentTimeMillis());
        Data data = new Data.Builder()
                .putString("bulksmswebapi", sessionId)
                // add more Data using other putXYZ() methods as required
                .build();

        // Create a Constraints object
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED) // Network Constraint
                .build();

        // Create a WorkRequest (OneTimeWorkRequest or PeriodicWorkRequest)
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(MyWorker.class)
                .setInputData(data)
                .setInitialDelay(60, TimeUnit.SECONDS) // Delay the execution by 60 seconds
                .setConstraints(constraints)
                .build();

        // Enqueue the WorkRequest using WorkManager
        WorkManager.getInstance().enqueueUniqueWork(sessionId, ExistingWorkPolicy.KEEP, workRequest);
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        // Keys come from string resources. A missing key yields null, and a null title later
        // throws in the equals check.
        String title = data.get(getString(R.string.data_title));
        String body = data.get(getString(R.string.data_body));
        String sound = data.get(getString(R.string.data_sound));

        String click_action = data.get(getString(R.string.data_click_action));

        Log.d("test_notifcation", "title: " + title);
        Log.d("test_notifcation", "body: " + body);
        Log.d("test_notifcation", "sound: " + sound);
        Log.d("test_notifcation_DATA", data.toString());

        Uri uri = null;

        // A missing sound key leaves the notification without sound. The default sound plays
        // only when the value matches value_enabled, ignoring case.
        if (sound != null && sound.equalsIgnoreCase(getString(R.string.value_enabled))) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // Casting the time to int truncates it, but it still gives a distinct request code per
        // notification, so FLAG_UPDATE_CURRENT does not make a new notification reuse an earlier
        // PendingIntent.
        int requestID = (int) System.currentTimeMillis();

        Intent intent = new Intent(this, LoginActivity.class);

        // Clearing the task makes LoginActivity the new root, so any existing back stack is
        // discarded when the notification is tapped.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(getString(R.string.pref_triggered_from_firebase), true);

        PendingIntent pendingIntent = null;
        // Android 12 and later require an explicit mutability flag on PendingIntent, so the
        // immutable flag is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        //Build the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the app name. Creating a channel with an existing id reuses that
            // channel, so calling this for every message is harmless.
            String NOTIFICATION_CHANNEL_ID = getString(R.string.app_name);

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(getString(R.string.app_name));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationManager.createNotificationChannel(notificationChannel);

            notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        // Captured by the main-thread lambda below.
        final String finalTitle = title;

        notificationBuilder
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(uri)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setLargeIcon(bitmap)
                .setSmallIcon(R.mipmap.ic_launcher)
        ;

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // The accent color comes from the colorHCRed resource.
        int color = getResources().getColor(R.color.colorHCRed);
        notificationBuilder.setColor(color);
        //Show the notification

        if ((!finalTitle.equals("Redeem_Point")) && !(finalTitle.equals("Redeem_Voucher")))
            notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());

        // onMessageReceived runs off the main thread, so the UI calls are posted to the main
        // looper. They run after this method returns.
        new Handler(Looper.getMainLooper()).post(() -> {

            if (finalTitle.equals("Redeem_Point")) {
                RedeemPointFragment.closePointQRDialog();
            } else if (finalTitle.equals("Redeem_Voucher")) {
                VoucherDetailsActivity.closeVoucherQRDialog();
            } else {
                HomeFragment.manageNotification(true);
            }
        });
    }

    @Override
    public void onNewToken(String token) {
        // Null or empty tokens are ignored.
        if (!TextUtils.isEmpty(token)) {
            sendRegistrationToServer(token);
        }
    }

    private void sendRegistrationToServer(String token) {
        // Both conditions must hold. Otherwise the Firebase token is neither stored nor sent, and
        // a stored Huawei token takes precedence.
        if ((((ApplicationClass) getApplicationContext()).getLoginStatus()) &&
                ((((ApplicationClass) getApplicationContext()).getHuaweiToken()).length() == 0)) {

            ((ApplicationClass) getApplicationContext()).setFirebaseToken(token);
            reqMobileIdRegister(token);
        }
    }

    private void reqMobileIdRegister(String mobileId) {
        Bundle dataBundle = null;
        UserProfile userProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();
        String IMEI = ((ApplicationClass) getApplicationContext()).getImei();
        // The fields are joined with "|" in the order id, password, token, platform and device id,
        // for example "a@b|pw|tok|android|123".
        String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + mobileId + "|" + "android" + "|" + IMEI;
        dataBundle = new Bundle();
        dataBundle.putString("EnData", enData);

        int cmd = 2;
        dataBundle.putInt("command", cmd);

        // Command 2 is passed both to the CallWebServices constructor and in the bundle. The final
        // false argument is passed as given.
        new CallWebServices(2, getApplicationContext(), false).execute(dataBundle);
    }

    /**
     * Returns the empty string if the package lookup throws.
     */
    public String getVersion() {
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }
}
