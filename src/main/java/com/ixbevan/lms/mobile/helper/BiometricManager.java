/*
 * A builder collects the prompt texts, whether device credentials are accepted and an option
 * number, and build hands them to the manager. authenticate checks that the device can use the
 * chosen authenticators and that the permission is held. For option 1 it then builds a decrypt
 * cipher on the PIN key, keeps it and passes it to the prompt; every outcome reaches the
 * BiometricCallback. The key methods stand apart from the prompt: generateRSAKeyPair must run
 * before getPublicKey, encryptData or an option-1 prompt can find the key. performDecryption
 * finishes with the cipher from a successful result or the one the last authenticate kept.
 */
package com.ixbevan.lms.mobile.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.ixbevan.lms.mobile.ui.card.ApiModelHelper;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Biometric prompt and RSA keys in the Android keystore. Secrets (the login "id`password", the
 * redemption PIN) are encrypted with a key's public half, which needs no authentication; the
 * private half decrypts only through a cipher that a successful prompt unlocks. Option 1 (the
 * redemption PIN) asks the prompt for that cipher on the "rsa_pin_key" key.
 */
public class BiometricManager {

    private static final String TAG = "BiometricManager";
    private static final String KEYSTORE = "AndroidKeyStore";
    /**
     * Shared by encryptData and decryptCipher, so text encrypted with the public half decrypts
     * with the private half under the PKCS1 padding the key pair allows.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String PIN_KEY = "rsa_pin_key";
    private static final int OPTION_PIN = 1;

    private final Context context;
    private final String title, subtitle, description, negativeButtonText;
    /**
     * When true, the device PIN, pattern or password is also allowed, and the prompt gets no
     * negative button.
     */
    private final boolean needCredential;
    private final int biometricOption;
    private BiometricPrompt biometricPrompt;
    /**
     * Set by the last option-1 authenticate and kept afterwards; performDecryption falls back to
     * it when the caller passes no cipher.
     */
    private Cipher promptCipher;

    /**
     * Reached only through build; the values are copied, so changing the builder afterwards leaves
     * this manager as it was.
     */
    private BiometricManager(BiometricBuilder builder) {
        context = builder.context;
        title = builder.title;
        subtitle = builder.subtitle;
        description = builder.description;
        negativeButtonText = builder.negativeButtonText;
        needCredential = builder.needCredential;
        biometricOption = builder.biometricOption;
    }

    /** Makes an RSA key pair under alias unless one is there; false if the keystore refuses. */
    public boolean generateRSAKeyPair(String alias) {
        try {
            // An alias already present returns true at once, so calling this on every start keeps
            // the same pair and what was encrypted with it.
            if (keyStore().containsAlias(alias)) return true;
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE);
            // The private half needs a user authentication for each use, and enrolling a new
            // biometric invalidates it, after which decryptCipher throws and authenticate reports
            // Invalid key.
            generator.initialize(ApiModelHelper.createKeyGenParameterSpecBuilder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true).build());
            generator.generateKeyPair();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Key generation failed for " + alias, e);
            return false;
        }
    }

    /** Logs where the key lives and how it is guarded; false when the key is missing. */
    public boolean checkKeyInfo(String alias) {
        try {
            // A missing alias gives null rather than an exception, hence the check below.
            PrivateKey key = (PrivateKey) keyStore().getKey(alias, null);
            if (key == null) return false;
            KeyInfo info = KeyFactory.getInstance(key.getAlgorithm(), KEYSTORE).getKeySpec(key, KeyInfo.class);
            Log.d(TAG, alias + ": secure hardware " + info.isInsideSecureHardware()
                    + ", user authentication " + info.isUserAuthenticationRequired());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "No key info for " + alias, e);
            return false;
        }
    }

    public PublicKey getPublicKey(String alias) throws Exception {
        // getCertificate returns null for an unknown alias, so calling this before
        // generateRSAKeyPair throws a NullPointerException.
        return keyStore().getCertificate(alias).getPublicKey();
    }

    public byte[] encryptData(PublicKey publicKey, String data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // RSA with PKCS#1 padding takes at most the key length in bytes minus 11, e.g. 245 bytes
        // of UTF-8 for a 2048-bit key; longer data makes doFinal throw.
        return cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decrypts with the cipher the prompt unlocked. Without one it takes the cipher that this
     * manager gave the prompt, and only when no prompt had one a fresh PIN-key cipher.
     */
    public String performDecryption(Cipher cipher, byte[] encryptedData) throws Exception {
        // After a successful option-1 prompt, passing null reuses promptCipher; with no earlier
        // option-1 prompt, a new PIN-key cipher is made here.
        if (cipher == null) cipher = promptCipher != null ? promptCipher : decryptCipher(PIN_KEY);
        return new String(cipher.doFinal(encryptedData), StandardCharsets.UTF_8);
    }

    /** Shows the prompt on the builder's activity; every outcome goes to callback. */
    public void authenticate(final BiometricCallback callback) {
        // Only strong biometrics are asked for, the class the keystore accepts for unlocking a
        // CryptoObject.
        int authenticators = androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
        if (needCredential) authenticators |= androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        // Every result other than success and none enrolled, such as no hardware or hardware
        // unavailable, is reported as not supported.
        switch (androidx.biometric.BiometricManager.from(context).canAuthenticate(authenticators)) {
            case androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS:
                break;
            case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                callback.onBiometricAuthenticationNotAvailable();
                return;
            default:
                callback.onBiometricAuthenticationNotSupported();
                return;
        }
        // USE_BIOMETRIC exists only from Android 9 (API 28); older versions check USE_FINGERPRINT.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Manifest.permission.USE_BIOMETRIC : Manifest.permission.USE_FINGERPRINT;
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            callback.onBiometricAuthenticationPermissionNotGranted();
            return;
        }
        BiometricPrompt.CryptoObject cryptoObject = null;
        // Only option 1 attaches a cipher; any other option shows a plain prompt whose result
        // carries no CryptoObject.
        if (biometricOption == OPTION_PIN) {
            try {
                // The cipher is kept in promptCipher as well as handed to the prompt, so
                // performDecryption with a null cipher uses the same object the prompt unlocks.
                cryptoObject = new BiometricPrompt.CryptoObject(promptCipher = decryptCipher(PIN_KEY));
            } catch (Exception e) {
                Log.e(TAG, "PIN key unusable", e);
                callback.onBiometricAuthenticationInternalError("Invalid key");
                return;
            }
        }

        BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription(description)
                .setAllowedAuthenticators(authenticators);
        // PromptInfo.Builder.build rejects a negative button together with DEVICE_CREDENTIAL and
        // requires one without it, so the text is set only in the second case.
        if (!needCredential) info.setNegativeButtonText(negativeButtonText);

        // context must be a FragmentActivity, or the cast throws; the main executor runs every
        // callback on the UI thread.
        biometricPrompt = new BiometricPrompt((FragmentActivity) context, ContextCompat.getMainExecutor(context),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        // Only ERROR_CANCELED becomes onAuthenticationCancelled; the negative
                        // button, user cancel, lockout and the other codes pass through unchanged.
                        if (errorCode == BiometricPrompt.ERROR_CANCELED) callback.onAuthenticationCancelled();
                        else callback.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        // For option 1 the androidx result's CryptoObject holds the cipher the
                        // prompt unlocked.
                        callback.onAuthenticationSuccessful(new AuthenticationResultWrapper(result));
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }
                });
        if (cryptoObject != null) biometricPrompt.authenticate(info.build(), cryptoObject);
        else biometricPrompt.authenticate(info.build());
    }

    public void cancelAuthentication() {
        // Does nothing before the first authenticate; each authenticate replaces biometricPrompt,
        // so only the latest prompt is cancelled.
        if (biometricPrompt != null) biometricPrompt.cancelAuthentication();
    }

    private static KeyStore keyStore() throws Exception {
        // A new instance is loaded on each call; load(null) opens the Android keystore without a
        // stream or password.
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        return keyStore;
    }

    private static Cipher decryptCipher(String alias) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) keyStore().getKey(alias, null));
        return cipher;
    }

    /** The prompt's result, an androidx BiometricPrompt.AuthenticationResult. */
    public static class AuthenticationResultWrapper {
        /**
         * Typed as Object, so callers cast getResult back to BiometricPrompt.AuthenticationResult.
         */
        private final Object result;

        public AuthenticationResultWrapper(Object result) {
            this.result = result;
        }

        public Object getResult() {
            return result;
        }
    }

    public static class BiometricBuilder {
        private final Context context;
        private String title = "", subtitle = "", description = "", negativeButtonText = "";
        private boolean needCredential;
        /**
         * Defaults to 0, so a builder without setBiometricOption gives a prompt with no cipher.
         */
        private int biometricOption;

        public BiometricBuilder(Context context) {
            this.context = context;
        }

        public BiometricBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BiometricBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public BiometricBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public BiometricBuilder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        /** Also accept the device PIN, pattern or password instead of a biometric. */
        public BiometricBuilder setNeedCredential(boolean needCredential) {
            this.needCredential = needCredential;
            return this;
        }

        /** What the prompt is for: 0 sign-in, 1 redemption PIN, 2 both. */
        public BiometricBuilder setBiometricOption(int biometricOption) {
            this.biometricOption = biometricOption;
            return this;
        }

        public BiometricManager build() {
            return new BiometricManager(this);
        }
    }
}
