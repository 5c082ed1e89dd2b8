package com.ixbevan.lms.mobile.helper;

/** What a screen hears from BiometricManager.authenticate. */
public interface BiometricCallback {

    /** The Android version has no biometric prompt. */
    void onSdkVersionNotSupported();

    /** The device has no usable biometric hardware. */
    void onBiometricAuthenticationNotSupported();

    /** No biometric is enrolled on the device. */
    void onBiometricAuthenticationNotAvailable();

    void onBiometricAuthenticationPermissionNotGranted();

    /** The prompt could not be set up; "Invalid key" when the PIN key is gone or invalidated. */
    void onBiometricAuthenticationInternalError(String error);

    /** A biometric was read but not recognised; the prompt stays up. */
    void onAuthenticationFailed();

    /** The prompt was cancelled by the system or the app. */
    void onAuthenticationCancelled();

    void onAuthenticationSuccessful(BiometricManager.AuthenticationResultWrapper result);

    void onAuthenticationHelp(int helpCode, CharSequence helpString);

    /** The prompt closed with a BiometricPrompt error code, e.g. the negative button. */
    void onAuthenticationError(int errorCode, CharSequence errString);
}
