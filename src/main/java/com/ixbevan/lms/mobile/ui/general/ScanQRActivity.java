/*
 * Lets the user add a card either by scanning a QR code or by typing the card number and PIN into
 * a dialog, then closes itself and hands the result to static methods on MerchantCardFragment. On
 * creation it registers a broadcast receiver for the scan action and immediately runs the camera
 * permission check, which launches the ZXing scanner with ScanActivity as the capture screen once
 * permission is held. The scan result is expected back as a broadcast carrying the scan action and
 * the scan_data extra. Manual entry is validated into cardNo and cardPIN, which goNext then
 * forwards. The receiver is unregistered in onDestroy.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.FourDigitCardFormatWatcher;
import com.github.clans.fab.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Collections;

public class ScanQRActivity extends BaseActivity {
    /**
     * Request code sent with the camera permission request so its result can be matched to this
     * request.
     */
    public static final int MY_CAMERA_REQUEST_CODE = 102;
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver broadcastReceiver;


    private RelativeLayout mScan;
    private FloatingActionButton mInputTextButton;

    private Button mConfirm, mCancel;
    private EditText mCardNo, mCardPIN;
    private ImageView mShowPIN, mHidePIN;
    /**
     * Filled by checkInputCardNo and read by goNext; cardNo has its dashes removed only once both
     * fields are non-empty.
     */
    private String cardNo, cardPIN;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_q_r);
        setupBackTitleToolBar(this, getString(R.string.add_card));

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Both the action name and the extra key come from string resources, so the sender
                // must use the same resource values.
                String data = intent.getStringExtra(getString(R.string.scan_data));

                // get the received scan result from scan activity
                if (action.equalsIgnoreCase(getString(R.string.scan_action)) && data != null) {
                    beep();
                    finish();
                    // The activity is finished before the data is forwarded; the scanned text goes
                    // on with an empty string as the second argument.
                    MerchantCardFragment.processScanReturnResult(data, "");
                }
            }
        };
        // Registered here and unregistered in onDestroy, as ScanActivity and HomeFragment do.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(broadcastReceiver, new IntentFilter(getString(R.string.scan_action)), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(broadcastReceiver, new IntentFilter(getString(R.string.scan_action)), receiverPermission(this), null);

        setupViews();
        // The scanner opens as soon as the screen does; the floating button is the way to manual
        // entry.
        checkCameraPermission();
    }

    private void setupViews() {

        mScan = findViewById(R.id.mScan);
        mInputTextButton = findViewById(R.id.mInputTextButton);

        mScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCameraPermission();
            }
        });

        mInputTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputTextPopup();
            }
        });

    }

    /**
     * On Android 6.0 and later the camera is a runtime permission: if it is not yet granted this
     * only asks for it and does not scan, and tapping mScan runs the check again.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
            } else {
                scanQr();
            }
        } else {
            // Below Android 6.0 the permission is granted at install, so scanning starts directly.
            scanQr();
        }
    }

    /**
     * Builds a new dialog on every call and rebinds the view fields to it, so the fields always
     * point at the most recently opened dialog.
     */
    private void showInputTextPopup() {
        final Dialog dialog = new Dialog(ScanQRActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_card_manual);

        mConfirm = dialog.findViewById(R.id.mConfirm);
        mCancel = dialog.findViewById(R.id.mCancel);
        mCardNo = dialog.findViewById(R.id.mCardNo);
        mCardPIN = dialog.findViewById(R.id.mCardPIN);
        mShowPIN = dialog.findViewById(R.id.mShowPIN);
        mHidePIN = dialog.findViewById(R.id.mHidePIN);

        // The formatter may insert dashes into the number; checkInputCardNo removes them before
        // checking the length.
        mCardNo.addTextChangedListener(new FourDigitCardFormatWatcher());

        // Hide icon tapped: show the PIN as plain text and swap to the show icon; the cursor is
        // moved back to the end after the transformation changes.
        mHidePIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHidePIN.setVisibility(View.GONE);
                mShowPIN.setVisibility(View.VISIBLE);
                mCardPIN.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                mCardPIN.setSelection(mCardPIN.length());
            }
        });

        mShowPIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShowPIN.setVisibility(View.GONE);
                mHidePIN.setVisibility(View.VISIBLE);
                mCardPIN.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mCardPIN.setSelection(mCardPIN.length());
                // Resets the typeface after masking again so the masked text keeps the default
                // font.
                mCardPIN.setTypeface(Typeface.DEFAULT);
            }
        });

        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When validation fails the dialog stays open with the field errors showing.
                if (checkInputCardNo()) {
                    dialog.dismiss();
                    hideKeyboard();
                    goNext();
                }
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Window background and width are set after show(); touches outside do not close it, so
        // Cancel, Confirm or Back must.
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Relies on checkInputCardNo having just set cardNo without dashes and cardPIN; the activity
     * finishes before the card type request is sent.
     */
    private void goNext() {

        finish();
        MerchantCardFragment.reqGetCardType(cardNo, cardPIN);
    }

    public void beep() {
        HomeFragment.beep();
    }

    /**
     * Validates in two passes so that all errors show together. First, blank fields get a blank
     * error and skip the length checks. Then, with both filled, the dash-free number needs at
     * least 16 characters and the PIN at least 6. Example: "1234-5678-9012-3456" with PIN "12345"
     * gives cardNo "1234567890123456" (16, passes), but the 5-character PIN fails, so the result
     * is false.
     */
    private boolean checkInputCardNo() {

        cardNo = mCardNo.getText().toString();
        cardPIN = mCardPIN.getText().toString();

        boolean isValid = true;

        if (cardNo.length() == 0) {
            isValid = false;
            CommonUtil.setErrorWithCustomStyle(mCardNo, getString(R.string.blank_card_no));
        }

        if (cardPIN.length() == 0) {
            isValid = false;
            CommonUtil.setErrorWithCustomStyle(mCardPIN, getString(R.string.blank_card_pin));
        }

        if (isValid) {
            // Dashes are stripped only here, so a failed blank check leaves cardNo with its
            // dashes; goNext is not reached in that case.
            cardNo = mCardNo.getText().toString().replace("-", "");

            if (cardNo.length() < 16) {
                isValid = false;
                CommonUtil.setErrorWithCustomStyle(mCardNo, getString(R.string.Invalid_length));
            }

            if (cardPIN.length() < 6) {
                isValid = false;
                CommonUtil.setErrorWithCustomStyle(mCardPIN, getString(R.string.Invalid_length));
            }
        }

        return isValid;
    }

    /**
     * Limits the scanner to QR codes, uses ScanActivity as the capture screen and turns on saving
     * of the barcode image.
     */
    public void scanQr() {
        new IntentIntegrator(this)
                .setCaptureActivity(ScanActivity.class)
                .setDesiredBarcodeFormats(Collections.singleton(IntentIntegrator.QR_CODE))
                .setBarcodeImageEnabled(true)
                .initiateScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws, so any exception is caught and
        // only printed.
        try {
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
