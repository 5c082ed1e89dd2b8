// Stand-in for the Sign in with Apple callback: success with code, id token and user; failure; cancel.
package com.willowtreeapps.signinwithapplebutton;

public interface SignInWithAppleCallback {
    void onSignInWithAppleSuccess(String authorizationCode, String idToken, SignInWithAppleResult.User user);

    void onSignInWithAppleFailure(Throwable error);

    void onSignInWithAppleCancel();
}
