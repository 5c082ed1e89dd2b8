package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerInitializer;

import com.google.firebase.messaging.RemoteMessage;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.ApiConfig;
import com.ixbevan.lms.mobile.services.CustomFirebaseMessagingService;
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
    public void pushMessageNotifiesSchedulesWorkAndRegistersToken() throws Exception {
        signedIn();
        Robolectric.setupContentProvider(WorkManagerInitializer.class, app().getPackageName() + ".workmanager-init");
        CustomFirebaseMessagingService service = Robolectric.setupService(CustomFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("member@push").addData("title", "Points earned")
                .addData("body", "You earned 25 points.").addData("sound", "enabled").build());
        waitUntil("the posted handler", () -> true);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Points earned", shadowOf(shown.get(0)).getContentTitle().toString());
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());
        List<WorkInfo> work = WorkManager.getInstance(app()).getWorkInfosByTag(MyWorker.class.getName()).get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        service.onMessageReceived(new RemoteMessage.Builder("member@push").addData("title", "Redeem_Point")
                .addData("body", "").addData("sound", "").build());
        waitUntil("the posted handler", () -> true);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", app().getFirebaseToken());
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
