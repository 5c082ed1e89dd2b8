/*
 * Drives four member flows end to end under Robolectric: a receipt photo from capture through
 * rotation and an amount prompt to a reward popup, face enrolment through a head-turn scan fed
 * frame by frame into CameraX's analyzer, and Firebase and Huawei push messages leading to
 * notifications, a delayed WorkManager job and stored tokens. Each test puts a signed-in member in
 * place first, then starts activities and services directly and waits on their results. The scan
 * depends on frontCamera registering a device before CameraX binds, and on reflection to reach the
 * bound ImageAnalysis and its analyzer.
 */
package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.google.firebase.messaging.RemoteMessage;
import com.huawei.hms.push.HmsMessageService;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.services.CustomFirebaseMessagingService;
import com.ixbevan.lms.mobile.services.CustomHuaweiMessagingService;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.MyWorker;
import com.ixbevan.lms.mobile.services.QueryService;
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
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class UploadFaceJobsTest extends AppTest {

    /**
     * One card number serves both the static currentCard set in signedIn and the enrolment intent,
     * so the activity and the card in use agree.
     */
    static final String CARD_NO = "6001000000001001";

    @Test
    public void receiptPhotoRotatedAndUploaded() throws Exception {
        // The member session and currentCard are set first because the test starts CameraActivity
        // directly, without passing through the login screen.
        signedIn();
        CameraActivity camera = start(CameraActivity.class,
                new Intent().putExtra(app().getString(R.string.pref_add_image), false));
        camera.findViewById(R.id.mTakePhoto).performClick();
        // Robolectric records the ACTION_IMAGE_CAPTURE request instead of opening a camera app, so
        // the test plays that app's part: it writes the photo and returns RESULT_OK itself.
        ShadowActivity.IntentForResult asked = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        // The 200 x 100 JPEG is written into cache/receipts before the result is delivered, so the
        // file is already in place when CameraActivity handles RESULT_OK; the result carries no
        // data intent.
        File photo = new File(new File(camera.getCacheDir(), "receipts"), "receipt.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(asked.intent, Activity.RESULT_OK, null);

        // The intent CameraActivity started in response to the result is replayed into
        // UploadActivity, so that activity receives the same extras.
        UploadActivity upload = start(UploadActivity.class, shadowOf(camera).getNextStartedActivity());
        waitUntil("the photo decoded", () -> app().rawBitmap != null && app().imageString != null && !app().imageString.isEmpty());
        int width = app().rawBitmap.getWidth();
        // One rotate click swaps the shown bitmap's sides, so its height now equals the decoded
        // width; a second click swaps them back, so the width matches again.
        upload.findViewById(R.id.mRotate).performClick();
        assertEquals(width, shown(upload).getHeight());
        upload.findViewById(R.id.mRotate).performClick();
        assertEquals(width, shown(upload).getWidth());
        upload.findViewById(R.id.mShowTips).performClick();
        // The tips appear as a fragment tagged dialogFragment, so the wait looks it up by that tag
        // in the support fragment manager.
        waitUntil("the tips", () -> upload.getSupportFragmentManager().findFragmentByTag("dialogFragment") != null);

        upload.findViewById(R.id.uploadButton).performClick();
        // Confirming the amount dialog while mAmount is empty must leave the dialog open with the
        // blank_receipt_amount error on the field, rather than submitting.
        Dialog amount = ShadowDialog.getLatestDialog();
        amount.findViewById(R.id.confirmButton).performClick();
        assertEquals(upload.getString(R.string.blank_receipt_amount),
                ((EditText) amount.findViewById(R.id.mAmount)).getError().toString());
        ((EditText) amount.findViewById(R.id.mAmount)).setText("25.50");
        // With a valid amount the submission goes through and a reward popup becomes the latest
        // dialog; the test checks only that its mRewardID text is non-empty and that the dialog
        // text echoes 25.50.
        amount.findViewById(R.id.confirmButton).performClick();
        waitUntil("the reward popup", () -> ShadowDialog.getLatestDialog().findViewById(R.id.mRewardID) != null);
        TextView salesId = ShadowDialog.getLatestDialog().findViewById(R.id.mRewardID);
        assertTrue(salesId.getText().length() > 0);
        assertTrue(latestDialogText(), latestDialogText().contains("25.50"));
    }

    @Test
    public void faceEnrolmentScansFaceThenEnrolAndUnenrol() throws Exception {
        signedIn();
        // The camera must be registered before any activity binds CameraX, so it is already
        // present when the scan looks it up.
        frontCamera();
        Intent intent = new Intent().putExtra(app().getString(R.string.card_no), CARD_NO);
        EnrollFaceActivity a = start(EnrollFaceActivity.class, intent);
        TextView status = a.findViewById(R.id.mEnrollStatus);
        // A card with no face images yet shows Incomplete, and the enrol button then leads,
        // through the confirm dialog, to the scan activity rather than enrolling.
        waitUntil("no face image yet", () -> "Incomplete".equals(status.getText().toString()));
        a.findViewById(R.id.mEnrollBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the dialog's answer", () -> true);
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(FaceDetectionActivity.class.getName(), scan.getComponent().getClassName());

        // The member turns left, then right, then looks ahead for 3 s of wall-clock time; the frame after each pose is kept.
        FaceDetectionActivity face = start(FaceDetectionActivity.class, scan);
        // mConfirm starts the scan, which binds an ImageAnalysis use case; analysis() stays null
        // until then, so the wait polls it.
        face.findViewById(R.id.mConfirm).performClick();
        waitUntil("CameraX bound the analysis", () -> analysis() != null);
        TextView asked = face.findViewById(R.id.faceLocation);
        // The poses differ only in the face halves and the eyes: left has the darker half on the
        // left (125 against 240), right mirrors it, and ahead has equal halves of 180 with eye
        // cells at 130.
        int[][] left = face(125, 240, 0), right = face(240, 125, 0), ahead = face(180, 180, 130);
        // Two left frames then one right must leave the prompt asking for the right turn; the text
        // can be read straight after feed because feed idles the main looper after each frame.
        feed(left, left, right);
        assertEquals("Turn your head RIGHT", asked.getText().toString());
        feed(right, ahead);
        assertEquals("Face forward", asked.getText().toString());
        Thread.sleep(3000);
        // The two ahead frames after the pause complete the scan, and success is read from the
        // latest dialog's text.
        feed(ahead, ahead);
        waitUntil("the scan saved", () -> latestDialogText().contains("captured successfully"));
        // Each face image stored under the member's mobile number must have content.
        for (byte[] image : server.faces("60123456789")) {
            assertTrue(image.length > 0);
        }

        // A fresh activity with the same intent now finds stored face images, so the status reads
        // Inactive instead of Incomplete, and each confirmed click toggles enrolment directly:
        // Inactive to Active, then back.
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
        // This test uses signIn alone, without currentCard; the unread bell must already be
        // visible when MainActivity starts, and clicking it sets it to GONE.
        signIn("60123456789");
        View unread = start(MainActivity.class, new Intent()).findViewById(R.id.mNotificationNew);
        waitUntil("the unread bell", () -> unread.getVisibility() == View.VISIBLE);
        unread.performClick();
        assertEquals(View.GONE, unread.getVisibility());
        // WorkManager is initialised through its content provider before the service runs, because
        // handling the message enqueues a MyWorker that WorkManager.getInstance reads below.
        Robolectric.setupContentProvider(WorkManagerInitializer.class, app().getPackageName() + ".workmanager-init");
        CustomFirebaseMessagingService service = Robolectric.setupService(CustomFirebaseMessagingService.class);
        // Calling onMessageReceived directly hands over the data payload, with title, body and
        // sound carried as data keys, and the bell must show again afterwards.
        service.onMessageReceived(new RemoteMessage.Builder("member@push").addData("title", "Points earned")
                .addData("body", "You earned 25 points.").addData("sound", "enabled").build());
        waitUntil("the bell", () -> unread.getVisibility() == View.VISIBLE);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Exactly one notification is posted, and its content intent is a saved intent targeting
        // LoginActivity.
        assertEquals(1, shown.size());
        assertEquals("Points earned", shadowOf(shown.get(0)).getContentTitle().toString());
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());
        // The work is found by a tag equal to MyWorker's class name; this WorkInfo is a snapshot,
        // so later checks go through state(work), which queries again by id.
        WorkInfo work = WorkManager.getInstance(app()).getWorkInfosByTag(MyWorker.class.getName()).get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        // The system runs the job once connected and 60 s on: SystemJobService hands WorkManager the work's id.
        JobInfo job = app().getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertTrue(job.getMinLatencyMillis() > 59000);
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        // Nothing in the test environment runs the pending job, so the test starts the work itself
        // with the id taken from the job's EXTRA_WORK_SPEC_ID extra.
        WorkManagerImpl.getInstance(app()).startWork(job.getExtras().getString("EXTRA_WORK_SPEC_ID"));
        waitUntil("the work done", () -> state(work) == WorkInfo.State.SUCCEEDED);

        // A Redeem_Point message with an empty body and sound must leave the count at one, so it
        // posts no new notification; the wait comes before the count.
        service.onMessageReceived(new RemoteMessage.Builder("member@push").addData("title", "Redeem_Point")
                .addData("body", "").addData("sound", "").build());
        waitUntil("the posted handler", () -> true);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // The new token is stored and read back through getFirebaseToken.
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", app().getFirebaseToken());
    }

    @Test
    public void huaweiPushNotifiesAndStoresToken() {
        signedIn();
        Intent push = new Intent(app(), CustomHuaweiMessagingService.class)
                .putExtra(HmsMessageService.EXTRA_MESSAGE_DATA, "{'title':'Stamp added','body':'You^#ve got a stamp.','sound':''}");
        // create() then startCommand delivers each intent as a start command; start ids 1 and 2
        // keep the two commands distinct.
        Robolectric.buildService(CustomHuaweiMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Stamp added", shadowOf(shown).getContentTitle().toString());
        assertEquals("You've got a stamp.", shadowOf(shown).getContentText().toString());

        Intent token = new Intent(app(), CustomHuaweiMessagingService.class).putExtra(HmsMessageService.EXTRA_TOKEN, "hms-token-1");
        Robolectric.buildService(CustomHuaweiMessagingService.class, token).create().startCommand(0, 2);
        // A token delivered through EXTRA_TOKEN is stored and also makes isHuawei true.
        assertEquals("hms-token-1", app().getHuaweiToken());
        assertTrue(app().isHuawei());
    }

    /**
     * Future.get throws checked exceptions, which a waitUntil lambda cannot throw, so they are
     * rethrown unchecked; each call asks WorkManager again by id for the current state.
     */
    private static WorkInfo.State state(WorkInfo work) {
        try {
            return WorkManager.getInstance(app()).getWorkInfoById(work.getId()).get().getState();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void signedIn() {
        // The object returned by signIn also gets the mobile number; 60123456789 is the number the
        // scan's face images are later looked up under.
        signIn("60123456789").setMobileNo("60123456789");
        // currentCard is static, so it carries over to every activity the test starts afterwards.
        ApplicationClass.currentCard = new Card(CARD_NO, "Kopi Club", "KC-MEMBER", "KOPI01", "Kopi Corner", "",
                "Active", "Demo Member", "true", "1", "", "0", "true", "False", "True");
    }

    /** The device's front camera, found by CameraX through CameraManager; the member allowed its use. */
    private static void frontCamera() {
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = shadowOf(front);
        c.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // Sensor orientation 270 matches the rotation degrees that Frame.getImageInfo reports.
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        // 320 x 240 in the HAL's YUV, JPEG and preview formats: CameraX caps preview at the 470 x 320 display.
        Size size = new Size(320, 240);
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x23, size).addOutputSize(0x21, size).addOutputSize(0x22, size).build());
        // The camera is registered under id 1, and CAMERA is granted so the permission is already
        // held when the activity asks for it.
        shadowOf(app().getSystemService(CameraManager.class)).addCamera("1", front);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The ImageAnalysis that the activity bound to CameraX, null until bound. */
    private static ImageAnalysis analysis() {
        try {
            // The repository singleton and its list of lifecycle cameras are reached by reflection
            // with access checks off.
            Method repository = Class.forName("androidx.camera.lifecycle.LifecycleCameraRepository").getDeclaredMethod("getInstance");
            repository.setAccessible(true);
            Object cameras = repository.invoke(null);
            Method all = cameras.getClass().getDeclaredMethod("getLifecycleCameras");
            all.setAccessible(true);
            // The first ImageAnalysis among any camera's use cases is returned; null means nothing
            // is bound yet, and reflection failures are rethrown unchecked.
            for (Object camera : (Collection<?>) all.invoke(cameras)) {
                for (UseCase useCase : ((LifecycleCamera) camera).getUseCases()) {
                    if (useCase instanceof ImageAnalysis) {
                        return (ImageAnalysis) useCase;
                    }
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Hands CameraX's analyzer each frame on the executor it was given, as the camera would. */
    private static void feed(int[][]... pictures) throws Exception {
        // The analyzer and its executor sit in private fields of the ImageAnalysisAbstractAnalyzer
        // held by the bound ImageAnalysis, so feed works only after analysis() is non-null.
        Object held = field(ImageAnalysis.class, "mImageAnalysisAbstractAnalyzer", analysis());
        Class<?> type = Class.forName("androidx.camera.core.ImageAnalysisAbstractAnalyzer");
        ImageAnalysis.Analyzer analyzer = (ImageAnalysis.Analyzer) field(type, "mSubscribedAnalyzer", held);
        Executor executor = (Executor) field(type, "mUserExecutor", held);
        for (int[][] picture : pictures) {
            // Each frame runs on the analyzer's own executor and get() blocks until analyze
            // returns; idling the main looper then lets UI updates posted by the analyzer land, so
            // frames are handled strictly in the given order.
            CompletableFuture.runAsync(() -> analyzer.analyze(new Frame(picture)), executor).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Object field(Class<?> type, String name, Object of) throws ReflectiveOperationException {
        // getDeclaredField finds a field declared on exactly this class, not on a superclass, and
        // access checks are turned off to read it.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** An upright 16 x 16 brightness grid: background 100, a face in cells 4..11 with the given halves and eyes. */
    private static int[][] face(int leftHalf, int rightHalf, int eyes) {
        int[][] p = new int[16][16];
        for (int r = 0; r < 16; r++) {
            for (int c = 0; c < 16; c++) {
                boolean in = r >= 4 && r <= 11 && c >= 4 && c <= 11;
                // In face(180, 180, 130), cell (6,5) is 130 as an eye, (6,9) is 180 from the right
                // half and (2,2) is 100 as background; with eyes 0 the eye test fails, so row 6
                // takes the half values.
                p[r][c] = !in ? 100 : eyes > 0 && r == 6 && (c == 5 || c == 10) ? eyes : c < 8 ? leftHalf : rightHalf;
            }
        }
        return p;
    }

    /** A 320 x 240 front-camera frame: the Y plane of the upright picture turned by the sensor's 270 degrees. */
    private static final class Frame implements ImageProxy {
        final YPlane plane = new YPlane();
        /**
         * The wrapped Image reports YUV_420_888 at 320 x 240 and exposes only the Y plane.
         */
        final Image image = new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return 320; }
            public int getHeight() { return 240; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return new Plane[] {plane}; }
            public void close() { }
        };

        Frame(int[][] picture) {
            for (int i = 0; i < plane.y.length; i++) {
                // Each picture cell fills a 20 x 15 block: buffer column x maps to picture row 15
                // - x/20 and buffer row to picture column row/15. For example, i = 0 reads
                // picture[15][0] and i = 319 reads picture[0][0], so turning the buffer by 270
                // degrees brings picture row 0 back to the top.
                plane.y[i] = (byte) picture[15 - i % 320 / 20][i / 320 / 15];
            }
        }

        public void close() { }
        public Rect getCropRect() { return new Rect(0, 0, 320, 240); }
        public void setCropRect(Rect rect) { }
        public int getFormat() { return image.getFormat(); }
        public int getHeight() { return 240; }
        public int getWidth() { return 320; }
        public PlaneProxy[] getPlanes() { return new PlaneProxy[] {plane}; }
        /**
         * Rotation degrees 270 come with an identity sensor-to-buffer matrix and a timestamp of 0.
         */
        public ImageInfo getImageInfo() { return ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, 270, new Matrix(), 0); }
        public Image getImage() { return image; }

        @Override
        public Bitmap toBitmap() {
            // The bitmap is the unrotated 320 x 240 buffer in grey; & 0xFF undoes Java's signed
            // bytes, so a stored 200, read back as -56, gives channel 200.
            int[] grey = new int[plane.y.length];
            for (int i = 0; i < grey.length; i++) {
                grey[i] = Color.rgb(plane.y[i] & 0xFF, plane.y[i] & 0xFF, plane.y[i] & 0xFF);
            }
            return Bitmap.createBitmap(grey, 320, 240, Bitmap.Config.ARGB_8888);
        }
    }

    private static final class YPlane extends Image.Plane implements ImageProxy.PlaneProxy {
        final byte[] y = new byte[320 * 240];

        /**
         * Row stride 320 and pixel stride 1 describe a tightly packed buffer with no padding;
         * getBuffer wraps the same array on each call, so every reader starts at position 0.
         */
        public int getRowStride() { return 320; }
        public int getPixelStride() { return 1; }
        public ByteBuffer getBuffer() { return ByteBuffer.wrap(y); }
    }

    private static Bitmap shown(UploadActivity upload) {
        // This assumes mImage holds a BitmapDrawable, and it returns the bitmap being displayed,
        // so its size reflects any rotations.
        return ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.mImage)).getDrawable()).getBitmap();
    }
}
