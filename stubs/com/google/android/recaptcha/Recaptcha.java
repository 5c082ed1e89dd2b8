// Stand-in for reCAPTCHA's Recaptcha entry point: hands out the local RecaptchaTasksClient.
package com.google.android.recaptcha;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Recaptcha {

    private Recaptcha() {
    }

    public static Task<RecaptchaTasksClient> getTasksClient(Application application, String siteKey) {
        return Tasks.forResult(new RecaptchaTasksClient());
    }
}
