/*
 * Collects free-text feedback from the signed-in member and submits it through CallWebServices as
 * command 20. setupViews greets the member and wires the submit button. checkInput stores the
 * typed text in the feedback field, and reqSendFeedback reads that field to build a pipe-joined
 * payload. processWSData then shows a thank-you dialog.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;

public class FeedbackActivity extends BaseActivity {

    private Activity activity;

    private ConstraintLayout mParentLayout;
    private TextView mHiMember;
    private EditText mFeedback;
    private Button mSubmit;
    private String feedback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setupBackTitleToolBar(this, getString(R.string.Feedback));

        activity = this;
        setupViews();
    }



    private void setupViews() {
        mParentLayout = findViewById(R.id.mParentLayout);
        mHiMember = findViewById(R.id.mHiMember);
        mFeedback = findViewById(R.id.mFeedback);
        mSubmit = findViewById(R.id.mSubmit);


        UserProfile userProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();

        // Tapping anywhere on the background layout hides the soft keyboard.
        mParentLayout.setOnClickListener((View v) -> closeKeyboard(activity));
        mFeedback.setFilters(new InputFilter[] { filter });

        // When the profile name is empty, the greeting falls back to the email, mobile or social
        // ID.
        if(userProfile.getProfileName().equalsIgnoreCase("")) {
            mHiMember.setText(getString(R.string.hi_, userProfile.getEmailMobileSocialId()));
        }
        else {
            mHiMember.setText(getString(R.string.hi_, userProfile.getProfileName()));
        }

        mSubmit.setOnClickListener(v -> {
            // preventMultiClick runs on every tap, before validation, even when the text turns out
            // to be empty.
            preventMultiClick(v);
            if(checkInput()) {
                reqSendFeedback();
            }
        });

    }

    /**
     * Caches the text for reqSendFeedback and rejects only zero-length input. A string of spaces
     * passes.
     */
    private boolean checkInput() {
        feedback =  mFeedback.getText().toString();
        if(feedback.length() == 0) {
            CommonUtil.setErrorWithCustomStyle(mFeedback,
                    getString(R.string.enter_your_feedback));
            return false;
        }
        return true;
    }

    private void reqSendFeedback() {
        UserProfile userProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();
        // The fields are joined with pipes, with an empty field between the feedback and the GUID.
        // For example, ID a, password p, feedback hi and GUID g give "a|p|hi||g".
        String EnData = userProfile.getEmailMobileSocialId() + "|"
                + userProfile.getPassword() + "|"
                + feedback + "||"
                + userProfile.getGUID();

        Bundle params = new Bundle();
        params.putString("EnData", EnData);
        // The command number 20 is passed both in the bundle and to the CallWebServices
        // constructor.
        params.putInt("command", 20);
        new CallWebServices(20, this, true).execute(params);
    }

    /**
     * The response bundle is never read, so whenever this method runs it shows the success
     * message.
     */
    public void processWSData(Bundle response) {
        displayTitleAlertCloseDialog(getString(R.string.feedback_sent_successfully),
                getString(R.string.thank_you));
    }




}
