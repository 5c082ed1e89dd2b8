/*
 * Runs Robolectric tests of the account features: biometric sign-in set-up, account deletion,
 * language switching, sign-out, forced sign-out, and the account tab's web and terms pages. They
 * use AppTest's signIn, start, send and waitUntil helpers to drive real activities against the
 * test server. Dialogs are handled by idling the main looper and clicking buttons on the latest
 * shown dialog, so each step depends on the dialog the previous step produced. Biometric tests
 * first install an in-memory RSA key store under the "AndroidKeyStore" provider name, so the app's
 * encryption runs on the JVM.
 */
package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixbevan.lms.mobile.helper.BiometricManager;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.QueryService;
import com.ixbevan.lms.mobile.ui.general.AccountDeletionActivity;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.BiometricActivity;
import com.ixbevan.lms.mobile.ui.general.LoginActivity;
import com.ixbevan.lms.mobile.ui.general.MainActivity;
import com.ixbevan.lms.mobile.ui.general.SettingsActivity;
import com.ixbevan.lms.mobile.ui.general.TermsConditionActivity;
import com.ixbevan.lms.mobile.ui.general.TranslateSuccessActivity;
import com.ixbevan.lms.mobile.ui.general.WebViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/** Biometrics, account deletion, language, sign-out and the account tab's pages. */
public class AccountJobsTest extends AppTest {

    /**
     * Formats a string resource with arguments, for example invalid_pin_attempt_left with "2" for
     * the remaining-attempts message.
     */
    private static String str(int id, Object... args) {
        return app().getString(id, args);
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Idles before the click so the dialog has been shown, and after so the work the click posts
     * has run before the next assertion.
     */
    private static void press(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls until the latest dialog's text contains the given text, for replies that arrive
     * asynchronously.
     */
    private static void waitForDialog(String text) {
        waitUntil("dialog " + text, () -> latestDialogText().contains(text));
    }

    private static MainActivity accountTab() {
        // Selecting the bottom-navigation item and idling attaches the account tab, so its rows
        // can be found by id.
        MainActivity main = start(MainActivity.class, new Intent());
        ((BottomNavigationView) main.findViewById(R.id.nav_bottom)).setSelectedItemId(R.id.account);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The device keystore's stand-in: RSA pairs kept by alias, as "AndroidKeyStore" serves them. */
    public static final class DeviceKeyStore extends Provider {
        static final Map<String, KeyPair> KEYS = new HashMap<>();

        public DeviceKeyStore() {
            super("AndroidKeyStore", "1.0", "keystore stand-in for tests");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyPairGenerator.RSA", Generator.class.getName());
        }

        public static final class Generator extends KeyPairGeneratorSpi {
            private String alias;

            /**
             * The key size is ignored; generateKeyPair always makes 2048-bit keys.
             */
            @Override
            public void initialize(int keysize, SecureRandom random) {
            }

            @Override
            public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
                // The alias is read by reflection, so any spec with getKeystoreAlias works without
                // a compile-time dependency. A spec without that method throws
                // IllegalArgumentException.
                try {
                    alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            @Override
            public KeyPair generateKeyPair() {
                try {
                    // Real RSA keys come from the JDK's SunRsaSign provider, so encryption and
                    // decryption through this store behave as with genuine keys.
                    KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                    rsa.initialize(2048);
                    KeyPair pair = rsa.generateKeyPair();
                    // Generating again under the same alias replaces the earlier pair, so data
                    // encrypted before can no longer be decrypted.
                    KEYS.put(alias, pair);
                    return pair;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        public static final class Store extends KeyStoreSpi {
            @Override
            public Key engineGetKey(String alias, char[] password) {
                // An unknown alias gives null, which is what the app sees before any key has been
                // generated.
                return KEYS.containsKey(alias) ? KEYS.get(alias).getPrivate() : null;
            }

            @Override
            public Certificate engineGetCertificate(String alias) {
                if (!KEYS.containsKey(alias)) return null;
                PublicKey key = KEYS.get(alias).getPublic();
                // A minimal certificate that carries only the public key. Its verify methods do
                // nothing, so any chain check passes.
                return new Certificate("X.509") {
                    @Override public byte[] getEncoded() { return key.getEncoded(); }
                    @Override public void verify(PublicKey k) { }
                    @Override public void verify(PublicKey k, String p) { }
                    @Override public String toString() { return "certificate of " + alias; }
                    @Override public PublicKey getPublicKey() { return key; }
                };
            }

            /**
             * A chain of one; for an unknown alias it is an array holding null.
             */
            @Override public Certificate[] engineGetCertificateChain(String alias) { return new Certificate[]{engineGetCertificate(alias)}; }
            @Override public Date engineGetCreationDate(String alias) { return new Date(); }
            /**
             * Keys can enter only through Generator; importing entries throws.
             */
            @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
            @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
            @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
            @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            /**
             * load and store are no-ops, because KeyStore requires load before use but nothing
             * here is persisted.
             */
            @Override public void engineStore(OutputStream out, char[] password) { }
            @Override public void engineLoad(InputStream in, char[] password) { }
        }
    }

    private static void enterPin(BiometricActivity bio, String pin) {
        // The toggle first shows a confirmation dialog; its positive button opens the PIN dialog
        // that is filled and submitted here.
        bio.findViewById(R.id.overallBiometricToggle).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((EditText) pinDialog.findViewById(R.id.pin_view)).setText(pin);
        pinDialog.findViewById(R.id.btnSubmitPIN).performClick();
    }

    /** A device with an enrolled biometric and a key store that keeps keys in memory. */
    static void biometricDevice() {
        // Security.addProvider refuses a name that is already installed, so any existing
        // "AndroidKeyStore" provider is removed first.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStore());
        // Makes the shadowed BiometricManager report that authentication is possible, and grants
        // USE_BIOMETRIC, so the app offers the biometric flow.
        org.robolectric.shadows.ShadowBiometricManager device = org.robolectric.shadow.api.Shadow.extract(
                app().getSystemService(android.hardware.biometrics.BiometricManager.class));
        device.setCanAuthenticate(true);
        shadowOf(app()).grantPermissions(Manifest.permission.USE_BIOMETRIC);
    }

    @Test
    public void biometricsAskPinKeepItEncryptedAndTurnOff() throws Exception {
        biometricDevice();
        signIn("demo@example.com");
        BiometricActivity bio = start(BiometricActivity.class, new Intent());
        CompoundButton overall = bio.findViewById(R.id.overallBiometricToggle);

        // A wrong PIN leaves the toggle off and reports two attempts left.
        enterPin(bio, "111111");
        waitForDialog(str(R.string.invalid_pin_attempt_left, "2"));
        assertFalse(overall.isChecked());

        // The correct PIN leads to the system biometric prompt, which is made to succeed.
        enterPin(bio, "123456");
        waitUntil("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitForDialog(str(R.string.biometric_authentication_enabled_description));
        assertTrue(overall.isChecked());
        assertTrue(prefs().getBoolean("is_login_bio_enable", false) && prefs().getBoolean("is_redemption_bio_enable", false));
        byte[] pin = Base64.decode(prefs().getString("encrypted_pin", ""), Base64.DEFAULT);
        // Decrypting the stored Base64 PIN with the app's own builder must give back the PIN typed
        // above.
        assertEquals("123456", new BiometricManager.BiometricBuilder(bio).build().performDecryption(null, pin));

        overall.performClick();
        // Turning the toggle off and confirming must remove both encrypted entries and clear the
        // login flag.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().contains("encrypted_data") || prefs().contains("encrypted_pin"));
        assertFalse(prefs().getBoolean("is_login_bio_enable", true));
    }

    @Test
    public void accountDeletionNeedsKeywordThenSignsOut() {
        signIn("demo@example.com");
        AccountDeletionActivity del = start(AccountDeletionActivity.class, new Intent());
        del.findViewById(R.id.mNext).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.mKeyword)).setText("delete");
        confirm.findViewById(R.id.mConfirm).performClick();
        assertTrue(latestDialogText().contains(str(R.string.keyword_required)));

        ((EditText) confirm.findViewById(R.id.mKeyword)).setText("DELETE");
        confirm.findViewById(R.id.mConfirm).performClick();
        waitForDialog(str(R.string.account_deletion_success));
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the screen to close", del::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(del).getResultCode());
        assertFalse(app().getLoginStatus());
        // A module-1 sign-in with the old credentials now gets result code 30 from the server.
        assertEquals(30, send(1, "demo@example.com|" + PASSWORD + "||1|||").resultCode);
    }

    private static String loginButtonAfterChoosing(int language) {
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        ((android.widget.RadioButton) settings.findViewById(language)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent translated = shadowOf(settings).getNextStartedActivity();
        assertEquals(TranslateSuccessActivity.class.getName(), translated.getComponent().getClassName());
        TranslateSuccessActivity done = start(TranslateSuccessActivity.class, translated);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent login = shadowOf(done).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        LoginActivity form = start(LoginActivity.class, login);
        // The button's label comes from strings.xml, the OTP link's from strings_layouts_b.xml.
        return ((TextView) form.findViewById(R.id.mLogin)).getText() + " / "
                + ((TextView) form.findViewById(R.id.mLoginOTPText)).getText();
    }

    @Test
    public void languageChoiceShowsScreensInThatLanguage() {
        // Each choice is checked on a fresh login screen, so the label text shows which language
        // resources are now in use.
        assertEquals("Log Masuk / Log masuk dengan OTP", loginButtonAfterChoosing(R.id.mMalay));
        assertEquals("Bahasa Malaysia", app().getCurrentLanguage());
        assertEquals("登录 / 改用验证码登录", loginButtonAfterChoosing(R.id.mChinese));
        assertEquals("Log In / Log in with OTP instead", loginButtonAfterChoosing(R.id.mEnglish));
    }

    @Test
    public void signOutFromAccountTabClearsLocalData() {
        signIn("demo@example.com");
        // Biometric data is seeded first, so the test proves sign-out removes it.
        prefs().edit().putString("encrypted_data", "x").putBoolean("is_login_bio_enable", true).apply();
        MainActivity main = accountTab();
        main.findViewById(R.id.mLogoutLayout).performClick();
        // The prompt itself: the home tab's own dialogs may still arrive behind it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("MainActivity to close", main::isFinishing);
        // MainActivity finishes with result code 1 on sign-out.
        assertEquals(1, shadowOf(main).getResultCode());
        assertFalse(app().getLoginStatus());
        assertFalse(prefs().contains("encrypted_data") || prefs().contains("is_login_bio_enable"));
    }

    @Test
    public void standInForcesSignOutWith30And94() {
        // Elsewhere, the demo member's password changes (30) and Bea's account is deleted (94).
        for (String id : new String[]{"demo@example.com", "bea@example.com"}) {
            UserProfile p = signIn(id);
            if (id.startsWith("demo")) {
                // Changes the demo member's password on the server behind the app's back, with
                // module 24.
                send(24, id + "|" + PASSWORD + "|" + PASSWORD + "|Changed1!|" + p.getGUID());
            } else {
                // Deletes Bea's account on the server with module 56.
                send(56, id + "|" + PASSWORD + "|" + p.getGUID());
            }
            MainActivity main = start(MainActivity.class, new Intent());
            // Opening the home screen with stale credentials must show Invalid_member, and
            // confirming must close it and sign out.
            waitForDialog(str(R.string.Invalid_member));
            press(DialogInterface.BUTTON_POSITIVE);
            waitUntil("MainActivity to close", main::isFinishing);
            assertFalse(app().getLoginStatus());
            // Clears recorded dialogs so the next member's wait cannot match this member's dialog.
            ShadowDialog.reset();
        }
    }

    @Test
    public void accountTabPagesAndCardTermsShowWhatTheyAreGiven() {
        signIn("demo@example.com");
        MainActivity main = accountTab();
        int[] rows = {R.id.mFAQLayout, R.id.mTermOfUseLayout, R.id.mAboutLayout};
        WebViewActivity web = null;
        // Each row must open WebViewActivity and load exactly its "url" extra; the loop leaves web
        // on the last page opened.
        for (int row : rows) {
            main.findViewById(row).performClick();
            Intent page = shadowOf(main).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            web = start(WebViewActivity.class, page);
            WebView view = web.findViewById(R.id.webView);
            assertEquals(page.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
        }
        // A store link on the page goes to the store app and leaves the page uncovered.
        WebView view = web.findViewById(R.id.webView);
        // Returning true means the WebView does not load the store link itself, and the progress
        // overlay must stay hidden afterwards.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://play.google.com/store/apps/details?id=com.example"));
        assertEquals(View.GONE, web.findViewById(R.id.mProgressLayout).getVisibility());

        // The card name and terms text go in as extras keyed by string resources; the title is
        // term_condition_of formatted with the card name.
        Intent terms = new Intent(app(), TermsConditionActivity.class)
                .putExtra(str(R.string.CardName), "Kopi Club")
                .putExtra(str(R.string.terms_conditions), "Points expire 12 months after they are earned.");
        TermsConditionActivity tnc = start(TermsConditionActivity.class, terms);
        assertEquals("Points expire 12 months after they are earned.", ((TextView) tnc.findViewById(R.id.mTermsDesc)).getText().toString());
        assertEquals(str(R.string.term_condition_of, "Kopi Club"), ((TextView) tnc.findViewById(R.id.mTnCTitle)).getText().toString());
    }
}
