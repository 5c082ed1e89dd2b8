package com.ixbevan.lms.mobile.services;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.ui.general.SignUpActivity;

/**
 * Assesses sign-up's reCAPTCHA token (Bundle: token, siteKey, expectedAction). The tokens come
 * from the reCAPTCHA stand-in in stubs/, which reaches no real service and names the action a
 * token was made for before its first '.'; so the assessment is made here: a site key is set and
 * the token was made for the expected action. A passed check sends the sign-up OTP; a failed one
 * closes the progress dialog and shows an error.
 */
public class ReCAPTCHAService {

    public static void processCaptchaRequest(Activity activity, Bundle bundle) {
        String token = bundle.getString(ServiceConstant.TOKEN, "");
        String action = bundle.getString(ServiceConstant.EXPECTED_ACTION);
        answer(activity, !TextUtils.isEmpty(bundle.getString(ServiceConstant.SITE_KEY)) && action != null
                && token.startsWith(action + ".") && token.length() > action.length() + 1);
    }

    /**
     * Also answers HuaweiUserDetectService's check.
     */
    static void answer(Activity activity, boolean human) {
        SignUpActivity signUp = (SignUpActivity) activity;
        if (human) {
            signUp.SendRegOTP();
        } else {
            SignUpActivity.dismissProgressDialog();
            signUp.displayErrorAlertDialog(activity.getString(R.string.something_went_wrong));
        }
    }
}
