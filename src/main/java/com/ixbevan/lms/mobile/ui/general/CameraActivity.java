/*
 * Lets the member take a receipt photo with the device's camera app or pick one from the gallery,
 * then hands the picture to UploadActivity through the shared ApplicationClass fields. A camera
 * shot is written to a fixed cache file through a FileProvider URI and read back into bytes. A
 * gallery pick is kept only as its URI. Once a picture is handed over, this screen closes the next
 * time it is restarted, or sooner if the finish broadcast arrives.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.ui.card.ApiModelHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The receipt camera. The member takes a photo with the device's camera app, or picks one from
 * the gallery; the picture is left in ApplicationClass (photoSource "Camera" with imageByte, or
 * "Gallery" with imageUri) and UploadActivity opens on it. This screen closes when the member
 * comes back to it after the upload screen, or on UploadActivity's finish broadcast.
 */
public class CameraActivity extends BaseActivity {

    private static final String TAG = "CameraActivity";
    private ApplicationClass theApp;
    /**
     * Set only by handOver; onRestart reads it so that coming back from UploadActivity closes this
     * screen, while a return from the camera or gallery without a picture does not.
     */
    private boolean handedOver;
    /**
     * One fixed path, so each new shot overwrites the previous one and the cache never holds more
     * than one receipt.
     */
    private File photoFile;
    private BroadcastReceiver finishReceiver;

    private final ActivityResultLauncher<Uri> takePhoto = registerForActivityResult(
            new ActivityResultContracts.TakePicture(), taken -> {
                // TakePicture reports a Boolean that may be null; the null check avoids an
                // unboxing NullPointerException. A cancelled or failed shot, or an unreadable
                // file, hands nothing over.
                byte[] bytes = taken != null && taken ? readPhoto() : null;
                if (bytes != null) {
                    theApp.photoSource = "Camera";
                    theApp.imageByte = bytes;
                    handOver();
                }
            });

    private final ActivityResultLauncher<String> pickPhoto = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                // GetContent gives null when the member backs out of the picker, and in that case
                // the shared state is left as it was.
                if (uri != null) {
                    theApp.photoSource = "Gallery";
                    theApp.imageUri = uri;
                    handOver();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        theApp = (ApplicationClass) getApplication();
        // The file goes under a "receipts" subfolder of the cache, and the FileProvider URI in
        // openCamera is built for this exact path.
        photoFile = new File(new File(getCacheDir(), "receipts"), "receipt.jpg");
        setupBackTitleToolBar(this, getString(R.string.camera_title));

        findViewById(R.id.mTakePhoto).setOnClickListener(v -> {
            preventMultiClick(v);
            openCamera();
        });
        findViewById(R.id.mChooseGallery).setOnClickListener(v -> {
            preventMultiClick(v);
            pickPhoto.launch("image/*");
        });

        // Lets UploadActivity close this screen with a broadcast of the action_finish action; the
        // receiver is unregistered in onDestroy.
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter = new IntentFilter(getString(R.string.action_finish));
        // From API 33 a runtime receiver must state whether it is exported, so it is registered as
        // not exported. Older versions instead restrict senders with the permission from
        // receiverPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiModelHelper.registerReceiver(this, finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter, receiverPermission(this), null);
        }
    }

    /** The camera app writes the full-size photo to a cache file shared through FileProvider. */
    private void openCamera() {
        try {
            // The camera app cannot create the folder itself, so it must exist before launch;
            // mkdirs is harmless when it already does.
            photoFile.getParentFile().mkdirs();
            takePhoto.launch(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
        } catch (IllegalArgumentException | ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "Camera not opened", e);
            Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private byte[] readPhoto() {
        // A missing or zero-length file counts as no photo, so an empty file left by an aborted
        // capture is never handed over.
        if (!photoFile.isFile() || photoFile.length() == 0) return null;
        try (InputStream in = new FileInputStream(photoFile)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which stops the loop; the photo is copied in 8 KB
            // chunks.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Photo not read", e);
            return null;
        }
    }

    private void handOver() {
        // Set before the start so that onRestart, when the member returns, already sees it.
        handedOver = true;
        startActivity(new Intent(this, UploadActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back here after the upload screen closed: the picture was handled, so this closes too.
        if (handedOver) finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        if (finishReceiver != null) unregisterReceiver(finishReceiver);
    }
}
