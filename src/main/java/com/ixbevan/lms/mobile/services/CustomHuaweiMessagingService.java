/*
 * Handles Huawei push messages in the same way as the Firebase service. processData parses the
 * payload string into the instance fields title, body and sound, and sendNotification then reads
 * those fields, so parsing must come first for each message. The same title rules decide between
 * posting a notification and closing a QR dialog. On a new token it always stores the Huawei token
 * and flags the device as Huawei. It registers with the server through CallWebServices only when
 * the user is logged in, no Firebase token is stored and the stored final token differs from the
 * new one.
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

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.HomeFragment;
import com.ixbevan.lms.mobile.ui.general.LoginActivity;
import com.ixbevan.lms.mobile.ui.general.RedeemPointFragment;
import com.ixbevan.lms.mobile.ui.general.VoucherDetailsActivity;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import org.json.JSONObject;

public class CustomHuaweiMessagingService extends HmsMessageService {

    private static final String TAG = "HMS Noti";
    /**
     * These fields are shared state between processData and sendNotification and are reset to ""
     * on every message.
     */
    private String title = "";
    private String body = "";
    private String sound = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A null message is ignored, so no notification is shown and no dialog is closed.
        if (remoteMessage == null) {

            return;
        }

        String payloadData = remoteMessage.getData();
        processData(payloadData);

        processWithin10s(remoteMessage);

        sendNotification();
    }

    private void processWithin10s(RemoteMessage message) {
    }

    private void startWorkManagerJob(RemoteMessage remoteMessage) {
    }

    private void sendNotification() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        Uri uri = null;
        // sound is never null here because processData starts it at "".
        if (sound.equalsIgnoreCase(getString(R.string.value_enabled))) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        final int requestID = (int) System.currentTimeMillis();

        Intent intent = new Intent(this, LoginActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(getString(R.string.pref_triggered_from_firebase), true);

        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        //Build the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

        notificationBuilder
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(uri)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setLargeIcon(bitmap)
                .setSmallIcon(R.mipmap.ic_launcher);

        // Replaces the launcher small icon set just above.
        notificationBuilder.setSmallIcon(R.drawable.hc_logo_reversed_500);

        int color = getResources().getColor(R.color.colorPrimary);
        notificationBuilder.setColor(color);

        // Here a missing title is "" rather than null, so a message without a title still posts a
        // notification with an empty title.
        if ((!title.equals("Redeem_Point")) && !(title.equals("Redeem_Voucher")))
            notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());

        final String msgTitle = title;
        new Handler(Looper.getMainLooper()).post(() -> {

            if (msgTitle.equals("Redeem_Point")) {
                RedeemPointFragment.closePointQRDialog();
            } else if (msgTitle.equals("Redeem_Voucher")) {
                VoucherDetailsActivity.closeVoucherQRDialog();
            } else {
                HomeFragment.manageNotification(true);
            }
        });

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("test_notifcation", "HMS token: " + token);
        Log.d("test_notifcation", "test_noti token is generated: " + token);
        if (!TextUtils.isEmpty(token)) {
            sendRegistrationToServer(token);
        }
    }

    private void sendRegistrationToServer(String token) {

        ((ApplicationClass) getApplicationContext()).setHuaweiToken(token);
        ((ApplicationClass) getApplicationContext()).setIsHuawei(true);

        // if logged in, and firebase token is empty
        // check also if the final token differs from the new token
        if (((ApplicationClass) getApplicationContext()).getLoginStatus() && ((((ApplicationClass) getApplicationContext()).getFirebaseToken()).length() == 0)
                && !((((ApplicationClass) getApplicationContext()).getFinalToken()).equalsIgnoreCase(token))) {
            // Registration sends getFinalToken(), not the token just received.
            reqMobileIdRegister();
        }
    }

    private void reqMobileIdRegister() {
        String finalToken = ((ApplicationClass) getApplicationContext()).getFinalToken();
        String mobileType = "";
        // On the path from sendRegistrationToServer the Firebase token is empty, so the type is
        // "Huawei" when a Huawei token is stored and empty otherwise.
        if (((ApplicationClass) getApplicationContext()).getFirebaseToken().length() > 0) {
            mobileType = "android";
        } else if (((ApplicationClass) getApplicationContext()).getHuaweiToken().length() > 0) {
            mobileType = "Huawei";
        }

        // A null final token is sent as an empty field, leaving the pipe-separated layout intact.
        if (finalToken == null)
            finalToken = "";

        UserProfile userProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();
        String IMEI = ((ApplicationClass) getApplicationContext()).getImei();
        String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + finalToken + "|" + mobileType + "|" + IMEI;
        Bundle dataBundle = new Bundle();
        dataBundle.putString("EnData", enData);

        int cmd = 2;
        dataBundle.putInt("command", cmd);

        new CallWebServices(2, getApplicationContext(), false).execute(dataBundle);
    }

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

    private void processData(String payloadData) {
        title = "";
        body = "";
        sound = "";
        String data = payloadData;
        // Single quotes become double quotes first, then "^#" becomes an apostrophe, so
        // {'title':'It^#s'} turns into {"title":"It's"}. Reversing the order would turn the
        // restored apostrophes into double quotes.
        data = data.replace("'", "\"").replace("^#", "'");

        try {
            // getString throws for a missing key, and fields read before that keep their values. A
            // payload with a title but no body keeps the title and leaves body and sound as "".
            JSONObject jsonObject = new JSONObject(data);
            title = jsonObject.getString("title");
            body  = jsonObject.getString("body");
            sound = jsonObject.getString("sound");

            Log.d("test_notifcation", "title: "+title);
            Log.d("test_notifcation", "body: "+body);
            Log.d("test_notifcation", "sound: "+sound);
            Log.d("test_notifcation_DATA", jsonObject.toString() );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
