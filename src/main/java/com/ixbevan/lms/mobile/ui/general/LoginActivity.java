/*
 * Runs the sign-in screen. The user can enter a mobile number or email with a password, enter a
 * mobile number for one-time-code login, or sign in with Facebook, Google or Apple, and the data
 * goes to the backend through CallWebServices. Every path except code login ends in reqLogin, and
 * processWSData handles its command-1 reply: it stores a UserProfile in ApplicationClass, marks
 * the user logged in, registers the push token with command 2, and only that reply leads goNext to
 * open MainActivity. Code login sends command 61 instead and passes the reply to LoginOTPActivity.
 * The fields mobileEmail, password, loginType and otpEnable carry state from the view listeners to
 * the reply handlers, and the static userName, profile_name and mContext let the static goRegister
 * open sign-up with social data.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.BiometricCallback;
import com.ixbevan.lms.mobile.helper.BiometricManager;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleCallback;
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleConfiguration;
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleResult;
import com.willowtreeapps.signinwithapplebutton.view.SignInWithAppleButton;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BiometricCallback so the BiometricManager helper can report its outcomes here;
 * closeKeyboard, preventMultiClick and the alert dialogs used below are inherited from
 * BaseActivity.
 */
public class LoginActivity extends BaseActivity implements BiometricCallback {
    private TextInputLayout mTextInputLayoutPassword;
    private TextView mSignUp, mForgotPassword, mLoginOTPText, mLoginPasswordText;
    private RelativeLayout mParentLayout;
    private EditText mMobileEmail, mPassword;
    private ImageView mShowPass, mHidePass;
    private Button mLogin;
    private CardView mLoginWithFacebook, mLoginWithGoogle, mLoginWithApple;
    private SignInWithAppleButton mAppleLogin;
    private CallbackManager callbackManager;
    private LoginButton mFacebookLogin;
    /**
     * Static reference to this activity, assigned in onCreate; it is used as the context for
     * closing the keyboard, loading the sign-up font and opening the web view.
     */
    private static Activity activity;
    /**
     * Social account id and display name from the most recent Facebook, Google or Apple sign-in.
     * They are static so the static goRegister can pass them to SignUpActivity, and profile_name
     * may stay null.
     */
    private static String userName = null, profile_name = null;
    private AlertDialog dialog = null;
    private SignInButton mGoogleLogin;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Holds the optional code claim from the Apple identity token; it is empty when the claim is
     * absent, because optString returns an empty string for a missing key.
     */
    private String appleAuthCode = "";

    /**
     * Last values read from the input fields by checkInput or checkMobileNo, or the email from a
     * social provider. reqLogin, processWSData and the OTP screen read them later, so they must be
     * filled before those run.
     */
    private String mobileEmail, password;
    /**
     * "1" means mobile-number login and "2" means email login. The radio group listener sets it,
     * and checkInput uses it to pick its validation branch.
     */
    private String loginType = "1";
    private LinearLayout mPasswordLayout, mForgotMobileLoginLayout, mLoginWithPasswordLayout, mBtmLayout;
    private RadioGroup mRadioGroup;
    private boolean isThirdPartyLogin = false;
    /**
     * True while the screen is in one-time-code mode, in which the login button validates a phone
     * number and asks for a code instead of calling reqLogin.
     */
    private boolean otpEnable = false;
    /**
     * Static context for goRegister, which has no instance of its own; it is assigned in onCreate,
     * so goRegister needs this activity to have been created first.
     */
    private static Context mContext;
    /**
     * Launch URI from the intent; goNext hands it to MainActivity once and then clears it.
     */
    private Uri deeplink;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The incoming URI is kept now so that MainActivity can receive it after login succeeds.
        deeplink = getIntent().getData();

        if (deeplink != null) {
            Log.e("DeepLink", "Received URI: " + deeplink.toString());
            Log.e("DeepLink", "Merchant ID = " + deeplink.getQueryParameter("id"));
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Records in ApplicationClass whether the launch came from a push notification,
            // defaulting to false when the extra is missing.
            boolean isFromFirebase =  getIntent().getExtras().getBoolean(getString(R.string.pref_triggered_from_firebase), false);
            ((ApplicationClass)getApplicationContext()).setTriggeredFromFirebase(isFromFirebase);
        }

        // A user who is already logged in is sent straight to MainActivity. The layout below is
        // still built, because this screen stays underneath and finishes only when MainActivity
        // returns RESULT_OK (see onActivityResult).
        if (((ApplicationClass)getApplicationContext()).getLoginStatus()) {
            goNext();
        }
        else {
            // A signed-out user needs a push token before logging in; onResume tries again if none
            // has been stored yet.
            getToken();
        }
        // mContext is set after any goNext call above, but before the layout is built, so
        // goRegister can use it from then on.
        mContext = this;
        ((ApplicationClass)getApplicationContext()).setEmail("");

        setContentView(R.layout.activity_login);

        // The Facebook callback manager must exist before setupViews registers the login button
        // callback and before onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();

        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.ixbevan.lms.mobile", PackageManager.GET_SIGNATURES);
            for (Signature signature:info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
            }

        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

        // activity must be assigned before setupViews, which uses it to load the bold font for the
        // sign-up span.
        activity = this;
        setDarkTextStatusBar();
        setupViews();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState2) {
        super.onPostCreate(savedInstanceState2);
        // Runs after onCreate has inflated the layout and bound mFacebookLogin, so the style
        // overrides apply to the button that already exists.
        setupFacebookButtonUI();
    }

    private void setupFacebookButtonUI() {
        Drawable drawable = getResources().getDrawable(R.drawable.com_facebook_button_icon);
        // Scales the Facebook icon to 1.45 times its intrinsic size, truncated to whole pixels: a
        // 24 px icon becomes 34 px, because 24 × 1.45 = 34.8. The bounds must be set here because
        // setCompoundDrawables draws with the bounds already on the drawable.
        drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*1.45f), (int)(drawable.getIntrinsicHeight()*1.45f));
        mFacebookLogin.setCompoundDrawables(drawable, null, null, null);
        mFacebookLogin.setCompoundDrawablePadding(this.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
        mFacebookLogin.setPadding(
                this.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                this.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
                this.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                this.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom));
    }

    /**
     * Fetches a push token from Huawei Mobile Services on Huawei devices and from Firebase Cloud
     * Messaging otherwise, and stores it in ApplicationClass. Both fetches finish asynchronously,
     * so a login sent before either completes carries an empty push type.
     */
    private void getToken() {
        Log.d("test_notifcation", "is running gettoken function");
        if(((ApplicationClass)getApplicationContext()).isHuawei()) {
            Log.d("test_notifcation", "is huawei device");
            // The HMS token call blocks, so it runs on a plain worker thread and writes its result
            // to ApplicationClass from that thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The app id comes from the AGConnect configuration bundled with the app
                        // and is passed with the HCM scope.
                        String appId = AGConnectServicesConfig.fromContext(LoginActivity.this).getString("client/app_id");
                        String token = HmsInstanceId.getInstance(LoginActivity.this).getToken(appId, "HCM");
                        Log.d("test_notifcation", "HMS token from loginActivity:  " + token);
                        ((ApplicationClass) getApplicationContext()).setHuaweiToken(token);
                        ((ApplicationClass) getApplicationContext()).setIsHuawei(true);

                    } catch (ApiException e) {
                        Log.e("HMS token failed", e.toString());
                    }
                }
            }.start();
        }
        else {
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // On failure no Firebase token is stored, so the push type sent with login
                        // stays empty unless a Huawei token exists.
                        if (!task.isSuccessful()) {
                            Log.e("GetInstanceId failed", "Failed to retrieve current token");
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        Log.e("FCM", "NEW TOKEN: " + token);
                        ((ApplicationClass) getApplicationContext()).setFirebaseToken(token);

                    }
                });
        }

    }

    /**
     * Binds every view and wires the listeners for mobile/email selection, password visibility,
     * sign-up, login in both modes, forgot password and the two mode links. It sets up the three
     * social providers last.
     */
    private void setupViews() {
        mSignUp = findViewById(R.id.mSignUp);
        mParentLayout = findViewById(R.id.mParentLayout);
        mMobileEmail = findViewById(R.id.mMobileEmail);
        mPassword = findViewById(R.id.mPassword);
        mShowPass = findViewById(R.id.mShowPass);
        mHidePass = findViewById(R.id.mHidePass);
        mLogin = findViewById(R.id.mLogin);
        mLoginWithFacebook = findViewById(R.id.mLoginWithFacebook);
        mLoginWithGoogle = findViewById(R.id.mLoginWithGoogle);
        mLoginWithApple = findViewById(R.id.mLoginWithApple);
        mFacebookLogin = findViewById(R.id.mFacebookLogin);
        mForgotPassword = findViewById(R.id.mForgotPassword);
        mAppleLogin = findViewById(R.id.mAppleLogin);
        mRadioGroup = findViewById(R.id.mRadioGroup);
        mLoginOTPText = findViewById(R.id.mLoginOTPText);
        mLoginPasswordText = findViewById(R.id.mLoginPasswordText);
        mPasswordLayout = findViewById(R.id.mPasswordLayout);
        mForgotMobileLoginLayout = findViewById(R.id.mForgotMobileLoginLayout);
        mLoginWithPasswordLayout = findViewById(R.id.mLoginWithPasswordLayout);
        mBtmLayout = findViewById(R.id.mBtmLayout);
        mTextInputLayoutPassword = findViewById(R.id.mTextInputLayoutPassword);

        mTextInputLayoutPassword.setHintTextAppearance(R.style.CustomHintTextAppearance);

        mLoginOTPText.setPaintFlags(mLoginOTPText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mLoginPasswordText.setPaintFlags(mLoginPasswordText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Switching between mobile and email clears the field and changes the keyboard, hint and
        // length limit: up to 100 characters for an email, up to 15 digits for a mobile number.
        mRadioGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            mMobileEmail.setText("");
            if (id == R.id.mRadioEmail) {
                loginType = "2";
                mMobileEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                mMobileEmail.setHint(getString(R.string.email));
                mMobileEmail.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
            } else if (id == R.id.mRadioMobile) {
                loginType = "1";
                // Digits only, so the country code is typed without the plus sign; checkMobileNo
                // adds the plus before parsing.
                mMobileEmail.setInputType(InputType.TYPE_CLASS_NUMBER);
                mMobileEmail.setHint(getString(R.string.mobile_no_example));
                mMobileEmail.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});
            }
        });

        mParentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the background dismisses the soft keyboard.
                closeKeyboard(activity);
            }
        });

        mHidePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mHidePass shows while the password is masked; tapping it reveals the text and
                // shows mShowPass in its place.
                mHidePass.setVisibility(View.GONE);
                mShowPass.setVisibility(View.VISIBLE);
                mPassword.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                // Swapping the transformation method moves the cursor, so it is put back at the
                // end of the text.
                mPassword.setSelection(mPassword.length());
            }
        });

        mShowPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShowPass.setVisibility(View.GONE);
                mHidePass.setVisibility(View.VISIBLE);
                mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mPassword.setSelection(mPassword.length());
                mPassword.setTypeface(Typeface.DEFAULT);
            }
        });


        //Sign up
        SpannableString spannableString = new SpannableString(getString(R.string.sign_up_now));
        // The styled span covers the signup_now phrase inside the sign_up_now sentence, so the
        // phrase must occur in the sentence; otherwise indexOf returns -1 and setSpan rejects the
        // range. For the sentence "Don't have an account? Sign up" with the phrase "Sign up",
        // start is 23 and end is 30.
        int start = getString(R.string.sign_up_now).indexOf(getString(R.string.signup_now));
        int end = start + getString(R.string.signup_now).length();
        UnderlineSpan underlineSpan = new UnderlineSpan();
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary));
        Typeface font = ResourcesCompat.getFont(activity.getApplicationContext(), R.font.baloo2_bold);
        CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan( "",font);

        spannableString.setSpan(underlineSpan, start, end, 0);
        spannableString.setSpan(foregroundColorSpan, start, end, 0);
        spannableString.setSpan(customTypefaceSpan, start, end, 0);

        mSignUp.setText(spannableString);


        mSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Source 1 marks a normal registration. Request code 0 lets onActivityResult close
                // this screen when sign-up returns RESULT_OK.
                BaseActivity.preventMultiClick(view);
                ((ApplicationClass)getApplicationContext()).setLoginRegisterSource(1);
                clearErrorText();
                Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.preventMultiClick(view);
                closeKeyboard(LoginActivity.this);

                // In password mode both fields are validated and sent as a normal login. In code
                // mode only the phone number is checked, and the user then picks SMS or WhatsApp
                // delivery.
                if (!otpEnable)
                {
                    if (checkInput()) {
                        isThirdPartyLogin = false;
                        ((ApplicationClass) getApplicationContext()).setLoginRegisterSource(1);
                        // A password login sends an empty social id; checkInput has just filled
                        // mobileEmail and password, which processWSData later reads back for the
                        // profile.
                        reqLogin("", password, mobileEmail);
                    }
                }
                else
                {
                    if (checkMobileNo()) {
                        final SendOtpOptionDialog dialog = new SendOtpOptionDialog(LoginActivity.this, "OTP");
                        dialog.setOnDialogActionListener(new SendOtpOptionDialog.OnDialogActionListener() {
                            @Override
                            public void onSendClicked(SendOtpOptionDialog.Option chosenOption) {
                                if (chosenOption == SendOtpOptionDialog.Option.SMS) {
                                    // Channel "1" is SMS and "2" is WhatsApp, sent as the second
                                    // field of the command 61 payload.
                                    reqProfileLoginGetOTP(mobileEmail, "1");
                                } else if (chosenOption == SendOtpOptionDialog.Option.WHATSAPP) {
                                    reqProfileLoginGetOTP(mobileEmail, "2");
                                }
                            }
                        });
                        dialog.show();

                    }
                }
            }
        });

        //Forgot password
        mForgotPassword.setPaintFlags(mForgotPassword.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearErrorText();
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });


        //LOGIN OTP
        mLoginOTPText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Entering code mode forces numeric mobile input. An email that was already typed
                // is cleared because it cannot receive a code, while a typed mobile number is
                // kept.
                mMobileEmail.setInputType(InputType.TYPE_CLASS_NUMBER);
                mMobileEmail.setHint(getString(R.string.mobile_no_example));
                mMobileEmail.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});
                if (mRadioGroup.getCheckedRadioButtonId() == R.id.mRadioEmail) {
                    mMobileEmail.setText("");
                }

                // The INVISIBLE call further down overrides this GONE, so the radio group ends up
                // hidden but still takes its space in the layout.
                mRadioGroup.setVisibility(View.GONE);
                mPasswordLayout.setVisibility(View.GONE);

                // From here the login button's click handler takes the code branch until
                // moveToLoginWithPassword clears the flag.
                otpEnable = true;

                mRadioGroup.setVisibility(View.INVISIBLE);
                mForgotPassword.setVisibility(View.GONE);
                mForgotMobileLoginLayout.setVisibility(View.GONE);
                mLoginWithPasswordLayout.setVisibility(View.VISIBLE);
                mLogin.setText(getString(R.string.generate_otp));
                mBtmLayout.setVisibility(View.GONE);
            }
        });


        //Login password
        mLoginPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the screen to password mode.
                moveToLoginWithPassword();
            }
        });

        // Social providers are set up last, after all the views they touch are bound.
        setupFacebookLogin();
        setupGoogleLogin();
        setupAppleLogin();
    }

    /**
     * Restores password mode: clears otpEnable, shows the password, forgot-password and bottom
     * sections, and relabels the button. Selecting the mobile option fires the radio listener only
     * if email was selected, because RadioGroup.check does nothing for an id that is already
     * checked; the listener then clears the input and restores mobile limits.
     */
    private void moveToLoginWithPassword() {
        otpEnable = false;
        mRadioGroup.check(R.id.mRadioMobile);
        mRadioGroup.setVisibility(View.VISIBLE);
        mPasswordLayout.setVisibility(View.VISIBLE);
        mForgotPassword.setVisibility(View.VISIBLE);
        mLogin.setText(getString(R.string.login));
        mForgotMobileLoginLayout.setVisibility(View.VISIBLE);
        mLoginWithPasswordLayout.setVisibility(View.GONE);
        mBtmLayout.setVisibility(View.VISIBLE);
    }


    ////////////////////////////////////////////
    /////////////Facebook Login/////////////////
    ////////////////////////////////////////////
    private void setupFacebookLogin() {
        // The visible card passes clicks to the hidden Facebook LoginButton, which starts the SDK
        // flow; its result comes back through onActivityResult and callbackManager.
        mLoginWithFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearErrorText();
                mFacebookLogin.performClick();
            }
        });

        // The email permission is requested because the backend login uses the email as the login
        // id.
        mFacebookLogin.setPermissions(Arrays.asList("public_profile", "email"));
        // Callback registration
        mFacebookLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // After a successful login, a Graph "me" request fetches the profile with the new
                // access token, and the backend login waits for that reply.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {

                                try {
                                    isThirdPartyLogin = true;
                                    // getString throws when a field is missing, for example when
                                    // the user declined to share an email; the catch then logs out
                                    // of Facebook and shows the email-needed dialog.
                                    userName = object.getString("id");
                                    mobileEmail = object.getString("email");
                                    profile_name = object.getString("name");
                                    ((ApplicationClass)getApplicationContext()).setLoginRegisterSource(4);
                                    ((ApplicationClass)getApplicationContext()).setSocialID(userName);
                                    ((ApplicationClass)getApplicationContext()).setEmail(mobileEmail);

                                    // Source 4 marks Facebook and is stored with the id and email
                                    // before sending; the Facebook id goes as the social id, the
                                    // email as the login id, and the password is empty.
                                    reqLogin(userName, "", mobileEmail);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LoginManager.getInstance().logOut();
                                    displayTitleAlertDialog(getString(R.string.email_needed_desc), getString(R.string.email_needed));
                                }

                            }
                        });
                Bundle parameters = new Bundle();
                // Only id, name and email are requested, which are the three fields the callback
                // reads.
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // A cancelled or failed Facebook login is only logged, and the screen stays as it
                // was.
                Log.e("Facebook", "Cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("Facebook", exception.toString());
            }
        });
    }
    private void setupGoogleLogin() {

        // Adds the email scope to the default sign-in so that account.getEmail is filled in
        // handleGoogleSignInResult.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        mLoginWithGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearErrorText();
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // Request code 123 sends the result through onActivityResult to
                // handleGoogleSignInResult.
                startActivityForResult(signInIntent, 123);
            }
        });
    }
    private void setupAppleLogin() {

        // Only the name scope is requested; the email is read from the identity token claims
        // further down.
        SignInWithAppleConfiguration.Scope scopes = SignInWithAppleConfiguration.Scope.NAME;
        // ResponseType.ALL asks for both the authorization code and the identity token that the
        // success callback receives.
        SignInWithAppleConfiguration configuration = new SignInWithAppleConfiguration.Builder()
                .clientId("YOUR_APPLE_CLIENT_ID")
                .redirectUri("https://redirect.example/")
                .responseType(SignInWithAppleConfiguration.ResponseType.ALL)
                .scope(scopes)
                .build();

        mLoginWithApple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearErrorText();
                // The card passes clicks to the hidden Apple button, which owns the sign-in flow.
                mAppleLogin.performClick();
            }
        });

        // The library runs its sign-in flow through the support fragment manager and reports back
        // through the callback below.
        mAppleLogin.setUpSignInWithAppleOnClick(getSupportFragmentManager(), configuration, new SignInWithAppleCallback() {
            @Override
            public void onSignInWithAppleSuccess(@NonNull String authorizationCode, @NonNull String idToken, @androidx.annotation.Nullable SignInWithAppleResult.User user) {
                isThirdPartyLogin = true;

                String idTokenDecoded = "";
                try {
                    // A JWT is three base64url segments separated by dots. The middle segment is
                    // the JSON claims payload, so it is decoded with the URL-safe alphabet.
                    String idTokenEncoded = idToken.split("\\.")[1];
                    byte[] decodeBytes = Base64.decode(idTokenEncoded, Base64.URL_SAFE);
                    // If decoding fails, idTokenDecoded stays empty, and parsing it below throws
                    // JSONException, which shows the email-needed dialog.
                    idTokenDecoded = new String(decodeBytes, "UTF-8");

                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject mJSONObject = new JSONObject(idTokenDecoded);
                    // The sub claim identifies the Apple user and becomes the social id; a token
                    // without an email claim also ends up in the catch below.
                    userName = mJSONObject.getString("sub") ;
                    mobileEmail = mJSONObject.getString("email");
                    // The code claim is optional, so optString leaves appleAuthCode empty when the
                    // token lacks it.
                    appleAuthCode = mJSONObject.optString("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    displayTitleAlertDialog(getString(R.string.email_needed_desc), getString(R.string.email_needed));
                    return;
                }

                // Apple only returns the user's name on the first sign-in
                profile_name = (user != null && user.getName() != null) ? user.getName().getFirstName() : null;
                ((ApplicationClass)getApplicationContext()).setLoginRegisterSource(3);
                ((ApplicationClass)getApplicationContext()).setSocialID(userName);
                ((ApplicationClass)getApplicationContext()).setEmail(mobileEmail);
                ((ApplicationClass)getApplicationContext()).setAppleAuthCode(appleAuthCode);
                // Source 3 marks Apple. The id, email and auth code are stored in ApplicationClass
                // before the login request goes out.
                reqLogin(userName, "", mobileEmail);
            }

            // Apple sign-in failure and cancellation leave the screen unchanged without any
            // message.
            @Override
            public void onSignInWithAppleFailure(@NonNull Throwable error) {}

            @Override
            public void onSignInWithAppleCancel() {}
        });
    }
    /**
     * Removes field errors left from an earlier attempt before another screen or provider takes
     * over.
     */
    private void clearErrorText() {
        mMobileEmail.setError(null);
        mPassword.setError(null);
    }




    //SERVICES
    private boolean checkMobileNo() {

        // Returns true only when the trimmed input is non-empty and parses as a valid
        // international number. As a side effect it stores the input in mobileEmail, which the
        // code request and LoginOTPActivity use.
        boolean isValid = false;

        mobileEmail = mMobileEmail.getText().toString().trim();

        if (mobileEmail.length() == 0) {
            CommonUtil.setErrorWithCustomStyle(mMobileEmail, getString(R.string.enter_mobile_number));
        } else {

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
            try {
                // The input must start with its country code, because a plus sign is prepended and
                // no default region is given; "60123456789" is read as +60 123456789. On a parse
                // error the blank PhoneNumber created above stays in place and goes to the
                // validity check.
                phoneNumber = phoneUtil.parse("+" + mobileEmail, "");
            } catch (NumberParseException e) {
                e.printStackTrace();
            }

            if (!phoneUtil.isValidNumber(phoneNumber)) {
                CommonUtil.setErrorWithCustomStyle(mMobileEmail, getString(R.string.invalid_mobile_number));
            } else {
                isValid = true;
            }
        }

        return isValid;
    }
    /**
     * Reads both fields into mobileEmail and password and checks them according to loginType. Each
     * failing field gets its own error, so a missing id and a missing password are both flagged in
     * one tap. A mobile number is only checked for being non-empty here, unlike in code mode.
     */
    public boolean checkInput() {
        boolean isValid = true;

        mobileEmail = mMobileEmail.getText().toString().trim();
        password = mPassword.getText().toString().trim();


        switch (loginType) {

            case "1":// Mobile No
                if (mobileEmail.length() == 0) {
                    CommonUtil.setErrorWithCustomStyle(mMobileEmail, getString(R.string.enter_mobile_number));
                    isValid = false;
                }
                break;


            case "2": //Email
                if (mobileEmail.length() == 0) {
                    CommonUtil.setErrorWithCustomStyle(mMobileEmail, getString(R.string.enter_your_email));
                    isValid =  false;
                } else if (!CommonUtil.validateEmail(mobileEmail)) {
                    CommonUtil.setErrorWithCustomStyle(mMobileEmail, getString(R.string.Invalid_email));
                    isValid =  false;
                }
                break;
        }

        // A password is required in both mobile and email mode.
        if (password.length() == 0) {
            CommonUtil.setErrorWithCustomStyle(mPassword, getString(R.string.enter_your_password));
            isValid = false;
        }

        return isValid;
    }
    public void reqLogin(String socialId, String loginPassword, String loginId) {
        String imei = ((ApplicationClass)getApplicationContext()).getImei();
        String token = ((ApplicationClass)getApplicationContext()).getFinalToken();
        int source = ((ApplicationClass)getApplicationContext()).getLoginRegisterSource();
        String pushType = "";
        // A Firebase token takes precedence when both exist; with neither, the push type is empty.
        if(((ApplicationClass)getApplicationContext()).getFirebaseToken().length() > 0) {
            pushType = "android";
        }
        else if(((ApplicationClass)getApplicationContext()).getHuaweiToken().length() > 0) {
            pushType = "Huawei";
        }

        // A null token is sent as an empty field rather than the text null that string
        // concatenation would produce.
        token = (token == null ? "" : token);
        String enData =
                loginId + "|" +
                loginPassword + "|" +
                socialId + "|" +
                String.valueOf(source) + "|" +
                token + "|" +
                pushType + "|" +
                imei;

        Bundle bundle = new Bundle();
        bundle.putString("EnData", enData);
        bundle.putInt("command", 1);
        // Command 1's reply is handled in processWSData.
        new CallWebServices(1, this, true).execute(bundle);
    }
    /**
     * The payload is mobile|channel, for example "60123456789|2" for WhatsApp; processWSData hands
     * the command 61 reply to goVerifyOTP.
     */
    private void reqProfileLoginGetOTP(String strMobileNo, String strSource) {
        String enData = strMobileNo + "|" + strSource;
        Log.d("OTP_TEST", enData);
        Bundle bundle = new Bundle();
        bundle.putString("EnData", enData);
        bundle.putInt("command", 61);
        new CallWebServices(61, this, true).execute(bundle);

    }
    /**
     * Registers the device's push token for the logged-in profile with command 2, sending
     * id|password|token|pushType|imei. It reads the UserProfile that processWSData has just
     * stored, so it must run after setUserProfile.
     */
    private void reqMobileIdRegister() {//2
        String token = ((ApplicationClass)getApplicationContext()).getFinalToken();
        String pushType = "";
        if(((ApplicationClass)getApplicationContext()).getFirebaseToken().length() > 0) {
            pushType = "android";
        }
        else if(((ApplicationClass)getApplicationContext()).getHuaweiToken().length() > 0) {
            pushType = "Huawei";
        }
        token = (token == null ? "" : token);
        Log.e("FCM", "token: " + token);
        UserProfile profile = ((ApplicationClass)getApplicationContext()).getUserProfile();

        String imei = ((ApplicationClass)getApplicationContext()).getImei();
        String enData =
                profile.getEmailMobileSocialId() + "|" +
                profile.getPassword() + "|" +
                token + "|" +
                pushType + "|" +
                imei;

        Bundle bundle = new Bundle();
        bundle.putString("EnData", enData);
        bundle.putInt("command", 2);
        new CallWebServices(2, this, false).execute(bundle);
    }
    /**
     * Dispatches replies by command: 1 is the login reply, 2 the push registration reply and 61
     * the code request reply; any other command is ignored.
     */
    public void processWSData(Bundle resultBundle) {

        int command = resultBundle.getInt("command");
        DataResult dataResult = resultBundle.getParcelable("dataResult");

        if (command == 1) {

            ArrayList<String> result = null;
            UserProfile profile;

            if (dataResult.values != null && dataResult.values.size() >= 1) {
                // The first value holds backtick-separated fields, and the code reads index 2, so
                // a login reply must carry at least three fields.
                result = CommonUtil.tokenize(dataResult.values.get(0), "`");
            } else {
                displayErrorAlertDialog(getString(R.string.err_result_data));
                return;
            }

            // A normal login keeps the password the user typed instead of field 1 of the reply,
            // while social logins take field 1 from the server. reqMobileIdRegister later sends
            // whichever password was stored.
            if (((ApplicationClass)(getApplicationContext())).getLoginRegisterSource() == 1) {//Normal login
                profile = new UserProfile(
                        result.get(0),
                        password, //Login Password
                        result.get(2),
                        ""
                );
            } else {
                profile = new UserProfile(
                        result.get(0),
                        result.get(1),
                        result.get(2),
                        ""
                );
            }



            ((ApplicationClass)getApplicationContext()).setUserProfile(profile);
            ((ApplicationClass)getApplicationContext()).setLoginStatus(true);

            // Login status is set before push registration, but only the command 2 reply moves on
            // to MainActivity.
            reqMobileIdRegister();

        } else if (command == 2) {
            goNext();
        } else if (command == 61) {
            goVerifyOTP(resultBundle);
        }
    }

    /**
     * Opens the code screen for the current mobileEmail with no wait and the is63Error flag set,
     * leaving that screen to handle this case.
     */
    public void processError63() {
        Intent intent1 = new Intent(this, LoginOTPActivity.class);
        intent1.putExtra(getString(R.string.pref_mobile_no), mobileEmail);
        intent1.putExtra("minuteGap", 0);
        intent1.putExtra("is63Error", true);
        startActivity(intent1);
    }

    public void goVerifyOTP(Bundle resultBundle) {
        // The raw result string is parsed into a DataResult and stored back in the bundle, so both
        // branches below read it from resultBundle.
        final DataResult verifyOTPDataResult = DataResult.create(resultBundle.getString("result"));
        resultBundle.putParcelable("dataResult", verifyOTPDataResult);

        boolean is62Error = false;
        int minuteGap = 0;

        if (verifyOTPDataResult.resultCode == 0) {
            DataResult dataResult = resultBundle.getParcelable("dataResult");
            ArrayList<String> result = null;


            if (dataResult.values != null && dataResult.values.size() >= 1) {
                result = CommonUtil.tokenize(dataResult.values.get(0), "`");
            } else {
                displayErrorAlertDialog(getString(R.string.err_result_data));
                return;
            }

            // On success the wait is read only when exactly one field comes back: "5" gives 5, and
            // "5`x" gives 0. A single field that is not numeric makes parseInt throw.
            minuteGap = result.size() == 1 ? Integer.parseInt(result.get(0)) : 0;

            is62Error = false;
        } else if (verifyOTPDataResult.resultCode == 62) {
            DataResult dataResult = resultBundle.getParcelable("dataResult");
            ArrayList<String> result = null;


            if (dataResult.values != null && dataResult.values.size() >= 1) {
                result = CommonUtil.tokenize(dataResult.values.get(0), "`");
            } else {
                displayErrorAlertDialog(getString(R.string.err_result_data));
                return;
            }

            // Result code 62 takes the wait from the first field whenever one exists and marks the
            // reply as a code 62 case.
            if (result.size() >= 1) {
                minuteGap = Integer.parseInt(result.get(0));
            }
            is62Error = true;
        }

        // Any other result code still opens the code screen, with minuteGap 0 and is62Error false.
        Intent intent1 = new Intent(LoginActivity.this, LoginOTPActivity.class);
        intent1.putExtra(getString(R.string.pref_mobile_no), mobileEmail);
        intent1.putExtra("minuteGap", minuteGap);
        intent1.putExtra("is62Error", is62Error);
        startActivity(intent1);
    }

    ////////////////////////////////////////////
    ///////////////Next Page////////////////
    ////////////////////////////////////////////
    public void goNext() {
        // Request code 0 lets onActivityResult close this screen when MainActivity returns
        // RESULT_OK.
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        if (deeplink != null) {
            intent.putExtra("deeplink", deeplink);
            // The deep link is cleared once attached, so a later goNext does not pass it again.
            deeplink = null;
        }
        startActivityForResult(intent, 0);
    }
    /**
     * Static, so it can run without a LoginActivity reference. It relies on mContext and on the
     * social fields left by the last provider sign-in, and sends an empty profile name when none
     * was received.
     */
    public static void goRegister() {
        Intent intent = new Intent(mContext, SignUpActivity.class);

        intent.putExtra(mContext.getString(R.string.username), userName);
        if (profile_name != null) {
            intent.putExtra(mContext.getString(R.string.profile_name), profile_name);
        } else {
            intent.putExtra(mContext.getString(R.string.profile_name), "");
        }

        mContext.startActivity(intent);
    }

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private BiometricManager mBiometricManager;
    /**
     * Alias of the RSA key pair in the Android Keystore, shared by key generation, both key
     * lookups and the cipher calls.
     */
    private final String KEY_NAME = "my_rsa_key";
    private SharedPreferences sharedPreferences;
    private Executor executor;
    private final String SHARED_PREF_NAME = "my_prefs";
    /**
     * SharedPreferences key for the base64 ciphertext; whether it exists decides if a successful
     * authentication encrypts or decrypts.
     */
    private final String ENCRYPTED_DATA_KEY = "encrypted_data";
    /**
     * Plain text that the first successful authentication encrypts.
     */
    private String paintText = "123456"; // Sample text

    /**
     * Builds the BiometricPrompt and its callback, generates the keystore key pair, and then
     * points the login button at the prompt, replacing the click handler installed in setupViews.
     */
    private void displayBiometricPrompt() {
        // Initialize shared preferences
        sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        // Initialize biometric prompt
        executor = ContextCompat.getMainExecutor(this);

        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(getApplicationContext(), "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(getApplicationContext(), "Authentication succeeded!", Toast.LENGTH_SHORT).show();

                try {
                    // The first success encrypts paintText with the public key and saves it. Later
                    // successes decrypt the saved bytes with the private key, which the key spec
                    // allows only shortly after an authentication.
                    if (!sharedPreferences.contains(ENCRYPTED_DATA_KEY)) {
                        // Initial encryption of the paint text
                        PublicKey publicKey = getPublicKey();
                        byte[] encryptedData = encryptData(publicKey, paintText);

                        // Save encrypted data in SharedPreferences
                        sharedPreferences.edit()
                                .putString(ENCRYPTED_DATA_KEY, Base64.encodeToString(encryptedData, Base64.DEFAULT))
                                .apply();

                        Toast.makeText(getApplicationContext(), "Data encrypted and saved!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Retrieve encrypted data and decrypt it
                        String encryptedDataString = sharedPreferences.getString(ENCRYPTED_DATA_KEY, null);
                        // Decodes with Base64.DEFAULT, the same flag used when the ciphertext was
                        // saved.
                        byte[] encryptedData = Base64.decode(encryptedDataString, Base64.DEFAULT);

                        PrivateKey privateKey = getPrivateKey();
                        String decryptedText = decryptData(getPrivateKey(), encryptedData);

                        Toast.makeText(getApplicationContext(), "Decrypted text: " + decryptedText, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // A keystore or cipher failure is only printed, so the user sees the success
                    // toast but no result.
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
            }
        });

        // Only strong biometrics are allowed. With that setting the negative button text is
        // required, and setConfirmationRequired asks the user to confirm after a passive match
        // such as a face.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric login for my app")
                .setSubtitle("Log in using your biometric credential")
                .setNegativeButtonText("Use account password")
                .setAllowedAuthenticators(androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setConfirmationRequired(true)
                .build();

        // The key pair is created before the button can start authentication, so the callback
        // always has a key under KEY_NAME to work with.
        generateRSAKeyPair();

        // Trigger biometric authentication
        mLogin.setOnClickListener(view -> authenticate());
    }


    private void authenticate() {
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Creates an RSA pair under KEY_NAME in AndroidKeyStore for encryption and decryption with
     * PKCS#1 padding. Using it requires an authentication within the last 30 seconds, and
     * enrolling a new biometric invalidates it. The spec is applied only on API 24 and above, and
     * any failure is rethrown unchecked.
     */
    private void generateRSAKeyPair() {
        try {
            KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    keyGenerator.initialize(
                            new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                    .setUserAuthenticationRequired(true)
                                    .setInvalidatedByBiometricEnrollment(true)
                                    .setUserAuthenticationValidityDurationSeconds(30)
                                    .build());
                }
            }
            keyGenerator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate RSA key pair", e);
        }
    }


    // Get the Cipher instance
    private Cipher getCipher() {
        // Wraps the checked exceptions from the lookup in a RuntimeException.
        try {
            return Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (Exception e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }
    }

    // Get the public key from the Android Keystore
    private PublicKey getPublicKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // load(null) must come before reading from AndroidKeyStore. A missing alias makes
            // getCertificate return null, and the resulting NullPointerException is rethrown
            // wrapped like any other failure.
            return keyStore.getCertificate(KEY_NAME).getPublicKey();
        } catch (Exception e) {
            throw new RuntimeException("Failed to get public key", e);
        }
    }

    // Get the private key from the Android Keystore
    private PrivateKey getPrivateKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Keystore keys carry no password, hence null; the cast expects KEY_NAME to hold a key
            // pair entry.
            return (PrivateKey) keyStore.getKey(KEY_NAME, null);
        } catch (Exception e) {
            throw new RuntimeException("Failed to get private key", e);
        }
    }

    // Encrypt data using the public key
    private byte[] encryptData(PublicKey publicKey, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 padding limits the plaintext to the key size in bytes minus 11, for example
        // 245 bytes for a 2048-bit key; longer input makes doFinal throw.
        return cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    // Decrypt data using the private key
    private String decryptData(PrivateKey privateKey, byte[] encryptedData) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Because the key requires authentication, init fails with UserNotAuthenticatedException
        // once the 30-second window since the last authentication has passed.
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] decryptedBytes = cipher.doFinal(encryptedData);
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    ////////////////////////////////////////////
    ///////////////Social Login Result////////////////
    ////////////////////////////////////////////

    //VIA GOOGLE

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException, so the login request is sent
            // only for a signed-in account, and failures are only logged with their status code.
            GoogleSignInAccount account = completedTask.getResult(com.google.android.gms.common.api.ApiException.class);

            isThirdPartyLogin = true;

            // Signed in successfully
            userName = account.getId();
            mobileEmail = account.getEmail();
            profile_name = account.getDisplayName();
            ((ApplicationClass)getApplicationContext()).setLoginRegisterSource(2);
            ((ApplicationClass)getApplicationContext()).setEmail(mobileEmail);
            ((ApplicationClass)getApplicationContext()).setSocialID(userName);

            // Source 2 marks Google: the account id is the social id, the account email is the
            // login id, and the password is empty.
            reqLogin(userName, "", mobileEmail);

        } catch (com.google.android.gms.common.api.ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.e("Google login fail", String.valueOf(e.getStatusCode()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager first, which completes a pending
        // Facebook login and ignores request codes it did not register.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Request code 0 serves both sign-up and MainActivity; RESULT_OK from either closes this
        // screen, and any other result leaves it open.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == 123) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
    }

    /**
     * Inner helper that saves a byte array as base64 under the key "encrypted_info" in the
     * SharedPreferences it was given, and reads it back.
     */
    public class EncryptionUtil {

        private SharedPreferences sharedPreferences;

        public EncryptionUtil(SharedPreferences sharedPreferences) {
            this.sharedPreferences = sharedPreferences;
        }

        public void saveEncryptedInfo(byte[] encryptedInfo) {
            String encryptedInfoString = Base64.encodeToString(encryptedInfo, Base64.DEFAULT);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("encrypted_info", encryptedInfoString);
            editor.apply();
        }

        public byte[] getEncryptedInfo() {
            String encryptedInfoString = sharedPreferences.getString("encrypted_info", null);
            // Returns null when nothing has been saved yet, so callers must check before using the
            // bytes.
            if (encryptedInfoString != null) {
                return Base64.decode(encryptedInfoString, Base64.DEFAULT);
            }
            return null;
        }

    }

    private void showWebView(String link){
        // Uses the static activity field as the intent's context and passes the link as the url
        // extra.
        Intent activity = new Intent(this.activity, WebViewActivity.class);
        activity.putExtra("url", link);
        startActivity(activity);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Public static one-shot flag that onResume reads and clears.
     */
    public static boolean isAppleDeleteAccount = false;

    @Override
    public void onResume() {
        super.onResume();
        // Each return to this screen wipes both fields and goes back to password mode, so neither
        // code mode nor typed credentials outlast leaving the screen.
        mMobileEmail.setText("");
        mPassword.setText("");
        moveToLoginWithPassword();

        // Retries the token fetch whenever no token is stored, covering a fetch from onCreate that
        // failed or has not finished.
        if (((ApplicationClass)getApplicationContext()).getFinalToken().equalsIgnoreCase("")) {
            getToken();
        }

        if (isAppleDeleteAccount)
        {
            // The flag is cleared before the web page opens, so the page appears once and not on
            // every later resume.
            isAppleDeleteAccount = false;
            showWebView("https://support.apple.com/en-us/HT210426");
        }
    }

    @Override
    public void onSdkVersionNotSupported() {
        // The biometric outcome handlers below show their message as a long toast, with the text
        // sized at 16 dp through an AbsoluteSizeSpan whose second argument selects
        // density-independent units.
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(16, true);
        SpannableString message = new SpannableString(getString(R.string.biometric_error_sdk_not_supported));
        message.setSpan(sizeSpan, 0, message.length(), 0);

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBiometricAuthenticationNotSupported() {
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(16, true);
        SpannableString message = new SpannableString(getString(R.string.biometric_error_hardware_not_supported));
        message.setSpan(sizeSpan, 0, message.length(), 0);

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBiometricAuthenticationNotAvailable() {
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(16, true);
        SpannableString message = new SpannableString(getString(R.string.biometric_error_fingerprint_not_available));
        message.setSpan(sizeSpan, 0, message.length(), 0);

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted() {
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(16, true);
        SpannableString message = new SpannableString(getString(R.string.biometric_error_permission_not_granted));
        message.setSpan(sizeSpan, 0, message.length(), 0);

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBiometricAuthenticationInternalError(String error) {
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(16, true);
        // Unlike the other handlers, this one shows the error text it was given rather than a
        // string resource.
        SpannableString message = new SpannableString(error);
        message.setSpan(sizeSpan, 0, message.length(), 0);

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationCancelled() {
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(16, true);
        SpannableString message = new SpannableString(getString(R.string.biometric_cancelled));
        message.setSpan(sizeSpan, 0, message.length(), 0);

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

        // After the toast it also cancels the authentication held by mBiometricManager.
        mBiometricManager.cancelAuthentication();
    }

    @Override
    public void onAuthenticationSuccessful(BiometricManager.AuthenticationResultWrapper authenticationResult) {
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(16, true);
        SpannableString message = new SpannableString(getString(R.string.biometric_success));
        message.setSpan(sizeSpan, 0, message.length(), 0);

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The raw error, failure and help callbacks do nothing; only the outcome handlers above
     * produce a message.
     */
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {}

    @Override
    public void onAuthenticationFailed() {}

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {}

}
