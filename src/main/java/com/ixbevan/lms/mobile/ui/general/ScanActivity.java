/*
 * Runs a camera barcode scanner that accepts one QR code at a time and passes its text to other
 * screens by broadcast. DecoratedBarcodeView.decodeSingle yields one result per call, so decoding
 * is re-armed in onResume, in onActivityResult and whenever an error dialog closes. A non-empty QR
 * result is broadcast with the scan action after a short delay, and then the activity finishes; a
 * result that is not a QR code, or a QR code with no text, opens an error dialog instead. A
 * receiver for the card action closes the scanner and forwards card data, back navigation
 * broadcasts the scan action with no data, and the flashlight is switched by a button or by volume
 * keys.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.res.ResourcesCompat;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class ScanActivity extends BaseActivity {

    private Activity activity;

    /**
     * Torch state mirrored by the flashlight icon. It changes only when hasFlashlight is true.
     */
    private Boolean flashStatus = false;
    private Boolean hasFlashlight = false;

    private boolean isFromNotification;

    /**
     * The most recent error dialog. alertInvalidQR checks it so that a second dialog is not
     * stacked on one that is showing.
     */
    private AlertDialog alertDialog;
    private BroadcastReceiver broadcastReceiver;

    private ImageView backBtn;

    private LinearLayout mAddCardLayout;

    private RelativeLayout mParentLayout;

    private DecoratedBarcodeView barcodeView;

    private ImageView flashlight;

    /**
     * Receives the single result of each decodeSingle call. The format is compared by its name, so
     * only QR_CODE passes. Other formats go to alertNotQR, and a QR code with empty text goes to
     * alertInvalidQR.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if(result.getBarcodeFormat().toString().equalsIgnoreCase("QR_CODE"))
            {
                if(result.getText().toString().length() > 0) {
                    // The broadcast and finish are posted through a Handler to run 15 ms later.
                    // The text travels under the scan_data key, and setPackage limits delivery to
                    // this app's own package.
                    Handler hd = new Handler();
                    hd.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String res = result.getText().toString();
                            Intent returnIntent = new Intent(getString(R.string.scan_action));
                            returnIntent.putExtra(getString(R.string.scan_data),res);
                            returnIntent.setPackage(activity.getPackageName());
                            sendBroadcast(returnIntent);
                            finish();
                        }
                    }, 15);

                }
                else {
                    alertInvalidQR();
                }
            }
            else
            {
                alertNotQR();
            }

        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setContentView(R.layout.activity_scan);

        // Listens for the card action. The card data is read from an extra keyed by that same
        // action string, and only a non-null value closes the scanner and passes the data to
        // MerchantCardFragment with an empty second argument.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String data = intent.getStringExtra(getString(R.string.card_action));
                if(action.equalsIgnoreCase(getString(R.string.card_action))) {
                    if(data != null) {
                        finish();
                        MerchantCardFragment.processScanReturnResult(data,"");
                    }
                }
            }
        };

        // From Android 13 the receiver is registered as not exported. Earlier versions guard it
        // with the permission string returned by receiverPermission instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ScanActivity.this.registerReceiver(broadcastReceiver, new IntentFilter(getString(R.string.card_action)), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, new IntentFilter(getString(R.string.card_action)), receiverPermission(this), null);
        }

        barcodeView = findViewById(R.id.barcode_scanner);
        // Arms decoding for one result. The viewfinder overlay is hidden and the status text
        // cleared, so only the camera preview shows.
        barcodeView.decodeSingle(callback);
        barcodeView.getViewFinder().setVisibility(View.GONE);
        barcodeView.setStatusText("");


        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Read once. On a device without a camera flash, the flashlight button does nothing.
        hasFlashlight = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        activity = this;

        mAddCardLayout = findViewById(R.id.mAddCardLayout);
        mAddCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens manual card entry. When the scanner returns to the foreground, onResume
                // re-arms decoding.
                Intent intent = new Intent(activity, AddCardManualActivity.class);
                activity.startActivity(intent);
            }
        });

        flashlight = findViewById(R.id.flashlight);

        flashlight.setImageResource(R.drawable.flash_off);

        flashlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(hasFlashlight) {
                    if (flashStatus) {
                        flashStatus = false;
                        barcodeView.setTorchOff();
                        flashlight.setImageResource(R.drawable.flash_off);
                    } else {
                        flashStatus = true;
                        barcodeView.setTorchOn();
                        flashlight.setImageResource(R.drawable.flash_on);
                    }
                }
            }
        });

        // The callback disables itself before calling onBackPressed, so the default back handling
        // runs instead of re-entering this callback, and then re-enables itself. It then
        // broadcasts the scan action without a scan_data extra, so listeners receive the action
        // with no scanned text, and finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
                Intent returnIntent = new Intent(getString(R.string.scan_action));
                returnIntent.setPackage(activity.getPackageName());
                sendBroadcast(returnIntent);
                finish();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 restarts decoding here; other results do not re-arm it in this
        // method.
        if(requestCode == 111) {
            barcodeView.decodeSingle(callback);
        }
    }
    /**
     * Error dialog for a scan that is not a QR code. The OK button and back both re-arm
     * decodeSingle, because the last result used up the single decode. The dialog is kept in
     * alertDialog.
     */
    public void alertNotQR()
    {

        TextView textView = new TextView(this);
        textView.setText("The QR code is not in the correct format.");
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setPadding(20, 20, 20, 20);

        AlertDialog.Builder builder3 = new AlertDialog.Builder(ScanActivity.this,R.style.AlertDialogCustom);
        Typeface customFont = ResourcesCompat.getFont(this, R.font.baloo2_bold);
        SpannableString ss1=  new SpannableString(getString(R.string.Error));
        ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss1.setSpan(new CustomTypefaceSpan("", customFont), 0, ss1.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder3.setTitle(ss1);
        builder3.setView(textView)
                .setCancelable(true)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                                barcodeView.decodeSingle(callback);
                                dialog.cancel();

                            }
                        });

        // Below the BAKLAVA SDK level, back is caught as a key event, and only a key release that
        // was not canceled acts on it. From BAKLAVA on, the same cancel-and-rearm is registered
        // with the dialog's OnBackInvokedDispatcher instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) {
            builder3.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                            && !event.isCanceled()) {
                        // ACTION_UP + keyCode == KEYCODE_BACK
                        dialog.cancel();
                        barcodeView.decodeSingle(callback);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        alertDialog = builder3.create();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            alertDialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                alertDialog.cancel();
                barcodeView.decodeSingle(callback);
            });
        }
        // If show throws, the error is logged and the scanner keeps running. The width helper runs
        // only after show succeeds.
        try {
            alertDialog.show();
            Utilities.applyDialogWidth(alertDialog, activity);
        } catch (Exception e) {
            Log.e("displayAlertDialog", e.getMessage());
        }
    }

    /**
     * Restarts the camera and re-arms decoding each time the screen returns, since the pending
     * decode may already be used up or the camera may have been paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        barcodeView.resume();
        barcodeView.decodeSingle(callback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws when the receiver is not registered, so failures are caught
        // and only printed.
        try
        {
            if(broadcastReceiver != null)
                unregisterReceiver(broadcastReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while the activity is in the background; onResume starts it again.
        barcodeView.pause();
    }


    /**
     * Keys that barcodeView.onKeyDown consumes return true and are not passed on. For the volume
     * keys, flashStatus becomes true on volume up and false on volume down, and the icon follows,
     * keeping the button in step with the torch.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (barcodeView.onKeyDown(keyCode, event)) {
            if (hasFlashlight && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                flashStatus = keyCode == KeyEvent.KEYCODE_VOLUME_UP;
                flashlight.setImageResource(flashStatus ? R.drawable.flash_on : R.drawable.flash_off);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Error dialog for a QR code with no text. If an error dialog is already showing, the call
     * only logs, so repeated empty results do not stack dialogs.
     */
    public void alertInvalidQR() {
        if(alertDialog != null && alertDialog.isShowing())
        {
            Log.i("Already display dialog", "not Showing");
        }
        else
        {
            TextView textView = new TextView(this);
            textView.setText("Unable to read QR code. Please try again");
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setPadding(20, 20, 20, 20);
            AlertDialog.Builder builder3 = new AlertDialog.Builder(ScanActivity.this,R.style.AlertDialogCustom);
            Typeface customFont = ResourcesCompat.getFont(this, R.font.baloo2_bold);
            SpannableString ss1=  new SpannableString(getString(R.string.Error));
            ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ss1.setSpan(new CustomTypefaceSpan("", customFont), 0, ss1.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            builder3.setTitle(ss1);
            builder3.setView(textView)
                    .setCancelable(true)
                    .setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                    dialog.cancel();
                                    // OK closes the dialog and re-arms decodeSingle for the next
                                    // attempt.
                                    dialog.dismiss();
                                    barcodeView.decodeSingle(callback);

                                }
                            });

            // Before BAKLAVA, a back release closes the dialog and re-arms decoding. A back press
            // returns false and is left to the default handling. Any other key closes the dialog
            // without re-arming decoding. From BAKLAVA on, back goes through the
            // OnBackInvokedDispatcher callback instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) {
                builder3.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                                && !event.isCanceled()) {
                            // ACTION_UP + keyCode == KEYCODE_BACK
                            dialog.cancel();
                            dialog.dismiss();
                            barcodeView.decodeSingle(callback);
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return false;
                        } else {
                            dialog.cancel();
                            dialog.dismiss();
                            return false;
                        }
                    }
                });
            }

            alertDialog = builder3.create();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
                alertDialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                    alertDialog.cancel();
                    barcodeView.decodeSingle(callback);
                });
            }
            alertDialog.show();
            Utilities.applyDialogWidth(this.alertDialog, activity);
        }


    }
}
