/*
 * Runs sign-in, sign-up and password reset end to end under Robolectric against the test server.
 * Outcomes are read from field errors, the latest dialog, the next started screen and the app's
 * stored profile. Each follow-on screen is started by hand from the intent the previous one
 * recorded, fetched with next, which skips any other started intents. OTP codes are typed from
 * server.lastOtp, and server.passTime moves the server's clock for the daily-limit test. Google
 * and Facebook sign-in are completed by feeding a result intent back to LoginActivity, with
 * GraphMe answering the Facebook profile request.
 */
package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.hbb20.CountryCodePicker;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.ForgotPasswordActivity;
import com.ixbevan.lms.mobile.ui.general.LoginActivity;
import com.ixbevan.lms.mobile.ui.general.LoginOTPActivity;
import com.ixbevan.lms.mobile.ui.general.MainActivity;
import com.ixbevan.lms.mobile.ui.general.SignUpActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

/** Start, password, OTP and social sign-in, sign-up, forgot password. */
public class SignInJobsTest extends AppTest {

    /**
     * Formats the resource with the given arguments, for messages that embed a value such as the
     * number in the countdown error.
     */
    private static String str(int id, Object... args) {
        return app().getString(id, args);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * A field with no error reads as "", so an assertEquals against a message fails with a
     * readable difference instead of a NullPointerException.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? "" : e.toString();
    }

    /** Waits for the next screen the activity starts and returns its intent. */
    private static Intent next(Activity a, Class<?> type) {
        waitUntil(type.getSimpleName(), () -> {
            Intent i = shadowOf(a).peekNextStartedActivity();
            // Intents for another class, or with no component, are consumed and the wait goes on,
            // so an earlier unrelated start cannot hide the wanted screen.
            if (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(type.getName()))) {
                shadowOf(a).getNextStartedActivity();
                return false;
            }
            return i != null;
        });
        // The matched intent is taken off the queue, so a later call sees only newer starts.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Picks a channel in the open SendOtpOptionDialog and sends. */
    private static void sendBy(int option) {
        // Acts on the newest dialog, so it must follow right after the click that opens the
        // channel choice.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(option).performClick();
        d.findViewById(R.id.otpSendButton).performClick();
    }

    private static void waitForDialog(String text) {
        waitUntil("dialog " + text, () -> latestDialogText().contains(text));
    }

    @Test
    public void startShowsFormOrGoesOnToMainWithDeepLink() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The manifest's launcher entry must resolve to LoginActivity.
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class, launcher);
        assertTrue(login.findViewById(R.id.mLogin).isShown());
        // While signed out, the form is shown and nothing else is started.
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        // With the login status already true, LoginActivity goes straight on and passes the
        // incoming link to MainActivity under "deeplink".
        app().setLoginStatus(true);
        Uri link = Uri.parse("lmsmember://merchant?id=KOPI01");
        LoginActivity again = start(LoginActivity.class, new Intent(Intent.ACTION_VIEW, link));
        Intent main = next(again, MainActivity.class);
        assertEquals(link, main.getParcelableExtra("deeplink"));
    }

    @Test
    public void passwordSignInChecksThenEmailGoesToMain() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // An empty submit sets errors on both fields.
        login.findViewById(R.id.mLogin).performClick();
        assertEquals(str(R.string.enter_mobile_number), error(login, R.id.mMobileEmail));
        assertEquals(str(R.string.enter_your_password), error(login, R.id.mPassword));

        // Choosing email changes the identifier check, so an address without a domain suffix gets
        // Invalid_email.
        login.findViewById(R.id.mRadioEmail).performClick();
        type(login, R.id.mMobileEmail, "demo@example");
        type(login, R.id.mPassword, "Passw0rd!");
        login.findViewById(R.id.mLogin).performClick();
        assertEquals(str(R.string.Invalid_email), error(login, R.id.mMobileEmail));

        type(login, R.id.mMobileEmail, "demo@example.com");
        login.findViewById(R.id.mLogin).performClick();
        // A valid submit reaches MainActivity, sets the login status and stores the email as the
        // profile id.
        next(login, MainActivity.class);
        assertTrue(app().getLoginStatus());
        assertEquals("demo@example.com", app().getUserProfile().getEmailMobileSocialId());
    }

    @Test
    public void wrongPasswordByMobileShowsStandInError() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.mMobileEmail, "60123456789");
        type(login, R.id.mPassword, "wrong-one");
        login.findViewById(R.id.mLogin).performClick();
        // The refusal arrives as a dialog and the app stays signed out. The same form then
        // succeeds once the right password is typed.
        waitForDialog(str(R.string.Invalid_email_mobile_password));
        assertFalse(app().getLoginStatus());

        type(login, R.id.mPassword, "Passw0rd!");
        login.findViewById(R.id.mLogin).performClick();
        next(login, MainActivity.class);
        assertEquals("60123456789", app().getUserProfile().getEmailMobileSocialId());
    }

    @Test
    public void otpSignInWithResendCooldown() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.mLoginOTPText).performClick();
        type(login, R.id.mMobileEmail, "0123456789");
        login.findViewById(R.id.mLogin).performClick();
        // The first number is refused with invalid_mobile_number before the channel dialog
        // appears; the second one is accepted.
        assertEquals(str(R.string.invalid_mobile_number), error(login, R.id.mMobileEmail));

        type(login, R.id.mMobileEmail, "60123456789");
        login.findViewById(R.id.mLogin).performClick();
        sendBy(R.id.smsOption);
        // The OTP screen is started from the intent LoginActivity recorded after SMS was chosen.
        LoginOTPActivity otp = start(LoginOTPActivity.class, next(login, LoginOTPActivity.class));
        TextView resend = otp.findViewById(R.id.txtResendOtp);
        assertFalse(resend.isEnabled());
        // After 61 s on the main looper's clock, the resend link is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());

        resend.performClick();
        sendBy(R.id.whatsAppOption);
        // idleFor does not call server.passTime, yet the resend is expected to come back with
        // err_62's countdown message for the number, and the link stays disabled.
        waitForDialog(str(R.string.err_62_login_otp_countdown, "60123456789"));
        assertFalse(resend.isEnabled());

        // The code the server last sent to the number signs the member in.
        type(otp, R.id.otp_view, server.lastOtp("60123456789"));
        otp.findViewById(R.id.mLogin).performClick();
        next(otp, MainActivity.class);
        assertEquals("60123456789", app().getUserProfile().getEmailMobileSocialId());
    }

    @Test
    public void otpPastTheDailyLimitShowsLimitDialog() {
        // Five requests through module 61, each followed by 61 s of server time, must all succeed.
        // The sixth, made through the screen, is expected to hit the daily limit.
        for (int i = 0; i < 5; i++) {
            assertEquals(0, send(61, "60123456789|1").resultCode);
            server.passTime(61);
        }
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.mLoginOTPText).performClick();
        type(login, R.id.mMobileEmail, "60123456789");
        login.findViewById(R.id.mLogin).performClick();
        sendBy(R.id.smsOption);
        LoginOTPActivity otp = start(LoginOTPActivity.class, next(login, LoginOTPActivity.class));
        waitForDialog(str(R.string.err_63_request_OTP_limit));
        // Once the limit is reached, the resend link stays disabled.
        assertFalse(otp.findViewById(R.id.txtResendOtp).isEnabled());
    }

    @Test
    public void googleAccountSignsInThroughModuleOne() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.mLoginWithGoogle).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        // The Google sign-in start must use request code 123.
        assertEquals(123, asked.requestCode);
        // The expirationTime written into the account JSON is now in epoch seconds plus 3600, one
        // hour ahead.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"108234567890123456789\","
                + "\"email\":\"gina@example.com\",\"displayName\":\"Gina Google\",\"expirationTime\":\""
                + (System.currentTimeMillis() / 1000 + 3600) + "\",\"grantedScopes\":[\"email\"],\"obfuscatedIdentifier\":\"g\"}");
        // RESULT_OK with the account and a success status completes sign-in as if the Google
        // screen had returned.
        Intent answer = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        next(login, MainActivity.class);
        // Source 2 is what the app records on this path; the tests below expect 4 for Facebook and
        // 3 for Apple.
        assertEquals(2, app().getLoginRegisterSource());
        assertEquals("gina@example.com", app().getUserProfile().getEmailMobileSocialId());
    }

    /** Answers the Graph API "me" request with the Facebook account, as graph.facebook.com would. */
    @Implements(GraphRequest.class)
    public static class GraphMe {
        /**
         * Robolectric fills this with the GraphRequest being shadowed, so its own callback can be
         * reached.
         */
        @RealObject
        private GraphRequest real;

        @Implementation
        public GraphRequestAsyncTask executeAsync() throws Exception {
            JSONObject me = new JSONObject().put("id", "10160000000000042").put("name", "Fabio Face").put("email", "fabio@example.com");
            real.getCallback().onCompleted(new GraphResponse(real, null, me.toString(), me));
            return null;
        }
    }

    /**
     * GraphMe replaces executeAsync, and instrumenting com.facebook lets Robolectric apply that
     * shadow to the SDK class.
     */
    @Test
    @Config(shadows = GraphMe.class, instrumentedPackages = "com.facebook")
    public void facebookAccountSignsInThroughModuleOne() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.mLoginWithFacebook).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        // The login request sits in the started intent under the SDK's own extra keys; it is
        // needed to build a matching result.
        Bundle extras = asked.intent.getBundleExtra("com.facebook.LoginFragment:Request");
        android.os.Parcelable request = extras.getParcelable("request");
        // The token's user id is the same value GraphMe returns as "id".
        AccessToken token = new AccessToken("fb-token", com.facebook.FacebookSdk.getApplicationId(), "10160000000000042",
                Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // LoginClient is the SDK's own; its token result is what FacebookActivity hands back.
        Method ok = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult",
                request.getClass(), AccessToken.class);
        // createTokenResult is not public, so access is opened before invoke; it is static, hence
        // the null target.
        ok.setAccessible(true);
        // The resulting parcelable, handed back under the SDK's result key, completes login as
        // FacebookActivity's reply would.
        Intent answer = new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) ok.invoke(null, request, token));
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        next(login, MainActivity.class);
        assertEquals(4, app().getLoginRegisterSource());
        assertEquals("fabio@example.com", app().getUserProfile().getEmailMobileSocialId());
    }

    @Test
    public void newAppleIdOpensSignUpWithNameFilledIn() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.mLoginWithApple).performClick();
        // Idling lets the Apple dialog show before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog apple = (AlertDialog) ShadowDialog.getLatestDialog();
        // The form is the parent of the first EditText found; its child 0 takes the email and
        // child 1 the name.
        android.view.ViewGroup form = (android.view.ViewGroup) firstField(apple.getWindow().getDecorView()).getParent();
        ((EditText) form.getChildAt(0)).setText("newbie@icloud.example");
        ((EditText) form.getChildAt(1)).setText("Nora");
        apple.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An Apple id with no member behind it leads to SignUpActivity, whose form is filled from
        // what the dialog took.
        Intent signUp = next(login, SignUpActivity.class);
        assertEquals(3, app().getLoginRegisterSource());
        SignUpActivity form2 = start(SignUpActivity.class, signUp);
        assertEquals("Nora", ((EditText) form2.findViewById(R.id.mName)).getText().toString());
        assertEquals("newbie@icloud.example", ((EditText) form2.findViewById(R.id.mEmail)).getText().toString());
    }

    /**
     * Depth-first search that returns the first EditText, the root included, or null.
     */
    private static android.view.View firstField(android.view.View v) {
        if (v instanceof EditText) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View f = firstField(((android.view.ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void signUpChecksThenOtpCreatesMemberAndSignsIn() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.mSignUp).performClick();
        SignUpActivity su = start(SignUpActivity.class, next(login, SignUpActivity.class));
        // An empty submit marks the name and mobile fields and reports the missing birth date
        // through a dialog.
        su.findViewById(R.id.mSignUp).performClick();
        assertEquals(str(R.string.enter_your_name), error(su, R.id.mName));
        assertTrue(latestDialogText().contains(str(R.string.enter_your_dob)));
        assertEquals(str(R.string.enter_your_mobile_number), error(su, R.id.mMobileNo));

        type(su, R.id.mName, "Nina New");
        su.findViewById(R.id.mDob).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months in DatePickerDialog.updateDate are zero-based, so 4 becomes 05 in the field's
        // yyyy-MM-dd text.
        picker.updateDate(1996, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1996-05-20", ((EditText) su.findViewById(R.id.mDob)).getText().toString());
        ((CountryCodePicker) su.findViewById(R.id.countryCodeHolder)).setCountryForPhoneCode(60);
        type(su, R.id.mMobileNo, "187654321");
        type(su, R.id.mEmail, "nina@example.com");
        // The confirm email differs from the email by one letter, so the submit stops with
        // err_email_mismatch on that field.
        type(su, R.id.mConfirmEmail, "nino@example.com");
        type(su, R.id.mPassword, "secret1");
        type(su, R.id.mConfirmPassword, "secret1");
        su.findViewById(R.id.mSignUp).performClick();
        assertEquals(str(R.string.err_email_mismatch), error(su, R.id.mConfirmEmail));

        type(su, R.id.mConfirmEmail, "nina@example.com");
        su.findViewById(R.id.mSignUp).performClick();
        // Cancelling the channel choice must leave no ProgressDialog showing, or the form would
        // stay blocked.
        ShadowDialog.getLatestDialog().findViewById(R.id.otpCancelButton).performClick();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("form locked by a progress dialog", d instanceof ProgressDialog && d.isShowing());
        }

        su.findViewById(R.id.mSignUp).performClick();
        sendBy(R.id.whatsAppOption);
        // This time the code is entered in a dialog on the same screen, recognised by its
        // btnSubmitOtp. The server's last code for the country code plus number is typed into it.
        waitUntil("the OTP dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmitOtp) != null);
        Dialog otp = ShadowDialog.getLatestDialog();
        ((EditText) otp.findViewById(R.id.otp_view)).setText(server.lastOtp("60187654321"));
        otp.findViewById(R.id.btnSubmitOtp).performClick();
        next(su, MainActivity.class);
        // The stored id is the picked country code joined to the typed number, and the password
        // typed on the form is stored in the profile.
        assertEquals("60187654321", app().getUserProfile().getEmailMobileSocialId());
        assertEquals("secret1", app().getUserProfile().getPassword());
    }

    @Test
    public void forgotPasswordByEmailAndMobile() {
        ForgotPasswordActivity fp = start(ForgotPasswordActivity.class, new Intent());
        // An empty submit marks the field.
        fp.findViewById(R.id.mReset).performClick();
        assertEquals(str(R.string.enter_mobile_number), error(fp, R.id.mMobileEmail));

        type(fp, R.id.mMobileEmail, "60123456789");
        fp.findViewById(R.id.mReset).performClick();
        sendBy(R.id.whatsAppOption);
        waitForDialog(str(R.string.Please_check_your_email_sms_to_reset_password));
        // A mobile reset goes through the channel dialog. Success is both the reset message and a
        // code the server recorded for that number.
        assertTrue(server.lastOtp("60123456789") != null);

        // In email mode a malformed address is refused on the form. A valid one makes the server
        // record a new value, read with lastOtp under the address.
        fp.findViewById(R.id.mRadioEmail).performClick();
        type(fp, R.id.mMobileEmail, "demo@example");
        fp.findViewById(R.id.mReset).performClick();
        assertEquals(str(R.string.Invalid_email), error(fp, R.id.mMobileEmail));
        type(fp, R.id.mMobileEmail, "bea@example.com");
        fp.findViewById(R.id.mReset).performClick();
        waitUntil("a new password", () -> server.lastOtp("bea@example.com") != null);
        waitForDialog(str(R.string.Please_check_your_email_sms_to_reset_password));
        // Confirming the final dialog finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.mOK).performClick();
        assertTrue(fp.isFinishing());
    }

    @Test
    public void forgotPasswordUnknownAndSocialAccounts() {
        ForgotPasswordActivity fp = start(ForgotPasswordActivity.class, new Intent());
        fp.findViewById(R.id.mRadioEmail).performClick();
        // Each case pairs an email with the message expected for it: first an unknown address,
        // then addresses whose messages name Google, Apple and Facebook accounts.
        String[][] cases = {
                {"nobody@example.com", str(R.string.unverified_email)},
                {"gina@example.com", str(R.string.forgot_pwd_google_acc_email)},
                {"ada@example.com", str(R.string.forgot_pwd_apple_acc_email)},
                {"fabio@example.com", str(R.string.forgot_pwd_facebook_acc_email)}};
        // The same field and button are reused, and each pass waits for its own message in the
        // latest dialog.
        for (String[] c : cases) {
            type(fp, R.id.mMobileEmail, c[0]);
            fp.findViewById(R.id.mReset).performClick();
            waitForDialog(c[1]);
        }
    }
}
