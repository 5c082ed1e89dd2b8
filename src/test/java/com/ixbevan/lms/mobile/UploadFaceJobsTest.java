package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.google.firebase.messaging.RemoteMessage;
import com.huawei.hms.push.HmsMessageService;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.ApiConfig;
import com.ixbevan.lms.mobile.services.CustomFirebaseMessagingService;
import com.ixbevan.lms.mobile.services.CustomHuaweiMessagingService;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.MyWorker;
import com.ixbevan.lms.mobile.services.QueryService;
import com.ixbevan.lms.mobile.services.RestAPI;
import com.ixbevan.lms.mobile.services.VolleyMultipartRequest;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.CameraActivity;
import com.ixbevan.lms.mobile.ui.general.EnrollFaceActivity;
import com.ixbevan.lms.mobile.ui.general.FaceDetectionActivity;
import com.ixbevan.lms.mobile.ui.general.LoginActivity;
import com.ixbevan.lms.mobile.ui.general.MainActivity;
import com.ixbevan.lms.mobile.ui.general.UploadActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadFaceJobsTest extends AppTest {

    static final String CARD_NO = "6001000000001001";

    @Test
    public void receiptPhotoRotatedAndUploaded() throws Exception {
        signedIn();
        CameraActivity camera = start(CameraActivity.class,
                new Intent().putExtra(app().getString(R.string.pref_add_image), false));
        camera.findViewById(R.id.mTakePhoto).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        File photo = new File(new File(camera.getCacheDir(), "receipts"), "receipt.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(asked.intent, Activity.RESULT_OK, null);

        UploadActivity upload = start(UploadActivity.class, shadowOf(camera).getNextStartedActivity());
        waitUntil("the photo decoded", () -> app().rawBitmap != null && app().imageString != null && !app().imageString.isEmpty());
        int width = app().rawBitmap.getWidth();
        upload.findViewById(R.id.mRotate).performClick();
        assertEquals(width, shown(upload).getHeight());
        upload.findViewById(R.id.mRotate).performClick();
        assertEquals(width, shown(upload).getWidth());
        upload.findViewById(R.id.mShowTips).performClick();
        waitUntil("the tips", () -> upload.getSupportFragmentManager().findFragmentByTag("dialogFragment") != null);

        upload.findViewById(R.id.uploadButton).performClick();
        Dialog amount = ShadowDialog.getLatestDialog();
        amount.findViewById(R.id.confirmButton).performClick();
        assertEquals(upload.getString(R.string.blank_receipt_amount),
                ((EditText) amount.findViewById(R.id.mAmount)).getError().toString());
        ((EditText) amount.findViewById(R.id.mAmount)).setText("25.50");
        amount.findViewById(R.id.confirmButton).performClick();
        waitUntil("the reward popup", () -> ShadowDialog.getLatestDialog().findViewById(R.id.mRewardID) != null);
        TextView salesId = ShadowDialog.getLatestDialog().findViewById(R.id.mRewardID);
        assertTrue(salesId.getText().length() > 0);
        assertTrue(latestDialogText(), latestDialogText().contains("25.50"));
    }

    @Test
    public void faceEnrolmentAskedForImageThenEnrolAndUnenrol() throws Exception {
        signedIn();
        Intent intent = new Intent().putExtra(app().getString(R.string.card_no), CARD_NO);
        EnrollFaceActivity a = start(EnrollFaceActivity.class, intent);
        TextView status = a.findViewById(R.id.mEnrollStatus);
        waitUntil("no face image yet", () -> "Inactive".equals(status.getText().toString()));
        a.findViewById(R.id.mEnrollBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the dialog's answer", () -> true);
        assertEquals(FaceDetectionActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        uploadFace();
        EnrollFaceActivity b = start(EnrollFaceActivity.class, intent);
        TextView statusB = b.findViewById(R.id.mEnrollStatus);
        waitUntil("not enrolled", () -> "Inactive".equals(statusB.getText().toString()));
        b.findViewById(R.id.mEnrollBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("enrolled", () -> "Active".equals(statusB.getText().toString()));
        b.findViewById(R.id.mEnrollBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("unenrolled", () -> "Inactive".equals(statusB.getText().toString()));
    }

    @Test
    public void faceScanExperiment() throws Exception {
        signedIn();
        android.hardware.camera2.CameraCharacteristics cc = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
        org.robolectric.shadows.ShadowCameraCharacteristics sc = shadowOf(cc);
        sc.set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT);
        sc.set(android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION, 270);
        sc.set(android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        sc.set(android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        android.util.Size sz = new android.util.Size(640, 480);
        sc.set(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, org.robolectric.shadows.StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x23, sz).addOutputSize(0x21, sz)
                .addOutputSize(0x22, sz).build());
        shadowOf((android.hardware.camera2.CameraManager) app().getSystemService(Context.CAMERA_SERVICE)).addCamera("1", cc);
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA);
        FaceDetectionActivity a = start(FaceDetectionActivity.class, new Intent());
        a.findViewById(R.id.mConfirm).performClick();
        java.lang.reflect.Field f = FaceDetectionActivity.class.getDeclaredField("cameraProvider");
        f.setAccessible(true);
        waitUntil("camera provider", () -> { try { return f.get(a) != null; } catch (Exception e) { throw new RuntimeException(e); } });
        Object provider = f.get(a);
        System.err.println("PROVIDER " + provider);
        for (int i = 0; i < 50; i++) { waitUntil("x", () -> true); }
        dump(provider, 0, new java.util.IdentityHashMap<>());
    }

    private static void dump(Object o, int depth, java.util.IdentityHashMap<Object, Boolean> seen) throws Exception {
        if (o == null || depth > 4 || seen.put(o, true) != null) return;
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field fl : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(fl.getModifiers())) continue;
                try { fl.setAccessible(true); } catch (Exception e) { continue; }
                Object v = fl.get(o);
                String cls = v == null ? "null" : v.getClass().getName();
                System.err.println("  ".repeat(depth) + c.getSimpleName() + "." + fl.getName() + " = " + cls);
                if (v != null && (cls.startsWith("androidx.camera") || cls.startsWith("java.util"))) dump(v, depth + 1, seen);
            }
        }
    }

    @Test
    public void pushMessageNotifiesSchedulesWorkAndRegistersToken() throws Exception {
        signIn("0123456789");
        View unread = start(MainActivity.class, new Intent()).findViewById(R.id.mNotificationNew);
        waitUntil("the unread bell", () -> unread.getVisibility() == View.VISIBLE);
        unread.performClick();
        assertEquals(View.GONE, unread.getVisibility());
        Robolectric.setupContentProvider(WorkManagerInitializer.class, app().getPackageName() + ".workmanager-init");
        CustomFirebaseMessagingService service = Robolectric.setupService(CustomFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("member@push").addData("title", "Points earned")
                .addData("body", "You earned 25 points.").addData("sound", "enabled").build());
        waitUntil("the bell", () -> unread.getVisibility() == View.VISIBLE);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Points earned", shadowOf(shown.get(0)).getContentTitle().toString());
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());
        WorkInfo work = WorkManager.getInstance(app()).getWorkInfosByTag(MyWorker.class.getName()).get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        // The system runs the job once connected and 60 s on: SystemJobService hands WorkManager the work's id.
        JobInfo job = app().getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(60000, job.getMinLatencyMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        WorkManagerImpl.getInstance(app()).startWork(job.getExtras().getString("EXTRA_WORK_SPEC_ID"));
        waitUntil("the work done", () -> state(work) == WorkInfo.State.SUCCEEDED);

        service.onMessageReceived(new RemoteMessage.Builder("member@push").addData("title", "Redeem_Point")
                .addData("body", "").addData("sound", "").build());
        waitUntil("the posted handler", () -> true);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", app().getFirebaseToken());
    }

    @Test
    public void huaweiPushNotifiesAndStoresToken() {
        signedIn();
        Intent push = new Intent(app(), CustomHuaweiMessagingService.class)
                .putExtra(HmsMessageService.EXTRA_MESSAGE_DATA, "{'title':'Stamp added','body':'You^#ve got a stamp.','sound':''}");
        Robolectric.buildService(CustomHuaweiMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Stamp added", shadowOf(shown).getContentTitle().toString());
        assertEquals("You've got a stamp.", shadowOf(shown).getContentText().toString());

        Intent token = new Intent(app(), CustomHuaweiMessagingService.class).putExtra(HmsMessageService.EXTRA_TOKEN, "hms-token-1");
        Robolectric.buildService(CustomHuaweiMessagingService.class, token).create().startCommand(0, 2);
        assertEquals("hms-token-1", app().getHuaweiToken());
        assertTrue(app().isHuawei());
    }

    private static WorkInfo.State state(WorkInfo work) {
        try {
            return WorkManager.getInstance(app()).getWorkInfoById(work.getId()).get().getState();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void signedIn() {
        signIn("0123456789").setMobileNo("0123456789");
        ApplicationClass.currentCard = new Card(CARD_NO, "Kopi Club", "KC-MEMBER", "KOPI01", "Kopi Corner", "",
                "Active", "Demo Member", "true", "1", "", "0", "true", "False", "True");
    }

    /** Sends three face images as FaceDetectionActivity does at its last step. */
    private void uploadFace() throws Exception {
        UserProfile p = app().getUserProfile();
        Map<String, String> params = new HashMap<>();
        params.put("emailMobileSocialID", p.getEmailMobileSocialId());
        params.put("userPsw", p.getPassword());
        params.put("guid", p.getGUID());
        params.put("imageData", "");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Map<String, VolleyMultipartRequest.DataPart> files = new HashMap<>();
        for (String[] f : new String[][] {{"file", "front"}, {"fileLeft", "left"}, {"fileRight", "right"}}) {
            files.put(f[0], new VolleyMultipartRequest.DataPart(f[1] + "_face.jpg", png.toByteArray()));
        }
        String[] code = {null};
        RestAPI.getInstance(app()).MultipartRequest(null, ApiConfig.MEMBER_IMAGE_UPDATE.getFinalUrl(null),
                ApiConfig.MEMBER_IMAGE_UPDATE, params, files, ok -> code[0] = ok.optString("responseCode"), e -> code[0] = "error");
        waitUntil("the face images stored", () -> code[0] != null);
        assertEquals("00", code[0]);
    }

    private static Bitmap shown(UploadActivity upload) {
        return ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.mImage)).getDrawable()).getBitmap();
    }
}
