package com.ixbevan.lms.mobile.services;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Verifies sign-up's HMS user-detection token (Bundle: token, client_id, client_secret). The
 * SafetyDetect stand-in in stubs/ reaches no real service, so the verification is made here: a
 * token was given and the app's id and secret are set. requestType names the flow; sign-up (1)
 * is the only one. ReCAPTCHAService.answer acts on the result.
 */
public class HuaweiUserDetectService {

    public static void processUserDetectRequest(Activity activity, int requestType, Bundle bundle) {
        ReCAPTCHAService.answer(activity, !TextUtils.isEmpty(bundle.getString(ServiceConstant.TOKEN))
                && !TextUtils.isEmpty(bundle.getString(ServiceConstant.CLIENT_ID))
                && !TextUtils.isEmpty(bundle.getString(ServiceConstant.CLIENT_SECRET)));
    }
}
