package com.ixbevan.lms.mobile.services;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.ui.general.SignUpActivity;

/**
 * Verifies sign-up's HMS user-detection token (Bundle: token, client_id, client_secret). The
 * SafetyDetect stand-in in stubs/ reaches no real service, so the verification is made here: a
 * token was given and the app's id and secret are set. requestType names the flow; sign-up (1)
 * is the only one. A passed check sends the sign-up OTP; a failed one closes the progress dialog
 * and shows an error.
 */
public class HuaweiUserDetectService {

    public static void processUserDetectRequest(Activity activity, int requestType, Bundle bundle) {
        boolean human = !TextUtils.isEmpty(bundle.getString(ServiceConstant.TOKEN))
                && !TextUtils.isEmpty(bundle.getString(ServiceConstant.CLIENT_ID))
                && !TextUtils.isEmpty(bundle.getString(ServiceConstant.CLIENT_SECRET));
        SignUpActivity signUp = (SignUpActivity) activity;
        if (human) {
            signUp.SendRegOTP();
        } else {
            SignUpActivity.dismissProgressDialog();
            signUp.displayErrorAlertDialog(activity.getString(R.string.something_went_wrong));
        }
    }
}
