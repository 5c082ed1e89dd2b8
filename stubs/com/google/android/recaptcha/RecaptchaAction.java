// Stand-in for reCAPTCHA's RecaptchaAction: the name of the user action a token is made for.
package com.google.android.recaptcha;

public final class RecaptchaAction {
    public static final RecaptchaAction SIGNUP = new RecaptchaAction("signup");

    private final String action;

    private RecaptchaAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
