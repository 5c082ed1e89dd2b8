/*
 * Collects the contact name, email and mobile number for a later step of the reservation form and
 * checks them before handing them to the hosting activity. setupViews pre-fills the fields from
 * data stored on the application object. It uses libphonenumber to split the stored number into a
 * country code for the picker and a national number for the text field.
 * checkReservationFourthInput joins the two parts again, checks for blanks, then the email format,
 * then whether the number is valid, and only then passes the values on. As in the pax step, the
 * state is static, so setupViews must run before the check.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;

public class ReservationPage4Fragment extends Fragment {
    private static Activity activity;
    private static View view;
    private static EditText mNameEditText;
    private static EditText mEmailEditText;
    private static EditText mMobileNumberEditText;
    /**
     * mobileNo first holds the stored number with a "+" prefix. After the check it holds the
     * picker's country code followed by the typed digits, with no "+".
     */
    private static String name, mobileNo, email, countryCode = "";
    private static CountryCodePicker countryCodePicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_reservation_page4, container, false);
        setupViews(view);
        return view;
    }

    private static void setupViews(View view) {
        mNameEditText = view.findViewById(R.id.mNameEditText);
        mEmailEditText = view.findViewById(R.id.mEmailEditText);
        mMobileNumberEditText = view.findViewById(R.id.mMobileNumberEditText);
        countryCodePicker = view.findViewById(R.id.countryCodeHolder);
        // The application context must be an ApplicationClass whose user profile is not null.
        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        mNameEditText.setText(userProfile.getProfileName());
        mEmailEditText.setText(((ApplicationClass) activity.getApplicationContext()).getEmail());
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // A "+" is added so the number can be parsed with no default region. This only works for
        // international format, from which the country code is read. For example, "+6591234567"
        // gives code 65 and national number 91234567.
        mobileNo = "+"+((ApplicationClass) activity.getApplicationContext()).getMobileNo();
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = phoneUtil.parse(mobileNo, "");
            countryCodePicker.setCountryForPhoneCode(phoneNumber.getCountryCode());
            mMobileNumberEditText.setText(String.valueOf(phoneNumber.getNationalNumber()));
        } catch (NumberParseException e) {
            e.printStackTrace();
            // If parsing fails, the raw stored number goes into the field unchanged and the picker
            // keeps its default country.
            mMobileNumberEditText.setText(((ApplicationClass) activity.getApplicationContext()).getMobileNo());
        }
        countryCode = "";

        // Next moves focus from name to email to mobile and puts the caret after any pre-filled
        // text.
        mNameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mNameEditText.clearFocus();
                    mEmailEditText.requestFocus();
                    mEmailEditText.setSelection(mEmailEditText.getText().length());
                }
                return false;
            }
        });

        mEmailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mEmailEditText.clearFocus();
                    mMobileNumberEditText.requestFocus();
                    mMobileNumberEditText.setSelection(mMobileNumberEditText.getText().length());
                }
                return false;
            }
        });
        mMobileNumberEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mMobileNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mMobileNumberEditText.clearFocus();
                    ((BaseActivity)activity).closeKeyboard(activity);
                }
                return false;
            }
        });

    }


    /**
     * Each blank check runs on its own, so every empty field shows its error at the same time. The
     * email format and phone validity checks run only once all fields are filled.
     */
    public static void checkReservationFourthInput() {
        name = mNameEditText.getText().toString();
        countryCode = countryCodePicker.getSelectedCountryCode();
        mobileNo = countryCode + mMobileNumberEditText.getText().toString();
        email = mEmailEditText.getText().toString();



        boolean correct = true;

        if (name.equalsIgnoreCase("")) {
            CommonUtil.setErrorWithCustomStyle(mNameEditText, activity.getString(R.string.name_error));
            correct = false;
        }
        if (mMobileNumberEditText.getText().toString().length() == 0) {
            CommonUtil.setErrorWithCustomStyle(mMobileNumberEditText, activity.getString(R.string.enter_mobile_number));
            mMobileNumberEditText.requestFocus();
            correct = false;
        }
        if (email.equalsIgnoreCase("")) {
            CommonUtil.setErrorWithCustomStyle(mEmailEditText, activity.getString(R.string.email_error));
            correct = false;
        }

        if (correct){
            if(email.length() > 0 && !CommonUtil.validateEmail(email)) {
                CommonUtil.setErrorWithCustomStyle(mEmailEditText, activity.getString(R.string.err_invalid_email));
                correct = false;
            }
        }

        if (correct) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // The number starts as an empty PhoneNumber rather than null, so if parsing fails,
            // isValidNumber gets an object it reports as invalid.
            Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
            try {
                // The "+" is added back to the picker code plus the typed digits; for example, 65
                // and 91234567 are parsed as +6591234567.
                phoneNumber = phoneUtil.parse("+"+mobileNo, "");
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
            if(!phoneUtil.isValidNumber(phoneNumber)) {
                CommonUtil.setErrorWithCustomStyle(mMobileNumberEditText, activity.getString(R.string.invalid_mobile_number));
                mMobileNumberEditText.requestFocus();
                correct = false;
            }
        }

        // On success the activity receives mobileNo without the "+", refreshes the summary and
        // moves to page 4.
        if (correct) {
            ((ReservationAddActivity) activity).setFourthReservationInput(name, mobileNo, email);
            ((ReservationAddActivity) activity).updateReservationSummary();
            ((ReservationAddActivity) activity).setReservationPage(4);
        } else {
            Log.i("Invalid error", "check reservation input error");
        }
    }
}
