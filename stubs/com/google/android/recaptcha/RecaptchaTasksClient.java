// Stand-in for reCAPTCHA's RecaptchaTasksClient: makes tokens locally; nothing reaches a real service.
package com.google.android.recaptcha;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** A token is "<action>.<random UUID>", so whoever checks it can read the action it was made for. */
public class RecaptchaTasksClient {

    RecaptchaTasksClient() {
    }

    public Task<String> executeTask(RecaptchaAction action) {
        return Tasks.forResult(action.getAction() + "." + UUID.randomUUID());
    }
}
