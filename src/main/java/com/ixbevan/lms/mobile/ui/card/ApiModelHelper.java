/*
 * Static one-line pass-throughs to Android framework calls: a permission check and request on a
 * ScanQRActivity, NotificationChannel and KeyGenParameterSpec.Builder construction, flag-taking
 * receiver registration on CameraActivity or ScanActivity, and setting a tab view's tooltip. Each
 * returns exactly what the wrapped call returns, and the class holds no state of its own.
 */
package com.ixbevan.lms.mobile.ui.card;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.security.keystore.KeyGenParameterSpec;

import com.ixbevan.lms.mobile.ui.general.CameraActivity;
import com.ixbevan.lms.mobile.ui.general.ScanActivity;
import com.ixbevan.lms.mobile.ui.general.ScanQRActivity;
import com.google.android.material.tabs.TabLayout;

public final class ApiModelHelper {

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the given permission.
     */
    public static int checkPermission(ScanQRActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    /**
     * The user's answer arrives later in the activity's onRequestPermissionsResult, carrying the
     * same requestCode.
     */
    public static void requestPermissions(ScanQRActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Returns the first sticky Intent matching the filter, or null when there is none.
     */
    public static Intent registerReceiver(CameraActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(ScanActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static KeyGenParameterSpec.Builder createKeyGenParameterSpecBuilder(String keystoreAlias, int purposes) {
        return new KeyGenParameterSpec.Builder(keystoreAlias, purposes);
    }

    public static void setTooltipText(TabLayout.TabView view, CharSequence tooltipText) {
        view.setTooltipText(tooltipText);
    }

    /**
     * Empty body, so calling it has no effect.
     */
    public static void noOp() {
    }
}
