/*
 * Collects a user's name, date of birth, email and mobile number, validates them, and sends an OTP
 * request with command 36 through CallWebServices. The activity and the last entered values are
 * kept in static fields. The static callbacks processWSData and processError63 run without an
 * instance, so they read those fields to store the values in ApplicationClass and move the
 * dialog's pager to page 1. checkInput must run before reqSendUpdateOTP, because it fills the
 * statics that the request and the callbacks read.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.SelectDateFragment;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UpdateProfileFragment extends Fragment {
	private OnFragmentInteractionListener mListener;
	/**
	 * Static so the static callbacks can reach ApplicationClass; it is set in onCreate, so those
	 * callbacks need onCreate to have run first.
	 */
	private static Activity activity;
	/**
	 * Shared by checkInput, reqSendUpdateOTP and the static callbacks; mobileNo is the country
	 * code followed by the digits with no plus, e.g. "60" + "123456789" gives "60123456789".
	 */
	private static String name, email, mobileNo, dob;
	/**
	 * Public and static; reqSendUpdateOTP sets it to true before each request.
	 */
	public static boolean updateProfile = true;
	private Button mNext, mLogout;
	private EditText mName, mDob, mEmail, mConfirmEmail, mMobileNo;
	private String countryCode = "", confirmEmail;
	private CountryCodePicker countryCodePicker;
	private LinearLayout mParentLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored before onCreateView, because setupViews and its listeners use activity.
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_update_profile, container, false);
		setupViews(view);
		return view;
	}

	private void setupViews(View view) {
		mParentLayout = (LinearLayout) view.findViewById(R.id.mParentLayout);
		countryCodePicker = (CountryCodePicker) view.findViewById(R.id.countryCodeHolder);
		mName = (EditText) view.findViewById(R.id.mName);
		mMobileNo = (EditText) view.findViewById(R.id.mMobileNo);
		mEmail = (EditText) view.findViewById(R.id.mEmail);
		mConfirmEmail = (EditText) view.findViewById(R.id.mConfirmEmail);
		mDob = (EditText) view.findViewById(R.id.mDob);
		mNext = (Button) view.findViewById(R.id.mNext);
		mLogout = (Button) view.findViewById(R.id.mLogout);


		mParentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A new View stands in when nothing has focus, so getContext still yields a
				// context for the input method service. The keyboard is hidden with the tapped
				// layout's window token.
				View view = activity.getCurrentFocus();
				if (view == null) {
					view = new View(activity);
				}
				//hide keyboard
				InputMethodManager imm = (InputMethodManager) view.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}

			}
		});


		// getEmail must not return null here, since equals is called on its result.
		email = ((ApplicationClass)activity.getApplicationContext()).getEmail();
		if (!email.equals("")) {
			mEmail.setText(email);
		}

		// The cast requires the hosting activity to be a BaseActivity, which owns the shared input
		// filter.
		mName.setFilters(new InputFilter[]{((BaseActivity)activity).filter});
		mEmail.setFilters(new InputFilter[]{((BaseActivity)activity).filter});
		mConfirmEmail.setFilters(new InputFilter[]{((BaseActivity)activity).filter});

		PhoneNumberUtil.getInstance();


		Calendar cal = Calendar.getInstance();
		String formattedDate;
		SimpleDateFormat currentTimeStampFormat;

		// default date of birth: 1 January 1980
		cal.set(1980, 0, 1);
		currentTimeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formattedDate = currentTimeStampFormat.format(cal.getTime());

		mDob.setText(CommonUtil.formatDate(formattedDate, "yyyy-MM-dd"));
		mDob.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseActivity.preventMultiClick(view);
				// The field's current text is passed as the picker's starting date, along with
				// mDob itself.
				dob = mDob.getText().toString();
				new SelectDateFragment().newInstance(mDob, dob)
						.show(UpdateProfileFragment.this.getChildFragmentManager(), "DatePicker");
			}
		});
		mNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseActivity.preventMultiClick(view);
				// The OTP request is sent only when every check passes.
				if (checkInput()) {
					reqSendUpdateOTP();
				}
			}
		});
		mLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseActivity.preventMultiClick(view);
				AccountFragment.promptLogout();
			}
		});
	}


	/**
	 * Copies every field into the statics even when validation fails. Name and mobile errors mark
	 * the field and focus it; date-of-birth errors show a dialog. Errors accumulate, so several
	 * fields can be flagged at once. The email and phone-number format checks run only when the
	 * earlier checks pass.
	 */
	private boolean checkInput() {
		countryCode = countryCodePicker.getSelectedCountryCode();
		mobileNo = countryCode + mMobileNo.getText().toString();
		email = mEmail.getText().toString();
		confirmEmail = mConfirmEmail.getText().toString();
		name = mName.getText().toString();
		dob = mDob.getText().toString();
		boolean isValid = true;
		if (name.trim().length() == 0) {
			CommonUtil.setErrorWithCustomStyle(mName, getString(R.string.EnterYourName));
			focusOnView(mName);
			isValid = false;
		} else if (name.trim().length() > 0) {
			mName.setError(null);
		}
		if (dob.length() == 0) {
			((BaseActivity) activity).displayErrorAlertDialog(getString(R.string.enter_your_dob));
			isValid = false;
		} else {
			try {
				SimpleDateFormat sdfrmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				Date selectedDOB = sdfrmt.parse(dob);
				// parse(String) reads from the start and ignores trailing text, so a timestamp
				// that begins with a yyyy-MM-dd date parses to that day.
				Date currentDate = sdfrmt.parse(CommonUtil.getCurrentDateTimestamp());

				if (selectedDOB != null && currentDate != null) {
					// The accepted range runs from date1900YearsBefore through today. For example,
					// 1980-01-01 passes, but tomorrow's date fails.
					if (selectedDOB.before(CommonUtil.date1900YearsBefore()) || selectedDOB.after(currentDate)) {
						((BaseActivity) activity).displayErrorAlertDialog(getString(R.string.invalid_dob));
						CommonUtil.setErrorWithCustomStyle(mDob, getString(R.string.invalid_dob));
						isValid = false;
					}
				} else {
					((BaseActivity) activity).displayErrorAlertDialog(getString(R.string.invalid_dob));
					CommonUtil.setErrorWithCustomStyle(mDob, getString(R.string.invalid_dob));
					isValid = false;
				}
			} catch (ParseException e) {
				((BaseActivity) activity).displayErrorAlertDialog(getString(R.string.invalid_dob));
				isValid = false;
			}
		}

		// Tests the raw digits rather than mobileNo, which carries the country code prefix.
		// Whenever the digits are non-empty, the mobileNo test in the else branch is true.
		if (mMobileNo.getText().toString().length() == 0) {
			CommonUtil.setErrorWithCustomStyle(mMobileNo, getString(R.string.enter_mobile_number));
			focusOnView(mMobileNo);
			isValid = false;
		} else if (mobileNo.length() > 0) {
			mMobileNo.setError(null);
		}

		// email and phone number are only checked once the basic fields are valid
		if (isValid) {
			// Email is optional: a blank email with a blank confirmation passes, but a
			// confirmation without an email fails.
			if (email.trim().length() > 0) {//We Have Entered Email.
				if (CommonUtil.validateEmail(email) == false) {
					CommonUtil.setErrorWithCustomStyle(mEmail, getString(R.string.err_invalid_email));
					isValid = false;
				}
				if (confirmEmail.length() == 0) {
					CommonUtil.setErrorWithCustomStyle(mConfirmEmail, getString(R.string.confirm_your_email));
					isValid = false;
				} else if (!email.equals(confirmEmail)) {
					CommonUtil.setErrorWithCustomStyle(mConfirmEmail, getString(R.string.err_email_mismatch));
					isValid = false;
				}
			} else if (email.trim().length() == 0 && confirmEmail.length() > 0) {//Email Cannot be empty.
				CommonUtil.setErrorWithCustomStyle(mEmail, getString(R.string.err_invalid_email));
				isValid = false;
			}

			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber numberProto = new Phonenumber.PhoneNumber();

			try {
				// With a "+" prefix and an empty region, libphonenumber reads the leading digits
				// as the calling code, e.g. "+60123456789". If parsing fails, numberProto stays an
				// empty PhoneNumber, which isValidNumber rejects.
				numberProto = phoneUtil.parse("+" + mobileNo, "");
			} catch (NumberParseException e) {
				e.printStackTrace();
			}

			if (!phoneUtil.isValidNumber(numberProto)) {
				CommonUtil.setErrorWithCustomStyle(mMobileNo, getString(R.string.invalid_mobile_number));
				// Returns at once, so the phone error wins regardless of isValid.
				return false;
			}
		}
		return isValid;
	}

	/**
	 * Handles only command 36 responses. On code 0, the first value is split on backticks: token 1
	 * replaces the static mobileNo and token 2 is the resend timer. For example,
	 * "a`60123456789`120" gives mobileNo "60123456789" and timer 120. On code 62, token 0 is the
	 * timer. Any other code leaves the timer at 0 but still stores the values and advances the
	 * pager. Integer.parseInt throws on a non-numeric token.
	 */
	public static void processWSData(Bundle b) {
		if (b.getInt("command") == 36) {

			DataResult res = DataResult.create(b.getString("result"));
			b.putParcelable("dataResult", res);

			int timer = 0;
			if (res.resultCode == 0) {//Success
				DataResult rslt = b.getParcelable("dataResult");
				ArrayList<String> tokens = null;

				if(rslt.values != null && rslt.values.size() >= 1) {
					tokens = CommonUtil.tokenize(rslt.values.get(0), "`");
				}

				if (tokens != null && tokens.size() >= 3) {
					mobileNo = tokens.get(1);
					timer = Integer.parseInt(tokens.get(2));
				}

			} else if (res.resultCode == 62) {
				DataResult rsl = b.getParcelable("dataResult");
				ArrayList<String> tokens = null;
				if(rsl.values != null && rsl.values.size() >= 1) {
					tokens = CommonUtil.tokenize(rsl.values.get(0), "`");
				}

				if (tokens != null && tokens.size() >= 1) {
					timer = Integer.parseInt(tokens.get(0));
				}
			}

			((ApplicationClass)activity.getApplicationContext()).setName(name);
			((ApplicationClass)activity.getApplicationContext()).setMobileNo(mobileNo);
			((ApplicationClass)activity.getApplicationContext()).setEmail(email);
			((ApplicationClass)activity.getApplicationContext()).setBirthDate(dob);

			// The OTP page receives the mobile number and email before the pager switches to it at
			// index 1.
			UpdateCardFragment.setMobileEmail(mobileNo, email);
			UpdateCardFragment.startResendTimer(timer);
			MainActivity.UpdateProfileDialog.setCurrentItem(1);
		}
	}

	/**
	 * Stores the same values as a successful response but starts no timer, then lets
	 * UpdateCardFragment handle code 63. It relies on checkInput having filled the statics.
	 */
	public static void processError63() {
		((ApplicationClass)activity.getApplicationContext()).setName(name);
		((ApplicationClass)activity.getApplicationContext()).setMobileNo(mobileNo);
		((ApplicationClass)activity.getApplicationContext()).setEmail(email);
		((ApplicationClass)activity.getApplicationContext()).setBirthDate(dob);

		UpdateCardFragment.setMobileEmail(mobileNo, email);
		MainActivity.UpdateProfileDialog.setCurrentItem(1);
		UpdateCardFragment.processError63();
	}

	private void reqSendUpdateOTP() {
		UserProfile userProfile = ((ApplicationClass)activity.getApplicationContext()).getUserProfile();
		updateProfile = true;
		// The fields are joined with "|" in this order: account id, password, an empty field
		// (hence "||"), email, mobile and GUID. Email and mobile come from the latest checkInput.
		String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "||" + email + "|" +
				mobileNo + "|" + userProfile.getGUID();
		Bundle b = new Bundle();
		b.putString("EnData", enData);
		b.putInt("command", 36);
		new CallWebServices(36, activity, true).execute(b);
	}

	private void focusOnView(View editText) {
		// Asks the parent to give focus to the field, bringing it into view.
		editText.getParent().requestChildFocus(editText, editText);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching fails with a RuntimeException unless the host implements the listener;
		// onDetach clears the reference.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}
