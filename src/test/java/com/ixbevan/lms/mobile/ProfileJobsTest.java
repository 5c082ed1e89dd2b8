/*
 * Tests the member profile screen opened from the account tab: saving a name, changing name and
 * mobile with an OTP, password change with a wrong old password and a cooldown, PIN change, first
 * PIN setup and forgotten PIN. editProfile signs in, builds MainActivity through a controller
 * stored in home, switches the bottom navigation to the account tab and clicks the profile row. It
 * then starts the EditProfileActivity that click launched and waits until the name field shows the
 * expected name. Tests click through dialogs and wait with waitForDialog, which searches every
 * showing dialog's view tree for the text. Some tests confirm a saved value by sending a module
 * request directly.
 */
package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hbb20.CountryCodePicker;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.ui.general.AccountFragment;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.EditProfileActivity;
import com.ixbevan.lms.mobile.ui.general.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** EditProfileActivity as the account tab opens it, against the member-API stand-in. */
public class ProfileJobsTest extends AppTest {

    private ApplicationClass app;

    @Before
    public void setUp() throws Exception {
        // Assigned before each test so assertions read the same ApplicationClass the activities
        // update.
        app = app();
    }

    /**
     * Set by the latest editProfile call. home is resumed later and accountTab is read after
     * returning from the profile screen.
     */
    private ActivityController<MainActivity> home;
    private View accountTab;

    /** The demo member's profile row after the start-up chain; module 40 fills the screen. */
    private EditProfileActivity editProfile() {
        // Arguments are the sign-in identifier, the expected home card counter and the name the
        // profile screen should show.
        return editProfile("demo@example.com", "1/2", "Demo Member");
    }

    private EditProfileActivity editProfile(String id, String cards, String name) {
        signIn(id);
        home = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = home.get();
        // Waits for the card counter so the account tab is opened only after home has loaded.
        waitUntil("the cards", () -> cards.equals(HomeJobsTest.text(main, R.id.mCount)));
        ((BottomNavigationView) main.findViewById(R.id.nav_bottom)).setSelectedItemId(R.id.account);
        HomeJobsTest.settle();
        accountTab = HomeJobsTest.fragment(main.getSupportFragmentManager(), AccountFragment.class).getView();
        accountTab.findViewById(R.id.mProfileLayout).performClick();
        EditProfileActivity edit = start(EditProfileActivity.class, HomeJobsTest.started(EditProfileActivity.class));
        // The waited-for name may be empty, as it is for the first-time member, in which case an
        // empty name field matches.
        waitUntil("the member's details", () -> name.equals(text(edit.findViewById(R.id.mName))));
        return edit;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Throws ClassCastException if the id in the dialog is not an EditText.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Waits for a showing dialog that holds the text (progress dialogs may come after it). */
    private static void waitForDialog(String text) {
        // Every shown dialog is searched, not just the latest, because a progress dialog may come
        // after the one with the text. Dismissed dialogs do not count.
        waitUntil("a dialog saying " + text, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && holds(d.getWindow().getDecorView(), text)) return true;
            }
            return false;
        });
    }

    /**
     * Searches the view tree depth first and stops at the first TextView whose text contains the
     * given string.
     */
    private static boolean holds(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void nameAloneIsSavedAndShownOnTheAccountTab() {
        EditProfileActivity edit = editProfile();
        // The stored mobile number is shown split into a country code and the local number.
        assertEquals("60", ((CountryCodePicker) edit.findViewById(R.id.countryCodeHolder)).getSelectedCountryCode());
        assertEquals("123456789", text(edit.findViewById(R.id.mMobileNo)));
        ((EditText) edit.findViewById(R.id.mName)).setText("Dina Demo");
        edit.findViewById(R.id.mConfirm).performClick();
        waitForDialog(edit.getString(R.string.Member_details_updated));
        // Field 0 of module 40's first row is the profile name.
        assertEquals("Dina Demo", CommonUtil.tokenize(send(40, "demo@example.com|" + PASSWORD
                + "|" + app.getUserProfile().getGUID()).values.get(0), "`").get(0));
        // Pausing and resuming home makes the account tab reload, so it shows the saved name.
        home.pause().resume(); // back from the profile screen
        assertEquals("Dina Demo", text(accountTab.findViewById(R.id.mName)));
    }

    @Test
    public void changedNameAndMobileAreSavedAfterTheOtp() {
        EditProfileActivity edit = editProfile();
        assertEquals("demo@example.com", text(edit.findViewById(R.id.mEmail)));
        assertEquals("1990-05-15", text(edit.findViewById(R.id.mDob)));
        ((EditText) edit.findViewById(R.id.mName)).setText("Dina Demo");
        ((CountryCodePicker) edit.findViewById(R.id.countryCodeHolder)).setCountryForPhoneCode(60);
        ((EditText) edit.findViewById(R.id.mMobileNo)).setText("187770000");
        edit.findViewById(R.id.mConfirm).performClick();
        // Waits until the server has recorded an OTP for the new number and the latest dialog is
        // the OTP entry.
        waitUntil("the OTP", () -> server.lastOtp("60187770000") != null && ShadowDialog.getLatestDialog().findViewById(R.id.otp_view) != null);
        Dialog otp = ShadowDialog.getLatestDialog();
        type(otp, R.id.otp_view, server.lastOtp("60187770000"));
        otp.findViewById(R.id.btnSubmitOtp).performClick();
        waitForDialog(edit.getString(R.string.Member_details_updated));
        assertEquals("Dina Demo", app.getUserProfile().getProfileName());
        ArrayList<String> details = CommonUtil.tokenize(send(40, "demo@example.com|" + PASSWORD
                + "|" + app.getUserProfile().getGUID()).values.get(0), "`");
        assertEquals("Dina Demo", details.get(0));
        // Field 3 of module 40's row holds the mobile number with its country code.
        assertEquals("60187770000", details.get(3));
    }

    @Test
    public void passwordChangeChecksTheOldOneAndHasACooldown() {
        EditProfileActivity edit = editProfile();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.mChangePasswordLayout).getVisibility());
        edit.findViewById(R.id.mChangePasswordLayout).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        type(change, R.id.mOldPwd, "Wrong-1");
        type(change, R.id.mNewPwd, "NewPass1");
        type(change, R.id.mConfirmPwd, "NewPass1");
        change.findViewById(R.id.mChangePwd).performClick();
        // The wrong old password leaves the dialog open, so the same dialog is retyped and
        // submitted again.
        waitForDialog(edit.getString(R.string.Invalid_old_password));
        type(change, R.id.mOldPwd, PASSWORD);
        change.findViewById(R.id.mChangePwd).performClick();
        waitForDialog(edit.getString(R.string.change_password_success));
        // A successful change also updates the password held in the user profile.
        assertEquals("NewPass1", app.getUserProfile().getPassword());

        edit.findViewById(R.id.mChangePasswordLayout).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        type(again, R.id.mOldPwd, "NewPass1");
        type(again, R.id.mNewPwd, "NewPass2");
        type(again, R.id.mConfirmPwd, "NewPass2");
        again.findViewById(R.id.mChangePwd).performClick();
        // A second change right after the first is refused with the cooldown message.
        waitForDialog(edit.getString(R.string.err_62_change_password_cooldown));
    }

    @Test
    public void pinChangeNeedsTheCurrentPin() {
        EditProfileActivity edit = editProfile();
        edit.findViewById(R.id.mChangePIN).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        type(pin, R.id.mOldPin, "000000");
        type(pin, R.id.mNewPin, "654321");
        type(pin, R.id.mConfirmPin, "654321");
        pin.findViewById(R.id.mChangePin).performClick();
        // The wrong current PIN is rejected first, and the same dialog is then resubmitted with
        // the right one.
        waitForDialog(edit.getString(R.string.Invalid_current_pin));
        type(pin, R.id.mOldPin, "123456");
        pin.findViewById(R.id.mChangePin).performClick();
        waitForDialog(edit.getString(R.string.Redemption_PIN_changed));
        // Module 57 accepts the new PIN: no attempts left to report, no lock.
        assertEquals("`", send(57, "demo@example.com|" + PASSWORD + "|654321").values.get(0));
    }

    @Test
    public void firstPinSetUpThenChangedOnTheSameScreen() {
        // A member with one card and no name yet, who has no PIN set.
        EditProfileActivity edit = editProfile("new@example.com", "1/1", "");
        edit.findViewById(R.id.mChangePIN).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        type(pin, R.id.mNewPin, "654321");
        type(pin, R.id.mConfirmPin, "654321");
        pin.findViewById(R.id.mChangePin).performClick();
        // First setup takes only the new PIN and its confirmation, with no old PIN.
        waitForDialog(edit.getString(R.string.Redemption_PIN_setup));

        edit.findViewById(R.id.mChangePIN).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        // Once a PIN exists, the same dialog shows the old PIN field.
        assertEquals(View.VISIBLE, change.findViewById(R.id.mOldPinLayout).getVisibility());
        type(change, R.id.mOldPin, "654321");
        type(change, R.id.mNewPin, "112233");
        type(change, R.id.mConfirmPin, "112233");
        change.findViewById(R.id.mChangePin).performClick();
        waitForDialog(edit.getString(R.string.Redemption_PIN_changed));
    }

    @Test
    public void forgotPinSendsANewOneBySms() {
        EditProfileActivity edit = editProfile();
        edit.findViewById(R.id.mChangePIN).performClick();
        // Forgot PIN opens a delivery choice, and choosing SMS asks the server to send a reset.
        ShadowDialog.getLatestDialog().findViewById(R.id.mForgotPin).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.smsOption).performClick();
        choice.findViewById(R.id.otpSendButton).performClick();
        waitForDialog(edit.getString(R.string.Please_check_your_email_sms_to_reset_pin));
        // The server records a one-time code keyed by the member's sign-in identifier.
        assertNotNull(server.lastOtp("demo@example.com"));
    }
}
