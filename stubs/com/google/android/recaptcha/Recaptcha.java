// Stand-in for reCAPTCHA's Recaptcha entry point: hands out the local RecaptchaTasksClient.
package com.google.android.recaptcha;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Recaptcha {

    private Recaptcha() {
    }

    /** Fails for an empty site key, as there would be nothing to make tokens for. */
    public static Task<RecaptchaTasksClient> getTasksClient(Application application, String siteKey) {
        if (siteKey == null || siteKey.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Empty site key"));
        }
        return Tasks.forResult(new RecaptchaTasksClient());
    }
}
