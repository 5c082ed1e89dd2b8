/*
 * Collects a card number and PIN, checks them, and hands them off by broadcast. setupViews adds a
 * four-digit grouping watcher to the number field, wires two icons that toggle PIN masking, and
 * makes Confirm run checkInputCardNo. Only when that check passes and the network is available is
 * the joined number and PIN broadcast within this app's package and the activity finished.
 * checkInputCardNo leaves its results in the cardNo and cardPIN fields, which the Confirm handler
 * then reads, so the check must run first.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.FourDigitCardFormatWatcher;
import com.ixbevan.lms.mobile.model.Card;

import java.util.ArrayList;

public class AddCardManualActivity extends BaseActivity {
    private Activity activity;
    public boolean physical = false;
    private Card card;

    private Button mConfirm;
    private EditText mCardNo, mCardPIN;
    private ImageView mShowPIN, mHidePIN;
    private Dialog cardDialog;
    private String cardNumber = "";
    private String cardPin = "";
    public ArrayList<String> addFields = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_add_card_manual);
        setupBackTitleToolBar(this, "Add Card");
        setupViews();
    }

    private void setupViews() {
        mConfirm = (Button) findViewById(R.id.mConfirm);
        mCardNo = (EditText) findViewById(R.id.mCardNo);
        mCardPIN = (EditText) findViewById(R.id.mCardPIN);
        mShowPIN = (ImageView) findViewById(R.id.mShowPIN);
        mHidePIN = (ImageView) findViewById(R.id.mHidePIN);

        mCardNo.addTextChangedListener(new FourDigitCardFormatWatcher());

        mHidePIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mHidePIN is visible while the PIN is masked. Tapping it shows the PIN as plain
                // text and swaps in mShowPIN; mShowPIN does the reverse.
                mHidePIN.setVisibility(View.GONE);
                mShowPIN.setVisibility(View.VISIBLE);
                mCardPIN.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                // Puts the cursor back at the end of the PIN after the transformation changes.
                mCardPIN.setSelection(mCardPIN.length());
            }
        });

        mShowPIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowPIN.setVisibility(View.GONE);
                mHidePIN.setVisibility(View.VISIBLE);
                mCardPIN.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mCardPIN.setSelection(mCardPIN.length());
                mCardPIN.setTypeface(Typeface.DEFAULT);
            }
        });

        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.preventMultiClick(view);

                boolean isValid = checkInputCardNo();
                if (isValid) {
                    hideKeyboard();
                    if (((BaseActivity) activity).isNetworkAvailable()) {
                        Intent sendIntent = new Intent(getString(R.string.card_action));
                        // The number, with dashes already removed by checkInputCardNo, is joined
                        // to the PIN with no separator. For example, 16 digits plus a 6-digit PIN
                        // gives one 22-character string.
                        String extraData = cardNo + cardPIN;
                        sendIntent.putExtra(getString(R.string.card_action), extraData);
                        // setPackage limits delivery to receivers in this app's own package.
                        sendIntent.setPackage((activity).getPackageName());
                        sendBroadcast(sendIntent);
                        // The activity closes right after sending and does not wait for any reply.
                        finish();
                    } else {
                        ((BaseActivity) activity).displayErrorAlertDialog(getString(R.string.Connection_to_server_is_unavailable));
                    }
                }
            }
        });
    }

    /**
     * Written by checkInputCardNo and read afterwards by the Confirm handler.
     */
    private String cardNo, cardPIN;
    /**
     * Checks both fields even when the first fails, so both error messages can show at once.
     * Length checks run only when neither field is empty. Example: 1234-5678-9012-345 strips to 15
     * digits and is rejected, even with a valid 6-digit PIN.
     */
    private boolean checkInputCardNo() {
        boolean valid = true;
        cardNo = mCardNo.getText().toString();
        cardPIN = mCardPIN.getText().toString();

        if (cardNo.length() == 0) {
            CommonUtil.setErrorWithCustomStyle(mCardNo, getString(R.string.blank_card_no));
            valid = false;
        }

        if (cardPIN.length() == 0) {
            CommonUtil.setErrorWithCustomStyle(mCardPIN, getString(R.string.blank_card_pin));
            valid = false;
        }

        if (valid) {
            // Dashes are removed before counting, so 1234-5678-9012-3456 counts as 16 characters.
            cardNo = mCardNo.getText().toString().replace("-", "");
            // Only minimum lengths are enforced, 16 for the number and 6 for the PIN; longer
            // values pass.
            if (cardNo.length() < 16) {
                CommonUtil.setErrorWithCustomStyle(mCardNo, getString(R.string.Invalid_length));
                valid = false;
            }
            if (cardPIN.length() < 6) {
                CommonUtil.setErrorWithCustomStyle(mCardPIN, getString(R.string.Invalid_length));
                valid = false;
            }
        }

        return valid;
    }
}
