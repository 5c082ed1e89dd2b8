/*
 * Collects a mobile number or email address and asks the server to send password-reset
 * instructions. A radio group switches the single input field between mobile mode (loginType "1")
 * and email mode ("2"). The reset button validates the field, and in mobile mode it first asks
 * through SendOtpOptionDialog whether to use SMS or WhatsApp. reqForgotPassword sends the value
 * that checkInput captured, so validation must run first. The result and error methods all pick
 * their message by the current loginType.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.services.CallWebServices;

public class ForgotPasswordActivity extends BaseActivity {
  private EditText mMobileEmail;
  private Button mReset;
  /**
   * Starts in mobile mode, so until the radio group changes, the reset button takes the mobile
   * path and checkInput applies only the empty check.
   */
  private String loginType = "1";
  private ConstraintLayout mParentLayout;
  private RadioGroup mRadioGroup;
  /**
   * Set only by checkInput and read later by reqForgotPassword, which may run after the OTP dialog
   * closes; it holds the text as it was when the button was pressed.
   */
  private String mobileEmail;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forgot_password);
    setupBackCloseKeyboardToolBar(this, getString(R.string.Forgot_Password));
    setupViews();
  }

  private void setupViews() {
    mParentLayout = findViewById(R.id.mParentLayout);
    mMobileEmail = findViewById(R.id.mMobileEmail);
    mReset = findViewById(R.id.mReset);
    mRadioGroup = findViewById(R.id.mRadioGroup);

    mRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
      // Clears the field on every switch so that a value typed for one mode is not carried into
      // the other mode's input type and length limit.
      mMobileEmail.setText("");
      if (i == R.id.mRadioMobile) {
        loginType = "1";
        mMobileEmail.setInputType(InputType.TYPE_CLASS_NUMBER);
        mMobileEmail.setHint(getString(R.string.mobile_no_example));

        //set max length
        InputFilter[] fArray = new InputFilter[1];
        // setFilters replaces the whole filter array, so each branch installs exactly one length
        // limit: 15 characters for a mobile number here, and 100 for an email below.
        fArray[0] = new InputFilter.LengthFilter(15);
        mMobileEmail.setFilters(fArray);
      } else if (i == R.id.mRadioEmail) {
        loginType = "2";
        mMobileEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mMobileEmail.setHint(getString(R.string.email));
        //set max length
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(100);
        mMobileEmail.setFilters(fArray);
      }
    });

    mParentLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        closeKeyboard(ForgotPasswordActivity.this);
      }
    });

    mReset.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        preventMultiClick(view);
        // checkInput also stores the field text in mobileEmail, so it must run before any request
        // is built.
        if (!checkInput()) return;

        // check login type
        // mobile
        if (loginType.equals("1")) {
          SendOtpOptionDialog dialog = new SendOtpOptionDialog(ForgotPasswordActivity.this, "RESET PASSWORD");
          dialog.setOnDialogActionListener(new SendOtpOptionDialog.OnDialogActionListener() {
            @Override
            public void onSendClicked(SendOtpOptionDialog.Option selected) {
              // The choice becomes the OTP type sent with the request: SMS gives "1" and WhatsApp
              // gives "2"; any other option sends nothing.
              if (selected == SendOtpOptionDialog.Option.SMS)
                reqForgotPassword("1");
              else if (selected == SendOtpOptionDialog.Option.WHATSAPP)
                reqForgotPassword("2");
            }
          });
          dialog.show();
        }
        // email
        else if (loginType.equals("2")) {
          // Email mode skips the dialog and always sends OTP type "1".
          reqForgotPassword("1");
        }
      }
    });
  }

  private boolean checkInput() {
    mobileEmail = mMobileEmail.getText().toString();

    // Mobile mode rejects only an empty field. Email mode rejects empty text first, then text that
    // CommonUtil.validateEmail rejects. Any other loginType passes unchecked, but the code only
    // ever sets "1" or "2".
    switch (loginType) {
      case "1":
        // check length
        if (mobileEmail.length() == 0) {
          CommonUtil.setErrorWithCustomStyle(mMobileEmail, getString(R.string.enter_mobile_number));
          return false;
        }
        break;
      case "2":
        // check length
        if (mobileEmail.length() == 0) {
          CommonUtil.setErrorWithCustomStyle(mMobileEmail, getString(R.string.enter_your_email));
          return false;
        }

        if (!CommonUtil.validateEmail(mobileEmail)) {
          CommonUtil.setErrorWithCustomStyle(mMobileEmail, getString(R.string.Invalid_email));
          return false;
        }
        break;
    }

    return true;
  }

  private void reqForgotPassword(String mOtpType) {
    closeKeyboard(this);
    String mEnData = mobileEmail + "|" + mOtpType;
    Log.d("OTP_TEST", mEnData);
    Bundle bundle = new Bundle();
    bundle.putString("EnData", mEnData);
    // The same command value 4 goes both into the bundle and to the CallWebServices constructor.
    bundle.putInt("command", 4);
    new CallWebServices(4, ForgotPasswordActivity.this, true).execute(bundle);
  }

  /**
   * Ignores the contents of data and always shows the same success message.
   */
  public void processWSData(Bundle data) {
    displayEmailSupportDialog(this,
            getString(R.string.Success),
            getString(R.string.Please_check_your_email_sms_to_reset_password));
  }


  /**
   * Each of these handlers shows the mobile or email variant of its message according to
   * loginType; with any other value it shows nothing.
   */
  public void handleInvalidMobileEmail() {
    switch (loginType) {
      case "1":
        String err2 = getString(R.string.unverified_mobile_no);
        displayErrorAlertDialog(err2);
        break;
      case "2":
        String err1 = getString(R.string.unverified_email);
        displayErrorAlertDialog(err1);
        break;
    }
  }

  public void handleGoogleAccount() {
    switch (loginType) {
      case "1":
        String err2 = getString(R.string.forgot_pwd_google_acc_mobile);
        displayErrorAlertDialog(err2);
        break;
      case "2":
        String err1 = getString(R.string.forgot_pwd_google_acc_email);
        displayErrorAlertDialog(err1);
        break;
    }
  }

  public void handleFacebookAccount() {
    switch (loginType) {
      case "1":
        String err2 = getString(R.string.forgot_pwd_facebook_acc_mobile);
        displayErrorAlertDialog(err2);
        break;
      case "2":
        String err1 = getString(R.string.forgot_pwd_facebook_acc_email);
        displayErrorAlertDialog(err1);
        break;
    }
  }

  public void handleAppleAccount() {
    switch (loginType) {
      case "1":
        String err2 = getString(R.string.forgot_pwd_apple_acc_mobile);
        displayErrorAlertDialog(err2);
        break;
      case "2":
        String err1 = getString(R.string.forgot_pwd_apple_acc_email);
        displayErrorAlertDialog(err1);
        break;
    }
  }
}
