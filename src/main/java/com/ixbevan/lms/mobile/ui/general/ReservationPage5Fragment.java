/*
 * Shows the last page of a reservation flow as a read-only summary and submits it. All state is
 * held in static fields, so the host, the views and the reservation are shared by every instance.
 * onCreate stores the activity, onCreateView binds the text views, and updateView fills them and
 * keeps the reservation. reqReservationAdd builds a pipe-delimited payload from that stored
 * reservation and the card given to setCard, then starts a web-service call. The reply comes back
 * through processWSData, which shows a success dialog.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Reservation;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;

public class ReservationPage5Fragment extends Fragment {

    /**
     * Host activity captured in onCreate. The static methods use it for context, the user profile
     * and dialogs, so onCreate must have run before any of them.
     */
    private static Activity activity;
    private static View view;
    private static Reservation finalReservation;
    private static Card card;

    private static TextView mOutletText;
    private static TextView mReservationDateText;
    private static TextView mReservationTimeText;
    private static TextView mOccasionText;
    private static TextView mAdultPaxText;
    private static TextView mSeniorPaxText;
    private static TextView mKidPaxText;
    private static TextView mStudentPaxText;
    private static TextView mRemarkText;
    private static TextView mNameText;
    private static TextView mEmailText;
    private static TextView mMobileNoText;

    public ReservationPage5Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_reservation_page5, container, false);

        setupViews(view);

        return view;
    }

    /**
     * Binds the static text fields to the freshly inflated layout. Each call replaces the earlier
     * bindings, so updateView writes into the views of the latest inflated page.
     */
    private static void setupViews(View view) {
        mOutletText = view.findViewById(R.id.mOutletText);
        mReservationDateText = view.findViewById(R.id.mReservationDateText);
        mReservationTimeText = view.findViewById(R.id.mReservationTimeText);
        mOccasionText = view.findViewById(R.id.mOccasionText);
        mAdultPaxText = view.findViewById(R.id.mAdultPaxText);
        mSeniorPaxText = view.findViewById(R.id.mSeniorPaxText);
        mKidPaxText = view.findViewById(R.id.mKidPaxText);
        mStudentPaxText = view.findViewById(R.id.mStudentPaxText);
        mRemarkText = view.findViewById(R.id.mRemarkText);
        mNameText = view.findViewById(R.id.mNameText);
        mEmailText = view.findViewById(R.id.mEmailText);
        mMobileNoText = view.findViewById(R.id.mMobileNoText);
    }

    /**
     * Needs setupViews to have run first, because the text fields start out null. It also stores
     * the reservation that reqReservationAdd reads later.
     */
    public static void updateView(Reservation reservation) {
        finalReservation = reservation;
        mOutletText.setText(reservation.getOutletName());
        mReservationDateText.setText(reservation.getReserveDate());
        mReservationTimeText.setText(reservation.getTimeSlotValue());
        mOccasionText.setText(reservation.getOccasionName());
        // An empty pax count is shown as "0", so "" displays 0 while "2" displays 2. The getter
        // must not return null, since equals is called on its result.
        if (reservation.getAdultPax().equals("")) {
            mAdultPaxText.setText("0");
        } else {
            mAdultPaxText.setText(reservation.getAdultPax());
        }
        if (reservation.getSeniorPax().equals("")) {
            mSeniorPaxText.setText("0");
        } else {
            mSeniorPaxText.setText(reservation.getSeniorPax());
        }
        if (reservation.getKidPax().equals("")) {
            mKidPaxText.setText("0");
        } else {
            mKidPaxText.setText(reservation.getKidPax());
        }
        if (reservation.getStudentPax().equals("")) {
            mStudentPaxText.setText("0");
        } else {
            mStudentPaxText.setText(reservation.getStudentPax());
        }

        mRemarkText.setText(reservation.getRemarks());
        mNameText.setText(reservation.getBookingName());
        mEmailText.setText(reservation.getEmail());
        mMobileNoText.setText(reservation.getMobileNo());
    }

    public static void setCard(Card newCard) {
        card = newCard;
    }

    /**
     * The outlet ID comes from the argument, while every other reservation field comes from the
     * reservation kept by updateView and the card number comes from setCard, so both must be
     * called first. Sixteen values are joined with "|" in a fixed order, so a value that itself
     * contains "|" adds an extra field to the string.
     */
    public static void reqReservationAdd(Reservation reservation) {
        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        String xmlData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|"
                + userProfile.getGUID()+ "|"
                + reservation.getOutletMID() + "|" + finalReservation.getBookingName() + "|" + finalReservation.getEmail() + "|"
                + finalReservation.getMobileNo() + "|" + finalReservation.getKidPax() + "|" + finalReservation.getStudentPax() + "|"
                + finalReservation.getAdultPax()+ "|" + finalReservation.getSeniorPax()
                + "|" + finalReservation.getReserveDate() + "|" + finalReservation.getTimeSlotID() + "|"
                + finalReservation.getOccasionID() + "|" + finalReservation.getRemarks() + "|" + card.getCardNo();
        Bundle data = new Bundle();
        data.putString("EnData", xmlData);
        // The same command value is passed to CallWebServices and matched in processWSData, which
        // is how the reply reaches the success dialog.
        data.putInt("command", 67);

        CallWebServices cws = new CallWebServices(67, activity, true);
        cws.execute(data);
    }

    /**
     * The title is bold and drawn in the baloo2_bold font, with both spans covering the whole
     * string.
     */
    private static void showSuccessAddReserve() {
        Typeface customFont = ResourcesCompat.getFont(activity, R.font.baloo2_bold);
        SpannableString ss1=  new SpannableString(activity.getString(R.string.Success));
        ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss1.setSpan(new CustomTypefaceSpan("", customFont), 0, ss1.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // The dialog is not cancelable, so it closes only through OK, which also finishes the host
        // activity and leaves the reservation flow.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
        builder.setTitle(ss1);
        builder.setCancelable(false);
        builder.setMessage(activity.getString(R.string.success_request_reservation));
        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });

        AlertDialog dialog = builder.create();
        // Showing is skipped while the host is finishing. The cast requires the host activity to
        // be a BaseActivity.
        if (!((BaseActivity) activity).isFinishing())
        {
            //show dialog
            dialog.show();
        }
        // The message view is looked up after show. The null check skips the resize when no view
        // is found, for instance when show was skipped.
        TextView textView = dialog.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }
    }

    /**
     * Entry point for web-service replies. Only command 67 is handled, and any other command is
     * ignored.
     */
    public static void processWSData(Bundle data) {
        int command = data.getInt("command");
        DataResult resultData = data.getParcelable("dataResult");
        switch (command) {
            case 67:
                showSuccessAddReserve();
                break;
        }
    }
}
