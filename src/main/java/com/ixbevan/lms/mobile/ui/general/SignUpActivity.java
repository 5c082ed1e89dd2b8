/*
 * Collects sign-up details (name, date of birth, mobile number with country code, optional email
 * and, for direct sign-up, a password) and checks them locally. It then runs a one-time-password
 * flow through numbered web-service commands. A valid sign-up tap lets the user pick SMS or
 * WhatsApp, and SendRegOTP sends command 32; its reply in processWSData opens the OTP dialog and
 * starts a resend countdown. Submitting the code sends command 33, then login (command 1) stores a
 * UserProfile and device registration (command 2) leads on to MainActivity. Fields such as
 * mobileNo, email, password and resendTimeLeft carry state between these steps, and the static
 * activity and progressDialog let static helpers reach the current screen.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.res.ResourcesCompat;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.SelectDateFragment;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.HuaweiUserDetectService;
import com.ixbevan.lms.mobile.services.ReCAPTCHAService;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.support.api.entity.safetydetect.UserDetectResponse;
import com.huawei.hms.support.api.safetydetect.SafetyDetect;
import com.huawei.hms.support.api.safetydetect.SafetyDetectClient;
import com.huawei.hms.support.api.safetydetect.SafetyDetectStatusCodes;
import com.mukesh.OnOtpCompletionListener;
import com.mukesh.OtpView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SignUpActivity extends BaseActivity {

    private ImageView mBack;
    private LinearLayout mParentLayout;
    /**
     * Set in onCreate to the most recently created instance; the static showProgressDialog,
     * closeKeyboard and the Google sign-out on back all reach the screen through it.
     */
    private static Activity activity;
    private EditText mDob, mEmail, mConfirmEmail, mPassword, mConfirmPassword, mName, mMobileNo;
    private TextView mTerms;
    /**
     * Filled by checkInput from the form; mobileNo is the country code digits followed by the
     * typed digits, with no leading plus, and is later replaced by the number returned in the
     * command 32 reply.
     */
    private String dob, name = "", countryCode = "", mobileNo = "", password, confirmPassword, userName = "";
    private String profileName = "";
    private String email = "", confirmEmail = "";
    private String otpCode = "";
    private TextView txtEnterOtpMsg;
    private TextView txtResendOtp;
    /**
     * True while the OTP dialog is on screen: verifyByOtp sets it and the dialog's dismiss
     * listener clears it, so server replies can choose between opening a new dialog and updating
     * the open one.
     */
    private boolean otpDialog;
    private LinearLayout mPasswordLayout, mConfirmLayout;
    private Button mSignUp;
    private ImageView mShowPass, mShowConfirmPass, mHidePass, mHideConfirmPass, mProfilePicture;
    private OtpView otp_view;
    private AlertDialog dialog;
    private CountryCodePicker countryCodePicker;
    private TextInputLayout mTextInputLayoutName, mTextInputLayoutDOB, mTextInputLayoutMobileNo, mTextInputLayoutEmail, mTextInputLayoutConfirmEmail, mTextInputLayoutPassword, mTextInputLayoutConfirmPassword;
    /**
     * Static so that the public static dismissProgressDialog can close whichever dialog
     * showProgressDialog created last.
     */
    private static ProgressDialog progressDialog;
    private String profileImageData = "", profileLeftImageData = "", profileRightImageData = "";
    /**
     * 1 means direct sign-up with a password; processWSData treats 2, 3 and 4 as social sources.
     * The default of 1 holds only until setupViews reads the real source.
     */
    private int signupSource = 1;
    private CountDownTimer resendTimer;
    /**
     * Number the last OTP was sent to, compared against mobileNo so the dialog can name both
     * numbers when the user changes the number during a countdown.
     */
    private String tempMobileNo = "";
    /**
     * Seconds left before another OTP may be requested, updated on each timer tick; while above
     * zero, tapping sign up reopens the OTP dialog instead of sending a new code.
     */
    private long resendTimeLeft = 0;
    /**
     * "1" for SMS and "2" for WhatsApp; sent as the third field of the command 32 payload and
     * reused when the user taps resend.
     */
    private String otpOption = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        setupBackCloseKeyboardToolBar(this, getString(R.string.Sign_up));
        // Must be set before setupViews, because the listeners and static helpers it installs read
        // this field.
        SignUpActivity.activity = this;
        otpDialog = false;

        // On Huawei devices user detection is initialised here and shut down again in
        // shutdownUserDetect just before MainActivity is opened.
        if (((ApplicationClass) getApplicationContext()).isHuawei()) {
            initUserDetect();
        }
        setupViews();
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. A successful result carries the picture as a Base64 string in
     * the "imageString" extra; it is kept in profileImageData and shown cropped to a circle.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null) {
                        profileImageData = result.getData().getStringExtra("imageString");
                        Bitmap decodedBitmap = decodeBase64ToBitmap(profileImageData);
                        Bitmap croppedBitmap = cropCenterToCircle(decodedBitmap);
                        mProfilePicture.setImageBitmap(croppedBitmap);
                    }
                }
            }
    );

    private void initUserDetect() {
        // Both outcomes of initialisation are ignored; the flow carries on either way.
        SafetyDetect.getClient(this).initUserDetect()
                // Defines the callback for success result of initialization.
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                // Defines the method to call when the initialization fails.
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    /**
     * Decodes standard Base64 and builds a Bitmap from the bytes; BitmapFactory returns null when
     * the bytes are not a decodable image.
     */
    public Bitmap decodeBase64ToBitmap(String base64String) {
        byte[] imageBytes = Base64.decode(base64String, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * Crops the largest centred square and masks it to a circle. For a 400x300 image: dimension is
     * 300, xOffset is 200 - 150 = 50 and yOffset is 0, so the square covers x 50..350. A circle of
     * radius 150 centred at (150,150) is then drawn on a 300x300 ARGB_8888 bitmap, whose corners
     * stay transparent.
     */
    public Bitmap cropCenterToCircle(Bitmap resource) {
        int width = resource.getWidth();
        int height = resource.getHeight();

        // Determine the shorter edge
        int dimension = Math.min(width, height);

        // Calculate the coordinates to crop the square from the center of the image
        int xOffset = width / 2 - dimension / 2;
        int yOffset = height / 2 - dimension / 2;

        // Create a square bitmap from the center of the original bitmap
        Bitmap squareBitmap = Bitmap.createBitmap(resource, xOffset, yOffset, dimension, dimension);

        // Create a new bitmap with the same dimensions as the square bitmap
        Bitmap result = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);

        // Create a new Canvas to draw on the result bitmap
        Canvas canvas = new Canvas(result);

        // Draw the square bitmap onto the canvas with radius-based circular mask
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        Path path = new Path();
        path.addCircle(dimension / 2f, dimension / 2f, dimension / 2f, Path.Direction.CW);
        // Clipping must come before drawBitmap so that only pixels inside the circle are painted;
        // everything outside keeps the new bitmap's transparent start.
        canvas.clipPath(path);
        canvas.drawBitmap(squareBitmap, 0, 0, paint);

        return result;
    }

    /**
     * Binds every view, configures the form for direct or social sign-up, and installs all click,
     * date, sign-up and back handlers.
     */
    private void setupViews() {

        mParentLayout = (LinearLayout) findViewById(R.id.mParentLayout);
        mBack = (ImageView) findViewById(R.id.mBackWhite);
        mDob = (EditText) findViewById(R.id.mDob);
        mEmail = (EditText) findViewById(R.id.mEmail);
        mConfirmEmail = (EditText) findViewById(R.id.mConfirmEmail);
        mPassword = (EditText) findViewById(R.id.mPassword);
        mShowPass = (ImageView) findViewById(R.id.mShowPass);
        mShowConfirmPass = (ImageView) findViewById(R.id.mShowConfirmPass);
        mHidePass = (ImageView) findViewById(R.id.mHidePass);
        mHideConfirmPass = (ImageView) findViewById(R.id.mHideConfirmPass);
        mPasswordLayout = (LinearLayout) findViewById(R.id.mPasswordLayout);
        mConfirmLayout = (LinearLayout) findViewById(R.id.mConfirmLayout);
        mSignUp = (Button) findViewById(R.id.mSignUp);
        mConfirmPassword = (EditText) findViewById(R.id.mConfirmPassword);
        mName = (EditText) findViewById(R.id.mName);
        mMobileNo = (EditText) findViewById(R.id.mMobileNo);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.countryCodeHolder);
        mTerms = (TextView) findViewById(R.id.mTerms);
        mProfilePicture = (ImageView) findViewById(R.id.mProfilePicture);

        mTextInputLayoutName = (TextInputLayout) findViewById(R.id.mTextInputLayoutName);
        mTextInputLayoutName.setHintTextAppearance(R.style.CustomHintTextAppearance);

        mTextInputLayoutDOB = (TextInputLayout) findViewById(R.id.mTextInputLayoutDOB);
        mTextInputLayoutDOB.setHintTextAppearance(R.style.CustomHintTextAppearance);

        mTextInputLayoutMobileNo = (TextInputLayout) findViewById(R.id.mTextInputLayoutMobileNo);
        mTextInputLayoutMobileNo.setHintTextAppearance(R.style.CustomHintTextAppearance);

        mTextInputLayoutEmail = (TextInputLayout) findViewById(R.id.mTextInputLayoutEmail);
        mTextInputLayoutEmail.setHintTextAppearance(R.style.CustomHintTextAppearance);

        mTextInputLayoutConfirmEmail = (TextInputLayout) findViewById(R.id.mTextInputLayoutConfirmEmail);
        mTextInputLayoutConfirmEmail.setHintTextAppearance(R.style.CustomHintTextAppearance);

        mTextInputLayoutPassword = (TextInputLayout) findViewById(R.id.mTextInputLayoutPassword);
        mTextInputLayoutPassword.setHintTextAppearance(R.style.CustomHintTextAppearance);

        mTextInputLayoutConfirmPassword = (TextInputLayout) findViewById(R.id.mTextInputLayoutConfirmPassword);
        mTextInputLayoutConfirmPassword.setHintTextAppearance(R.style.CustomHintTextAppearance);

        mParentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(activity);
            }
        });

        // Read before the branch below, because it decides whether the password rows are shown and
        // whether checkInput validates a password.
        signupSource = ((ApplicationClass) getApplicationContext()).getLoginRegisterSource();

        // All five text fields share the same InputFilter, filter; the date of birth and mobile
        // fields are not filtered.
        mEmail.setFilters(new InputFilter[] { filter });
        mConfirmEmail.setFilters(new InputFilter[] { filter });
        mName.setFilters(new InputFilter[] { filter });
        mPassword.setFilters(new InputFilter[] { filter });
        mConfirmPassword.setFilters(new InputFilter[] { filter });

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                openUrlInBrowser(SignUpActivity.this, Uri.parse("https://app-vendor.example/terms-and-conditions/?user"));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
            }
        };

        // Linking the Terms of Service text inside mTerms requires that string to appear in the
        // view's text, as makeLinks looks it up with indexOf.
        makeLinks(mTerms, new String[]{getString(R.string.Terms_of_Service)}, new ClickableSpan[]{clickableSpan});

        ClickableSpan clickableSpanPP = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                openUrlInBrowser(SignUpActivity.this, Uri.parse("https://app-vendor.example/privacy-policy/"));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
            }
        };

        // The second call keeps the first link, because makeLinks builds its SpannableString from
        // the current text, and SpannableString copies spans from Spanned input.
        makeLinks(mTerms, new String[]{getString(R.string.privacy_policy)}, new ClickableSpan[]{clickableSpanPP});

        if (signupSource != 1) {

            String extraProfileName = getIntent().getStringExtra(getString(R.string.profile_name));
            // profileName is null when the intent has no name extra; the greeting then uses an
            // empty name and mName keeps its layout text.
            profileName = extraProfileName != null ? extraProfileName.trim() : null;

            if (profileName == null) {
                displayTitleAlertDialog(getString(R.string.New_Google_Facebook_signup), getString(R.string.hi_profile_name, ""));
            } else {
                displayTitleAlertDialog(getString(R.string.New_Google_Facebook_signup), getString(R.string.hi_profile_name, profileName));
            }

            // The username from the intent is later passed as the first argument of reqLogin after
            // command 33 for social sources.
            userName = getIntent().getStringExtra(getString(R.string.username));

            email = ((ApplicationClass) getApplicationContext()).getEmail();

            // Social accounts have no password here, so both password rows are hidden and
            // checkInput skips its password checks when signupSource is not 1.
            mPasswordLayout.setVisibility(View.GONE);
            mConfirmLayout.setVisibility(View.GONE);

            if (profileName != null) {
                mName.setText(profileName);
            }

            mEmail.setText(email);

            // Leaving a social sign-up with the back arrow also logs out the Facebook LoginManager
            // session.
            mBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    LoginManager.getInstance().logOut();
                }
            });

        } else {
            if (signupSource == 1) {
                mPasswordLayout.setVisibility(View.VISIBLE);
                mConfirmLayout.setVisibility(View.VISIBLE);
                mEmail.setText("");
            }
        }

        // Reveals the password: SingleLineTransformationMethod shows plain text while keeping one
        // line, and setSelection puts the caret back at the end after the transformation changes.
        mHidePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHidePass.setVisibility(View.GONE);
                mShowPass.setVisibility(View.VISIBLE);
                mPassword.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                mPassword.setSelection(mPassword.length());
            }
        });

        // Masks the password again and swaps the eye icons back; the two icons are toggled so only
        // one is visible at a time.
        mShowPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowPass.setVisibility(View.GONE);
                mHidePass.setVisibility(View.VISIBLE);
                mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mPassword.setSelection(mPassword.length());
                mPassword.setTypeface(Typeface.DEFAULT);  // Reset to the default font
            }
        });

        // Same reveal logic as for mPassword, applied to the confirmation field and its own pair
        // of icons.
        mHideConfirmPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHideConfirmPass.setVisibility(View.GONE);
                mShowConfirmPass.setVisibility(View.VISIBLE);
                mConfirmPassword.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                mConfirmPassword.setSelection(mConfirmPassword.length());
            }
        });

        mShowConfirmPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowConfirmPass.setVisibility(View.GONE);
                mHideConfirmPass.setVisibility(View.VISIBLE);
                mConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mConfirmPassword.setSelection(mConfirmPassword.length());
                mConfirmPassword.setTypeface(Typeface.DEFAULT);  // Reset to the default font
            }
        });

        Calendar calendar = Calendar.getInstance();

        Calendar calendar2 = Calendar.getInstance();
        // Calendar months are zero-based, so 1 - 1 selects January; the default picker date is
        // 1980-01-01 with the current time of day.
        calendar2.set(1980, 1 - 1, 1);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Formatted with a time part, for example "1980-01-01 14:05:09"; this is only the picker's
        // starting value, not what is written into mDob.
        String formattedDate = simpleDateFormat.format(calendar2.getTime());

        mDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventMultiClick(view);

                // Reopening the picker starts from the date already in the field; an empty field
                // falls back to the 1980 default.
                if (!mDob.getText().toString().equalsIgnoreCase("")) {
                    dob = mDob.getText().toString();
                } else {
                    dob = formattedDate;
                }

                mDob.setError(null);
                SelectDateFragment selectDateFragment = new SelectDateFragment();
                // The fragment receives mDob and the starting date; checkInput later parses mDob's
                // text as yyyy-MM-dd.
                selectDateFragment = selectDateFragment.newInstance(mDob, dob);
                selectDateFragment.show(getSupportFragmentManager(), "DatePicker");
            }
        });

        mTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrlInBrowser(SignUpActivity.this, Uri.parse("https://app-vendor.example/terms-and-conditions/?user"));
            }
        });

        mSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(SignUpActivity.this);
                preventMultiClick(v);

                // checkInput returns true when any field fails, and in that case nothing is sent.
                boolean hasError = checkInput();
                if (!hasError) {

                    // While a countdown from an earlier send is still running, no new code is
                    // requested; the dialog reopens so the code already sent can be entered.
                    if (resendTimeLeft <= 0) {
                        SendOtpOptionDialog otpDialog = new SendOtpOptionDialog(SignUpActivity.this, "OTP");
                        otpDialog.setOnDialogActionListener(option -> {
                            // Shown only once a channel is chosen (cancelling the choice sends
                            // nothing); it stays up until the command 32 reply dismisses it.
                            showProgressDialog();
                            if (option == SendOtpOptionDialog.Option.SMS) {
                                otpOption = "1";
                                SendRegOTP();
                            } else if (option == SendOtpOptionDialog.Option.WHATSAPP) {
                                otpOption = "2";
                                SendRegOTP();
                            }
                        });

                        otpDialog.show();
                    } else {
                        verifyByOtp();
                    }
                }
            }
        });

        /**
         * Back key handle.
         */
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);

                LoginManager.getInstance().logOut();

                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
                GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);
                googleSignInClient.signOut();

            }
        });

    }

    /**
     * Requests a Huawei user-detection token for the app id and, when the token is non-empty,
     * forwards it with the app id to HuaweiUserDetectService with type 1. On failure, an
     * ApiException is reported as its status code text plus message; any other exception first
     * closes the progress dialog and then shows its message.
     */
    public void huaweiUserDetect() {
        SafetyDetectClient client = SafetyDetect.getClient(this);
        final String appId = getString(R.string.huawei_app_id);
        client.userDetection(appId)
                .addOnSuccessListener(new OnSuccessListener<UserDetectResponse>() {
                    @Override
                    public void onSuccess(UserDetectResponse result) {
                        String responseToken = result.getResponseToken();
                        if (!responseToken.isEmpty()) {
                            reqAssessHuaweiToken(responseToken, appId);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof ApiException) {
                            ApiException apiException = (ApiException) e;
                            String errorInfo = SafetyDetectStatusCodes.getStatusCodeString(apiException.getStatusCode())
                                    + ": " + apiException.getMessage();

                            displayErrorAlertDialog(errorInfo);
                        } else {
                            SignUpActivity.dismissProgressDialog();
                            String errorInfo = e.getMessage();

                            displayErrorAlertDialog(errorInfo);
                        }
                    }
                });
    }

    private void executeSignUpAction() {
        // Uses the shared reCAPTCHA client from ApplicationClass; when it is null, the progress
        // dialog is closed and a generic error is shown.
        if (ApplicationClass.recaptchaTasksClient != null) {
            ApplicationClass.recaptchaTasksClient.executeTask(RecaptchaAction.SIGNUP)
                    .addOnSuccessListener(SignUpActivity.this, new com.google.android.gms.tasks.OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String token) {
                            reqAssessGoogleToken(token);
                        }
                    }).addOnFailureListener(this, new com.google.android.gms.tasks.OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            SignUpActivity.dismissProgressDialog();
                            if (e instanceof ApiException) {
                                ApiException apiException = (ApiException) e;
                                int statusCode = apiException.getStatusCode();
                                displayErrorAlertDialog(CommonStatusCodes.getStatusCodeString(statusCode));
                            } else {
                                displayErrorAlertDialog(e.getMessage());
                            }
                        }
                    });
        } else {
            dismissProgressDialog();
            displayErrorAlertDialog(getString(R.string.something_went_wrong));
        }
    }

    /**
     * The Bundle pairs the token with the site key and the action name "signup", matching the
     * RecaptchaAction.SIGNUP that produced the token, and hands it to ReCAPTCHAService.
     */
    private void reqAssessGoogleToken(String token) {

        Bundle bundleWebServices = new Bundle();
        bundleWebServices.putString("token", token);
        bundleWebServices.putString("siteKey", getString(R.string.recaptcha_key));
        bundleWebServices.putString("expectedAction", "signup");
        ReCAPTCHAService.processCaptchaRequest(this, bundleWebServices);
    }

    /**
     * The token, app id and a client secret read from resources are bundled and passed to
     * HuaweiUserDetectService with type 1.
     */
    private void reqAssessHuaweiToken(String token, String appId) {
        Bundle bundleWebServices = new Bundle();
        bundleWebServices.putString("token", token);
        bundleWebServices.putString("client_id", appId);
        bundleWebServices.putString("client_secret", getString(R.string.huawei_client_secret));
        HuaweiUserDetectService.processUserDetectRequest(this, 1, bundleWebServices);
    }

    /**
     * Returns true when any input is invalid. All fields are read first, so the shared fields hold
     * the latest form values even on failure. Presence checks run first; the format checks for
     * phone, email and password run only when every required field is present.
     */
    private boolean checkInput() {
        boolean hasError = false;

        name = mName.getText().toString();
        dob = mDob.getText().toString();
        countryCode = countryCodePicker.getSelectedCountryCode();
        // For example, country code "60" and typed "123456789" give "60123456789"; the plus sign
        // is added only when parsing below.
        mobileNo = countryCode + mMobileNo.getText().toString();
        email = mEmail.getText().toString();
        confirmEmail = mConfirmEmail.getText().toString();
        password = mPassword.getText().toString();
        confirmPassword = mConfirmPassword.getText().toString();

        if (name.length() == 0) {
            CommonUtil.setErrorWithCustomStyle(mName, getString(R.string.enter_your_name));
            focusOnView(mName);
            hasError = true;
        }

        if (dob.length() == 0) {
            displayErrorAlertDialog(getString(R.string.enter_your_dob));
            CommonUtil.setErrorWithCustomStyle(mDob, getString(R.string.enter_your_dob));
            focusOnView(mDob);
            hasError = true;
        } else {
            try {
                // Locale.ENGLISH keeps parsing independent of the device locale. parse(String)
                // reads from the start and ignores trailing text, so "1980-01-01 14:05:09" still
                // gives 1980-01-01; the format is lenient by default, so "2000-13-01" rolls over
                // to 2001-01-01.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date dateOfBirth = sdf.parse(dob);
                // Today is parsed with the same date-only pattern, which drops the time of day; a
                // birth date equal to today passes, because after() is false for equal dates.
                Date todayDate = sdf.parse(CommonUtil.getCurrentDateTimestamp());

                // The accepted range runs from CommonUtil.date1900YearsBefore() up to today
                // inclusive; a null from either parse also counts as invalid.
                if (dateOfBirth == null || todayDate == null
                        || dateOfBirth.before(CommonUtil.date1900YearsBefore())
                        || dateOfBirth.after(todayDate)) {  // Check if date is in the future

                    displayErrorAlertDialog(getString(R.string.invalid_dob));
                    CommonUtil.setErrorWithCustomStyle(mDob, getString(R.string.invalid_dob));

                    hasError = true;
                }

            } catch (ParseException e) {
                displayErrorAlertDialog(getString(R.string.invalid_dob));
                CommonUtil.setErrorWithCustomStyle(mDob, getString(R.string.invalid_dob));

                hasError = true;
            }
        }

        if (mMobileNo.getText().toString().length() == 0) {
            CommonUtil.setErrorWithCustomStyle(mMobileNo, getString(R.string.enter_your_mobile_number));
            focusOnView(mMobileNo);
            hasError = true;
        }

        // Password presence is checked only for direct sign-up; social sign-ups have the password
        // rows hidden.
        if (signupSource == 1) {
            if (password.trim().length() == 0) {
                CommonUtil.setErrorWithCustomStyle(mPassword, getString(R.string.enter_your_password));
                focusOnView(mPassword);
                hasError = true;
            }

            if (confirmPassword.trim().length() == 0) {
                CommonUtil.setErrorWithCustomStyle(mConfirmPassword, getString(R.string.enter_your_confirm_password));
                hasError = true;
            }
        }

        // Format checks run only when all required fields are present, so the user first sees
        // "enter" errors and then "invalid" errors.
        if (!hasError) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
            try {
                // The leading plus and an empty region make the library take the country from the
                // number's own leading digits, for example "+60123456789". If parsing throws,
                // phoneNumber stays an empty PhoneNumber, isValidNumber rejects it, and the
                // invalid-number error is shown as well.
                phoneNumber = phoneUtil.parse("+" + mobileNo, "");
            } catch (NumberParseException e) {
                e.printStackTrace();
                hasError = true;
            }

            if (!phoneUtil.isValidNumber(phoneNumber)) {
                CommonUtil.setErrorWithCustomStyle(mMobileNo, getString(R.string.invalid_mobile_number));
                hasError = true;
            }

            // Email is optional: a non-empty email must pass validateEmail and match the
            // confirmation ignoring case, while a blank email must come with a blank confirmation.
            if (email.trim().length() > 0) {
                if (!CommonUtil.validateEmail(email)) {
                    CommonUtil.setErrorWithCustomStyle(mEmail, getString(R.string.err_invalid_email));
                    hasError = true;
                }

                if (confirmEmail.length() == 0) {
                    CommonUtil.setErrorWithCustomStyle(mConfirmEmail, getString(R.string.confirm_your_email));
                    hasError = true;
                } else if (!email.equalsIgnoreCase(confirmEmail)) {
                    CommonUtil.setErrorWithCustomStyle(mConfirmEmail, getString(R.string.err_email_mismatch));
                    hasError = true;
                }
            } else if (email.trim().length() == 0) {
                if (confirmEmail.length() > 0) {
                    CommonUtil.setErrorWithCustomStyle(mEmail, getString(R.string.err_invalid_email));
                    hasError = true;
                }
            }

            if (signupSource == 1) {
                // The length check uses the untrimmed password, whereas the presence check above
                // trimmed it; for example, "abc12" (5 characters) is rejected, and both password
                // fields are cleared.
                if (password.length() < 6) {
                    CommonUtil.setErrorWithCustomStyle(mPassword, getString(R.string.At_least_6_characters));
                    mPassword.setText("");
                    mConfirmPassword.setText("");
                    hasError = true;
                }

                // The password match is case-sensitive, unlike the email match, and a mismatch
                // returns at once without running further checks.
                if (!password.equals(confirmPassword)) {
                    CommonUtil.setErrorWithCustomStyle(mConfirmPassword, getString(R.string.err_password_mismatch));
                    return true;
                }
            }
        }

        return hasError;
    }

    /**
     * Builds a new OTP dialog on every call and points otp_view, txtEnterOtpMsg, txtResendOtp and
     * dialog at the new views; the countdown timer and processError63 then update whichever resend
     * label was created last.
     */
    public void verifyByOtp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View viewPopup = inflater.inflate(R.layout.dialog_verify_otp, null);

        otp_view = viewPopup.findViewById(R.id.otp_view);
        txtEnterOtpMsg = viewPopup.findViewById(R.id.txtEnterOtpMsg);
        txtResendOtp = viewPopup.findViewById(R.id.txtResendOtp);
        Button btnSubmitOtp = viewPopup.findViewById(R.id.btnSubmitOtp);
        Button btnCloseOtp = viewPopup.findViewById(R.id.btnCloseOtp);

        builder.setView(viewPopup);
        dialog = builder.create();
        // A transparent window background lets only the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        // Sizing is applied after show(), once the dialog's window has been set up.
        Utilities.applyDialogWidth(dialog, activity);

        otpDialog = true;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                otpDialog = false;
            }
        });

        // Once the countdown is over, the resend label is underlined, coloured and clickable;
        // during a countdown it shows the seconds left and is disabled, and the running timer
        // keeps updating it.
        if (resendTimeLeft <= 0) {
            SpannableString spannableString = new SpannableString(getString(R.string.resend_otp));
            int spannableLength = spannableString.length();
            spannableString.setSpan(new UnderlineSpan(), 0, spannableLength, 0);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, spannableLength, 0);
            txtResendOtp.setText(spannableString);
            txtResendOtp.setPaintFlags(txtResendOtp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txtResendOtp.setEnabled(true);
        } else {
            txtResendOtp.setText(getString(R.string.Resend_otp_time_left, String.valueOf(resendTimeLeft)));
            txtResendOtp.setPaintFlags(txtResendOtp.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            txtResendOtp.setEnabled(false);
        }

        // If a code was sent to one number and the user has since edited it during the countdown,
        // the message names both numbers, for example the earlier tempMobileNo and the new
        // mobileNo read by checkInput.
        if (resendTimeLeft > 0 && !tempMobileNo.equals(mobileNo)) {
            txtEnterOtpMsg.setText(getString(R.string.otp_dialog_desc, tempMobileNo, mobileNo));
        } else {
            txtEnterOtpMsg.setText(getString(R.string.enter_otp_to, mobileNo));
        }

        otp_view.requestFocus();
        // Submit stays disabled until the OTP view reports a complete code.
        btnSubmitOtp.setEnabled(false);

        txtResendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);

                showProgressDialog();
                // Resend reuses the otpOption chosen earlier, with no channel dialog, and the
                // progress dialog stays up until the command 32 reply closes it.
                SendRegOTP();
            }
        });

        btnCloseOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Completion stores the code and enables submit; the text watcher below disables submit
        // again whenever fewer than 6 characters remain, so an edited code has to be completed
        // again.
        otp_view.setOtpCompletionListener(new OnOtpCompletionListener() {
            @Override
            public void onOtpCompleted(String otp) {
                btnSubmitOtp.setEnabled(true);
                otpCode = otp;
            }
        });

        otp_view.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (otp_view.getText().toString().length() < 6) {
                    btnSubmitOtp.setEnabled(false);
                }
            }

            int keyDel;

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        btnSubmitOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventMultiClick(view);
                // Sends the last completed code, not the view's current text.
                RegOTPConfirmation(otpCode);
            }
        });

    }

    /**
     * Counts down timeLeft seconds in one-second ticks. Each tick stores the remaining whole
     * seconds in resendTimeLeft and shows them on a disabled, non-underlined label. onFinish
     * resets resendTimeLeft to 0 and restores the clickable resend link; a timeLeft of 0 reaches
     * onFinish straight away.
     */
    private void startResendTimer(int timeLeft) {
        // The millisecond total is computed in int, so timeLeft must stay below about 2.1 million
        // seconds; for example, 60 gives 60000 ms.
        resendTimer = new CountDownTimer(timeLeft * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                resendTimeLeft = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                long secondsLeft = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                txtResendOtp.setText(getString(R.string.Resend_otp_time_left, String.valueOf(secondsLeft)));
                txtResendOtp.setPaintFlags(txtResendOtp.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                txtResendOtp.setEnabled(false);
            }

            public void onFinish() {
                resendTimeLeft = 0;
                SpannableString spannableString = new SpannableString(getString(R.string.resend_otp));
                int spannableLength = spannableString.length();
                spannableString.setSpan(new UnderlineSpan(), 0, spannableLength, 0);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, spannableLength, 0);
                txtResendOtp.setText(spannableString);
                txtResendOtp.setPaintFlags(txtResendOtp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                txtResendOtp.setEnabled(true);
            }
        }.start();
    }

    /**
     * Builds a non-cancelable progress dialog on the static activity, with a bold 20-unit title in
     * the bundled font and a 16-unit message, both converted to pixels by convertDpToPx. It stays
     * up until dismissProgressDialog is called, and each call replaces the stored reference with a
     * new dialog.
     */
    private static void showProgressDialog() {

        // Title
        float titleSizeSp = 20.0f;
        float titleSizePx = convertDpToPx(activity, titleSizeSp);
        Typeface typeface = ResourcesCompat.getFont(activity, R.font.baloo2_bold);

        SpannableString title = new SpannableString(activity.getString(R.string.loading));
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        title.setSpan(new CustomTypefaceSpan("", typeface), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        title.setSpan(new AbsoluteSizeSpan((int) titleSizePx), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // Message
        float messageSizeSp = 16.0f;
        float messageSizePx = convertDpToPx(activity, messageSizeSp);

        SpannableString message = new SpannableString(activity.getString(R.string.processing_data));
        message.setSpan(new StyleSpan(Typeface.NORMAL), 0, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        message.setSpan(new AbsoluteSizeSpan((int) messageSizePx), 0, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The null and isShowing guard makes repeated calls harmless, and an exception from dismiss,
     * such as one thrown after the window has gone, is only printed.
     */
    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds mobileNo from the current field so that a resend uses any edited number, combined
     * with the country code last read by checkInput. The payload is email|mobile|option; for
     * example, with no email it is "|60123456789|1", sent as command 32.
     */
    public void SendRegOTP() {
        mobileNo = countryCode + mMobileNo.getText().toString();
        String enData = email + "|" + mobileNo + "|" + otpOption;
        Log.d("OTP_TEST", enData);

        Bundle bundleWebServices = new Bundle();
        bundleWebServices.putString("EnData", enData);
        bundleWebServices.putInt("command", 32);

        CallWebServices cws = new CallWebServices(32, this, false);
        cws.execute(bundleWebServices);
    }

    /**
     * Reads the sign-up source again from ApplicationClass and includes the social id only for
     * sources other than 1. The eight payload fields are email, password, mobile, name, dob,
     * social id, source and code; for a social sign-up, password is whatever the hidden field held
     * when checkInput ran.
     */
    public void RegOTPConfirmation(String otpCode) {
        int sSource = ((ApplicationClass) getApplicationContext()).getLoginRegisterSource();

        String eData = "";

        String socialId = "";

        if (sSource != 1) {
            socialId = ((ApplicationClass) getApplicationContext()).getSocialID();
        }

        eData = email + "|" + password + "|" + mobileNo + "|" + name + "|" + dob + "|" + socialId + "|" + String.valueOf(sSource) + "|" + otpCode;

        Bundle bundleWebServices = new Bundle();
        bundleWebServices.putString("EnData", eData);
        bundleWebServices.putInt("command", 33);

        CallWebServices cws = new CallWebServices(33, this, true);
        cws.execute(bundleWebServices);
    }

    /**
     * The login payload order is mobile|password|email|source|firebase token|android|device id,
     * sent as command 1.
     */
    public void reqLogin(String email, String password, String mobileNo) {
        String imeiNo = ((ApplicationClass) getApplicationContext()).getImei();
        String firebaseToken = ((ApplicationClass) getApplicationContext()).getFirebaseToken();
        int loginSource = ((ApplicationClass) getApplicationContext()).getLoginRegisterSource();

        String enData = mobileNo + "|" + password + "|" + email + "|" + String.valueOf(loginSource) + "|" + firebaseToken + "|android|" + imeiNo;
        Bundle bundleWebServices = new Bundle();
        bundleWebServices.putString("EnData", enData);
        bundleWebServices.putInt("command", 1);

        CallWebServices cws = new CallWebServices(1, this, true);
        cws.execute(bundleWebServices);
    }

    /**
     * Registers the device for the profile stored by the command 1 reply. deviceType is "android"
     * when a Firebase token exists, otherwise "Huawei" when a Huawei token exists, and empty when
     * there is neither; a null final token is sent as empty. Sent as command 2.
     */
    private void reqMobileIdRegister() {
        UserProfile userProfile;
        String finalToken = ((ApplicationClass) getApplicationContext()).getFinalToken();
        String deviceType = "";
        String firebaseToken = ((ApplicationClass) getApplicationContext()).getFirebaseToken();

        if (firebaseToken.length() > 0) {
            deviceType = "android";
        } else if (((ApplicationClass) getApplicationContext()).getHuaweiToken().length() > 0) {
            deviceType = "Huawei";
        }

        if (finalToken == null) {
            finalToken = "";
        }

        userProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();
        String imeiNo = ((ApplicationClass) getApplicationContext()).getImei();

        String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + finalToken + "|" + deviceType + "|" + imeiNo;
        Bundle bundleWebServices = new Bundle();
        bundleWebServices.putString("EnData", enData);
        bundleWebServices.putInt("command", 2);

        CallWebServices cws = new CallWebServices(2, this, false);
        cws.execute(bundleWebServices);
    }

    /**
     * Central handler for server replies, dispatched on the "command" value in the bundle. Each
     * successful step starts the next: 32 opens the OTP dialog, 33 logs in, 1 stores the profile
     * and registers the device, and 2 leads to MainActivity. The parcelled dataResult carries the
     * values, while for command 32 the result code is parsed again from the raw "result" string.
     */
    public void processWSData(Bundle bundle) {

        DataResult dataResult = (DataResult) bundle.getParcelable("dataResult");

        ArrayList<String> tokens;

        int command = bundle.getInt("command");
        int timeLeft = 0;

        if (command == 32) {
            // Any command 32 reply ends the wait started by showProgressDialog, whatever its
            // result code.
            dismissProgressDialog();
            DataResult response_data = DataResult.create(bundle.getString("result"));
            bundle.putParcelable("dataResult", response_data);

            // Code 0 means a code was sent. The first value is split on backticks into the number
            // it went to and the seconds before resend; for example, "60123456789`60" sets
            // mobileNo to "60123456789" and timeLeft to 60. Since tempMobileNo is set equal to
            // mobileNo, the single-number message is shown.
            if (response_data.resultCode == 0) {
                if (dataResult.values != null) {
                    tokens = CommonUtil.tokenize(dataResult.values.get(0), "`");
                    mobileNo = tokens.get(0);
                    tempMobileNo = mobileNo;
                    timeLeft = Integer.parseInt(tokens.get(1));
                    if (!otpDialog) {
                        verifyByOtp();
                    } else {
                        if (txtEnterOtpMsg != null) {
                            if (resendTimeLeft > 0 && !tempMobileNo.equals(mobileNo)) {
                                txtEnterOtpMsg.setText(getString(R.string.otp_dialog_desc, tempMobileNo, mobileNo));
                            } else {
                                txtEnterOtpMsg.setText(getString(R.string.enter_otp_to, mobileNo));
                            }
                        }
                    }
                }
            } else if (response_data.resultCode == 62) {
                if (dataResult.values != null) {
                    tokens = CommonUtil.tokenize(dataResult.values.get(0), "`");
                    String waitTime = tokens.size() >= 1 ? tokens.get(0) : "0";
                    timeLeft = Integer.parseInt(waitTime);

                    tempMobileNo = mobileNo;
                    if (!otpDialog) {
                        verifyByOtp();
                    } else {
                        if (txtEnterOtpMsg != null) {
                            txtEnterOtpMsg.setText(getString(R.string.enter_otp_to, mobileNo));
                        }
                    }
                }
            }

            // Cancelling first stops two timers from writing to the label. With any other result
            // code timeLeft stays 0, so the new timer finishes at once and re-enables resend.
            if (resendTimer != null) {
                resendTimer.cancel();
            }

            startResendTimer(timeLeft);

        } else if (command == 33) {
            // After confirmation, direct sign-up logs in with mobile number and password and
            // closes the OTP dialog; social sources 2, 3 and 4 log in with the intent username and
            // the email, and their dialog is left open.
            if (signupSource == 1) {
                reqLogin("", password, mobileNo);
                if (dialog != null)
                    dialog.dismiss();
            } else if (signupSource == 2 || signupSource == 4 || signupSource == 3) {
                reqLogin(userName, "", email);
            }
        } else if (command == 1) {

            ArrayList<String> testTokens;
            UserProfile value = new UserProfile();
            // The first reply value is split on backticks into three fields for the UserProfile;
            // with no values, an error is shown and the chain stops here.
            if (dataResult.values != null && dataResult.values.size() >= 1) {
                testTokens = CommonUtil.tokenize(dataResult.values.get(0), "`");
            } else {
                displayErrorAlertDialog(getString(R.string.err_result_data));
                return;
            }

            // For direct sign-up the locally held password is stored in place of the second reply
            // field.
            if (((ApplicationClass) getApplicationContext()).getLoginRegisterSource() == 1) {
                value = new UserProfile(testTokens.get(0), password, testTokens.get(2), "");
            } else {
                value = new UserProfile(testTokens.get(0), testTokens.get(1), testTokens.get(2), "");
            }

            ((ApplicationClass) getApplicationContext()).setUserProfile(value);
            ((ApplicationClass) getApplicationContext()).setLoginStatus(true);
            // The profile and login status are stored before device registration, because
            // reqMobileIdRegister reads the profile back from ApplicationClass.
            reqMobileIdRegister();
        } else if (command == 2) {
            // Huawei devices shut down user detection first; goNext then runs whether the shutdown
            // succeeds or fails.
            if (((ApplicationClass) getApplicationContext()).isHuawei()) {
                shutdownUserDetect();
            } else {
                goNext();
            }
        }
    }

    /**
     * Treats the code as already sent to the current number: it cancels any countdown, resets
     * resendTimeLeft, and opens or updates the dialog. The order matters, since verifyByOtp with a
     * zero countdown enables resend and the block below then greys and disables it. No timer is
     * started, so resend stays disabled until the dialog is rebuilt.
     */
    public void processError63() {
        tempMobileNo = mobileNo;
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        resendTimeLeft = 0;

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
            int spannableLength = spannableString.length();
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cs_grey)), 0, spannableLength, 0);
            txtResendOtp.setPaintFlags(txtResendOtp.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            txtResendOtp.setText(spannableString);
        }
    }


    /**
     * Links the first occurrence of each string in links to the clickable span at the same index
     * and colours it. Each string must appear in the text, because indexOf returns -1 otherwise
     * and setSpan rejects a negative start.
     */
    public void makeLinks(TextView textView, String[] links, ClickableSpan[] clickableSpans) {
        SpannableString spannableString = new SpannableString(textView.getText());
        for (int i = 0; i < links.length; i++) {
            ClickableSpan clickableSpan = clickableSpans[i];
            String link = links[i];

            int startIndexOfLink = textView.getText().toString().indexOf(link);
            spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorHCRed)),
                    startIndexOfLink, startIndexOfLink + link.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // LinkMovementMethod is needed for ClickableSpan to receive taps, and the transparent
        // highlight hides the tap highlight.
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    public void goNext() {
        // Request code 0 is what onActivityResult checks for when MainActivity returns.
        Intent goMobileId = new Intent(SignUpActivity.this, MainActivity.class);
        startActivityForResult(goMobileId, 0);
    }

    private void shutdownUserDetect() {
        SafetyDetect.getClient(this).shutdownUserDetect()
                // Defines the callback for success result of shutdownUserDetect.
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void Void) {
                        goNext();
                    }
                })
                // Defines the callback for failure result of shutdownUserDetect.
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        goNext();
                    }
                });
    }

    private void focusOnView(View view) {
        // Calls requestChildFocus on the view's direct parent, passing the view as both the child
        // and the focused view.
        view.getParent().requestChildFocus(view, view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When MainActivity returns RESULT_OK or the custom code 1, that result is passed on to
        // this screen's caller and the screen closes; any other code leaves the sign-up form open.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            } else if (resultCode == 1) {
                setResult(1);
                finish();
            }
        }
    }

}
