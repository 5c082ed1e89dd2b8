/*
 * Runs a guided three-pose face capture: after camera permission, CameraX streams front-camera
 * frames to an ML Kit face detector, and each result goes to processFaces. processFaces checks
 * face count, size, position in the on-screen circle, head angles, eye openness and brightness
 * (frame luma, plus the light sensor when one exists). When every check passes it raises
 * captureRequested, which the detector's completion listener turns into a capture of that frame.
 * Steps advance LEFT, RIGHT, FRONT, then DONE, with each image stored as Base64 in faceImages. At
 * DONE the three images either go back to the sign-up flow through the application object or are
 * uploaded as a multipart request.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.FaceScanOverlayView;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.ApiConfig;
import com.ixbevan.lms.mobile.services.RestAPI;
import com.ixbevan.lms.mobile.services.VolleyMultipartRequest;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the views, the fields hold the state the detector callbacks share between frames: the
 * current step, per-step capture flags, timers for losing the face and holding the front pose, the
 * last light-sensor reading, and the debounce state for the hint text.
 */
public class FaceDetectionActivity extends BaseActivity {

    /**
     * Request code passed to requestPermissions for the camera; onRequestPermissionsResult handles
     * only this code.
     */
    public static final int MY_CAMERA_REQUEST_CODE = 100;
    private static final int COUNTDOWN_SECONDS = 3;
    private PreviewView viewFinder;
    private LinearLayout explainationView;
    private ExecutorService cameraExecutor;
    private ProcessCameraProvider cameraProvider;
    private FaceDetector faceDetector;
    /**
     * Set by processFaces when a frame meets every check and consumed by the detector's completion
     * listener, which then captures the frame instead of closing it.
     */
    private boolean captureRequested = false;

    private ConstraintLayout captureLayout;

    private FaceScanOverlayView overlayView;
    private TextView hitsTextView, mPageTitleTextView, tvSuccessMessage, faceLocation;

    private CountDownTimer countDownTimer;
    private boolean isCountingDown = false;
    /**
     * Extra from the launching intent; the value "SignUp" switches the title, skips the server
     * image fetch, and returns images through the application object instead of uploading them.
     */
    private String fromActivity="";
    private TextView captureFrontFace,captureLeftFace,captureRightFace;
    /**
     * Set to the FRONT image on the sign-up path and returned as the "imageString" result extra.
     */
    private String imageString = "";
    private Button confirmBtn;
    private String FRONT_FACE_STRING="",LEFT_FACE_STRING="",RIGHT_FACE_STRING="";

    private SensorManager sensorManager;
    private Sensor lightSensor;
    /**
     * Latest ambient light reading in lux from the light sensor listener; it stays 0 until the
     * first sensor event arrives.
     */
    private float lux = 0;
    private SensorEventListener lightEventListener;
    /**
     * Chooses the brightness rules: with a sensor, isDark and isLight use lux, and without one
     * they use only the frame's average luma.
     */
    private boolean hasLightSensor = false;

    /**
     * How long the face may be missing before the scan resets to LEFT, so a detector miss on one
     * or two frames does not discard progress.
     */
    private static final long FACE_LOST_TIMEOUT_MS = 350;

    private static final long MIN_DISPLAY_TIME_MS = 500; // Minimum time between message updates

    /**
     * The scan starts at LEFT; moveToNextStep advances LEFT to RIGHT, RIGHT to FRONT and FRONT to
     * DONE.
     */
    private FaceScanStep currentStep = FaceScanStep.LEFT;
    /**
     * Stops a second capture for the same step while a capture is in flight; moveToNextStep sets
     * it back to false.
     */
    private boolean imageCapturedForStep = false;

    /**
     * Captured PNG images as Base64 strings, keyed by step; an entry is overwritten if its step is
     * captured again after a reset.
     */
    private final EnumMap<FaceScanStep, String> faceImages =
            new EnumMap<>(FaceScanStep.class);

    /**
     * Time of the first frame in the current run of frames with no face, or 0 while a face is
     * visible.
     */
    private long faceLostSince = 0;
    /**
     * Turns the circle yellow once when a face first appears after being absent, rather than on
     * every frame.
     */
    private boolean hasDetectedFaceInitially = false;
    /**
     * Start of the current unbroken period in which the FRONT pose checks pass, or 0; any failed
     * check resets it.
     */
    private long frontStableSince = 0;
    /**
     * The FRONT pose must hold for 3000 ms before capture, e.g. stable from t=10000 means capture
     * can be requested from t=13000.
     */
    private static final long FRONT_REQUIRED_TIME = 3000;
    /**
     * Last text sent to hitsTextView and when it was sent, used by updateHitsTextViewWithFade to
     * drop repeats and rate-limit changes.
     */
    String lastText = "";
    private long lastUpdateTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detection);

        // May be null when the extra is absent; later checks test for null before comparing.
        fromActivity = getIntent().getStringExtra("fromActivity");

        // Orientation is left free on the explanation screen and locked to portrait only when the
        // camera starts.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        setupBackTitleToolBar(this, getString(R.string.facial_recognition));

        viewFinder = findViewById(R.id.viewFinder);
        explainationView = findViewById(R.id.mExplainationView);
        captureLayout = findViewById(R.id.mCaptureLayout);

        overlayView = findViewById(R.id.overlayView);

        cameraExecutor = Executors.newSingleThreadExecutor();
        hitsTextView = findViewById(R.id.hitsTextView);
        faceLocation = findViewById(R.id.faceLocation);
        mPageTitleTextView = findViewById(R.id.mPageTitle);
        confirmBtn = findViewById(R.id.mConfirm);
        tvSuccessMessage = findViewById(R.id.tv_success_message);

        // Only logs the JPEG output sizes of the first back-facing camera; capture itself uses the
        // front camera.
        Size[] resolutions = getSupportedResolutions(getApplicationContext(), CameraCharacteristics.LENS_FACING_BACK);
        if (resolutions != null) {
            for (Size resolution : resolutions) {
                Log.d("SupportedResolution", "Resolution: " + resolution.getWidth() + "x" + resolution.getHeight());
            }
        }

        hitsTextView.setText("");

        // Must run before onResume, which registers the listener created here.
        initialLightSensor();

        // On sign-up there is no stored profile image to query; otherwise reqMemberImageGet asks
        // the server for the member image and its reply updates the button.
        if(fromActivity != null && fromActivity.equals("SignUp")){
            mPageTitleTextView.setText("Capture your face");
        }else {
            reqMemberImageGet();
        }

    }

    /**
     * Looks up the default light sensor and records whether one exists; the listener is created
     * only if it does, and onResume and onPause register and unregister it.
     */
    private void initialLightSensor() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        if (lightSensor == null) {
            hasLightSensor = false;
        } else {
            hasLightSensor = true;
            lightEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    float[] values = event.values;
                    // The first value of a light sensor event is illuminance in lux, compared
                    // later with 50 and 1000.
                    lux = values[0];
                    Log.d("onSensorChanged", "onSensorChanged: "+lux);
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    if (sensor.getType() == Sensor.TYPE_LIGHT) {
                        switch (accuracy) {
                            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                                Log.d("SensorAccuracy", "Light sensor accuracy is high");
                                break;
                            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                                Log.d("SensorAccuracy", "Light sensor accuracy is medium");
                                break;
                            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                                Log.d("SensorAccuracy", "Light sensor accuracy is low");
                                break;
                            case SensorManager.SENSOR_STATUS_NO_CONTACT:
                                Log.d("SensorAccuracy", "Light sensor has no contact");
                                break;
                        }
                    }
                }
            };
        }
    }



    /**
     * Click handler for the confirm button: capture starts at once if camera permission is already
     * granted, otherwise the result arrives in onRequestPermissionsResult.
     */
    public void confirmCapture(View view) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {

            startCapture();
        } else {
            // Request permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            // An empty result array means the request was interrupted and is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCapture();
            } else {
                displayTitleAlertDialog(getString(R.string.deny_permission_warning), getString(R.string.gentle_reminder));
            }
        }
    }

    /**
     * Returns the mean brightness, 0 to 255, of the Y (luma) plane over faceRect in raw frame
     * coordinates. Pixel (x, y) is read at y * rowStride + x, because rows can be padded beyond
     * the image width. Pixels beyond the image width or height are skipped, and an empty region,
     * missing image or exception gives 0. Example: a region with two pixels of values 40 and 60
     * gives 50.
     */
    private float calculateLightLevelInRegion(ImageProxy imageProxy, Rect faceRect) {
        if (imageProxy == null || imageProxy.getImage() == null) return 0;

        float result = 0;

        try {
            ImageProxy.PlaneProxy yPlane = imageProxy.getPlanes()[0];
            ByteBuffer buffer = yPlane.getBuffer();

            int imageWidth = imageProxy.getWidth();
            int imageHeight = imageProxy.getHeight();
            int rowStride = yPlane.getRowStride();

            // Copies the whole remaining luma buffer so pixels can be indexed directly; this moves
            // the buffer's position to its end.
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);

            long totalLight = 0;
            int count = 0;
            for (int y = faceRect.top; y < faceRect.bottom; y++) {
                for (int x = faceRect.left; x < faceRect.right; x++) {
                    if (x < imageWidth && y < imageHeight) {
                        int index = y * rowStride + x;
                        // Java bytes are signed, so masking with 0xFF maps e.g. byte -56 to 200.
                        int grayscaleValue = data[index] & 0xFF;  // Unsigned byte to int
                        totalLight += grayscaleValue;
                        count++;
                    }
                }
            }

           result = count > 0 ?  (float) totalLight / count : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Switches from the explanation layout to the capture layout and starts the camera. Posting
     * startCamera to the view finder runs it after pending layout, so the view has its size when
     * frames are mapped to it.
     */
    private void startCapture() {
        explainationView.setVisibility(View.GONE);
        captureLayout.setVisibility(View.VISIBLE);
        confirmBtn.setVisibility(View.GONE);
        tvSuccessMessage.setVisibility(View.GONE);

        viewFinder.post(this::startCamera);

        viewFinder.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, android.graphics.Outline outline) {
                // The oval is a circle with diameter equal to the shorter side, placed at the
                // view's top-left corner; clipping the preview to it gives the round viewfinder.
                int size = Math.min(view.getWidth(), view.getHeight());
                outline.setOval(0, 0, size, size);
            }
        });
        viewFinder.setClipToOutline(true);

    }


    /**
     * Binds a preview and a frame analyzer to the front camera for this activity's lifecycle. Each
     * frame is passed to ML Kit with its rotation; detector results feed processFaces, and the
     * completion listener either captures the frame or closes it.
     */
    private void startCamera() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(() -> {
            try {
                // The listener runs on the main executor after the provider future completes, so
                // get() does not block here.
                cameraProvider = cameraProviderFuture.get();

                // Build Preview
                Preview preview = new Preview.Builder()
                        .setTargetResolution(new Size(240, 320))
                        .setTargetRotation(Surface.ROTATION_0)
                        .build();
                preview.setSurfaceProvider(viewFinder.getSurfaceProvider());

                // Build ImageAnalysis
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setTargetResolution(new Size(240, 320))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setTargetRotation(Surface.ROTATION_0)
                        .build();

                // Landmark and classification modes are both enabled; classification supplies the
                // eye-open probabilities that areEyesValidForStep needs, which are otherwise null.
                FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                        .build();

                FaceDetector detector = FaceDetection.getClient(options);
                // Kept in a field so onDestroy can close the detector.
                faceDetector = detector;

                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                        .build();

                // The analyzer runs on the single-thread cameraExecutor. The detector's listeners
                // are registered without an executor, so for ML Kit tasks they run on the main
                // thread, where processFaces touches views.
                imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
                    ImageProxy.PlaneProxy[] planes = imageProxy.getPlanes();
                    if (planes != null && planes.length > 0) {
                        InputImage image = InputImage.fromMediaImage(
                                imageProxy.getImage(),
                                imageProxy.getImageInfo().getRotationDegrees()
                        );

                        detector.process(image)
                                .addOnSuccessListener(faces -> {
                                    // Height and width are swapped because the frame is handled as
                                    // a portrait image relative to the view.
                                    overlayView.setPreviewSize(new Size(
                                            imageProxy.getHeight(),
                                            imageProxy.getWidth()
                                    ));
                                    processFaces(faces, imageProxy, cameraSelector);
                                })
                                .addOnFailureListener(e -> Log.e("FaceDetection", "Error: " + e))
                                .addOnCompleteListener(task -> {
                                    // Every path must close the ImageProxy: with KEEP_ONLY_LATEST,
                                    // CameraX delivers no new frame until the current one is
                                    // closed. captureImage closes it itself after reading the
                                    // bitmap.
                                    if (captureRequested && !imageCapturedForStep) {
                                        // Setting the flag first stops another frame from being
                                        // captured for this step before moveToNextStep resets it.
                                        imageCapturedForStep = true;
                                        captureRequested = false;
                                        captureImage(imageProxy);
                                    } else {
                                        imageProxy.close();
                                    }
                                });
                    }

                });

                // Binding to the activity lifecycle lets CameraX open and close the camera as the
                // activity starts and stops.
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);

            } catch (ExecutionException | InterruptedException e) {
                Log.e("FaceDetection", "Error starting camera: ", e);
            }
        }, ContextCompat.getMainExecutor(this));
    }




    /**
     * Unbinds the preview and analysis use cases, so frames stop reaching the analyzer; called
     * once FRONT is captured.
     */
    private void stopCamera() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
    }

    /**
     * Advances the scan after a capture and clears imageCapturedForStep so the next step can
     * capture. The three overlay color arguments turn green one by one: the first after LEFT, the
     * second after RIGHT, the third after FRONT. Finishing FRONT stops the camera and starts the
     * upload or sign-up return.
     */
    private void moveToNextStep() {
        imageCapturedForStep = false;

        switch (currentStep) {
            case RIGHT:
                currentStep = FaceScanStep.FRONT;
                overlayView.updateColors(Color.GREEN, Color.GREEN, Color.YELLOW);
                break;

            case LEFT:
                currentStep = FaceScanStep.RIGHT;
                overlayView.updateColors(Color.GREEN, Color.YELLOW, Color.YELLOW);
                break;

            case FRONT:
                currentStep = FaceScanStep.DONE;
                overlayView.updateColors(Color.GREEN, Color.GREEN, Color.GREEN);
                stopCamera();
                uploadAllFacesToDb();
                break;
        }
    }

    private boolean isSamePerson(float[] e1, float[] e2) {
        if (e1 == null || e2 == null) return false;

        float sum = 0, norm1 = 0, norm2 = 0;
        for (int i = 0; i < e1.length; i++) {
            sum += e1[i] * e2[i];
            norm1 += e1[i] * e1[i];
            norm2 += e2[i] * e2[i];
        }
        float cosine = sum / ((float) Math.sqrt(norm1) * (float) Math.sqrt(norm2));
        return cosine > 0.80f;
    }


    /**
     * Returns the largest centered square in a width x height frame. Example: width 320, height
     * 240 gives faceSize 240, left 40, top 0, so the rectangle is (40, 0, 280, 240).
     */
    private Rect calculateCenterSquareCropRect(int width, int height) {
        int faceSize = Math.min(width, height);

        // Calculate the left and top coordinates to crop the face area
        int left = (width - faceSize) / 2;
        int top = (height - faceSize) / 2;

        // Return the Rect representing the cropped region (facial area)
        return new Rect(left, top, left + faceSize, top + faceSize);
    }

    /**
     * Runs for every detector result on the main thread and decides whether this frame may be
     * captured. In order it checks brightness (hint only), face count, face absence with a grace
     * period, face size, position in the circle, then step-specific text, and finally pose, eyes
     * and brightness together before raising captureRequested. An early return leaves
     * captureRequested untouched, so a frame that fails a check is closed, not captured.
     */
    private void processFaces(List<Face> faces, ImageProxy imageProxy, CameraSelector cameraSelector) {

        Log.d("size", "processFaces: "+imageProxy.getWidth()+" "+imageProxy.getHeight());

        // Brightness is measured over the center square of the raw frame, not the detected face
        // box, so it is available even when no face is found.
        float lightLevelFace = calculateLightLevelInRegion(imageProxy, (calculateCenterSquareCropRect(imageProxy.getWidth(), imageProxy.getHeight())));

        // Warn about poor lighting
        if (isDark(lightLevelFace) && lightLevelFace < 50.0f) {
            // The last argument is true, so a lighting warning replaces the current hint at once,
            // bypassing the 500 ms rate limit.
            updateHitsTextViewWithFade("The brightness is too dark, please move to a lighter place", true);
            Log.d("Light Level", "Low light: " + lightLevelFace);
        }else if (isLight(lightLevelFace)) {
            updateHitsTextViewWithFade("The brightness is too light, please move to a darker place", true);
            Log.d("Light Level", "Good light: " + lightLevelFace);
        }


        long now = System.currentTimeMillis();

        // Reset if more than 1 face
        if (faces.size() > 1) {
            updateFaceLocation("Only one face at a time");
            updateHitsTextViewWithFade("Detected more than one face", false);

            hasDetectedFaceInitially = false;
            currentStep = FaceScanStep.LEFT;
            overlayView.updateColors(Color.RED, Color.RED, Color.RED);
            overlayView.setFaces(faces);
            return;
        }

        // No face detected
        if (faces.isEmpty()) {
            // Records when the face was first missing so a brief detector dropout does not reset
            // progress.
            if (faceLostSince == 0) {
                faceLostSince = now;
            }

            // Example: frames with no face at t=1000 and t=1400 reset the scan at the second
            // frame, since 400 ms exceeds 350 ms.
            if (now - faceLostSince > FACE_LOST_TIMEOUT_MS) {
                currentStep = FaceScanStep.LEFT;
                imageCapturedForStep = false;
                hasDetectedFaceInitially = false;
                updateFaceLocation("Center your face");
                updateHitsTextViewWithFade("Move your face into the circle", false);
                overlayView.updateColors(Color.RED, Color.RED, Color.RED); // Reset to red when no face
                overlayView.setFaces(faces);
            }
            return;
        }

        // Face is detected - reset the timer
        faceLostSince = 0;

        // When first face is detected after being lost/not existing, immediately turn circle to yellow
        if (!hasDetectedFaceInitially) {
            overlayView.updateColors(Color.YELLOW, Color.YELLOW, Color.YELLOW);
            hasDetectedFaceInitially = true;
        }

        Face face = faces.get(0);
        Rect faceRect = face.getBoundingBox();

        // Convert face rect to screen coordinates
        int left = (int) (faceRect.left * ((float) viewFinder.getWidth() / imageProxy.getHeight()));
        int right = (int) (faceRect.right * ((float) viewFinder.getWidth() / imageProxy.getHeight()));
        int top = (int) (faceRect.top * ((float) viewFinder.getHeight() / imageProxy.getWidth()));
        int bottom = (int) (faceRect.bottom * ((float) viewFinder.getHeight() / imageProxy.getWidth()));

        // Mirror for front camera
        int mirroredLeft = viewFinder.getWidth() - right;
        int mirroredRight = viewFinder.getWidth() - left;
        Rect mirroredRect = new Rect(mirroredLeft, top, mirroredRight, bottom);

        // Face must take up enough of the frame
        float faceArea = faceRect.width() * faceRect.height();
        float frameArea = imageProxy.getWidth() * imageProxy.getHeight();
        if (faceArea <= frameArea * 0.15f) {
            updateHitsTextViewWithFade("Face is not big enough", false);
            return;
        }

        overlayView.setFaces(faces);

        //Face must be inside the circle
        boolean isCentered = (currentStep == FaceScanStep.FRONT)
                ? isFaceCenteredStrict(mirroredRect)
                : isFaceCenteredRelaxed(mirroredRect);

        if (!isCentered) {
            // Leaving the circle restarts the FRONT hold timer, so the 3-second hold must be
            // unbroken.
            frontStableSince = 0;
            updateFaceLocation("Move your face into the circle");
            updateHitsTextViewWithFade("Move your face into the circle", false);
            return;
        }

        switch (currentStep) {
            case FRONT:
                updateFaceLocation("Face forward");
                updateHitsTextViewWithFade(areEyesValidForStep(face)
                        ? "Hold still for a few second"
                        : "Ensure both eyes are open", false);
                break;

            case LEFT:
                updateFaceLocation("Turn your head LEFT");
                updateHitsTextViewWithFade("Move slowly to the left until the yellow light turns green", false);
                break;

            case RIGHT:
                updateFaceLocation("Turn your head RIGHT");
                updateHitsTextViewWithFade("Move slowly to the right until the yellow light turns green", false);
                break;

            case DONE:
                updateFaceLocation("Scan completed");
                break;
        }

            // A frame may be captured only when the eyes and head angle suit the step and the
            // light is neither dark nor bright by the same rules as the warnings above.
            boolean poseOk = areEyesValidForStep(face) && checkFaceOrientationByStep(face);
            boolean brightnessOk = !isDark(lightLevelFace) && !isLight(lightLevelFace);

            if (poseOk && isCentered && brightnessOk) {

                // FRONT waits FRONT_REQUIRED_TIME of continuous valid frames before asking for a
                // capture; LEFT and RIGHT request a capture on the first frame that passes.
                if (currentStep == FaceScanStep.FRONT && areEyesValidForStep(face)) {
                    if (frontStableSince == 0) frontStableSince = now;

                    if (!imageCapturedForStep &&
                            (now - frontStableSince) >= FRONT_REQUIRED_TIME) {
                        captureRequested = true;
                    }

                } else {

                    if (!imageCapturedForStep) {
                        captureRequested = true;
                    }
                }

            } else {
                // reset if condition breaks
                frontStableSince = 0;
            }


    }

    /**
     * FRONT needs both eye-open probabilities present and above 0.5; the turned poses always pass,
     * and DONE always fails. Example: left 0.9, right 0.4 fails FRONT.
     */
    private boolean areEyesValidForStep(Face face) {
        Float leftEye = face.getLeftEyeOpenProbability();
        Float rightEye = face.getRightEyeOpenProbability();

        switch (currentStep) {
            case FRONT:
                boolean istrue = leftEye != null && rightEye != null && leftEye > 0.5 && rightEye > 0.5;
                return istrue;
            case RIGHT:
            case LEFT:
                // Eye state is not checked while the head is turned
                return true;
        }
        return false;
    }

    /**
     * With a light sensor, dark means both lux below 50 and frame luma below 50; e.g. lux 30 with
     * luma 45 is dark, but lux 30 with luma 60 is not. Without a sensor, luma below 50 alone
     * counts as dark.
     */
    private boolean isDark(float lightLevelFace) {
        if (hasLightSensor) {
            if (lux < 50 && lightLevelFace < 50.0f) {
                return true;
            } else {
                return false;
            }
        } else {
            if (lightLevelFace < 50.0f) {
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * With a light sensor only lux decides, at 1000 or more; without one, frame luma of 250 or
     * more counts as too bright.
     */
    private boolean isLight(float lightLevelFace) {
        if (hasLightSensor) {
            return lux >= 1000;
        } else {
            // Fallback logic using the camera frame
            return lightLevelFace >= 250;
        }
    }


    /**
     * Circle of radius half the shorter view side at the view center. Example: a 720x960 view
     * gives center (360, 480) and radius 360, so corner (100, 300) is at distance about 316 and
     * counts as inside.
     */
    private boolean isFaceCenteredStrict(Rect mirroredRect) {
        // Calculate the center of the circle
        int centerX = viewFinder.getWidth() / 2;
        int centerY = viewFinder.getHeight() / 2;
        int radius = Math.min(viewFinder.getWidth(), viewFinder.getHeight()) / 2; // radius of the circle

        Point topLeft = new Point(mirroredRect.left, mirroredRect.top);
        Point topRight = new Point(mirroredRect.right, mirroredRect.top);
        Point bottomLeft = new Point(mirroredRect.left, mirroredRect.bottom);
        Point bottomRight = new Point(mirroredRect.right, mirroredRect.bottom);


        return isPointInsideCircle(topLeft, centerX, centerY, radius)
                && isPointInsideCircle(topRight, centerX, centerY, radius)
                && isPointInsideCircle(bottomLeft, centerX, centerY, radius)
                && isPointInsideCircle(bottomRight, centerX, centerY, radius);
    }

    /**
     * Same corner test with radius 45% of the shorter view side; a 720x960 view gives radius
     * (int)(720 * 0.45) = 324.
     */
    private boolean isFaceCenteredRelaxed(Rect mirroredRect) {
        int centerX = viewFinder.getWidth() / 2;
        int centerY = viewFinder.getHeight() / 2;

        float allowedPercent = 0.45f;
        int radius = (int) (Math.min(viewFinder.getWidth(), viewFinder.getHeight()) * allowedPercent);

        Point topLeft = new Point(mirroredRect.left, mirroredRect.top);
        Point topRight = new Point(mirroredRect.right, mirroredRect.top);
        Point bottomLeft = new Point(mirroredRect.left, mirroredRect.bottom);
        Point bottomRight = new Point(mirroredRect.right, mirroredRect.bottom);

        return isPointInsideCircle(topLeft, centerX, centerY, radius)
                && isPointInsideCircle(topRight, centerX, centerY, radius)
                && isPointInsideCircle(bottomLeft, centerX, centerY, radius)
                && isPointInsideCircle(bottomRight, centerX, centerY, radius);
    }

    /**
     * Uses Euclidean distance with the boundary counted as inside; e.g. dx 3, dy 4 gives distance
     * 5, which is inside a radius of 5.
     */
    private boolean isPointInsideCircle(Point point, int centerX, int centerY, int radius) {
        int dx = point.x - centerX;
        int dy = point.y - centerY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        return distance <= radius;
    }

    /**
     * Checks head angles from ML Kit, in degrees, for the current step. FRONT needs all three
     * angles within 10 of zero, RIGHT needs Y below -15 and LEFT needs Y above 25. Example: Y = 30
     * passes LEFT, and Y = -20 passes RIGHT. DONE always fails.
     */
    private boolean checkFaceOrientationByStep(Face face) {
        float rotY = face.getHeadEulerAngleY();
        float rotX = face.getHeadEulerAngleX();
        float rotZ = face.getHeadEulerAngleZ();

        Log.d("FACE_RECOGNITION_ROT_Y", "rotY = " + rotY + " step = " + currentStep);

        switch (currentStep) {
            case FRONT:
                boolean result1 = Math.abs(rotY) < 10 && Math.abs(rotX) < 10 && Math.abs(rotZ) < 10;
                return result1;
            case RIGHT:
                boolean result2 = rotY < -15;
                return result2;
            case LEFT:
                boolean result3 = rotY > 25;
                return result3;
        }
        return false;
    }

    /**
     * Turns the frame into the step's stored image, then advances the step on the UI thread.
     * Called only from the completion listener, which leaves closing the ImageProxy to this
     * method. If no bitmap can be made the frame is closed, but imageCapturedForStep stays true.
     */
    private void captureImage(ImageProxy imageProxy) {
        Bitmap bitmap = imageProxy.toBitmap();
        if (bitmap == null) {
            imageProxy.close();
            return;
        }

        int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();

        // Rotating by the frame's rotation makes the image upright, and the horizontal flip makes
        // it match the mirrored preview the user saw.
        bitmap = rotateAndMirrorBitmap(bitmap, rotationDegrees);
        String base64 = bitmapToString(bitmap);

        // currentStep is read before moveToNextStep runs, so the image is stored under the step
        // that was just completed.
        faceImages.put(currentStep, base64);

        logFaceImages();

        runOnUiThread(() -> {
            updateHitsTextViewWithFade(currentStep.name() + " face captured", true);
            moveToNextStep();
        });

        imageProxy.close();
    }



    /**
     * Logs each step's image as "null" or its Base64 length, in enum declaration order, never the
     * image data.
     */
    private void logFaceImages() {
        StringBuilder log = new StringBuilder();
        log.append("faceImages status:\n");

        for (FaceScanStep step : FaceScanStep.values()) {
            String base64 = faceImages.get(step);
            log.append(step.name())
                    .append(" = ")
                    .append(base64 == null ? "null" : "len=" + base64.length())
                    .append("\n");
        }

        Log.d("FACE_RECOGNITION_IMAGES", log.toString());
    }

    /**
     * Changes the hint with a 100 ms fade-out and 100 ms fade-in. Text equal to the last one is
     * always ignored. Other text is shown only if more than MIN_DISPLAY_TIME_MS has passed since
     * the last change, or when imagetrue is true. Example: a change 300 ms after the last one is
     * dropped unless imagetrue.
     */
    private void updateHitsTextViewWithFade(String newText, Boolean imagetrue) {
        long currentTime = System.currentTimeMillis();

        if (!newText.equals(lastText) && ( (currentTime - lastUpdateTime) > MIN_DISPLAY_TIME_MS || imagetrue )) {
            hitsTextView.animate()
                    .alpha(0f)
                    .setDuration(100)
                    .withEndAction(() -> {
                        hitsTextView.setText(newText);
                        hitsTextView.animate().alpha(1f).setDuration(100);
                    });

            // Recorded at the start of the fade, so the rate limit counts from the request, not
            // from when the text appears.
            lastText = newText;
            lastUpdateTime = currentTime;
        }
    }

    private void updateFaceLocation(String newText) {
        faceLocation.setText(newText);
    }

    // Convert Bitmap to Base64 String
    public String bitmapToString(Bitmap bitmap) {
        // PNG is lossless, so the quality argument 100 has no effect; Base64.DEFAULT inserts line
        // breaks, which Base64.decode accepts.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Shown once every step succeeds. It cannot be dismissed by back or outside touches, so the
     * only exit is OK, which returns RESULT_OK with imageString and, on sign-up, places all three
     * images in the application object for the caller.
     */
    private void showCaptureSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Capture Successful")
                .setMessage("The image has been captured successfully!")
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss(); // Close the dialog first

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("imageString", imageString);
                    if(fromActivity != null && fromActivity.equals("SignUp")){

                        ((ApplicationClass) getApplicationContext()).setFaceData(faceImages.get(FaceScanStep.FRONT));
                        ((ApplicationClass) getApplicationContext()).setLeftFaceData(faceImages.get(FaceScanStep.LEFT));
                        ((ApplicationClass) getApplicationContext()).setRightFaceData(faceImages.get(FaceScanStep.RIGHT));
                    }

                    setResult(Activity.RESULT_OK, resultIntent);
                    finish(); // Finish activity on OK
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);  // Prevent dismissing by touching outside
        dialog.setCancelable(false);              // Prevent dismissing by back button
        dialog.show();
    }

    /**
     * Error dialog whose OK button closes the activity, ending the scan without a result being set
     * here.
     */
    private void showCaptureFailDialog(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error")
                .setMessage(errorMessage)
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }



    /**
     * Rotation is applied first, then the flip, both about the origin; createBitmap with filtering
     * on applies the matrix and sizes the result to fit the rotated image.
     */
    private Bitmap rotateAndMirrorBitmap(Bitmap bitmap, int rotationDegrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        matrix.postScale(-1, 1); // Mirror horizontally
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Sends the stored profile's credentials and GUID to the member-image endpoint as a GET, with
     * the JSON passed to ApiConfig to build the URL. Success goes to handleSuccessImageGet;
     * failures are only logged, with the HTTP status and body when a response exists.
     */
    private void reqMemberImageGet() {

        UserProfile userProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("emailMobileSocialID", userProfile.getEmailMobileSocialId());
            jsonRequest.put("userPsw", userProfile.getPassword());
            jsonRequest.put("guid", userProfile.getGUID());
        } catch (JSONException e) {
            Log.e("Facial_Recognition", "FaceDetectionActivity -> error 1: "+e);
        }

        String finalUrl = ApiConfig.MEMBER_IMAGE_GET.getFinalUrl(jsonRequest);
        RestAPI.getInstance(getApplication()).RestRequest(this,
                Request.Method.GET,
                finalUrl,
                ApiConfig.MEMBER_IMAGE_GET,
                null,
                response -> {
                    handleSuccessImageGet(response.toString());
                },
                error -> {
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        String responseData = "";

                        try {
                            responseData = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.e("Facial_Recognition", "FaceDetectionActivity -> error 2: Error Code: " + statusCode + " | Response: " + responseData);
                    } else {
                        Log.e("Facial_Recognition", "Network error (no response): " + error.getMessage());
                    }
                }
        );

    }

    /**
     * A responseCode of "00" relabels the confirm button; any other code leaves it as it is. A
     * missing responseCode or unparsable body throws and shows the alert dialog.
     */
    public void handleSuccessImageGet(String response) {

        try {
            JSONObject jsonResponse = new JSONObject(response);
            String responseCode = jsonResponse.getString("responseCode");

            if (responseCode.equals("00")) {

                tvSuccessMessage.setVisibility(View.VISIBLE);
                tvSuccessMessage.setVisibility(View.GONE);

                confirmBtn.setText("CAPTURE NOW");

            }else {
                tvSuccessMessage.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Log.e("Facial_Recognition", "FaceDetectionActivity -> error 2: "+e);
            displayTitleAlertCloseDialog(getString(R.string.something_went_wrong) , getString(R.string.alert));
        }

    }

    /**
     * Runs at DONE on the main thread. All three images must be present or the fail dialog ends
     * the activity. On sign-up the images go back through the success dialog without an upload;
     * otherwise they are decoded and sent in one multipart request with the profile's credentials.
     */
    private void uploadAllFacesToDb() {

        String frontImage = faceImages.get(FaceScanStep.FRONT);
        String leftImage  = faceImages.get(FaceScanStep.LEFT);
        String rightImage = faceImages.get(FaceScanStep.RIGHT);

        if (frontImage == null || leftImage == null || rightImage == null) {
            showCaptureFailDialog("Face scan incomplete. Please try again.");
            return;
        }

        if (fromActivity != null && fromActivity.equals("SignUp")) {
            imageString = frontImage;
            processCompleted();
            return;
        }

        UserProfile userProfile =
                ((ApplicationClass) getApplicationContext()).getUserProfile();

        // Decode Base64 images
        byte[] frontData = decodeBase64Image(frontImage);
        byte[] leftData  = decodeBase64Image(leftImage);
        byte[] rightData = decodeBase64Image(rightImage);

        // ---------------------------
        // Prepare text params
        // ---------------------------
        Map<String, String> params = new HashMap<>();
        params.put("emailMobileSocialID", userProfile.getEmailMobileSocialId());
        params.put("userPsw", userProfile.getPassword());
        params.put("guid", userProfile.getGUID());
        params.put("imageData", "");

        // ---------------------------
        // Prepare files
        // ---------------------------
        Map<String, VolleyMultipartRequest.DataPart> files = new HashMap<>();

        // The three parts are keyed "file", "fileLeft" and "fileRight" for the front, left and
        // right images.
        if (frontData == null && leftData == null && rightData == null) {
            displayTitleAlertCloseDialog(getString(R.string.something_went_wrong) , getString(R.string.alert));
        }else{
            files.put("file", new VolleyMultipartRequest.DataPart("front_face.jpg", frontData));
            files.put("fileLeft", new VolleyMultipartRequest.DataPart("left_face.jpg", leftData));
            files.put("fileRight", new VolleyMultipartRequest.DataPart("right_face.jpg", rightData));
        }

        String finalUrl = ApiConfig.MEMBER_IMAGE_UPDATE.getFinalUrl(null);
            RestAPI.getInstance(this.getApplication())
                .MultipartRequest(
                        this,
                        finalUrl,
                        ApiConfig.MEMBER_IMAGE_UPDATE,
                        params,
                        files,
                        response -> handleSuccessImageUpdate(response.toString()),
                        error ->{
                            displayTitleAlertCloseDialog(getString(R.string.something_went_wrong) , getString(R.string.alert));
                            Log.e("Facial_Recognition", "FaceDetectionActivity -> error x2: "+error.getMessage() , error);
                        }
                );
    }

    /**
     * Returns the decoded bytes, or null for null or empty input or a decoding error. If the
     * string has a comma, only the part after the first comma is decoded, so a "data:...;base64,"
     * prefix is dropped.
     */
    public static byte[] decodeBase64Image(String base64Image) {

        try {
            if (base64Image == null || base64Image.isEmpty()) return null;

            // Remove data:image/jpeg;base64, prefix if exists
            if (base64Image.contains(",")) {
                base64Image = base64Image.split(",")[1];
            }

            return Base64.decode(base64Image, Base64.DEFAULT);

        } catch (Exception e) {
            Log.e("Facial_Recognition", "Base64 Decoding failed: " + e.getMessage());
            return null;
        }
    }


    /**
     * A responseCode of "00" completes the scan with the success dialog. Any other code shows
     * responseMessage, or a fallback text when it is missing or empty, in the fail dialog that
     * ends the activity. A parse error shows the alert dialog.
     */
    public void handleSuccessImageUpdate(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            String responseCode = jsonResponse.getString("responseCode");

            if (responseCode.equals("00")) {
                processCompleted();
            } else {
                // Extract message from response
                String message = new JSONObject(response).optString("responseMessage", "Unknown error");
                if (message == null || message.isEmpty()) {
                    message = getString(R.string.something_went_wrong);
                }

                String finalMessage = message;

                // Show dialog on UI thread
                runOnUiThread(() -> showCaptureFailDialog(finalMessage));

            }
        } catch (Exception e) {
            Log.e("Facial_Recognition", "FaceDetectionActivity -> error 2: "+e);
                    displayTitleAlertCloseDialog(getString(R.string.something_went_wrong) , getString(R.string.alert));
        }
    }

    /**
     * Posts the success dialog to the UI thread, so callers on any thread can finish the scan.
     */
    public void processCompleted(){
        runOnUiThread(() -> {
            showCaptureSuccessDialog();
        });
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraExecutor.shutdown();
        if (faceDetector != null) {
            faceDetector.close();
        }
    }

    /**
     * Returns the JPEG output sizes of the first camera whose lens faces cameraFacing, or null
     * when none matches, it has no configuration map, or a camera error occurs.
     */
    public Size[] getSupportedResolutions(Context context, int cameraFacing) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(CAMERA_SERVICE);
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == cameraFacing) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        return map.getOutputSizes(ImageFormat.JPEG);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener runs only while the activity is resumed, so lux keeps the last value read
        // before a pause.
        sensorManager.registerListener(lightEventListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);

    }

    @Override
    protected void onPause() {
        super.onPause();

        sensorManager.unregisterListener(lightEventListener);

    }

    /**
     * The scan steps; declaration order is used only by logFaceImages, while the scan itself goes
     * LEFT, RIGHT, FRONT, DONE.
     */
    enum FaceScanStep {
        FRONT,
        LEFT,
        RIGHT,
        DONE
    }
}
