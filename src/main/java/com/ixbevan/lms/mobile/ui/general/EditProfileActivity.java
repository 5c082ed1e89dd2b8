/*
 * Lets a member view and edit their name, birth date, email and mobile number, change their
 * password, and set up or change a six-digit PIN. onCreate sends the profile request (command 40),
 * and processWSData turns its backtick-separated reply into memberDetails and source before
 * setupViews binds and fills the form. Save runs checkInput, which copies the form into the shared
 * name, email, mobileNo and newDOB fields that the later request builders read, so it must run
 * before them. The update-OTP reply (command 36) either opens an OTP dialog with a resend
 * countdown or goes straight to confirmation (command 37), which refreshes the cached profile and
 * fetches it again. The password and PIN popups validate their fields and then send commands 24
 * and 17, and processWSData handles each reply by its command number.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.SelectDateFragment;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.MemberDetails;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.ApiConfig;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.RestAPI;
import com.google.android.material.textfield.TextInputLayout;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;
import com.mukesh.OnOtpCompletionListener;
import com.mukesh.OtpView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity and relies on inherited helpers used here without being defined:
 * setupBackToolBar, preventMultiClick, the input filter, the alert dialogs, getDialogWidth,
 * convertDpToPx and reqForgotPin. The processWSData, processError62 and processError63 overrides
 * receive the web-service replies for the requests this class sends.
 */
public class EditProfileActivity extends BaseActivity {

    private Button mSave;
    private EditText mName;
    private EditText mDob;
    private EditText mEmail;
    private EditText mMobileNo;
    private LinearLayout mNormalLayout, mFacebookLayout, mGoogleLayout, mAppleLayout;
    private LinearLayout mParentLayout;
    private CountryCodePicker countryCodePicker;
    private Activity activity;
    /**
     * Starts as an empty MemberDetails. It keeps that value if the command 40 reply has fewer than
     * five tokens, so setupViews still has an object to read.
     */
    private MemberDetails memberDetails = new MemberDetails();
    private Context context;
    /**
     * Cleared in setupViews and set from the country picker in checkInput. reqSendUpdateOTP puts
     * it in front of the national number to build mobileNo.
     */
    private String countryCode = "";
    private LinearLayout mChangePasswordLayout;
    private ScrollView mScrollView;
    private TextView mTitle, mProfileTitle;
    /**
     * Filled by checkInput from the form and read later by reqSendUpdateOTP and
     * reqUpdateOTPConfirmation. mobileNo has no leading plus and can be replaced by the normalised
     * number from the command 36 reply.
     */
    private String name, newDOB, email, mobileNo;
    /**
     * The OTP dialog last built by verifyByOtp. It is dismissed after the command 37 reply.
     */
    private AlertDialog dialog = null;
    /**
     * Holds the six digits entered in the OTP view. It is reset to an empty string when the
     * command 36 reply says "false", so the confirmation request goes out without a code.
     */
    private String otpCode = "";
    /**
     * Read from the cached UserProfile in onCreate and added as the last segment of the profile
     * and OTP request payloads.
     */
    private String guid = "";
    private Toolbar toolbar;
    private TextView mChangePIN;
    private TextView mForgotPin, txtResendOtp;
    private EditText mNewPin, mConfirmPin, mOldPin;
    private Button mChangePin, mCancel;
    /**
     * gPin holds the text "true" or "false" from the application object. It decides whether the
     * PIN popup sets up a new PIN (no old-PIN field) or changes an existing one.
     */
    private String oldPin, newPin, confirmPin, confirmPwd, oldPwd, newPwd, gPin;
    private EditText mOldPwd, mNewPwd, mConfirmPwd;
    private Dialog dialogChangePin, passwordDialog;
    private Button mChangePwd;
    private ImageView mHidePass, mHideNewPass, mShowPass, mShowNewPass, mShowConfirmPass, mHideConfirmPass;
    private String dob;
    private ImageView mShowPIN, mHidePIN, mShowNewPIN, mHideNewPIN, mShowConfirmPIN, mHideConfirmPIN;
    private String profileImageData = "";
    private ImageView mProfilePicture;
    private OtpView otp_view;
    private TextView txtTitle, txtEnterOtpMsg, txtLinkedAccount;
    private TextInputLayout mOldPinLayout;
    /**
     * The number the current countdown was started for. verifyByOtp compares it with mobileNo to
     * choose between the two OTP messages.
     */
    private String tempMobileNo = "";
    /**
     * Seconds left before another OTP may be requested, written by the timer ticks. A value above
     * zero makes Save reopen the OTP dialog instead of sending a new request.
     */
    private CountDownTimer resendTimer;
    private long resendTimeLeft = 0;
    /**
     * True while the OTP dialog is on screen, cleared by its dismiss listener. Server replies use
     * it to decide whether to open a new dialog or only update the text of the open one.
     */
    private  boolean otpDialog;
    private Card card;
    /**
     * Taken from the seventh token of the command 40 reply. setupViews uses it to decide which
     * account rows and labels are visible.
     */
    private int source;

    /**
     * The AndroidX activity-result API requires registration before the activity reaches STARTED,
     * which is why the launcher is created as a field initialiser.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            result.getData();
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setupBackToolBar(this);
        setDarkTextStatusBar();
        activity = this;
        otpDialog = false;
        // guid must be read before reqProfileGetDetails, because that builder appends it to the
        // payload.
        guid = (((ApplicationClass) getApplicationContext()).getUserProfile()).getGUID();
        // Views are not bound here. setupViews runs only when the command 40 reply reaches
        // processWSData.
        reqProfileGetDetails();
        // context is used later by UpdateBirthDateConfirmationDialog for the dp-to-px conversion.
        context = getApplicationContext();
    }


    /**
     * Runs after every command 40 reply, both on first load and after a successful update, so it
     * rebinds the views, refills the fields and replaces each listener every time.
     */
    private void setupViews() {
        toolbar = findViewById(R.id.toolbar);
        mScrollView = findViewById(R.id.mScrollView);
        mTitle = findViewById(R.id.mTitle);
        mProfileTitle = findViewById(R.id.mProfileTitle);
        mNormalLayout = findViewById(R.id.mNormalLayout);
        mFacebookLayout = findViewById(R.id.mFacebookLayout);
        mGoogleLayout = findViewById(R.id.mGoogleLayout);
        mAppleLayout = findViewById(R.id.mAppleLayout);
        mParentLayout = findViewById(R.id.mParentLayout);
        countryCodePicker = findViewById(R.id.countryCodeHolder);
        mMobileNo = findViewById(R.id.mMobileNo);
        mEmail = findViewById(R.id.mEmail);
        mDob = findViewById(R.id.mDob);
        mSave = findViewById(R.id.mConfirm);
        mName = findViewById(R.id.mName);
        mChangePasswordLayout = findViewById(R.id.mChangePasswordLayout);
        mChangePIN = findViewById(R.id.mChangePIN);
        txtLinkedAccount = findViewById(R.id.txtLinkedAccount);
        mProfilePicture = findViewById(R.id.mProfilePicture);

        manageScroll();

        // Tapping empty space in the form hides the soft keyboard.
        mParentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(activity);
            }
        });

        UserProfile userProfile = (((ApplicationClass) getApplicationContext()).getUserProfile());
        // Decides whether the change-password row shows. For source 0 it is hidden only when the
        // login id is not a valid email, source 1 keeps it, and any other value hides it. For
        // example, source 2 hides the row.
        switch (source) {
            case 0:
                if (!CommonUtil.validateEmail(userProfile.getEmailMobileSocialId()))
                    mChangePasswordLayout.setVisibility(View.GONE);
                break;
            case 1:
                break;
            default:
                mChangePasswordLayout.setVisibility(View.GONE);
        }

        // Source 1 hides the linked-account label, and sources 2, 3 and 4 each make one of the
        // three account layouts visible. Any other value leaves the layouts as the layout file
        // defines them.
        switch (source) {
            case 1:
                txtLinkedAccount.setVisibility(View.GONE);
                break;
            case 4:
                mFacebookLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                mGoogleLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                mAppleLayout.setVisibility(View.VISIBLE);
                break;
        }

        // PIN state as text. "false" switches the PIN row label to the setup wording.
        gPin = (((ApplicationClass) getApplicationContext()).getGPin());

        if (gPin.equals("false")) {
            mChangePIN.setText(getString(R.string.setup_PIN));
        } else {
            mChangePIN.setText(getString(R.string.Change_Redemption_PIN));
        }

        // preselect the country of the stored mobile number
        mobileNo = "+" + memberDetails.getMobile();
        // The leading plus lets parse work with an empty region. For example, "+441234567890"
        // gives country code 44 for the picker and 1234567890 for the field. If parsing fails, the
        // raw stored number is shown instead.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber;
        try {
            phoneNumber = phoneUtil.parse(mobileNo, "");
            countryCodePicker.setCountryForPhoneCode(phoneNumber.getCountryCode());
            mMobileNo.setText(String.valueOf(phoneNumber.getNationalNumber()));
        } catch (NumberParseException e) {
            e.printStackTrace();
            mMobileNo.setText(memberDetails.getMobile());
        }
        // Cleared here. checkInput reads the picker again before the number is combined for a
        // request.
        countryCode = "";

        mDob.setText(memberDetails.getBirthDate());

        // The birth-date-editable flag taken from the fifth token of the command 40 reply.
        // Anything other than "true", ignoring case, locks the field and gives it the rounded
        // background.
        String editable = ((ApplicationClass) getApplicationContext()).getBirthDateUpdate();
        if (editable.equalsIgnoreCase("true")) {
            mDob.setEnabled(true);
        } else {
            mDob.setEnabled(false);
            mDob.setBackground(getDrawable(R.drawable.rounded_corner_shape));
        }

        mName.setText(memberDetails.getFullname());
        // Applies the inherited input filter to the name field, and further down to the email and
        // password fields.
        mName.setFilters(new InputFilter[]{filter});

        mDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);
                newDOB = mDob.getText().toString();
                // The picker fragment is seeded with the current field text and receives mDob so
                // it can write the chosen date back into it.
                DialogFragment newFragment = new SelectDateFragment().newInstance(mDob, newDOB);
                newFragment.show(getSupportFragmentManager(), "DatePicker");
            }

        });

        mEmail.setText(memberDetails.getEmail());
        mEmail.setFilters(new InputFilter[]{filter});

        // Nothing is sent unless checkInput passes. After that, one of three paths starts the
        // update.
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);
                if (checkInput()) {
                    //check if dob has been changed
                    String editable = ((ApplicationClass) getApplicationContext()).getBirthDateUpdate();
                    // newDOB was just refreshed by checkInput. If it differs from the server value
                    // and editing is allowed, a confirmation dialog appears first, and its confirm
                    // button sends the OTP request.
                    if (!newDOB.equalsIgnoreCase(memberDetails.getBirthDate()) && editable.equalsIgnoreCase("true")) {
                        UpdateBirthDateConfirmationDialog(getString(R.string.update_dob_warning), getString(R.string.Gentle_Reminder));
                    } else if (!mobileNo.equalsIgnoreCase(userProfile.getMobileNo())) {
                        if (resendTimeLeft <= 0) {
                            reqSendUpdateOTP();
                        } else {
                            verifyByOtp();
                        }
                    } else {
                        // An unchanged mobile number still goes through the update-OTP request.
                        // The server reply then decides whether an OTP is needed.
                        reqSendUpdateOTP();
                    }
                }
            }
        });

        mChangePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(mChangePasswordLayout);
                showPopUpChangePwd();
            }
        });

        mChangePIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(mChangePIN);
                showPopUpChangePIN();

            }
        });
    }

    /**
     * Styles the toolbar from the scroll position against the profile title's on-screen Y.
     * Scrolling past it gives white title text and a glowing background, and scrolling above it
     * gives grey text and no background. An exact match leaves the current style.
     */
    private void manageScroll() {
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int[] location = new int[2];
                mProfileTitle.getLocationOnScreen(location);
                int y = location[1];
                if (mScrollView.getScrollY() > y) {

                    mTitle.setTextColor(getResources().getColor(R.color.white));
                    toolbar.setBackground(getResources().getDrawable(R.drawable.glow_bottom_rectangle, null));

                } else if (mScrollView.getScrollY() < y) {
                    mTitle.setTextColor(getResources().getColor(R.color.cs_dark_grey));
                    toolbar.setBackgroundResource(0);
                }
            }
        });
    }

    /**
     * Copies the form into the shared fields, then checks name, birth date, mobile number, email
     * and finally full phone validity. Errors are collected as it goes, so several fields can be
     * flagged in one pass, and it returns true only when every check passed.
     */
    private boolean checkInput() {

        // mobileNo is built without a plus. For example, picker 44 and field 1234567890 give
        // "441234567890".
        countryCode = countryCodePicker.getSelectedCountryCode();
        mobileNo = countryCode + mMobileNo.getText().toString();
        email = mEmail.getText().toString();
        name = mName.getText().toString();
        newDOB = mDob.getText().toString();

        boolean flag = true;
        if (name.length() == 0) {
            flag = false;
            CommonUtil.setErrorWithCustomStyle(mName, getString(R.string.EnterYourName));
            focusOnView(mName);
        } else if (name.length() > 0) {
            mName.setError(null);
        }

        if (newDOB.length() == 0) {
            displayErrorAlertDialog(getString(R.string.enter_your_dob));
            flag = false;
        } else {
            try {
                // Birth dates use the yyyy-MM-dd pattern with an English locale, so the picker
                // must write dates in that shape.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date inputDate = sdf.parse(newDOB);
                // The current timestamp is parsed with the same pattern, so only year, month and
                // day are compared. DateFormat.parse(String) ignores any text after the matched
                // prefix.
                Date currentDate = sdf.parse(CommonUtil.getCurrentDateTimestamp());
                if (inputDate == null || currentDate == null) {
                    displayErrorAlertDialog(getString(R.string.invalid_dob));
                    flag = false;
                    CommonUtil.setErrorWithCustomStyle(mDob, getString(R.string.invalid_dob));
                } else if (inputDate.before(CommonUtil.date1900YearsBefore()) || inputDate.after(currentDate)) {
                    displayErrorAlertDialog(getString(R.string.invalid_dob));
                    CommonUtil.setErrorWithCustomStyle(mDob, getString(R.string.invalid_dob));
                    flag = false;
                }
            } catch (ParseException e) {
                flag = false;
                displayErrorAlertDialog(getString(R.string.invalid_dob));
            }
        }

        // Tests the raw field rather than mobileNo, because the country code alone would make
        // mobileNo non-empty.
        if (mMobileNo.getText().toString().length() == 0) {
            flag = false;
            CommonUtil.setErrorWithCustomStyle(mMobileNo, getString(R.string.enter_mobile_number));
            focusOnView(mMobileNo);
        } else if (mobileNo.length() > 0) {
            mMobileNo.setError(null);
        }

        // Email is optional. It is checked only when filled in and every earlier check passed.
        if (flag && email.length() > 0) {
            if (!CommonUtil.validateEmail(email)) {
                CommonUtil.setErrorWithCustomStyle(mEmail, getString(R.string.err_invalid_email));
                flag = false;
            } else {
                mEmail.setError(null);
            }
        }

        // Full phone validation runs only when everything else passed. On a parse failure the
        // blank PhoneNumber object created above is the one checked by isValidNumber.
        if (flag) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();

            try {
                phoneNumber = phoneUtil.parse("+" + mobileNo, "");
            } catch (NumberParseException e) {
                e.printStackTrace();
            }

            boolean isValid = phoneUtil.isValidNumber(phoneNumber); // returns true for valid number
            if (!isValid) {
                flag = false;
                CommonUtil.setErrorWithCustomStyle(mMobileNo, getString(R.string.invalid_mobile_number));
                focusOnView(mMobileNo);
            } else {
                flag = true;
                mMobileNo.setError(null);
            }
        }
        return flag;
    }

    /**
     * Asks the user to confirm a birth-date change. The bold, custom-font title is sized from 20
     * converted through convertDpToPx, and the dialog cannot be cancelled by tapping outside.
     * Confirm sends the update-OTP request and Cancel only closes it. Any exception while building
     * it is logged and no dialog is shown.
     */
    public void UpdateBirthDateConfirmationDialog(String message, String header) {

        try {
            float sp = 20;
            float pv = convertDpToPx(context, sp);
            Typeface baloo2Bold = ResourcesCompat.getFont(this, R.font.baloo2_bold);

            Spannable alertHeaderCS = new SpannableString(header);
            alertHeaderCS.setSpan(new StyleSpan(Typeface.BOLD), 0, alertHeaderCS.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            alertHeaderCS.setSpan(new CustomTypefaceSpan("", baloo2Bold), 0, alertHeaderCS.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            alertHeaderCS.setSpan(new AbsoluteSizeSpan((int) pv), 0, alertHeaderCS.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(alertHeaderCS).setMessage(message).setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reqSendUpdateOTP();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            // Message and button sizes are set after show, because getButton and the message view
            // are available only once the dialog is created.
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            Utilities.applyDialogWidth(alertDialog, this);

            TextView textView = alertDialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }

            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (positiveButton != null)
                positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            if (negativeButton != null)
                negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        } catch (Exception e) {
            Log.e("displayAlertDialog", e.getMessage());
        }
    }

    private void showPopUpChangePwd() {
        // A new Dialog is built on each tap, and the password fields are rebound to its views.
        // checkPasswordInput therefore reads the popup that is open.
        passwordDialog = new Dialog(this);
        passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        passwordDialog.setContentView(R.layout.dialog_settings_change_pwd_popup);
        mOldPwd = passwordDialog.findViewById(R.id.mOldPwd);
        mNewPwd = passwordDialog.findViewById(R.id.mNewPwd);
        mConfirmPwd = passwordDialog.findViewById(R.id.mConfirmPwd);
        mChangePwd = passwordDialog.findViewById(R.id.mChangePwd);

        mShowPass = passwordDialog.findViewById(R.id.mShowPass);
        mHidePass = passwordDialog.findViewById(R.id.mHidePass);
        mShowNewPass = passwordDialog.findViewById(R.id.mShowNewPass);
        mHideNewPass = passwordDialog.findViewById(R.id.mHideNewPass);
        mShowConfirmPass = passwordDialog.findViewById(R.id.mShowConfirmPass);
        mHideConfirmPass = passwordDialog.findViewById(R.id.mHideConfirmPass);
        mCancel = passwordDialog.findViewById(R.id.mCancel);
        mOldPwd.setFilters(new InputFilter[]{filter});
        mNewPwd.setFilters(new InputFilter[]{filter});
        mConfirmPwd.setFilters(new InputFilter[]{filter});

        // A password request is sent only when all three fields pass checkPasswordInput. The reply
        // is handled by the command 24 branch of processWSData.
        mChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);
                if (checkPasswordInput()) {
                    reqChangePwd();
                }
            }
        });

        mHidePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHidePass.setVisibility(View.GONE);
                mShowPass.setVisibility(View.VISIBLE);
                // Each pair of eye icons swaps visibility and switches between the plain and the
                // password transformation. setSelection moves the cursor back to the end after the
                // text is redrawn.
                mOldPwd.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                mOldPwd.setSelection(mOldPwd.length());
            }
        });
        mShowPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mShowPass.setVisibility(View.GONE);
                mHidePass.setVisibility(View.VISIBLE);
                mOldPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mOldPwd.setSelection(mOldPwd.length());
                // The typeface is reset to the default when masking is turned back on, so the
                // field keeps its normal font.
                mOldPwd.setTypeface(Typeface.DEFAULT);
            }
        });

        mHideNewPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHideNewPass.setVisibility(View.GONE);
                mShowNewPass.setVisibility(View.VISIBLE);
                mNewPwd.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                mNewPwd.setSelection(mNewPwd.length());
            }
        });
        mShowNewPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mShowNewPass.setVisibility(View.GONE);
                mHideNewPass.setVisibility(View.VISIBLE);
                mNewPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mNewPwd.setSelection(mNewPwd.length());
                mNewPwd.setTypeface(Typeface.DEFAULT);
            }
        });

        mHideConfirmPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHideConfirmPass.setVisibility(View.GONE);
                mShowConfirmPass.setVisibility(View.VISIBLE);
                mConfirmPwd.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                mConfirmPwd.setSelection(mConfirmPwd.length());
            }
        });
        mShowConfirmPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mShowConfirmPass.setVisibility(View.GONE);
                mHideConfirmPass.setVisibility(View.VISIBLE);
                mConfirmPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mConfirmPwd.setSelection(mConfirmPwd.length());
                mConfirmPwd.setTypeface(Typeface.DEFAULT);
            }
        });

        // mCancel is shared with the PIN popup and points to the button of whichever popup was
        // built last.
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();
            }
        });

        try {
            passwordDialog.show();
        } catch (Exception e) {
            Log.e("displayChangePwdPopup", e.getMessage());
        }
        // The window is styled after show. A transparent background lets the layout's own shape
        // show, and the width comes from the inherited getDialogWidth.
        passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        passwordDialog.getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds a new PIN popup on each call and rebinds the PIN fields to it. gPin decides between
     * setup mode and change mode. Submit validates with checkPinInput and then sends command 17.
     */
    public void showPopUpChangePIN() {
        dialogChangePin = new Dialog(this);
        dialogChangePin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogChangePin.setContentView(R.layout.activity_history_change_pin_popup);
        txtTitle = dialogChangePin.findViewById(R.id.txtTitle);
        mOldPinLayout = dialogChangePin.findViewById(R.id.mOldPinLayout);
        mOldPin = dialogChangePin.findViewById(R.id.mOldPin);
        mNewPin = dialogChangePin.findViewById(R.id.mNewPin);
        mConfirmPin = dialogChangePin.findViewById(R.id.mConfirmPin);
        mForgotPin = dialogChangePin.findViewById(R.id.mForgotPin);
        mChangePin = dialogChangePin.findViewById(R.id.mChangePin);
        mCancel = dialogChangePin.findViewById(R.id.mCancel);
        mShowPIN = dialogChangePin.findViewById(R.id.mShowPIN);
        mHidePIN = dialogChangePin.findViewById(R.id.mHidePIN);
        mShowNewPIN = dialogChangePin.findViewById(R.id.mShowNewPIN);
        mHideNewPIN = dialogChangePin.findViewById(R.id.mHideNewPIN);
        mShowConfirmPIN = dialogChangePin.findViewById(R.id.mShowConfirmPIN);
        mHideConfirmPIN = dialogChangePin.findViewById(R.id.mHideConfirmPIN);

        // In setup mode there is no current PIN, so the old-PIN row is hidden and checkPinInput
        // skips every old-PIN check.
        if (gPin.equals("false")) {
            txtTitle.setText(getString(R.string.setup_PIN));
            mOldPinLayout.setVisibility(View.GONE);
        }

        mHidePIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHidePIN.setVisibility(View.GONE);
                mShowPIN.setVisibility(View.VISIBLE);
                mOldPin.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                mOldPin.setSelection(mOldPin.length());
            }
        });
        mShowPIN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mShowPIN.setVisibility(View.GONE);
                mHidePIN.setVisibility(View.VISIBLE);
                mOldPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mOldPin.setSelection(mOldPin.length());
                mOldPin.setTypeface(Typeface.DEFAULT);
            }
        });

        mHideNewPIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHideNewPIN.setVisibility(View.GONE);
                mShowNewPIN.setVisibility(View.VISIBLE);
                mNewPin.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                mNewPin.setSelection(mNewPin.length());
            }
        });
        mShowNewPIN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mShowNewPIN.setVisibility(View.GONE);
                mHideNewPIN.setVisibility(View.VISIBLE);
                mNewPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mNewPin.setSelection(mNewPin.length());
                mNewPin.setTypeface(Typeface.DEFAULT);
            }
        });

        mHideConfirmPIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHideConfirmPIN.setVisibility(View.GONE);
                mShowConfirmPIN.setVisibility(View.VISIBLE);
                mConfirmPin.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                mConfirmPin.setSelection(mConfirmPin.length());
            }
        });
        mShowConfirmPIN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mShowConfirmPIN.setVisibility(View.GONE);
                mHideConfirmPIN.setVisibility(View.VISIBLE);
                mConfirmPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mConfirmPin.setSelection(mConfirmPin.length());
                mConfirmPin.setTypeface(Typeface.DEFAULT);
            }
        });

        mChangePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);
                if (checkPinInput()) {
                    reqChangePin();
                }
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogChangePin.dismiss();
            }
        });

        // Forgot PIN opens the channel chooser with "PIN". The two options are passed to the
        // inherited reqForgotPin as "1" and "2", and any other choice sends nothing.
        mForgotPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);
                SendOtpOptionDialog sendOtpOptionDialog = new SendOtpOptionDialog(EditProfileActivity.this, "PIN");
                sendOtpOptionDialog.setOnDialogActionListener(new SendOtpOptionDialog.OnDialogActionListener() {
                    @Override
                    public void onSendClicked(SendOtpOptionDialog.Option option) {
                        if (option == SendOtpOptionDialog.Option.SMS) {
                            ((BaseActivity) activity).reqForgotPin("1");
                        } else if (option == SendOtpOptionDialog.Option.WHATSAPP) {
                            ((BaseActivity) activity).reqForgotPin("2");
                        }
                    }
                });
                sendOtpOptionDialog.show();
            }
        });

        try {
            dialogChangePin.show();
        } catch (Exception e) {
            Log.e("displayChangePINPopup", e.getMessage());
        }
        dialogChangePin.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogChangePin.getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void displayForgotPinDialog() {
    }

    /**
     * Validates in three stages, each running only if the one before passed: none empty, each at
     * least 6 characters, then confirm equals new and new differs from old. For example, old
     * "abc123" and new plus confirm "abc123" pass the first two stages but fail the reuse check on
     * the new field.
     */
    public boolean checkPasswordInput() {

        oldPwd = mOldPwd.getText().toString();
        newPwd = mNewPwd.getText().toString();
        confirmPwd = mConfirmPwd.getText().toString();

        boolean flag = true;

        if (oldPwd.length() == 0) {
            flag = false;
            CommonUtil.setErrorWithCustomStyle(mOldPwd, getString(R.string.enter_old_password));
        }
        if (newPwd.length() == 0) {
            flag = false;
            CommonUtil.setErrorWithCustomStyle(mNewPwd, getString(R.string.enter_new_password));
        }
        if (confirmPwd.length() == 0) {
            flag = false;
            CommonUtil.setErrorWithCustomStyle(mConfirmPwd, getString(R.string.enter_confirm_password));
        }

        if (flag) {
            if (oldPwd.length() < 6) {
                flag = false;
                CommonUtil.setErrorWithCustomStyle(mOldPwd, getString(R.string.At_least_6_characters));
            }
            if (newPwd.length() < 6) {
                flag = false;
                CommonUtil.setErrorWithCustomStyle(mNewPwd, getString(R.string.At_least_6_characters));
            }
            if (confirmPwd.length() < 6) {
                flag = false;
                CommonUtil.setErrorWithCustomStyle(mConfirmPwd, getString(R.string.At_least_6_characters));
            }
        }

        // Unlike the PIN check, these comparisons are case-sensitive.
        if (flag && !(confirmPwd.equals(newPwd))) {
            CommonUtil.setErrorWithCustomStyle(mConfirmPwd, getString(R.string.err_password_mismatch));
            flag = false;
        }
        if (flag && oldPwd.equals(newPwd)) {
            CommonUtil.setErrorWithCustomStyle(mNewPwd, getString(R.string.err_reuse_old_pwd));
            flag = false;
        }
        return flag;
    }

    /**
     * Same staged checks as the password, but each PIN must be exactly 6 characters and the
     * comparisons ignore case. For example, with gPin "false", new "123456" and confirm "123456",
     * it returns true whatever the hidden old-PIN field holds.
     */
    public boolean checkPinInput() {
        oldPin = mOldPin.getText().toString();
        newPin = mNewPin.getText().toString();
        confirmPin = mConfirmPin.getText().toString();

        boolean flag = true;

        if (gPin.equals("true")) {
            if (oldPin.length() == 0) {
                flag = false;
                CommonUtil.setErrorWithCustomStyle(mOldPin, getString(R.string.enter_current_pin));
            }
        }
        if (newPin.length() == 0) {
            flag = false;
            CommonUtil.setErrorWithCustomStyle(mNewPin, getString(R.string.enter_new_pin));
        }
        if (confirmPin.length() == 0) {
            flag = false;
            CommonUtil.setErrorWithCustomStyle(mConfirmPin, getString(R.string.enter_confirm_new_PIN));
        }

        if (flag) {
            if (gPin.equals("true")) {
                if (oldPin.length() != 6) {
                    flag = false;
                    CommonUtil.setErrorWithCustomStyle(mOldPin, getString(R.string.Invalid_length));
                }
            }
            if (newPin.length() != 6) {
                flag = false;
                CommonUtil.setErrorWithCustomStyle(mNewPin, getString(R.string.Invalid_length));
            }
            if (confirmPin.length() != 6) {
                flag = false;
                CommonUtil.setErrorWithCustomStyle(mConfirmPin, getString(R.string.Invalid_length));
            }
        }

        if (flag && !(confirmPin.equalsIgnoreCase(newPin))) {
            CommonUtil.setErrorWithCustomStyle(mConfirmPin, getString(R.string.err_PIN_mismatch));
            flag = false;
        }
        // The reuse check runs only in change mode, since setup mode has no old PIN to compare
        // against.
        if (flag && gPin.equals("true")) {
            if (oldPin.equalsIgnoreCase(newPin)) {
                CommonUtil.setErrorWithCustomStyle(mNewPin, getString(R.string.err_reuse_old_pin));
                flag = false;
            }
        }
        return flag;
    }

    private void reqChangePwd() {
        UserProfile userProfile = (((ApplicationClass) getApplicationContext()).getUserProfile());
        // Payload fields are joined with "|" in the order login id, stored password, old password,
        // new password and GUID. The command number goes both into the bundle and into the
        // CallWebServices constructor.
        String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + oldPwd + "|" + newPwd + "|" + userProfile.getGUID();

        Bundle dataToSend = new Bundle();
        dataToSend.putString("EnData", enData);
        dataToSend.putInt("command", 24);

        CallWebServices callChangePwd = new CallWebServices(24, this, true);
        callChangePwd.execute(dataToSend);
    }

    /**
     * Same payload layout as the password change. In setup mode oldPin is whatever the hidden
     * field holds.
     */
    private void reqChangePin() {
        UserProfile userProfile = (((ApplicationClass) getApplicationContext()).getUserProfile());
        String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + oldPin + "|" + newPin + "|" + userProfile.getGUID();

        Bundle dataToSend = new Bundle();
        dataToSend.putString("EnData", enData);
        dataToSend.putInt("command", 17);

        CallWebServices callChangePin = new CallWebServices(17, this, true);
        callChangePin.execute(dataToSend);
    }

    /**
     * Fetches the profile as command 40. Its reply feeds memberDetails, source and setupViews in
     * processWSData.
     */
    private void reqProfileGetDetails() {
        UserProfile userProfile = (((ApplicationClass) getApplicationContext()).getUserProfile());
        String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword()
                + "|" + guid;

        Bundle dataToSend = new Bundle();
        dataToSend.putString("EnData", enData);
        dataToSend.putInt("command", 40);

        CallWebServices callProfileGetDetails = new CallWebServices(40, this, true);
        callProfileGetDetails.execute(dataToSend);
    }

    private void reqSendUpdateOTP() {
        // mobileNo is rebuilt from the current field, so a resend tapped in the OTP dialog uses
        // the number as it is now. countryCode, however, keeps the value from the last checkInput.
        mobileNo = countryCode + mMobileNo.getText().toString();
        UserProfile userProfile = (((ApplicationClass) getApplicationContext()).getUserProfile());
        String editType = "";
        String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword()
                + "|" + editType + "|" + email
                + "|" + mobileNo + "|" + guid;

        Bundle dataToSend = new Bundle();
        dataToSend.putString("EnData", enData);
        dataToSend.putInt("command", 36);

        CallWebServices sendUpdateOTP = new CallWebServices(36, this, true);
        sendUpdateOTP.execute(dataToSend);
    }

    /**
     * Sends the edited profile with the OTP as command 37. The otp argument is empty when the
     * command 36 reply said no code was needed.
     */
    private void reqUpdateOTPConfirmation(String otp) {
        UserProfile userProfile = (((ApplicationClass) getApplicationContext()).getUserProfile());
        String editType = "";
        String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword()
                + "|" + editType + "|" + email
                + "|" + mobileNo + "|" + name + "|" + newDOB + "|" + otp + "|" + guid;

        Bundle dataToSend = new Bundle();
        dataToSend.putString("EnData", enData);
        dataToSend.putInt("command", 37);

        CallWebServices callUpdateOTPConfirmation = new CallWebServices(37, this, true);
        callUpdateOTPConfirmation.execute(dataToSend);
    }

    /**
     * Requests the member image with a GET. The login id, stored password and GUID are placed into
     * the URL by ApiConfig.MEMBER_IMAGE_GET.getFinalUrl through the RestAPI singleton. A
     * successful response goes to handleMemberImageGetResponse as text, and a failed one is only
     * logged.
     */
    private void reqMemberImageGet() {

        Log.e("Facial_Recognition", "Running reqMemberImageGet");

        UserProfile userProfile = (((ApplicationClass) getApplicationContext()).getUserProfile());

        final JSONObject params = new JSONObject();
        try {
            params.put("emailMobileSocialID", userProfile.getEmailMobileSocialId());
            params.put("userPsw", userProfile.getPassword());
            params.put("guid", userProfile.getGUID());
        } catch (JSONException e) {
            Log.e("Facial_Recognition", "EditProfileActivity -> error 1: " + e);
        }

        final String url = ApiConfig.MEMBER_IMAGE_GET.getFinalUrl(params);
        RestAPI.getInstance(activity.getApplication()).RestRequest(activity, Request.Method.GET, url, ApiConfig.MEMBER_IMAGE_GET, null,
                response -> {
                    handleMemberImageGetResponse(response.toString());
                },
                error -> {
                    Log.e("Facial_Recognition", "EditProfileActivity -> error 2: " + error.toString());
                });
    }

    /**
     * Loads the image only when responseCode is "00" and data.memberImage is non-empty, cropping
     * it into a circle in mProfilePicture. Other response codes do nothing. Malformed JSON or a
     * missing key shows the generic error alert.
     */
    public void handleMemberImageGetResponse(String result) {
        if (result == null) {
            Log.e("Facial_Recognition", "Response is null");
            return;
        } else {
            Log.e("Facial_Recognition", "handleMemberImageGetResponse: " + result);
            try {
                if (new JSONObject(result).getString("responseCode").equals("00")) {

                    String userImage = new JSONObject(result).getJSONObject("data").get("memberImage").toString();

                    Log.d("Facial_Recognition", "user Image: " + userImage);

                    if(userImage != null && !userImage.isEmpty()){
                        Glide.with(this)
                                .load(userImage)
                                .transform(new CircleCrop())
                                .into(mProfilePicture);
                    }

                }
            } catch (Exception e) {
                displayTitleAlertCloseDialog(getString(R.string.something_went_wrong), getString(R.string.alert));
            }
        }
    }

    /**
     * Handles an error reply that still carries a countdown. The first backtick token of the first
     * value is the number of seconds before a resend is allowed. For example, a value of "120`..."
     * starts a 120-second timer.
     */
    @Override
    public void processError62(Bundle result) {
        result.putParcelable("dataResult", DataResult.create(result.getString("result")));
        DataResult dataResult = result.getParcelable("dataResult");

        ArrayList<String> arrData = null;
        // With no values an error alert is shown, but the code continues with a timeout of 0.
        if (dataResult.values != null && dataResult.values.size() >= 1) {
            arrData = CommonUtil.tokenize(dataResult.values.get(0), "`");
        } else {
            displayErrorAlertDialog(getString(R.string.err_result_data));
        }

        int timeout = 0;
        if (arrData != null && arrData.size() >= 1) {
            timeout = Integer.parseInt(arrData.get(0));
        }

        // The countdown is tied to the current number, and any earlier timer is cancelled so two
        // timers never write to the resend link.
        tempMobileNo = mobileNo;
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        startResendTimer(timeout);

        // Opens the OTP dialog if none is showing. Otherwise it only updates the target number in
        // the open dialog.
        if (!otpDialog) {
            verifyByOtp();
        } else {
            if (txtEnterOtpMsg != null)
                txtEnterOtpMsg.setText(getString(R.string.enter_otp_to, mobileNo));
        }
    }

    /**
     * Handles an error reply without a countdown. The timer is cancelled without starting a new
     * one, the OTP dialog is shown or refreshed, and the resend link is greyed, un-underlined and
     * disabled.
     */
    @Override
    public void processError63() {
        tempMobileNo = mobileNo;
        if (resendTimer != null) resendTimer.cancel();

        if (!otpDialog) {
            verifyByOtp();
        } else {
            if (txtEnterOtpMsg != null) {
                txtEnterOtpMsg.setText(getString(R.string.enter_otp_to, mobileNo));
            }
        }

        if (txtResendOtp != null) {
            txtResendOtp.setEnabled(false);
            SpannableString spannableString = new SpannableString(getString(R.string.resend_otp));
            int spanLen = spannableString.length();
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cs_grey)),
                    0, spanLen, 0);
            txtResendOtp.setPaintFlags(txtResendOtp.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            txtResendOtp.setText(spannableString);
        }
    }

    /**
     * Dispatches each web-service reply on its command number. The first value of the DataResult
     * is split on backticks, and each branch reads its tokens by position.
     */
    @Override
    public void processWSData(Bundle result) {
        ArrayList<String> arrData;
        int command = result.getInt("command");
        DataResult dataResult = result.getParcelable("dataResult");

        // Command 40: tokens 0, 1, 2, 3 and 5 fill MemberDetails, token 4 is the
        // birth-date-editable flag and token 6 is source. setupViews runs even when the reply has
        // no values.
        if (command == 40) {
            if (dataResult.values != null) {
                arrData = CommonUtil.tokenize(dataResult.values.get(0), "`");

                if (arrData.size() >= 5) {
                    memberDetails = new MemberDetails(arrData.get(2).trim(), "", "", "",
                            "", "", "", "", "", arrData.get(0).trim(), arrData.get(1).trim(),
                            "", arrData.get(3).trim(), "", arrData.get(5).trim());
                }
                ((ApplicationClass) getApplicationContext()).setBirthDateUpdate(arrData.get(4).trim());
                source = Integer.parseInt(arrData.get(6));
            }
            setupViews();

        } else if (command == 36) {
            arrData = CommonUtil.tokenize(dataResult.values.get(0), "`");
            if (arrData.get(0).equals("true")) {
                // Command 36 "true": token 1 replaces mobileNo with the number the server sent the
                // code to, and token 2 is the countdown in seconds.
                mobileNo = arrData.get(1);

                int timeout = Integer.parseInt(arrData.get(2));
                tempMobileNo = mobileNo;
                if (resendTimer != null) resendTimer.cancel();
                startResendTimer(timeout);
                if (!otpDialog) {
                    verifyByOtp();
                } else {
                    if (txtEnterOtpMsg != null) {
                        if (resendTimeLeft > 0 && !tempMobileNo.equals(mobileNo))
                            txtEnterOtpMsg.setText(getString(R.string.otp_dialog_desc, tempMobileNo, mobileNo));
                        else txtEnterOtpMsg.setText(getString(R.string.enter_otp_to, mobileNo));
                    }
                }
            } else if (arrData.get(0).equals("false")) {
                // Command 36 "false" means no OTP is needed, so confirmation is sent at once with
                // an empty code.
                otpCode = "";
                reqUpdateOTPConfirmation(otpCode);
            }
        } else if (command == 37) {
            // Command 37: token 0 "true" asks the user to verify the new email, and "false"
            // reports success. In both cases the cached profile takes the new name and the login
            // id from token 1.
            arrData = CommonUtil.tokenize(dataResult.values.get(0), "`");
            UserProfile userProfile = (((ApplicationClass) getApplicationContext()).getUserProfile());
            if (arrData.get(0).equals("true")) {
                displayTitleAlertDialog(getString(R.string.verify_new_email), getString(R.string.verify_email));
            } else if (arrData.get(0).equals("false")) {
                displayTitleAlertCloseDialog(getString(R.string.Member_details_updated), getString(R.string.Success));
            }
            userProfile.setProfileName(name);
            userProfile.setEmailMobileSocialId(arrData.get(1));
            ((ApplicationClass) getApplicationContext()).setUserProfile(userProfile);
            // The OTP dialog is closed before the profile is fetched again. That fetch runs
            // setupViews and refills the form with server values.
            if (dialog != null) dialog.dismiss();
            reqProfileGetDetails();

        } else if (command == 24) {
            passwordDialog.dismiss();
            UserProfile userProfile = (((ApplicationClass) getApplicationContext()).getUserProfile());
            // The cached password is replaced so later payloads, which include the stored
            // password, use the new one.
            userProfile.setPassword(newPwd);
            ((ApplicationClass) getApplicationContext()).setUserProfile(userProfile);
            displayTitleAlertDialog(getString(R.string.change_password_success), getString(R.string.Success));
        } else if (command == 17) {
            dialogChangePin.dismiss();
            // After a first PIN setup, gPin changes to "true" both in the application object and
            // locally, so the next popup opens in change mode.
            if (gPin.equals("false")) {
                displayTitleAlertDialog(getString(R.string.Redemption_PIN_setup), getString(R.string.Success));
                ((ApplicationClass) getApplicationContext()).setGPin("true");
                gPin = "true";
                mChangePIN.setText(getString(R.string.PIN_change));
            } else if (gPin.equals("true")) {
                displayTitleAlertDialog(getString(R.string.Redemption_PIN_changed), getString(R.string.Success));
            }
        } else if (command == 41) {
            // Command 41 only shows a message telling the user to check email or SMS for the PIN
            // reset.
            displayTitleAlertDialog(getString(R.string.Please_check_your_email_sms_to_reset_pin), getString(R.string.Success));
        }
    }

    /**
     * Builds a new OTP dialog on each call and stores it in dialog. otpDialog is true from show
     * until dismiss. The resend link and message reflect the countdown, and Submit is enabled only
     * while all six digits are entered.
     */
    public void verifyByOtp() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        getLayoutInflater();
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_verify_otp, null);
        Button btnSubmitOtp, btnCloseOtp;
        otp_view = dialogView.findViewById(R.id.otp_view);
        txtEnterOtpMsg = dialogView.findViewById(R.id.txtEnterOtpMsg);
        txtResendOtp = dialogView.findViewById(R.id.txtResendOtp);
        btnSubmitOtp = dialogView.findViewById(R.id.btnSubmitOtp);
        btnCloseOtp = dialogView.findViewById(R.id.btnCloseOtp);
        alertDialogBuilder.setView(dialogView);
        dialog = alertDialogBuilder.create();
        // The window background is made transparent before show so the layout's own shape shows
        // through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        Utilities.applyDialogWidth(dialog, this);
        otpDialog = true;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                otpDialog = false;
            }
        });

        // With no countdown running, the resend link is underlined, coloured and enabled.
        // Otherwise it shows the remaining seconds and stays disabled until the timer finishes.
        if (resendTimeLeft <= 0) {
            SpannableString spannableString = new SpannableString(getString(R.string.resend_otp));
            int spanLen = spannableString.length();
            spannableString.setSpan(new UnderlineSpan(), 0, spanLen, 0);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)),
                    0, spanLen, 0);
            txtResendOtp.setText(spannableString);
            txtResendOtp.setPaintFlags(txtResendOtp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txtResendOtp.setEnabled(true);
        } else {
            txtResendOtp.setText(getString(R.string.Resend_otp_time_left, String.valueOf(resendTimeLeft)));
            txtResendOtp.setPaintFlags(txtResendOtp.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            txtResendOtp.setEnabled(false);
        }
        // When a countdown started for a different number is still running, the message names both
        // numbers. Otherwise it names only mobileNo.
        if (resendTimeLeft > 0 && !tempMobileNo.equals(mobileNo))
            txtEnterOtpMsg.setText(getString(R.string.otp_dialog_desc, tempMobileNo, mobileNo));
        else txtEnterOtpMsg.setText(getString(R.string.enter_otp_to, mobileNo));

        otp_view.requestFocus();
        btnSubmitOtp.setEnabled(false);

        txtResendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);
                reqSendUpdateOTP();
            }
        });

        // The completion listener fires once the view is full. It stores the code in otpCode and
        // enables Submit.
        otp_view.setOtpCompletionListener(new OnOtpCompletionListener() {
            @Override
            public void onOtpCompleted(String otp) {
                btnSubmitOtp.setEnabled(true);
                otpCode = otp;
            }
        });

        otp_view.addTextChangedListener(new TextWatcher() {
            int keyDel;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Deleting any digit disables Submit again. For example, "123456" becoming "12345"
                // stays disabled until the completion listener fires again.
                if (otp_view.getText().toString().length() < 6) {
                    btnSubmitOtp.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        btnSubmitOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);
                reqUpdateOTPConfirmation(otpCode);
            }
        });

        btnCloseOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Counts down timeout seconds, converted to milliseconds, with one tick per second. Each tick
     * stores the whole seconds left and shows them on the resend link. At the end the count is
     * cleared and the link is re-enabled.
     */
    private void startResendTimer(int timeout) {
        resendTimer = new CountDownTimer(timeout * 1000, 1000) {
            @Override
            public void onTick(long l) {
                // toSeconds truncates, so a tick at 59,800 ms left shows 59.
                resendTimeLeft = TimeUnit.MILLISECONDS.toSeconds(l);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(l);
                txtResendOtp.setText(getString(R.string.Resend_otp_time_left, String.valueOf(seconds)));

                txtResendOtp.setPaintFlags(txtResendOtp.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                txtResendOtp.setEnabled(false);
            }

            @Override
            public void onFinish() {
                resendTimeLeft = 0;
                SpannableString spannableString = new SpannableString(getString(R.string.resend_otp));
                int spanLen = spannableString.length();
                spannableString.setSpan(new UnderlineSpan(), 0, spanLen, 0);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)),
                        0, spanLen, 0);


                txtResendOtp.setText(spannableString);
                txtResendOtp.setPaintFlags(txtResendOtp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                txtResendOtp.setEnabled(true);

            }
        }.start();
    }

    /**
     * Asks the parent to give focus to the view. A ScrollView parent scrolls so that the field is
     * visible.
     */
    private void focusOnView(View view) {
        view.getParent().requestChildFocus(view, view);
    }

    /**
     * Cancelling the countdown stops its callbacks from writing to the views of a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        super.onDestroy();
    }
}
