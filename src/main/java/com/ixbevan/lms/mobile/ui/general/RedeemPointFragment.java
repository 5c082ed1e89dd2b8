/*
 * Takes a card's redemption input as a currency amount or as points, confirms it with a six-digit
 * PIN or a biometric prompt, and shows the result as an encrypted QR code with a ten-minute
 * countdown. The host calls setCardPoint once the view exists, and setupViews wires the inputs. Go
 * runs checkInput, then either displayBiometricPrompt or verifyPIN. A submitted PIN goes out as
 * command 57; processWSData reads that reply and either handles lockout and retries or sends the
 * redemption as command 11, whose reply opens the QR dialog through showPopUp. All state sits in
 * static fields, so the static methods the activity calls see the same views, card and entered
 * values as the instance callbacks.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import belka.us.androidtoggleswitch.widgets.BaseToggleSwitch;
import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.BiometricCallback;
import com.ixbevan.lms.mobile.helper.BiometricManager;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.CardBalance;
import com.ixbevan.lms.mobile.model.Redemption;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.MobileAppEncryption;
import com.google.zxing.WriterException;
import com.mukesh.OnOtpCompletionListener;
import com.mukesh.OtpView;

import faranjit.currency.edittext.CurrencyEditText;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RedeemPointFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    /**
     * Set in onCreate and read by every static helper for strings, colours, dialogs and casts to
     * BaseActivity and ApplicationClass; it must be set before any of them runs.
     */
    private static Activity activity;
    /**
     * Dialog width worked out once in onCreate by getDialogWidth; displayTitleAlertDialog sizes
     * its window with it.
     */
    public static int width;
    /**
     * Root view kept from onCreateView so the static setCardPoint can pass it to setupViews.
     */
    private static View view;
    private static Card card;
    private static CardBalance point;
    private static CurrencyEditText mAmountValue;
    private static EditText mPointValue;
    private static Button mGo;
    private static ToggleSwitch mSwitch;
    private static TextView mBalance;
    private static TextView mUnit;
    /**
     * Kept so that a later setupViews call can detach the previous watcher before adding a new
     * one.
     */
    private static TextWatcher amountWatcher;

    private static TextView mTitle;
    private static TextView mInstruction;
    private static TextView mCountdown;
    private static LinearLayout mQRExpiryLayout;

    private static Dialog pinDialog;
    private static OtpView pin_view;
    private static Button btnSubmitPIN;
    /**
     * Filled by the PIN view's completion listener and read by reqRedemptionPINCheck;
     * processWSData clears it after each command 57 reply.
     */
    public static String redemption_pin = "";
    private static Dialog dialog;
    private static CountDownTimer timer;
    /**
     * Value to redeem, written by checkAmount or checkPoint and later read by reqRedemption, the
     * command 11 handler and showPopUp, so validation must run before those.
     */
    private static String amount;
    /**
     * "2" for an amount or "1" for points, set alongside amount by the check that last passed.
     */
    private static String redeemType;
    /**
     * First and second backtick-separated fields of the last PIN check reply; an empty
     * attempts-left field means the PIN was accepted.
     */
    private static String pinAttemptLeft = "";
    private static String pinAttemptCountDownSec = "";
    private static CountDownTimer pinTimer;
    /**
     * Guards startPinTimer so that only one lockout countdown is started at a time; it is cleared
     * when the timer finishes, when verifyPIN builds a new dialog, and on command 41.
     */
    private static boolean pinTimerIsRunning = false;
    private static TextView mCountdownPin;
    /**
     * True when the PIN was typed in verifyPIN, false when displayBiometricPrompt started the
     * check; processWSData picks its wrong-PIN handling from this flag.
     */
    private static boolean isUsePIN;

    public static SharedPreferences sharedPreferences;
    public static BiometricManager mBiometricManager;

    public static Context context;

    public RedeemPointFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        context = requireContext();
        // Needs the activity's window manager, so it can only run once the fragment is attached.
        width = getDialogWidth();
        // The "is_redemption_bio_enable" flag in these preferences decides whether Go opens the
        // biometric prompt or the PIN dialog.
        sharedPreferences = requireContext().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before returning so that setCardPoint can find the widgets; setCardPoint called
        // before this point would hand a null view to setupViews.
        view = inflater.inflate(R.layout.fragment_redeem_point, container, false);
        return view;
    }

    /**
     * Entry point for the host: card and balance must both be non-null, because setupViews and the
     * checks read their redeem type, amount and point values directly.
     */
    public static void setCardPoint (Card c, CardBalance p) {
        card = c;
        point = p;
        setupViews(view);
    }
    private static void setupViews(View view) {
        mSwitch = view.findViewById(R.id.mSwitch);
        mBalance = view.findViewById(R.id.mBalance);
        mUnit = view.findViewById(R.id.mUnit);
        mAmountValue = view.findViewById(R.id.mAmountValue);
        mPointValue = view.findViewById(R.id.mPointValue);
        mGo = view.findViewById(R.id.mGo);
        // Moves the caret to the end on every key event and returns false, so the key is still
        // handled normally by the field.
        mAmountValue.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                mAmountValue.setSelection(mAmountValue.getText().length());
                return false;
            }
        });
        // setupViews runs again each time setCardPoint is called on the same view, so without this
        // removal watchers would pile up on the field.
        if (amountWatcher != null) mAmountValue.removeTextChangedListener(amountWatcher);
        amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the caret after the last character as the currency field reformats its
                // text.
                mAmountValue.setSelection(mAmountValue.getText().length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        mAmountValue.addTextChangedListener(amountWatcher);
        mAmountValue.setSelection(mAmountValue.getText().length());
        // Redeem type "0" lets the user choose between amount and points with the switch. Other
        // types hide the switch, and showRedeemAmount fixes the mode instead.
        if(card.getRedeemType().equalsIgnoreCase("0")) {
            mSwitch.setVisibility(View.VISIBLE);
            mSwitch.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
                @Override
                public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                    // Position 0 shows the currency field and amount balance; position 1 shows the
                    // points field and point balance. Only one input is visible at a time.
                    if(position == 0) {
                        mPointValue.setVisibility(View.GONE);
                        mAmountValue.setVisibility(View.VISIBLE);
                        mBalance.setText(activity.getString(R.string.current_amount, point.getAmount()));
                        mUnit.setText(activity.getString(R.string.currency_unit));
                    } else if (position == 1) {
                        mPointValue.setVisibility(View.VISIBLE);
                        mAmountValue.setVisibility(View.GONE);
                        mBalance.setText(activity.getString(R.string.current_point, point.getPoint()));
                        mUnit.setText(activity.getString(R.string.point_unit));
                    }
                }
            });
            // Starts the switch on the amount side.
            mSwitch.setCheckedTogglePosition(0);
        } else {
            mSwitch.setVisibility(View.GONE);
            showRedeemAmount();
        }
        mGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.preventMultiClick(v);
                closeKeyboard(activity);
                // Nothing is sent unless the visible input passes its check, which also records
                // amount and redeemType for the later request.
                if(checkInput()) {
                    if(sharedPreferences.getBoolean("is_redemption_bio_enable", false)){
                        displayBiometricPrompt();
                    } else {
                        verifyPIN();
                    }
                }
            }
        });
    }

    /**
     * Type "2" shows only the amount input and type "1" only the points input. Any other value
     * leaves the views unchanged.
     */
    private static void showRedeemAmount() {
        if(card.getRedeemType().equalsIgnoreCase("2")) {
            mPointValue.setVisibility(View.GONE);
            mAmountValue.setVisibility(View.VISIBLE);
            mBalance.setText(activity.getString(R.string.current_amount, point.getAmount()));
            mUnit.setText(activity.getString(R.string.currency_unit));
        } else if (card.getRedeemType().equalsIgnoreCase("1")) {
            mPointValue.setVisibility(View.VISIBLE);
            mAmountValue.setVisibility(View.GONE);
            mBalance.setText(activity.getString(R.string.current_point, point.getPoint()));
            mUnit.setText(activity.getString(R.string.point_unit));
        }
    }

    private static boolean checkInput() {
        boolean result = true;
        if(mSwitch.isShown()) {
            switch(mSwitch.getCheckedTogglePosition()) {
                case 0:
                    result = checkAmount(); break;
                case 1:
                    result = checkPoint(); break;
                default:
                    break;
            }
        }
        if(card.getRedeemType().equalsIgnoreCase("2")) result = checkAmount();
        else if (card.getRedeemType().equalsIgnoreCase("1")) result = checkPoint();
        return result;
    }

    /**
     * Rejects empty, zero or above-balance input by setting a styled error on the field, and
     * returns true only when the amount fits the balance from point.getAmount().
     */
    private static Boolean checkAmount() {
        amount = mAmountValue.getText().toString();
        redeemType = "2";
        if(amount.length() == 0) {
            CommonUtil.setErrorWithCustomStyle(mAmountValue, activity.getString(R.string.enter_redemption_amount));
            return false;
        }
        try {
            // Replaces the raw text with the field's parsed currency value, formatted by
            // CommonUtil, so the BigDecimal below and the request payload use that formatted form.
            amount = CommonUtil.formatBigDecimalDisplay(String.valueOf(mAmountValue.getCurrencyDouble()));
        } catch (ParseException e) {
            e.printStackTrace();
            CommonUtil.setErrorWithCustomStyle(mAmountValue, activity.getString(R.string.invalid_redemption_amount));
            return false;
        }
        // compareTo ignores scale, so "0.00" counts as zero and "10.0" equals a balance of
        // "10.00". Example: an entry of 60 against a balance of 50.00 gives compareTo > 0 and
        // shows the insufficient-amount error.
        BigDecimal a = new BigDecimal(amount);
        BigDecimal b = new BigDecimal(point.getAmount());
        if(a.compareTo(BigDecimal.ZERO) == 0) {
            CommonUtil.setErrorWithCustomStyle(mAmountValue, activity.getString(R.string.invalid_redemption_amount));
            return false;
        }
        if(a.compareTo(b) > 0) {
            CommonUtil.setErrorWithCustomStyle(mAmountValue, activity.getString(R.string.Insufficient_Amount));
            return false;
        }
        return true;
    }

    /**
     * Same rules as checkAmount, but against point.getPoint(). The text is parsed as it stands, so
     * it must be a plain decimal number for the BigDecimal constructor.
     */
    private static Boolean checkPoint() {
        amount = mPointValue.getText().toString();
        redeemType = "1";
        if(amount.length() == 0) {
            CommonUtil.setErrorWithCustomStyle(mPointValue, activity.getString(R.string.enter_redemption_pts));
            return false;
        }
        BigDecimal a = new BigDecimal(amount);
        BigDecimal b = new BigDecimal(point.getPoint());
        if(a.compareTo(BigDecimal.ZERO) == 0) {
            CommonUtil.setErrorWithCustomStyle(mPointValue, activity.getString(R.string.invalid_redemption_amount));
            return false;
        }
        if(a.compareTo(b) > 0) {
            CommonUtil.setErrorWithCustomStyle(mPointValue, activity.getString(R.string.Insufficient_Amount));
            return false;
        }
        return true;
    }

    /**
     * Builds a new PIN dialog on each call and marks the path as typed PIN, so processWSData
     * treats wrong-PIN replies as retries in this dialog.
     */
    public static void verifyPIN() {
        isUsePIN = true;
        pinDialog = new Dialog(activity);
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pinDialog.setContentView(R.layout.dialog_redemption_pin);
        // The dialog was just created and is not yet shown, so this branch always runs. Any
        // earlier lockout countdown is cancelled and its flag cleared, letting processWSData start
        // a new one.
        if(!pinDialog.isShowing()) {
            if(pinTimer !=null) {
                pinTimer.cancel();
                pinTimerIsRunning = false;
            }
        }
        pin_view = pinDialog.findViewById(R.id.pin_view);
        // Deferred with post until the view has been laid out, so getWidth returns the real width;
        // each PIN box is then given a seventh of it.
        pin_view.post(() -> {
            int itemWidth = (int) (pin_view.getWidth() / 7F);
            pin_view.setItemWidth(itemWidth);
        });
        mCountdownPin =pinDialog.findViewById(R.id.mCountdownPin);
        btnSubmitPIN= pinDialog.findViewById(R.id.btnSubmitPIN);
        Button btnCancel = pinDialog.findViewById(R.id.btnCancel);

        pin_view.requestFocus();
        // Submit stays disabled until the completion listener reports a full PIN.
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
                // Disables submit again as soon as the text drops below six characters, e.g. when
                // one digit of a completed PIN is deleted, so a partial PIN cannot be sent.
                if(pin_view.getText().toString().length() < 6) {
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
                BaseActivity.preventMultiClick(v);
                // The reply to this request is read by processWSData's command 57 branch; the
                // attempts line is hidden until that reply shows it again.
                reqRedemptionPINCheck();
                mCountdownPin.setVisibility(View.GONE);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinDialog.cancel();
            }
        });

        try{
            pinDialog.show();
        }
        catch (Exception e){
            Log.e("displayPINInputPopup", e.getMessage());
        }
        pinDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window size is applied after show, with the width taken from BaseActivity.
        pinDialog.getWindow().setLayout(((BaseActivity) activity).getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sends five pipe-joined fields: user id, password, the PIN entered, GUID and card number.
     * Both the "EnData" extra and the command id 57 are read by CallWebServices.
     */
    public static void reqRedemptionPINCheck() {
        ApplicationClass app = (ApplicationClass) activity.getApplicationContext();
        UserProfile user = app.getUserProfile();
        String eData = user.getEmailMobileSocialId() + "|" +
                user.getPassword() + "|" +
                redemption_pin + "|" +
                user.getGUID() + "|" +
                card.getCardNo();
        Bundle extras = new Bundle();
        extras.putString("EnData", eData);
        extras.putInt("command", 57);
        CallWebServices call = new CallWebServices(57, activity, true);
        call.execute(extras);
    }

    /**
     * Sends the redemption as eight pipe-joined fields in a fixed order, ending with the auth
     * token. redeemType and amount come from the last passing checkAmount or checkPoint.
     */
    private static void reqRedemption() {
        ApplicationClass app = (ApplicationClass) activity.getApplicationContext();
        UserProfile user = app.getUserProfile();
        String authToken = app.getFinalToken();
        String eData = user.getEmailMobileSocialId() + "|" +
                user.getPassword() + "|" +
                card.getCardNo() + "|" +
                card.getCardTypeId() + "|" +
                redeemType + "|" +
                amount + "|" +
                user.getGUID() + "|" +
                authToken;
        Bundle extras = new Bundle();
        extras.putString("EnData", eData);
        extras.putInt("command", 11);
        CallWebServices call = new CallWebServices(11, activity, true);
        call.execute(extras);
    }

    /**
     * Dispatches a web service result on its command id: 57 for the PIN check, 11 for the
     * redemption, and 41, which resets the lockout countdown.
     */
    public static void processWSData(Bundle extras) {
        DataResult dr = extras.getParcelable("dataResult");
        int command = extras.getInt("command");

        if(command == 57) {
            if(dr.values == null) {
                return;
            }
            // The first value is split on backticks into attempts left and lockout seconds. At
            // least two tokens are needed for tokens.get(1). Example: "0`125" gives 0 attempts and
            // 125 seconds, shown as 2 minutes 5 seconds.
            ArrayList<String> tokens = CommonUtil.tokenize(dr.values.get(0), "`");
            redemption_pin = "";
            pinAttemptLeft = tokens.get(0);
            pinAttemptCountDownSec = tokens.get(1);
            if(!pinAttemptLeft.equals("")) {
                int inputLeft = Integer.parseInt(pinAttemptLeft);
                // Lockout: the countdown starts only if none is running and the PIN dialog's
                // countdown view exists. The limit dialog is shown either way.
                if(inputLeft == 0 && !pinAttemptCountDownSec.equals("")) { //exceed limit
                    int seconds = Integer.parseInt(pinAttemptCountDownSec);
                    long second = seconds % 60;
                    long minute = seconds / 60;
                    if (pin_view != null) pin_view.setText("");
                    if(!pinTimerIsRunning && mCountdownPin != null) startPinTimer(seconds);
                    displayPINFailLimit(activity.getString(R.string.pin_attempt_countdown_standard, String.valueOf(minute), String.valueOf(second)));
                } else if (inputLeft == 2) {
                    // A wrong PIN from the biometric path disables biometric PIN in BaseActivity
                    // and reports a changed PIN. A typed PIN clears the boxes and shows how many
                    // attempts remain. Counts other than 0, 1 and 2 take no action.
                    if(!isUsePIN) {
                        ((BaseActivity) activity).disableBiometricPIN();
                        displayTitleAlertDialog(activity.getString(R.string.pin_changed), "");
                    } else {
                        mCountdownPin.setVisibility(View.VISIBLE);
                        pin_view.setText("");
                        mCountdownPin.setText(activity.getString(R.string.total_attempt, pinAttemptLeft));
                        ((BaseActivity) activity).displayTitleAlertDialog(activity.getString(R.string.invalid_pin_attempt_left, pinAttemptLeft), "");
                    }
                } else if (inputLeft ==1) {
                    // Same handling as two attempts left, but with the last-attempt message.
                    if(!isUsePIN) {
                        ((BaseActivity) activity).disableBiometricPIN();
                        displayTitleAlertDialog(activity.getString(R.string.pin_changed), "");
                    } else {
                        mCountdownPin.setVisibility(View.VISIBLE);
                        pin_view.setText("");
                        mCountdownPin.setText(activity.getString(R.string.total_attempt, pinAttemptLeft));
                        ((BaseActivity) activity).displayTitleAlertDialog(activity.getString(R.string.invalid_pin_last_attempt_left), "");
                    }
                }
            } else {
                // An empty attempts field means the PIN was accepted. The PIN dialog closes, if
                // one was opened, before the redemption request is sent.
                if(pinDialog != null) {
                    mCountdownPin.setVisibility(View.GONE);
                    pinDialog.cancel();
                }
                reqRedemption();
            }
        } else if (command == 11) {
            // Only a reply of exactly three backtick fields opens the QR dialog; otherwise nothing
            // happens.
            if(dr.values == null || dr.values.size() < 1) {
                return;
            }
            ArrayList<String> tokens = CommonUtil.tokenize(dr.values.get(0), "`");
            if(tokens.size() == 3) {
                Redemption redemption = new Redemption(tokens.get(0).trim(), tokens.get(1).trim(), tokens.get(2).trim());
                // The QR payload adds the amount and type to the reply. Example: "a`b`c" with
                // amount "25.00" and type "2" becomes "a`b`c`25.00`2".
                String data = dr.values.get(0) + "`" + amount + "`" + redeemType;
                if(pinDialog !=null) {
                    pinDialog.cancel();
                }
                showPopUp(data);
            }
        } else if (command == 41) {
            ((BaseActivity) activity).displayTitleAlertDialog(activity.getString(R.string.reset_get_new_pin), activity.getString(R.string.Success));
            // Ends any lockout countdown and hides its text so the PIN can be entered again.
            if (pinTimer != null) pinTimer.cancel();
            pinTimerIsRunning = false;
            if (mCountdownPin != null) {
                mCountdownPin.setText("");
                mCountdownPin.setTextColor(activity.getResources().getColor(R.color.cs_dark_grey));
                mCountdownPin.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The dialog is not cancelable, so only its close button or closePointQRDialog removes it.
     * Both cancel the timer this method starts and restore screen brightness.
     */
    public static void showPopUp(String data) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.redemption_qr);
        dialog.setCancelable(false);

        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        // Forces full screen brightness while the QR is shown; the close paths set it back to
        // BRIGHTNESS_OVERRIDE_NONE.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        activity.getWindow().setAttributes(layoutParams);

        ImageView mImageview = dialog.findViewById(R.id.mQrCode);
        ImageView mIconImage = dialog.findViewById(R.id.mIconImage);
        mTitle = dialog.findViewById(R.id.mTitle);
        mInstruction = dialog.findViewById(R.id.mInstruction);
        mCountdown = dialog.findViewById(R.id.mCountdown);
        mQRExpiryLayout = dialog.findViewById(R.id.mQRExpiryLayout);
        LinearLayout mClose = (LinearLayout) dialog.findViewById(R.id.mClose);
        // The title reads as currency for type "2" and as points for type "1"; closePointQRDialog
        // later quotes this text in its success message.
        if(redeemType.equalsIgnoreCase("2"))
            mTitle.setText(activity.getString(R.string.amount, amount));
        else if (redeemType.equalsIgnoreCase("1"))
            mTitle.setText(activity.getString(R.string._pts, amount));
        mInstruction.setText(activity.getString(R.string.show_point_qr));
        mIconImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.card_menu_redeem));

        String EData = "";
        // A failure here is only printed, and the dialog still opens.
        try {
            EData = MobileAppEncryption.EncryptQR(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bitmap mBitmap = null;
        // If encoding throws WriterException, the bitmap stays null and the image view gets null.
        try {
            ApplicationClass applicationClass = (ApplicationClass) activity.getApplicationContext();
            mBitmap = applicationClass.TextToImageEncode(EData, activity);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        mImageview.setImageBitmap(mBitmap);

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets both inputs, asks RedeemActivity for a fresh balance, stops the
                // countdown, and then restores brightness.
                mAmountValue.setText("0.00");
                mPointValue.setText("");
                RedeemActivity.reqCardPointInquiry();
                timer.cancel();
                dialog.dismiss();
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                activity.getWindow().setAttributes(layoutParams);
            }
        });
        // Started before show, so timer is non-null by the time the close button or
        // closePointQRDialog can cancel it.
        startTimer();
        try{
            dialog.show();
        }
        catch (Exception e){
            Log.e("displayTimerDialog", e.getMessage());
        }

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(((BaseActivity) activity).getDialogWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Closes the QR dialog the same way the close button does, then reports success using the
     * title set in showPopUp. It does nothing until showPopUp has created a dialog.
     */
    public static void closePointQRDialog() {
        if (dialog != null) {
            WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
            mAmountValue.setText("0.00");
            mPointValue.setText("");
            RedeemActivity.reqCardPointInquiry();
            timer.cancel();
            dialog.dismiss();
            attr.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            activity.getWindow().setAttributes(attr);
            displaySuccessRedemptionDialog(activity.getString(R.string.redemption_succ_message, mTitle.getText()), activity.getString(R.string.point_redemption_succ));
        }
    }

    /**
     * The title gets bold style and the bundled font across its whole length. Any exception while
     * building or showing the dialog is only logged.
     */
    public static void displaySuccessRedemptionDialog(String message, String title) {
        try{
            Typeface baloo2_bold = ResourcesCompat.getFont(activity, R.font.baloo2_bold);
            SpannableString ss1=  new SpannableString(title);
            ss1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ss1.setSpan (new CustomTypefaceSpan("" , baloo2_bold), 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            final AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
            dialog.setTitle(ss1)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            final AlertDialog alertDialog = dialog.create();
            alertDialog.show();
            Utilities.applyDialogWidth(alertDialog, context);
            // The message view exists only after show, which is why the 16dip text size and
            // applyDialogWidth are applied after it.
            TextView textView = alertDialog.findViewById(android.R.id.message);
            if(textView != null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 16.0);
            }
        }
        catch (Exception e){
            Log.e("displayAlertDialog", e.getMessage());
        }
    }

    public static void startTimer () {
        // Counts down 600000 ms (ten minutes) in one-second ticks. Example: 65000 ms left gives
        // minute 1 and second 65 % 60 = 5; under a minute the text turns red.
        timer = new CountDownTimer(600000, 1000) {

            public void onTick(long millisUntilFinished) {
                long minute = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                long second = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1);
                if(minute < 1) mCountdown.setTextColor(activity.getResources().getColor(R.color.cs_transparent_red));
                mCountdown.setText(activity.getString(R.string.time_left, String.valueOf(minute), String.valueOf(second)));
            }

            // At the end the QR is marked expired and the countdown area is hidden, but the dialog
            // stays open until closed.
            public void onFinish() {
                mInstruction.setText(activity.getString(R.string.redemption_qr_expired));
                mInstruction.setTextColor(activity.getResources().getColor(R.color.cs_transparent_red));
                mCountdown.setTextColor(activity.getResources().getColor(R.color.cs_dark_grey));
                mQRExpiryLayout.setVisibility(View.GONE);
            }
        }.start();
    }

    private static void closeKeyboard(Activity activity){
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // check if no view has focus:
        View view = activity.getCurrentFocus();
        // When no view has focus, a fresh unattached view stands in so hideSoftInputFromWindow can
        // still be called.
        if (view == null)
            view = new View(activity);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching throws a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Phones up to 720 px wide get the full width, up to 1080 px get 90%, and wider ones 80%;
     * tablets always get 80%. Example: 1080 px becomes 972, 1440 px becomes 1152.
     */
    public int getDialogWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        int dialogWidth = width; // full screen
        if(!isTablet) {
            if(width <= 720) return dialogWidth;
            else if (width <= 1080) {
                dialogWidth = (int) (width * .9);
            } else {
                dialogWidth = (int) (width * .8);
            }
        } else {
            dialogWidth = (int) (width * .8);
        }
        return dialogWidth;
    }

    /**
     * Lockout dialog whose reset button offers a choice of code delivery for "PIN": SMS calls
     * reqForgotPin("1") and WhatsApp calls reqForgotPin("2") on BaseActivity.
     */
    public static void displayPINFailLimit(String msg) {
        Typeface baloo2_bold = ResourcesCompat.getFont(activity, R.font.baloo2_bold);
        SpannableString ss1=  new SpannableString(activity.getString(R.string.pin_exceed));
        ss1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss1.setSpan (new CustomTypefaceSpan("" , baloo2_bold), 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
        builder.setTitle(ss1);
        builder.setMessage(msg);
        builder.setPositiveButton(activity.getString(R.string.reset_pin), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                displayForgotPinDialog();
                SendOtpOptionDialog otpDialog = new SendOtpOptionDialog(context, "PIN");
                otpDialog.setOnDialogActionListener(new SendOtpOptionDialog.OnDialogActionListener() {
                    @Override
                    public void onSendClicked(SendOtpOptionDialog.Option option) {
                        if (option == SendOtpOptionDialog.Option.SMS) {
                            ((BaseActivity) activity).reqForgotPin("1");
                        } else if (option == SendOtpOptionDialog.Option.WHATSAPP) {
                            ((BaseActivity) activity).reqForgotPin("2");
                        }
                    }
                });
                otpDialog.show();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        Utilities.applyDialogWidth(dialog, context);
        TextView textView = dialog.findViewById(android.R.id.message);
        if(textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 16.0);
        }
    }

    public static void displayForgotPinDialog() {
    }

    /**
     * A new timer is built on every call but started only while the running flag is false.
     * Example: 90 seconds gives 90000 ms and shows "1" and "30" on the first tick.
     */
    public static void startPinTimer(int seconds) {
        pinTimer = new CountDownTimer(seconds * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                long minute = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                long second = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1);
                mCountdownPin.setText(activity.getString(R.string.retry_time_left, String.valueOf(minute), String.valueOf(second)));
                mCountdownPin.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                mCountdownPin.setVisibility(View.VISIBLE);
            }

            // Hides the countdown and clears the flag so a later lockout can start a new timer.
            public void onFinish() {
                mCountdownPin.setTextColor(activity.getResources().getColor(R.color.cs_dark_grey));
                mCountdownPin.setVisibility(View.GONE);
                pinTimerIsRunning = false;
            }
        };
        if(!pinTimerIsRunning) {
            pinTimer.start();
            pinTimerIsRunning = true;
        }
    }
    /**
     * Marks the path as biometric for processWSData. The negative button offers the redemption PIN
     * instead, and the activity must implement BiometricCallback, since it receives the result.
     */
    public static void displayBiometricPrompt() {
        isUsePIN = false;
        mBiometricManager = new BiometricManager.BiometricBuilder(context)
                .setTitle(context.getString(R.string.biometric_title))
                .setSubtitle("")
                .setDescription("")
                .setNegativeButtonText(activity.getString(R.string.use_redemption_pin))
                .setNeedCredential(false)
                .setBiometricOption(1)
                .build();
        mBiometricManager.authenticate((BiometricCallback) activity);
    }

    // display Title msg Alert Dialog
    public static void displayTitleAlertDialog(String msg, String title) {
        // Uses the static context and width from onCreate, so it needs the fragment to have been
        // created first.
        Dialog title_msg = new Dialog(context, R.style.AlertDialogCustom);
        title_msg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        title_msg.setContentView(R.layout.dialog_title_msg_ok);
        TextView mTitle = title_msg.findViewById(R.id.mTitle);
        TextView mMessage = title_msg.findViewById(R.id.mMessage);
        TextView mOK = title_msg.findViewById(R.id.mOK);

        // An empty title hides the title view, so callers pass "" for a message-only dialog.
        if(title.length()==0) {
            mTitle.setVisibility(View.GONE);
        }else mTitle.setText(title);

        mMessage.setText(msg);

        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                title_msg.dismiss();
            }
        });

        try{
            title_msg.show();
        }
        catch (Exception e) {
            Log.e("displayUseVoucherDialog" , e.getMessage());
        }

        title_msg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        title_msg.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }




}
