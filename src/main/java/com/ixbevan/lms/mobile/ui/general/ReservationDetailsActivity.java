/*
 * Shows one reservation's details for a card and lets the user cancel it. onCreate reads the card
 * and reservation ID from the intent and sends request 71; the reply comes back through
 * processWSData, which builds the shared Reservation, may relabel it "Complete", and only then
 * calls setupViews to bind the screen. Cancelling takes three steps: the button opens
 * reminderDialog, "Yes" opens confirmationDialog, and typing the keyword sends request 68. A reply
 * tagged 68 shows the success dialog, whose OK closes the activity. The card, reservationID and
 * reservation fields carry state between these callbacks.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Reservation;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;

import java.util.ArrayList;

public class ReservationDetailsActivity extends BaseActivity {

    /**
     * View references are all filled in setupViews, so they stay null until the details reply has
     * been parsed.
     */
    private TextView mNameText,mEmailText,mMobileNoText,mReasonText;
    private TextView mOutletText,mReservationIdText,mReservationDateText,mReservationTimeText;
    private TextView mReservationStatusText,mApplyDateText,mStatusNameText,mStatusDateText;
    private TextView mOccasionText,mAdultPaxText,mSeniorPaxText,mKidPaxText,mStudentPaxText,mRemarkText;
    private Button mCancelReservationBtn;
    private LinearLayout mStatusDateLayout,mCancelReservationLayout,mRejectReason;
    /**
     * Static, so every instance of this activity shares one card, and each onCreate replaces it
     * with the card from its own intent; both requests read its card number.
     */
    private static Card card;
    private Activity activity;
    /**
     * Null until a 71 reply with at least one row is parsed; setupViews and the status switch read
     * it.
     */
    private Reservation reservation;
    /**
     * Sent in both requests, but in a different position in each pipe-joined parameter string.
     */
    private String reservationID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the toolbar helper and before any findViewById call in
        // setupViews.
        setContentView(R.layout.activity_reservation_details);
        setupBackTitleToolBar(this, getString(R.string.reservation_detail_title));

        // The sender has to use the string-resource key for the bundle and the Card class name for
        // the parcel, or no card is found here.
        Bundle bundle = getIntent().getBundleExtra(getString(R.string.bundle));
        card = bundle.getParcelable(Card.class.getName());

        reservationID = getIntent().getStringExtra("reservationID");
        // Views are not bound yet; setupViews runs only from processWSData once the server reply
        // arrives.
        reqGetReservationDetails();
    }

    private void setupViews(){
        mOutletText = findViewById(R.id.mOutletText);
        mReservationIdText = findViewById(R.id.mReservationIdText);
        mReservationDateText = findViewById(R.id.mReservationDateText);
        mReservationTimeText = findViewById(R.id.mReservationTimeText);
        mReservationStatusText = findViewById(R.id.mReservationStatusText);
        mApplyDateText = findViewById(R.id.mApplyDateText);
        mOccasionText = findViewById(R.id.mOccasionText);
        mAdultPaxText = findViewById(R.id.mAdultPaxText);
        mSeniorPaxText = findViewById(R.id.mSeniorPaxText);
        mKidPaxText = findViewById(R.id.mKidPaxText);
        mStudentPaxText = findViewById(R.id.mStudentPaxText);
        mRemarkText = findViewById(R.id.mRemarkText);
        mCancelReservationBtn = findViewById(R.id.mCancelReservationBtn);
        mStatusDateLayout = findViewById(R.id.mStatusDateLayout);
        mCancelReservationLayout = findViewById(R.id.mCancelReservationLayout);
        mStatusDateText = findViewById(R.id.mStatusDateText);
        mStatusNameText = findViewById(R.id.mStatusNameText);
        mNameText = findViewById(R.id.mNameText);
        mEmailText = findViewById(R.id.mEmailText);
        mMobileNoText = findViewById(R.id.mMobileNoText);
        mRejectReason = findViewById(R.id.mRejectReason);
        mReasonText = findViewById(R.id.mReasonText);

        mCancelReservationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the base class's multi-click helper on the tapped view before the first
                // confirmation dialog opens.
                BaseActivity.preventMultiClick(view);
                reminderDialog();
            }
        });

        mReservationIdText.setText(reservation.getReservationID());

        // Each optional text field follows this pattern: a null or empty value, or no reservation,
        // shows "-" instead of the value.
        if(reservation != null) {
            if(reservation.getOutletName() != null && !reservation.getOutletName().equals("")){
                mOutletText.setText(reservation.getOutletName());
            }else {
                mOutletText.setText("-");
            }
        }else {
            mOutletText.setText("-");
        }

        if(reservation != null) {
            if(reservation.getReserveDate() != null && !reservation.getReserveDate().equals("")) {
                // Converts the stored reserve date from the "dd/MM/yyyy hh:mm:ss a" pattern to
                // day, short month and year only, dropping the time; the time slot comes from its
                // own field below.
                String dateFormat = CommonUtil.formatDate(reservation.getReserveDate(),
                        "dd/MM/yyyy hh:mm:ss a", "dd MMM yyyy");
                mReservationDateText.setText(dateFormat);
            }else {
                mReservationDateText.setText("-");
            }
        }else {
            mReservationDateText.setText("-");
        }

        if(reservation != null) {
            // The time slot is shown as received, with no reformatting.
            if(reservation.getTimeSlotValue() != null && !reservation.getTimeSlotValue().equals("")) {
                String timeslot = reservation.getTimeSlotValue();
                mReservationTimeText.setText(timeslot);
            }else {
                mReservationTimeText.setText("-");
            }
        }else {
            mReservationTimeText.setText("-");
        }

        // Set Reservation Status and Date
        String status = reservation.getStatus();

        // One rounded background is built here and tinted per status below; the corner radius is
        // given to GradientDrawable in pixels.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(20);

        // The matched text must equal one of these literals exactly. The value may already be
        // "Complete" because processWSData can override the server status before this method runs.
        switch (status) {
            case "Pending":
                mStatusDateLayout.setVisibility(View.GONE);
                // Only Pending and Approve keep the cancel section visible; every other branch
                // hides it, so settled reservations offer no cancel button.
                mCancelReservationLayout.setVisibility(View.VISIBLE);
                mReservationStatusText.setText(getString(R.string.status_pending));
                // Strong yellow for pending status
                drawable.setColor(Color.parseColor("#FFECB3")); // Soft yellow
                mReservationStatusText.setTextColor(Color.parseColor("#FFA000")); // Strong yellow text
                break;

            case "Reject":
                mStatusDateLayout.setVisibility(View.VISIBLE);
                mStatusNameText.setText(getString(R.string.reject_date_));
                // Rejected, cancelled and approved dates keep the time, unlike the reserve date,
                // because the output pattern here includes hours, minutes and AM/PM.
                String formattedDate = CommonUtil.formatDate(reservation.getRejectedDate(), "dd/MM/yyyy hh:mm:ss a", "dd MMM yyyy hh:mm a");
                mStatusDateText.setText(formattedDate);
                mCancelReservationLayout.setVisibility(View.GONE);
                mReservationStatusText.setText(getString(R.string.status_reject));
                // Only the Reject branch reveals the reason row and fills it; other statuses leave
                // it as the layout defines it.
                mRejectReason.setVisibility(View.VISIBLE);
                mReasonText.setText(reservation.getRejectReason());
                // Strong red for reject status
                drawable.setColor(Color.parseColor("#F8D7DA")); // Soft red
                mReservationStatusText.setTextColor(Color.parseColor("#D32F2F")); // Strong red text
                break;

            case "Cancel":
                mStatusDateLayout.setVisibility(View.VISIBLE);
                mStatusNameText.setText(getString(R.string.cancel_date_));
                String formattedDate1 = CommonUtil.formatDate(reservation.getCancelledDate(), "dd/MM/yyyy hh:mm:ss a", "dd MMM yyyy hh:mm a");
                mStatusDateText.setText(formattedDate1);
                mCancelReservationLayout.setVisibility(View.GONE);
                mReservationStatusText.setText(getString(R.string.status_cancel));
                // Grey for cancel status
                drawable.setColor(Color.parseColor("#E0E0E0")); // Light grey
                mReservationStatusText.setTextColor(Color.parseColor("#616161")); // Grey text
                break;

            case "Approve":
                mStatusDateLayout.setVisibility(View.VISIBLE);
                mStatusNameText.setText(getString(R.string.approve_date_));
                String formattedDate2 = CommonUtil.formatDate(reservation.getApprovalDate(), "dd/MM/yyyy hh:mm:ss a", "dd MMM yyyy hh:mm a");
                mStatusDateText.setText(formattedDate2);
                mCancelReservationLayout.setVisibility(View.VISIBLE);
                mReservationStatusText.setText(getString(R.string.status_approve));
                // Strong blue for approve status
                drawable.setColor(Color.parseColor("#BBDEFB")); // Soft blue
                mReservationStatusText.setTextColor(Color.parseColor("#1976D2")); // Strong blue text
                break;

            case "Complete":
                mStatusDateLayout.setVisibility(View.GONE);
                mCancelReservationLayout.setVisibility(View.GONE);
                mReservationStatusText.setText(getString(R.string.status_complete));
                // Strong green for complete status
                drawable.setColor(Color.parseColor("#C8E6C9")); // Soft green
                mReservationStatusText.setTextColor(Color.parseColor("#388E3C")); // Strong green text
                break;

            // Any unlisted status hides the cancel section only. The status label keeps its layout
            // text, and the drawable applied below has no colour set.
            default:
                mCancelReservationLayout.setVisibility(View.GONE);
                break;
        }

        // Apply the background to the TextView
        mReservationStatusText.setBackground(drawable);

        if(reservation != null) {
            if(reservation.getOccasionName() != null && !reservation.getOccasionName().equals("")) {
                mOccasionText.setText(reservation.getOccasionName());
            }else {
                mOccasionText.setText("-");
            }
        }else {
            mOccasionText.setText("-");
        }

        // Pax counts are set straight from the reservation, without the "-" fallback used for the
        // text fields.
        mAdultPaxText.setText(reservation.getAdultPax());
        mSeniorPaxText.setText(reservation.getSeniorPax());
        mKidPaxText.setText(reservation.getKidPax());
        mStudentPaxText.setText(reservation.getStudentPax());

        if(reservation != null) {
            if(reservation.getRemarks() != null && !reservation.getRemarks().equals("")) {
                mRemarkText.setText(reservation.getRemarks());
            }else {
                mRemarkText.setText("-");
            }
        }else {
            mRemarkText.setText("-");
        }

        if(reservation != null) {
            if(reservation.getEmail() != null && !reservation.getEmail().equals("")) {
                mEmailText.setText(reservation.getEmail());
            }else {
                mEmailText.setText("-");
            }
        }else {
            mEmailText.setText("-");
        }

        if(reservation != null) {
            if(reservation.getBookingName() != null && !reservation.getBookingName().equals("")) {
                mNameText.setText(reservation.getBookingName());
            }else {
                mNameText.setText("-");
            }
        }else {
            mNameText.setText("-");
        }

        if(reservation != null) {
            if(reservation.getMobileNo() != null && !reservation.getMobileNo().equals("")) {
                mMobileNoText.setText(reservation.getMobileNo());
            }else {
                mMobileNoText.setText("-");
            }
        }else {
            mMobileNoText.setText("-");
        }

        // The apply date is shown with its time, using the same input and output patterns as the
        // status dates.
        String applyDate = CommonUtil.formatDate(reservation.getApplyDate(), "dd/MM/yyyy hh:mm:ss a", "dd MMM yyyy hh:mm a");
        mApplyDateText.setText(applyDate);
    }

    /**
     * The first of two confirmations. "Yes" does not cancel anything itself; it opens the keyword
     * dialog, and "Cancel" only dismisses this dialog.
     */
    private void reminderDialog() {
        try {
            Typeface typeface = ResourcesCompat.getFont(this, R.font.baloo2_bold);
            SpannableString ss1 = new SpannableString(getString(R.string.cancel_reservation));
            // The bold style and the custom font span cover the whole title, from index 0 to its
            // length.
            ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ss1.setSpan(new CustomTypefaceSpan("", typeface), 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            // setCancelable(false) means the back button cannot close this dialog; the user has to
            // pick one of the two buttons.
            alertDialogBuilder.setTitle(ss1)
                    .setMessage(getString(R.string.cancel_reservation_confirmation_msg))
                    .setCancelable(false).setNegativeButton(getString(R.string.Cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.Yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    confirmationDialog();
                                }
                            });
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // The dialog's message view can only be looked up after show() has built the content,
            // so the text size is changed after showing it.
            TextView textView = alertDialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
        } catch (Exception ex) {
            // Any failure while building the font or the dialog is only logged, so the user sees
            // no dialog at all.
            Log.e("displayReminderDialog", ex.getMessage());
        }
    }

    /**
     * The second confirmation, using a custom layout in which the user must type a keyword before
     * the cancel request is sent.
     */
    private void confirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mview = getLayoutInflater().inflate(R.layout.dialog_cancel_reservation_confirmation, null);
        EditText    mKeyword = mview.findViewById(R.id.mKeyword);
        Button      mCancel = mview.findViewById(R.id.mCancel),
                mConfirm = mview.findViewById(R.id.mConfirm);
        builder.setView(mview);
        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Tapping outside does not close the dialog, but setCancelable is left unchanged here, so
        // the back button still can.
        dialog.setCanceledOnTouchOutside(false);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.preventMultiClick(view);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the inflated dialog view's window token to close the soft keyboard opened
                // for the keyword field.
                imm.hideSoftInputFromWindow(mview.getWindowToken(), 0);

                String keyword = mKeyword.getText().toString().trim();
                // The check is exact and case-sensitive after trimming: " CANCEL " passes, while
                // "cancel" or "Cancel" shows the error alert and leaves the dialog open.
                if(keyword.equals("CANCEL")) {
                    reqCancelReservation();
                    // The dialog closes right after the request is started; the outcome is handled
                    // later in processWSData under command 68.
                    dialog.dismiss();
                }else {
                    displayErrorAlertDialog(getString(R.string.cancel_keyword_required));
                }
            }
        });
    }

    /**
     * Builds a pipe-separated parameter of login ID, password, GUID, card number and reservation
     * ID, in that order, and sends it tagged with command 71.
     */
    public void reqGetReservationDetails(){
        ApplicationClass app = (ApplicationClass) getApplicationContext();
        UserProfile profile = app.getUserProfile();

        String param = profile.getEmailMobileSocialId()+ "|" +profile.getPassword()+ "|"
                +profile.getGUID()+ "|" + card.getCardNo() + "|" +reservationID ;

        Bundle bundle = new Bundle();
        bundle.putString("EnData", param);
        bundle.putInt("command", 71);
        // The same number is passed to the constructor and stored in the bundle, so processWSData
        // can tell the two requests apart by the bundle's "command" value.
        new CallWebServices(71, this, true).execute(bundle);
    }

    /**
     * Same credentials as the details request, but the reservation ID comes before the card number
     * here; swapping them would change what the server receives.
     */
    public void reqCancelReservation(){
        ApplicationClass app = (ApplicationClass) getApplicationContext();
        UserProfile profile = app.getUserProfile();

        String param = profile.getEmailMobileSocialId()+ "|" +profile.getPassword()+ "|"
                +profile.getGUID()+ "|" +reservationID + "|" + card.getCardNo() ;

        Bundle bundle = new Bundle();
        bundle.putString("EnData", param);
        bundle.putInt("command", 68);
        new CallWebServices(68, this, true).execute(bundle);
    }

    /**
     * Receives the bundle carrying the request's command and its DataResult, and branches on the
     * command number.
     */
    public void processWSData(Bundle inputData) {
        int command = inputData.getInt("command");
        DataResult dataResult = inputData.getParcelable("dataResult");

        if(command == 71){
            // Only the first entry of the values list is read, split on backticks into positional
            // fields.
            if (dataResult.values != null) {
                ArrayList<String> rows = CommonUtil.tokenize(dataResult.values.get(0), "`");
                if(rows.size() > 0) {
                    // Fields 9, 10 and 11 are read first because they are both passed to the
                    // constructor and used in the completion check below. The constructor reads
                    // fields 0 through 20 by position, so the reply's field order fixes each
                    // argument.
                    String reservationDate = rows.get(9);
                    String reservationTime = rows.get(10);
                    String status = rows.get(11);

                    reservation = new Reservation(
                            rows.get(0),
                            rows.get(1),
                            rows.get(2),
                            rows.get(3),
                            rows.get(4),
                            rows.get(5),
                            rows.get(6),
                            rows.get(7),
                            rows.get(8),
                            status,
                            reservationDate,
                            reservationTime,
                            rows.get(12),
                            rows.get(13),
                            rows.get(14),
                            rows.get(15),
                            rows.get(16),
                            rows.get(17),
                            rows.get(18),
                            rows.get(19),
                            rows.get(20)
                    );

                    // Override the status with "Complete" when applicable
                    if(ReservationActivity.shouldMarkComplete(reservationDate,reservationTime,status)){
                        // The status is overwritten before setupViews runs, so the "Complete"
                        // branch of the switch, with no cancel button, is shown instead of the
                        // server's status.
                        reservation.setStatus("Complete");
                     }
                }
                // Called whenever values is non-null, including when the split yields no rows, in
                // which case reservation stays as it was.
                setupViews();
            }
        }else if(command == 68){
            // Any reply tagged 68 goes straight to the success dialog; the DataResult is not read
            // for this command.
            displaySuccessCancelReservation();
        }
    }

    /**
     * Reports a successful cancellation. The dialog cannot be dismissed except through OK, which
     * finishes this activity.
     */
    private void displaySuccessCancelReservation() {
        try {
            Typeface typeface = ResourcesCompat.getFont(this, R.font.baloo2_bold);
            SpannableString ss1 = new SpannableString(getString(R.string.success_cancel_reservation_title));
            ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ss1.setSpan(new CustomTypefaceSpan("", typeface), 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            alertDialogBuilder.setTitle(ss1)
                    .setMessage(getString(R.string.success_cancel_reservation_msg))
                    .setCancelable(false)
                    .setPositiveButton(R.string.Ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Ending the activity leaves the details screen, so a
                                    // reservation that was just cancelled is not left shown.
                                    finish();
                                }
                            });
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            TextView textView = alertDialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
        } catch (Exception ex) {
            // As with the reminder dialog, a failure here is only logged, and the activity stays
            // open with no success message.
            Log.e("displayAlertDialog", ex.getMessage());
        }
    }
}
