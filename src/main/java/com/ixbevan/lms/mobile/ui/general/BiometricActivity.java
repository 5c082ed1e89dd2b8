/*
 * Settings screen where the user turns on biometric sign-in at app launch, biometric entry of the
 * redemption PIN, or a master switch that covers both. The master and PIN switches first open a
 * PIN dialog and send the PIN to the web service as command 66. When processWSData gets a reply
 * with an empty attempts field, the flow generates RSA key pairs and shows the biometric prompt.
 * On success, onAuthenticationSuccessful encrypts the credentials and/or PIN with the public keys
 * and saves them as Base64 in "my_prefs", together with the two enable flags. currentBioOpt
 * records which switch started a flow, so each failure callback unchecks that switch, while
 * biometricOption tells the success handler which values to encrypt.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.BiometricCallback;
import com.ixbevan.lms.mobile.helper.BiometricManager;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.mukesh.OnOtpCompletionListener;
import com.mukesh.OtpView;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class BiometricActivity extends BaseActivity implements BiometricCallback{

    /**
     * Built again by each enable path. onAuthenticationSuccessful fetches public keys through this
     * same instance, so it must still be the one that called authenticate.
     */
    private BiometricManager mBiometricManager;
    private Switch overallBiometricToggle, biometricToggle, biometricPINToggle;
    private TextView overallBiometricDescription, biometricDescription, biometricPINDescription;
    private SharedPreferences sharedPreferences;
    /**
     * Rebuilt on every verifyPIN call. The command 66 success branch cancels it, so a PIN-check
     * reply expects verifyPIN to have run first.
     */
    private Dialog pinDialog = null;
    private TextView mCountdownPin;
    private Button btnSubmitPIN;
    private OtpView pin_view;
    /**
     * Set only when the OtpView reports a completed entry. It is sent in the PIN-check request and
     * later encrypted under rsa_pin_key, so both uses see the same digits.
     */
    private String redemption_pin = "";
    /**
     * Both strings come from the backtick-separated command 66 reply: attempts left first, then
     * lockout seconds.
     */
    private String pinAttemptLeft = "";
    private String pinAttemptCountDownSec = "";
    /**
     * Stops a second countdown from starting while one is running. onFinish, onDestroy, verifyPIN
     * and the command 41 branch reset it.
     */
    private boolean pinTimerIsRunning = false;
    private boolean isAuto = false;
    private CountDownTimer pinTimer;

    /**
     * currentBioOpt is set as soon as a switch is clicked and picks which switch the failure
     * callbacks uncheck. biometricOption is set only inside an enable path and picks which data
     * onAuthenticationSuccessful encrypts, so the two can differ.
     */
    private int currentBioOpt = 0, biometricOption=0;//0 = login, 1 = redemption, 2 = both

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biometric);
        setupBackTitleToolBar(this, getString(R.string.biometric_auth));

        // Every preference key this screen reads or writes lives in this one private file.
        sharedPreferences = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

        setupViews();
    }

    @Override
    protected void onDestroy() {
        if (pinTimer != null) {
            pinTimer.cancel();
        }
        pinTimerIsRunning = false;
        super.onDestroy();
    }

    private void setupViews() {

        overallBiometricToggle = findViewById(R.id.overallBiometricToggle);
        overallBiometricDescription = findViewById(R.id.overallBiometricDescription);
        biometricToggle = findViewById(R.id.biometricToggle);
        biometricDescription = findViewById(R.id.biometricDescription);
        biometricPINToggle = findViewById(R.id.biometricPINToggle);
        biometricPINDescription = findViewById(R.id.biometricPINDescription);

        // The master state comes only from whether encrypted_data exists, not from either flag, so
        // removing that key switches the master off on the next load.
        boolean isAuthEnabled = getBiometricStatus(); //is biometric enabled
        boolean isLoginEnabled = sharedPreferences.getBoolean("is_login_bio_enable",false); //is biometric for login enabled
        boolean isRedemptionEnabled = sharedPreferences.getBoolean("is_redemption_bio_enable",false); //is biometric for pin enabled

        overallBiometricToggle.setChecked(isAuthEnabled);
        biometricToggle.setChecked(isLoginEnabled);
        biometricPINToggle.setChecked(isRedemptionEnabled);

        // With the master off, both sub-switches are disabled and greyed, so neither can be turned
        // on unless stored credentials exist.
        if(!isAuthEnabled){
            biometricToggle.setEnabled(false);
            biometricDescription.setTextColor(Color.GRAY);

            biometricPINToggle.setEnabled(false);
            biometricPINDescription.setTextColor(Color.GRAY);
        }else{
            biometricToggle.setEnabled(true);
            biometricDescription.setTextColor(Color.BLACK);

            biometricPINToggle.setEnabled(true);
            biometricPINDescription.setTextColor(Color.BLACK);
        }

        // A Switch toggles itself before its click listener runs, so isChecked here already shows
        // the new position the user asked for.
        overallBiometricToggle.setOnClickListener(v -> {
            currentBioOpt = 2;
            if (overallBiometricToggle.isChecked()) {
                // When canAuthenticate returns false, it has already shown its own reason dialog,
                // so this branch adds none.
                if (canAuthenticate()) {
                    new AlertDialog.Builder(BiometricActivity.this)
                            .setTitle(R.string.enable_biometric_authentication)
                            .setMessage(R.string.enable_biometric_authentication_description)
                            .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                                // Yes only opens the PIN dialog. Enabling continues in
                                // processWSData once the server accepts the PIN.
                                verifyPIN();
                            })
                            .setNegativeButton(getString(R.string.no),(dialog, which)->{
                                overallBiometricToggle.setChecked(false);
                                dialog.dismiss();
                            })
                            .setCancelable(false)
                            .show();
                }

            } else {
                // The disable dialog does not block, so the sub-switches are greyed at once; its
                // No button enables them again.
                disableBiometricAuthentication();
                biometricToggle.setEnabled(false);
                biometricDescription.setTextColor(Color.GRAY);

                biometricPINToggle.setEnabled(false);
                biometricPINDescription.setTextColor(Color.GRAY);
            }
        });

        biometricToggle.setOnClickListener(v -> {
            // The login switch skips the PIN check and only asks for confirmation.
            currentBioOpt = 0;
            if (biometricToggle.isChecked()) {
                enableBiometricLogin();
            } else {
                disableBiometricLogin();
            }
        });

        biometricPINToggle.setOnClickListener(v -> {
            currentBioOpt = 1;
            if (biometricPINToggle.isChecked()) {
                new AlertDialog.Builder(BiometricActivity.this)
                        .setTitle(getString(R.string.enable_biometric_pin_title))
                        .setMessage(getString(R.string.enable_biometric_pin_message))
                        .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                            verifyPIN();
                        })
                        .setNegativeButton(getString(R.string.no),(dialog, which)->{
                            biometricPINToggle.setChecked(false);
                            dialog.dismiss();
                        })
                        .setCancelable(false)
                        .show();
            } else {
                disableBiometricPINAlert();
            }
        });

    }

    // check if biometric is registered
    private boolean getBiometricStatus(){
        // Only the presence of the key is tested, not its content. disableBiometricAuthentication
        // is the path here that removes it.
        return sharedPreferences.contains("encrypted_data");
    }

    /**
     * Sets up the master flow: builds the helper, creates both key pairs, then shows the prompt.
     * The public keys must exist before authenticate, because the success handler reads them to
     * encrypt.
     */
    private void enableBiometricAuthentication(){

        Log.d("BIOMETRIC_LOG","access into enableBiometricAuthentication");

        // Set before authenticate so that onAuthenticationSuccessful takes the branch that
        // encrypts both login data and PIN.
        biometricOption = 2;

        mBiometricManager = new BiometricManager.BiometricBuilder(BiometricActivity.this)
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle("")
                .setDescription("")
                .setNegativeButtonText(getString(R.string.Cancel))
                .setNeedCredential(false)
                .setBiometricOption(0)
                .build();

        // Generate a RSA key
        if(!mBiometricManager.generateRSAKeyPair("rsa_login_key")){

            // If the login key fails, the flow stops only when the device also cannot
            // authenticate; otherwise it goes on to the PIN key.
            if(!canAuthenticate()){

                overallBiometricToggle.setChecked(false);
                return;
            }
        }

        // Generate a RSA key
        if(!mBiometricManager.generateRSAKeyPair("rsa_pin_key")){
            // A failure on the PIN key always stops the flow and unchecks the master.
            overallBiometricToggle.setChecked(false);
            return;
        }

        mBiometricManager.authenticate(this);

    }

    /**
     * Shows a confirmation. Yes deletes both ciphertexts and clears both flags; No restores the
     * master and sub-switches that the click handler had already changed.
     */
    private void disableBiometricAuthentication(){
        new AlertDialog.Builder(BiometricActivity.this)
                .setTitle(R.string.disable_biometric_authentication)
                .setMessage(R.string.disable_biometric_authentication_desctiption)
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    // Both ciphertexts are removed in one apply. The flags below are written
                    // through separate editors, each applied on its own.
                    SharedPreferences.Editor editor1 = sharedPreferences.edit();
                    editor1.remove("encrypted_data");
                    editor1.remove("encrypted_pin");
                    editor1.apply();

                    sharedPreferences.edit().putBoolean("is_login_bio_enable", false).apply();
                    sharedPreferences.edit().putBoolean("is_redemption_bio_enable", false).apply();

                    // setChecked called from code does not fire the click listeners, so unchecking
                    // here does not reopen the sub-switch disable dialogs.
                    biometricPINToggle.setChecked(false);
                    biometricToggle.setChecked(false);

                    displayTitleAlertDialog(getString(R.string.biometric_authentication_disabled_description),
                            getString(R.string.biometric_authentication_disabled));
                })
                .setNegativeButton(getString(R.string.no),(dialog,which)->{
                    overallBiometricToggle.setChecked(true);
                    biometricToggle.setEnabled(true);
                    biometricDescription.setTextColor(Color.BLACK);

                    biometricPINToggle.setEnabled(true);
                    biometricPINDescription.setTextColor(Color.BLACK);

                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Only sets the login flag and shows no biometric prompt. It depends on encrypted_data already
     * saved by the master flow, which is why this switch is enabled only when that key exists.
     */
    private void enableBiometricLogin(){
        new AlertDialog.Builder(BiometricActivity.this)
                .setTitle(getString(R.string.enable_app_launch_auth_title))
                .setMessage(getString(R.string.enable_app_launch_auth_message))
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    // Recorded before the flag is saved. This path does not start a prompt, so no
                    // success callback reads it from here.
                    biometricOption = 0;
                    sharedPreferences.edit().putBoolean("is_login_bio_enable",true).apply();
                    displayTitleAlertDialog(getString(R.string.app_launch_authentication_enabled_description),
                            getString(R.string.app_launch_auth_success));
                })
                .setNegativeButton(getString(R.string.no), (dialog, which)->{
                    biometricToggle.setChecked(false);
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * No writes the switch back to checked, because the click had already unchecked it.
     */
    private void disableBiometricLogin(){
        new AlertDialog.Builder(BiometricActivity.this)
                .setTitle(getString(R.string.disable_app_launch_auth_title))
                .setMessage(getString(R.string.disable_app_launch_auth_message))
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    sharedPreferences.edit().putBoolean("is_login_bio_enable",false).apply();
                    displayTitleAlertDialog(getString(R.string.app_launch_authentication_disabled_description),
                            getString(R.string.app_launch_authentication_disabled));
                })
                .setNegativeButton(getString(R.string.no),(dialog, which) -> {
                    biometricToggle.setChecked(true);
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Regenerates only rsa_pin_key and leaves the login key and encrypted_data as they are. It
     * stops only when key generation fails and the device also cannot authenticate.
     */
    private void enableBiometricPIN(){
        biometricOption = 1;

        mBiometricManager = new BiometricManager.BiometricBuilder(BiometricActivity.this)
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle("")
                .setDescription("")
                .setNegativeButtonText(getString(R.string.Cancel))
                .setNeedCredential(false)
                .setBiometricOption(1)
                .build();

        // Generate a RSA key
        if(!mBiometricManager.generateRSAKeyPair("rsa_pin_key")){

            if(!canAuthenticate()){


                biometricPINToggle.setChecked(false);
                return;
            }
        }

        mBiometricManager.authenticate(this);
    }

    /**
     * Yes removes only the PIN ciphertext and its flag, so app-launch sign-in keeps working.
     */
    private void disableBiometricPINAlert(){
        new AlertDialog.Builder(BiometricActivity.this)
                .setTitle(getString(R.string.disable_biometric_pin_title))
                .setMessage(getString(R.string.disable_biometric_pin_message))
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    SharedPreferences.Editor editor2 = sharedPreferences.edit();
                    editor2.remove("encrypted_pin");
                    editor2.apply();

                    sharedPreferences.edit().putBoolean("is_redemption_bio_enable",false).apply();
                    displayTitleAlertDialog(getString(R.string.biometric_redemption_verification_disabled_description),
                            getString(R.string.biometric_redemption_verification_disabled));
                })
                .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    biometricPINToggle.setChecked(true);
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The exception catch covers devices where no activity handles the security settings action.
     */
    private void navigateToBiometricSettings() {
        try {
            // Open security settings page
            Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Unable to open biometric settings.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Positive opens the system security settings; Cancel only closes the dialog.
     */
    private void displayGoToSettingDialog(String msg,String title){
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.go_to_settings), (dialog, which) -> navigateToBiometricSettings())
                .setNegativeButton(getString(R.string.Cancel), (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .show();

        // The dialog does not block, so in the overall flow the overall switch is unchecked
        // immediately, whatever the user picks.
        if(currentBioOpt == 2){
            overallBiometricToggle.setChecked(false);
        }
    }

    /**
     * Builds a pipe-joined payload "id|password|pin|GUID" from the stored profile and the entered
     * PIN. For example, the PIN 123456 becomes the third field. It is sent as command 66, and the
     * reply arrives in processWSData.
     */
    private void reqRedemptionPINCheck() {

        UserProfile userProfile = ((ApplicationClass) this.getApplicationContext()).getUserProfile();
        String enData = userProfile.getEmailMobileSocialId() + "|" ;

        enData += userProfile.getPassword() + "|" ;
        enData += redemption_pin + "|";
        enData += userProfile.getGUID();

        Bundle param = new Bundle();
        param.putString("EnData", enData);
        // The command number goes both into the service constructor and into the bundle, and
        // processWSData switches on the "command" value of the returned bundle.
        param.putInt("command", 66);
        new CallWebServices(66, this, true)
                .execute(param);
    }

    @Override
    public void processWSData(Bundle data) {
        DataResult dataResult = data.getParcelable("dataResult");
        int cmd = data.getInt("command");

        Log.d("BIOMETRIC_LOG","access into processWSData");

        // 66: PIN check
        if (cmd == 66) {

            Log.d("BIOMETRIC_LOG","access into QueryService.QUERY_ACCOUNT_CHECK_PIN");

            if (dataResult.values != null) {

                // Reads index 0 and index 1, so the reply is expected to carry two
                // backtick-separated fields.
                ArrayList<String> arrayList = CommonUtil.tokenize(dataResult.values.get(0), "`");
                pinAttemptLeft = arrayList.get(0);
                pinAttemptCountDownSec = arrayList.get(1);

                if (!pinAttemptLeft.equals("")) {

                    int totalAttemptLeft = Integer.parseInt(pinAttemptLeft);

                    if (totalAttemptLeft == 0) {
                        if (!pinAttemptCountDownSec.equals("")) {

                            // Trace for 125 seconds: 125 % 60 = 5 seconds and 125 / 60 = 2 minutes
                            // for the message.
                            int currentPinAttempt = Integer.parseInt(pinAttemptCountDownSec);
                            int pinCountDownSec = currentPinAttempt % 60;
                            int pinCountDownMin = currentPinAttempt / 60;

                            pin_view.setText("");

                            // A timer already running is left alone, so repeated failed tries
                            // during a lockout keep the original countdown.
                            if (!pinTimerIsRunning) {
                                startPinTimer(currentPinAttempt);
                            }

                            displayPINFailLimit(getString(R.string.pin_attempt_countdown_standard, String.valueOf(pinCountDownMin), String.valueOf(pinCountDownSec)));

                        }
                    } else if (totalAttemptLeft == 2) {
                        mCountdownPin.setVisibility(View.VISIBLE);
                        pin_view.setText("");
                        mCountdownPin.setText(getString(R.string.total_attempt, pinAttemptLeft));

                        displayTitleAlertDialog(getString(R.string.invalid_pin_attempt_left, pinAttemptLeft), "");
                    } else if (totalAttemptLeft == 1) {
                        mCountdownPin.setVisibility(View.VISIBLE);
                        pin_view.setText("");
                        mCountdownPin.setText(getString(R.string.total_attempt, pinAttemptLeft));

                        displayTitleAlertDialog(getString(R.string.invalid_pin_last_attempt_left), "");
                    }

                    // Reached for every non-empty count, including values other than 0, 1 and 2.
                    // The switch that started the flow is unchecked so it never shows on without
                    // stored data.
                    if(currentBioOpt == 2){
                        overallBiometricToggle.setChecked(false);
                    }else if(currentBioOpt == 1){
                        biometricPINToggle.setChecked(false);
                    }
                } else {

                    // Empty attempts field: the PIN passed. The dialog closes before key
                    // generation starts.
                    mCountdownPin.setVisibility(View.GONE);
                    pinDialog.cancel();
                    isAuto = true;
                    if(currentBioOpt == 2){

                        // The switch is re-checked because the PIN dialog's path may have changed
                        // it. Enabling then continues with the biometric prompt.
                        overallBiometricToggle.setChecked(true);
                        enableBiometricAuthentication();

                    }else if(currentBioOpt == 1){

                        biometricPINToggle.setChecked(true);
                        enableBiometricPIN();
                    }

                }

            }

        // 41: PIN reset
        } else if(cmd == 41){

            // Command 41 result: shows success, then stops and hides any lockout countdown, so a
            // new PIN can be entered at once. It uses mCountdownPin, which verifyPIN creates.
            displayTitleAlertDialog(getString(R.string.reset_get_new_pin),
                    getString(R.string.Success));

            if (pinTimer != null) {
                pinTimer.cancel();
            }
            pinTimerIsRunning = false;
            mCountdownPin.setText("");
            mCountdownPin.setTextColor(getResources().getColor(R.color.cs_dark_grey));
            mCountdownPin.setVisibility(View.GONE);

        }

    }

    /**
     * Shows the lockout dialog with a bold custom-font title. The reset button opens
     * SendOtpOptionDialog, and SMS or WhatsApp maps to "1" or "2" for reqForgotPin.
     */
    public void displayPINFailLimit(String message) {
        Typeface typeface = ResourcesCompat.getFont(this, R.font.baloo2_bold);
        SpannableString spannableTitle = new SpannableString(getString(R.string.pin_exceed));
        // Both spans cover the full title, from 0 to its length.
        spannableTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableTitle.setSpan(new CustomTypefaceSpan("", typeface), 0, spannableTitle.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        AlertDialog.Builder builder = new AlertDialog.Builder(BiometricActivity.this, R.style.AlertDialogCustom);
        builder.setTitle(spannableTitle);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.reset_pin), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                SendOtpOptionDialog sendOtpDialog = new SendOtpOptionDialog(BiometricActivity.this, "PIN");

                sendOtpDialog.setOnDialogActionListener(new SendOtpOptionDialog.OnDialogActionListener() {
                    @Override
                    public void onSendClicked(SendOtpOptionDialog.Option selectedOption) {

                        if(selectedOption == SendOtpOptionDialog.Option.SMS){

                            reqForgotPin("1");

                        }else if(selectedOption == SendOtpOptionDialog.Option.WHATSAPP){

                            reqForgotPin("2");

                        }

                    }
                });

                sendOtpDialog.show();

            }
        });

        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();

        // The message view exists only after the dialog is shown, so the text size is set after
        // show.
        dialog.show();
        Utilities.applyDialogWidth(dialog, this);

        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }
    }


    /**
     * Counts down the lockout in one-second ticks. The seconds value is multiplied in int before
     * it widens to long, so it must stay at or below 2147483 to give a positive duration.
     */
    public void startPinTimer(int currentPinAttempt) {
        pinTimer = new CountDownTimer(currentPinAttempt * 1000, 1000) {

            @Override
            public void onTick(long millis) {

                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                // Seconds part = total seconds minus whole minutes. At 65000 ms: 65 − 60 = 5,
                // shown as 1 min 5 s.
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));

                mCountdownPin.setText(getString(R.string.retry_time_left, String.valueOf(minutes), String.valueOf(seconds)));
                mCountdownPin.setTextColor(getResources().getColor(R.color.colorPrimary));
                mCountdownPin.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                // On finish the label goes back to grey and is hidden, and the running flag is
                // cleared so the next lockout can start a timer.
                mCountdownPin.setTextColor(getResources().getColor(R.color.cs_dark_grey));
                mCountdownPin.setVisibility(View.GONE);
                pinTimerIsRunning = false;
            }
        };

        // A new timer object is always built, but it starts only when the flag says none is
        // running.
        if (!pinTimerIsRunning) {
            pinTimer.start();
            pinTimerIsRunning = true;
        }
    }

    /**
     * Builds and shows the six-digit PIN dialog. Submit stays disabled until the OtpView reports
     * completion, and it calls reqRedemptionPINCheck. Cancel unchecks whichever switch started the
     * flow.
     */
    public void verifyPIN() {
        pinDialog = new Dialog(this);
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pinDialog.setContentView(R.layout.dialog_online_catalogue_redemption);

        // A freshly built Dialog is never showing yet, so any existing timer is cancelled here.
        if (!pinDialog.isShowing()) {
            if (pinTimer != null) {
                pinTimer.cancel();
                pinTimerIsRunning = false;
            }
        }

        pin_view = pinDialog.findViewById(R.id.pin_view);

        // The width is 0 before layout, so the item width is computed in a posted runnable. For
        // example, a 700 px view gives 100 px items.
        pin_view.post(() -> {
            int childWidth = (int) (pin_view.getWidth() / 7.0F);
            pin_view.setItemWidth(childWidth);
        });

        btnSubmitPIN = pinDialog.findViewById(R.id.btnSubmitPIN);
        TextView mTitle = pinDialog.findViewById(R.id.mTitle);
        TextView mMessage = pinDialog.findViewById(R.id.mMessage);
        Button btnCancel = pinDialog.findViewById(R.id.btnCancel);
        mCountdownPin = pinDialog.findViewById(R.id.mCountdownPin);

        mTitle.setText(R.string.key_in_redemption_pin);
        mMessage.setText(Html.fromHtml(""));

        pin_view.requestFocus();

        btnSubmitPIN.setEnabled(false);

        pin_view.setOtpCompletionListener(new OnOtpCompletionListener() {
            @Override
            public void onOtpCompleted(String otp) {
                btnSubmitPIN.setEnabled(true);
                redemption_pin = otp;
            }
        });

        pin_view.addTextChangedListener(new TextWatcher() {
            int keyDel;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Deleting a digit after completion disables submit again, so only a full
                // six-digit entry can be sent.
                int tmpStringLen = pin_view.getText().toString().length();
                if (tmpStringLen < 6) {
                    btnSubmitPIN.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        btnSubmitPIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);
                reqRedemptionPINCheck();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinDialog.cancel();

                if(currentBioOpt == 2){
                    overallBiometricToggle.setChecked(false);
                }else if(currentBioOpt == 1){
                    biometricPINToggle.setChecked(false);
                }
            }
        });

        // Failures while showing are only logged; the window settings below still run.
        try {
            pinDialog.show();
            pinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e) {
            Log.e("displayPINInputPopup", e.getMessage());
        }

        pinDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pinDialog.getWindow().setLayout(getDialogWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT);


    }

    /**
     * Turns the androidx availability result into a dialog for each failure case, and returns true
     * only for BIOMETRIC_SUCCESS. The no-enrolment case unchecks the master switch through
     * displayGoToSettingDialog when the master flow is active.
     */
    private boolean canAuthenticate() {

        boolean isAuthenticate = false;

        androidx.biometric.BiometricManager biometricManager = androidx.biometric.BiometricManager.from(this);
        switch (biometricManager.canAuthenticate()) {
            case androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS:
                isAuthenticate = true;
                break;

            case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                displayTitleAlertCloseDialog(getString(R.string.biometric_hw_unavailable_desc),
                        getString(R.string.biometric_hw_unavailable));
                break;
            case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                displayGoToSettingDialog(getString(R.string.biometric_no_enrolled_desc),
                        getString(R.string.biometric_no_enrolled));
                break;
            case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                displayTitleAlertCloseDialog(getString(R.string.biometric_not_supported_desc)
                        , getString(R.string.biometric_not_supported));
                break;
            default:
                // Unknown results on API 28 get the enrolment dialog; on other versions they get a
                // generic error dialog.
                if(Build.VERSION.SDK_INT == 28){
                    displayGoToSettingDialog(getString(R.string.biometric_no_enrolled_desc),
                            getString(R.string.biometric_no_enrolled));
                }else{
                    displayTitleAlertCloseDialog(getString(R.string.biometric_error_desc),
                            getString(R.string.biometric_error));
                }
                break;
        }

        return isAuthenticate;
    }


    @Override
    public void onSdkVersionNotSupported() {

        if(currentBioOpt == 0 ){

            biometricToggle.setChecked(false);

        }else if(currentBioOpt == 1){

            biometricPINToggle.setChecked(false);

        }else if(currentBioOpt == 2){

            overallBiometricToggle.setChecked(false);
        }
        displayTitleAlertCloseDialog(getString(R.string.sdk_not_supported)
                , getString(R.string.biometric_not_supported));
    }

    @Override
    public void onBiometricAuthenticationNotSupported() {
        if(currentBioOpt == 0 ){

            biometricToggle.setChecked(false);

        }else if(currentBioOpt == 1){

            biometricPINToggle.setChecked(false);

        }else if(currentBioOpt == 2){

            overallBiometricToggle.setChecked(false);
        }
    }

    @Override
    public void onBiometricAuthenticationNotAvailable() {
        if(currentBioOpt == 0 ){//can't authenticate

            biometricToggle.setChecked(false);

        }else if(currentBioOpt == 1){//can't authenticate

            biometricPINToggle.setChecked(false);

        }else if(currentBioOpt == 2){//can't authenticate

            overallBiometricToggle.setChecked(false);
        }
    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted() {
        if(currentBioOpt == 0 ){

            biometricToggle.setChecked(false);

        }else if(currentBioOpt == 1) {

            biometricPINToggle.setChecked(false);

        }else if(currentBioOpt == 2) {

            overallBiometricToggle.setChecked(false);

        }
    }

    @Override
    public void onBiometricAuthenticationInternalError(String error) {

        if(currentBioOpt == 0 ) {

            biometricToggle.setChecked(false);

        }else if(currentBioOpt == 1){

            biometricPINToggle.setChecked(false);

        }else if(currentBioOpt == 2){

            overallBiometricToggle.setChecked(false);
        }
    }

    @Override
    public void onAuthenticationFailed() {

        Log.d("BIOMETRIC_LOG","ACCESS INTO onAuthenticationFailed");


    }

    @Override
    public void onAuthenticationCancelled() {

        Log.d("BIOMETRIC_LOG","ACCESS INTO onAuthenticationCancelled");
        if(currentBioOpt == 0 ){

            biometricToggle.setChecked(false);

        }else if(currentBioOpt == 1){

            biometricPINToggle.setChecked(false);

        }else if(currentBioOpt == 2){

            overallBiometricToggle.setChecked(false);
        }
    }

    @Override
    public void onAuthenticationSuccessful(BiometricManager.AuthenticationResultWrapper result) {

        Log.d("BIOMETRIC_LOG","ACCESS INTO onAuthenticationSuccessful");


        if(biometricOption == 2){

            mBiometricManager.checkKeyInfo("rsa_login_key");
            mBiometricManager.checkKeyInfo("rsa_pin_key");

            try {

                // Encrypt the sensitive data
                UserProfile userProfile = ((ApplicationClass) this.getApplicationContext()).getUserProfile();
                // The login plaintext is "id`password", joined by a backtick.
                String sensitiveData = userProfile.getEmailMobileSocialId() + "`";
                sensitiveData += userProfile.getPassword();

                // Fetch the public key
                PublicKey loginPublicKey = mBiometricManager.getPublicKey("rsa_login_key");

                byte[] encryptedData = mBiometricManager.encryptData(loginPublicKey,sensitiveData);
                // Store the encrypted data in the preferences
               sharedPreferences.edit().putString("encrypted_data", Base64.encodeToString(encryptedData, Base64.DEFAULT)).apply();

               //redemption pin
                PublicKey pinPublicKey = mBiometricManager.getPublicKey("rsa_pin_key");
                byte[] enPINData = mBiometricManager.encryptData(pinPublicKey,redemption_pin);
                sharedPreferences.edit().putString("encrypted_pin", Base64.encodeToString(enPINData, Base64.DEFAULT)).apply();

                sharedPreferences.edit().putBoolean("is_redemption_bio_enable", true).apply();
                sharedPreferences.edit().putBoolean("is_login_bio_enable", true).apply();

               // Set from code after success so all three switches match the stored data; no click
               // listener fires.
               biometricPINToggle.setChecked(true);
               biometricToggle.setChecked(true);
               overallBiometricToggle.setChecked(true);
               biometricToggle.setEnabled(true);
               biometricDescription.setTextColor(Color.BLACK);

               biometricPINToggle.setEnabled(true);
               biometricPINDescription.setTextColor(Color.BLACK);

               displayTitleAlertDialog(
                           getString(R.string.biometric_authentication_enabled_description),
                           getString(R.string.biometric_authentication_enabled));


            }catch(Exception e){
                e.printStackTrace();
            }


        }else if(!sharedPreferences.contains("encrypted_data") && biometricOption == 0){

            // Only the PIN key is checked here, although the login key is the one used for
            // encryption.
            mBiometricManager.checkKeyInfo("rsa_pin_key");

            try {
                // Encrypt the sensitive data
                UserProfile userProfile = ((ApplicationClass) this.getApplicationContext()).getUserProfile();
                String sensitiveData = userProfile.getEmailMobileSocialId() + "`";
                sensitiveData += userProfile.getPassword();

                // Fetch the public key
                PublicKey loginPublicKey = mBiometricManager.getPublicKey("rsa_login_key");

                byte[] encryptedData = mBiometricManager.encryptData(loginPublicKey,sensitiveData);
                // Store the encrypted data in the preferences
                sharedPreferences.edit().putString("encrypted_data", Base64.encodeToString(encryptedData, Base64.DEFAULT)).apply();

                sharedPreferences.edit().putBoolean("is_login_bio_enable", true).apply();
                displayTitleAlertDialog(
                        getString(R.string.app_launch_authentication_enabled_description),
                        getString(R.string.app_launch_auth_success));


            }catch(Exception e){
                 e.printStackTrace();
            }

        }else if(!sharedPreferences.contains("encrypted_pin") && biometricOption == 1){

            mBiometricManager.checkKeyInfo("rsa_pin_key");

            try {

                //redemption pin
                PublicKey pinPublicKey = mBiometricManager.getPublicKey("rsa_pin_key");
                byte[] enPINData = mBiometricManager.encryptData(pinPublicKey,redemption_pin);
                sharedPreferences.edit().putString("encrypted_pin", Base64.encodeToString(enPINData, Base64.DEFAULT)).apply();

                sharedPreferences.edit().putBoolean("is_redemption_bio_enable", true).apply();
                displayTitleAlertDialog(getString(R.string.biometric_pin_enabled),
                        getString(R.string.biometric_pin_success));


            }catch(Exception e){
                 e.printStackTrace();
            }
        }
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

        if(currentBioOpt == 0){

            biometricToggle.setChecked(false);

        }else if(currentBioOpt == 1){

            biometricPINToggle.setChecked(false);

        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // errorCode 13 : negative button pressed
        // errorCode 10 : cancelled by user
        if(errorCode != 13 && errorCode != 10) {
            displayTitleAlertCloseDialog(errString.toString(), getString(R.string.Error));
        }

        if(currentBioOpt == 0){

            biometricToggle.setChecked(false);

        }else if(currentBioOpt == 1){

            biometricPINToggle.setChecked(false);

        }else if(currentBioOpt == 2){

            overallBiometricToggle.setChecked(false);
            overallBiometricToggle.setChecked(false);

        }

    }

    public void displayForgotPinDialog() {
    }
}
