/*
 * Walks the user through deleting their account and then sends the deletion request. The Next
 * button opens a reminder dialog, its Yes opens a confirmation dialog that needs a typed keyword,
 * and a match sends a web service request whose reply arrives in processWSData. The reply's
 * registration source chooses which success dialog appears, and both end in BaseActivity's logout.
 * Two further helpers revoke Facebook permissions or Google access and log out when those calls
 * finish.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.BulletUtil;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;

import java.util.ArrayList;

public class AccountDeletionActivity extends BaseActivity {
    private TextView mAcc_deletion_msg;
    private Button mNext;
    /**
     * Holds the confirmation dialog so its button listeners, created after it, can dismiss it;
     * each confirmationDialog call replaces it with a new one.
     */
    private AlertDialog dialog = null;
    /**
     * Set from the first field of the server's reply in processWSData.
     */
    private int regSource;
    private GoogleSignInClient mGoogleSignInClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_deletion);

        setupBackTitleToolBar(AccountDeletionActivity.this, getString(R.string.Account_Deletion));
        setupViews();
    }

    private void setupViews(){
        mNext = findViewById(R.id.mNext);
        mAcc_deletion_msg = findViewById(R.id.mAcc_deletion_msg);

        String question = getString(R.string.deletion_msg);
        int indent = 30;
        // BulletUtil prefixes the deletion message with "• " bullets, indented by 30 and drawn in
        // black.
        mAcc_deletion_msg.setText(BulletUtil.addLeadingBullets(question, "• ",indent, getResources().getColor(android.R.color.black), BulletUtil.BulletStyle.Style1));

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);
                reminderDialog();
            }
        });
    }

    /**
     * Shows a non-cancelable first warning: Cancel only dismisses it and Yes moves on to
     * confirmationDialog. Any exception while building or showing it is logged under
     * displayReminderDialog instead of being thrown.
     */
    private void reminderDialog() {
        try {
            Typeface fontFamily = ResourcesCompat.getFont(AccountDeletionActivity.this, R.font.baloo2_bold);
            SpannableString mString = new SpannableString(getString(R.string.Delete_Account));
            // Both spans cover the whole title, one making it bold and CustomTypefaceSpan applying
            // the loaded Baloo 2 bold font.
            mString.setSpan(new StyleSpan(Typeface.BOLD), 0, mString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("", fontFamily);
            mString.setSpan(customTypefaceSpan, 0, mString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            AlertDialog.Builder dialog = new AlertDialog.Builder(AccountDeletionActivity.this, R.style.AlertDialogCustom);
            dialog.setTitle(mString)
                    .setMessage(getString(R.string.Delete_Account_Msg))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.Yes, (dialog1, which) -> {
                        confirmationDialog();
                    });

            AlertDialog alert = dialog.create();
            alert.show();
            // Width and message text size are changed only after show, because the dialog's
            // message view is not available through findViewById before then.
            Utilities.applyDialogWidth(alert, AccountDeletionActivity.this);
            TextView messageText = alert.findViewById(android.R.id.message);
            if (messageText != null) {
                messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
        } catch (Exception ex) {
            Log.e("displayReminderDialog", ex.getMessage());
        }
    }

    /**
     * Builds a dialog from a custom layout with a keyword field and its own Cancel and Confirm
     * buttons instead of builder buttons; tapping outside it does not close it.
     */
    private void confirmationDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AccountDeletionActivity.this);
        getLayoutInflater();
        View mview = getLayoutInflater().inflate(R.layout.dialog_delete_acc_confirmation, null);

        EditText mKeyword = mview.findViewById(R.id.mKeyword);
        Button cancelButton = (Button)mview.findViewById(R.id.mCancel);
        Button confirmButton = (Button)mview.findViewById(R.id.mConfirm);

        dialogBuilder.setView(mview);
        dialog = dialogBuilder.create();
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        dialog.setCanceledOnTouchOutside(false);

        Utilities.applyDialogWidth(dialog, AccountDeletionActivity.this);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mview.getWindowToken(), 0);

                // The match is exact and case sensitive, so "delete" or "DELETE " with a trailing
                // space is refused with the keyword_required error and the dialog stays open.
                if(mKeyword.getText().toString().equals("DELETE")){
                    reqDeleteAccount();
                }else{
                    displayErrorAlertDialog(getString(R.string.keyword_required));
                }
            }
        });
    }

    /**
     * Joins the profile held by ApplicationClass into one EnData value as login id, password and
     * GUID separated by "|". The code 56 goes both to the CallWebServices constructor and into the
     * bundle as command, and the reply is handled in processWSData.
     */
    private void reqDeleteAccount(){
        UserProfile userProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();

        String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + userProfile.getGUID();
        Bundle bundle = new Bundle();
        bundle.putString("EnData", enData);
        bundle.putInt("command", 56);
        new CallWebServices(56, this, true).execute(bundle);
    }

    @Override
    public void processWSData(Bundle bundle) {

        // Only the first reply value is read: it is split on backticks and its first token must
        // parse as an integer, otherwise parseInt throws. A reply starting "3`" shows the Apple
        // dialog, while "1`" shows the general logout dialog. A null values list shows no dialog
        // at all.
        DataResult dataResult = bundle.getParcelable("dataResult");

        if (dataResult.values != null) {
            String resData = dataResult.values.get(0);
            ArrayList<String> respList = CommonUtil.tokenize(resData, "`");
            regSource = Integer.parseInt(respList.get(0));

            // registration source 3: Apple sign-in
            if(regSource == 3){
                displayAppleDeleteAccountSuccess();
            }else{
                displayLogoutDialog(getString(R.string.account_deletion_success),getString(R.string.app_name));
            }

        }
    }

    /**
     * Sends a Graph API DELETE on /me/permissions with the current access token and logs out only
     * when the reply's success field is true and there is no error. A JSON parsing failure leaves
     * isSuccess false, so nothing further happens.
     */
    private void deleteFacebookApplication(){
        GraphRequest deleteRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),"/me/permissions", null,
                HttpMethod.DELETE, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                boolean isSuccess = false;
                try {
                    isSuccess = response.getJSONObject().getBoolean("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isSuccess && response.getError()==null) {
                    logout(AccountDeletionActivity.this);
                }
            }
        });
        deleteRequest.executeAsync();

    }

    /**
     * Builds a Google sign-in client with the email scope and revokes its access; logout runs when
     * the task completes, whether it succeeded or failed.
     */
    private void revokeAccess() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(AccountDeletionActivity.this, gso);
        mGoogleSignInClient.revokeAccess().addOnCompleteListener(AccountDeletionActivity.this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        logout(AccountDeletionActivity.this);
                    }
                });
    }

    /**
     * Shows a non-cancelable alert with the given title in bold Baloo 2 and the given message; OK
     * logs out first and then dismisses. Errors are logged under displayAlertDialog.
     */
    public void displayLogoutDialog(String msg, String title) {
        try {
            Typeface fontFamily = ResourcesCompat.getFont(AccountDeletionActivity.this, R.font.baloo2_bold);
            SpannableString mString = new SpannableString(title);
            mString.setSpan(new StyleSpan(Typeface.BOLD), 0, mString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("", fontFamily);
            mString.setSpan(customTypefaceSpan, 0, mString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            AlertDialog.Builder dialog = new AlertDialog.Builder(AccountDeletionActivity.this,R.style.AlertDialogCustom);
            dialog.setTitle(mString)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog1, which) -> {
                        logout(AccountDeletionActivity.this);
                        dialog1.dismiss();
                    });

            AlertDialog alert = dialog.create();
            alert.show();
            Utilities.applyDialogWidth(alert, AccountDeletionActivity.this);
            TextView messageText = alert.findViewById(android.R.id.message);
            if (messageText != null) {
                messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
        } catch (Exception ex) {
            Log.e("displayAlertDialog", ex.getMessage());
        }
    }

    /**
     * Success dialog for Apple sign-in accounts with a fixed message and a NEXT button. The button
     * sets the static LoginActivity.isAppleDeleteAccount flag before calling logout, so the flag
     * is already true when logout runs.
     */
    private void displayAppleDeleteAccountSuccess(){
        try {
            Typeface fontFamily = ResourcesCompat.getFont(AccountDeletionActivity.this, R.font.baloo2_bold);
            SpannableString mString = new SpannableString(getString(R.string.app_name));
            mString.setSpan(new StyleSpan(Typeface.BOLD), 0, mString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("", fontFamily);
            mString.setSpan(customTypefaceSpan, 0, mString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            AlertDialog.Builder dialog = new AlertDialog.Builder(AccountDeletionActivity.this,R.style.AlertDialogCustom);
            dialog.setTitle(mString)
                    .setMessage(getString(R.string.apple_account_deletion_success))
                    .setCancelable(false)
                    .setPositiveButton(R.string.NEXT, (dialog1, which) -> {
                        LoginActivity.isAppleDeleteAccount = true;
                        logout(AccountDeletionActivity.this);
                    });

            AlertDialog alert = dialog.create();
            alert.show();
            Utilities.applyDialogWidth(alert, AccountDeletionActivity.this);
            TextView messageText = alert.findViewById(android.R.id.message);
            if (messageText != null) {
                messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
        } catch (Exception ex) {
            Log.e("displayAlertDialog", ex.getMessage());
        }
    }
}
