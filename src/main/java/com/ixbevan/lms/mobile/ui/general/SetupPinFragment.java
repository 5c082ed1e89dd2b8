/*
 * Asks the member for a new PIN, a birth date, or both, and sends them to the server one at a time
 * before advancing the enclosing ViewPager. setupViews decides once which sections to show and
 * stores that in static flags. Confirm validates, then starts a chain: the PIN request first, and
 * its success callback then sends the birth date or advances the page. The server callbacks are
 * static and share the static activity, rootView, flags and birthDate, so onCreate and
 * onCreateView must have run on the current instance before any callback arrives.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.SelectDateFragment;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;

import java.util.Date;

/**
 * The PIN page of MainActivity's update-profile wizard. A member without a PIN sets a 6-digit one
 * (module 17); a member whose profile is complete but whose birth date is missing (not after
 * CommonUtil.date1900YearsBefore()) also gives it here (module 63, sent after the PIN). When both
 * replies are in, the wizard moves to the next page. The static callbacks reach the instance
 * created last, like the pages beside it.
 */
public class SetupPinFragment extends Fragment {
    /**
     * Static so the static success callbacks and request methods can reach a context; each
     * onCreate replaces it.
     */
    private static Activity activity;
    private static View rootView;
    /**
     * Decided in setupViews. They choose which layouts are visible, what checkInput validates and
     * which requests run.
     */
    private static boolean askPin, askBirthDate;
    /**
     * Written by checkInput on every confirm, even when invalid. It is read when module 63 is sent
     * and again when its success stores the date.
     */
    private static String birthDate = "";
    private EditText mNewPin, mConfirmPin, mDob;
    private Button btnConfirm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setup_pin, container, false);
        setupViews(rootView);
        return rootView;
    }

    private void setupViews(View view) {
        mNewPin = view.findViewById(R.id.mNewPin);
        mConfirmPin = view.findViewById(R.id.mConfirmPin);
        mDob = view.findViewById(R.id.mDob);
        btnConfirm = view.findViewById(R.id.btnConfirm);

        ApplicationClass app = (ApplicationClass) activity.getApplicationContext();
        // A stored date that is missing, fails to parse or is not after the cutoff counts as
        // absent.
        Date storedBirthDate = CommonUtil.parseDate(app.getBirthDate(), "yyyy-MM-dd");
        // Anything other than the exact string "true", including null, means the member still
        // needs a PIN.
        askPin = !"true".equals(app.getGPin());
        // The birth date is asked only when IsNew is exactly "true", so a missing birth date alone
        // does not show the field.
        askBirthDate = "true".equals(app.getIsNew())
                && (storedBirthDate == null || !storedBirthDate.after(CommonUtil.date1900YearsBefore()));
        view.findViewById(R.id.mPinLayout).setVisibility(askPin ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.mDobLayout).setVisibility(askBirthDate ? View.VISIBLE : View.GONE);

        mDob.setOnClickListener(v -> {
            BaseActivity.preventMultiClick(v);
            new SelectDateFragment().newInstance(mDob, mDob.getText().toString())
                    .show(getChildFragmentManager(), "DatePicker");
        });
        // With both sections visible, only the PIN request is sent here; the birth-date request
        // follows from successChangePIN. With neither visible, the page advances without a
        // request.
        btnConfirm.setOnClickListener(v -> {
            BaseActivity.preventMultiClick(v);
            if (!checkInput()) return;
            if (askPin) reqSetPin(mNewPin.getText().toString());
            else if (askBirthDate) reqUpdateBirthDate();
            else nextPage();
        });
    }

    /** Checks the fields this page shows, with the messages EditProfileActivity uses. */
    private boolean checkInput() {
        boolean valid = true;
        // Every PIN field is checked before returning, so all errors show at once.
        if (askPin) {
            String pin = mNewPin.getText().toString(), confirmPin = mConfirmPin.getText().toString();
            if (pin.length() == 0) {
                CommonUtil.setErrorWithCustomStyle(mNewPin, getString(R.string.enter_new_pin));
                valid = false;
            } else if (pin.length() != 6) {
                CommonUtil.setErrorWithCustomStyle(mNewPin, getString(R.string.Invalid_length));
                valid = false;
            }
            if (confirmPin.length() == 0) {
                CommonUtil.setErrorWithCustomStyle(mConfirmPin, getString(R.string.enter_confirm_new_PIN));
                valid = false;
            } else if (confirmPin.length() != 6) {
                CommonUtil.setErrorWithCustomStyle(mConfirmPin, getString(R.string.Invalid_length));
                valid = false;
            }
            // The mismatch check runs only when both lengths passed. For example, "123456" with
            // "12345" shows only Invalid_length on the confirm field.
            if (valid && !pin.equals(confirmPin)) {
                CommonUtil.setErrorWithCustomStyle(mConfirmPin, getString(R.string.err_PIN_mismatch));
                valid = false;
            }
        }
        if (askBirthDate) {
            // Kept in the static field so reqUpdateBirthDate, which is static and runs later from
            // a callback, sends exactly what passed validation.
            birthDate = mDob.getText().toString();
            Date picked = CommonUtil.parseDate(birthDate, "yyyy-MM-dd");
            if (birthDate.length() == 0) {
                ((BaseActivity) activity).displayErrorAlertDialog(getString(R.string.enter_your_dob));
                valid = false;
            } else if (picked == null || picked.before(CommonUtil.date1900YearsBefore()) || picked.after(new Date())) {
                ((BaseActivity) activity).displayErrorAlertDialog(getString(R.string.invalid_dob));
                CommonUtil.setErrorWithCustomStyle(mDob, getString(R.string.invalid_dob));
                valid = false;
            }
        }
        return valid;
    }

    /** Module 17 with an empty old PIN: login id, password, old PIN, new PIN, GUID. */
    private void reqSetPin(String newPin) {
        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        // The empty third field is the old PIN, giving for example "id|pw||123456|guid" with five
        // fields.
        String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "||" + newPin
                + "|" + userProfile.getGUID();
        Bundle data = new Bundle();
        data.putString("EnData", enData);
        data.putInt("command", 17);
        // The web-service reply is expected to reach successChangePIN on success; this method does
        // not advance the page itself.
        new CallWebServices(17, activity, true).execute(data);
    }

    /** Module 63: login id, password, birth date (yyyy-MM-dd), GUID. */
    private static void reqUpdateBirthDate() {
        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        // Four fields, for example "id|pw|1990-05-01|guid", with the date as entered in the date
        // field.
        String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + birthDate
                + "|" + userProfile.getGUID();
        Bundle data = new Bundle();
        data.putString("EnData", enData);
        data.putInt("command", 63);
        new CallWebServices(63, activity, true).execute(data);
    }

    /** Module 17 succeeded: the member has a PIN now. */
    public static void successChangePIN() {
        ((ApplicationClass) activity.getApplicationContext()).setGPin("true");
        // Continues the chain when both were asked, so the birth date is sent only after the PIN
        // is stored.
        if (askBirthDate) reqUpdateBirthDate();
        else nextPage();
    }

    /** Module 63 succeeded: the birth date is stored. */
    public static void successUpdatedBirthDate() {
        ((ApplicationClass) activity.getApplicationContext()).setBirthDate(birthDate);
        nextPage();
    }

    /** The wizard page after this one, which SuccessUpdateFragment always is. */
    private static void nextPage() {
        // Does nothing unless this page's view sits directly in a ViewPager. Otherwise it moves
        // the shared dialog one item past the pager's current one.
        if (rootView != null && rootView.getParent() instanceof ViewPager) {
            MainActivity.UpdateProfileDialog.setCurrentItem(((ViewPager) rootView.getParent()).getCurrentItem() + 1);
        }
    }

    /**
     * Callback type declared for a host activity; nothing in this fragment calls it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
