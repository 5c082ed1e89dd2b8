/*
 * Shows the cards that will move to a new contact, then runs an OTP check before the new email and
 * mobile number are saved. setupViews wires the screen: the card list from
 * MainActivity.updateCardList, a support-email link, a resend link and a confirm button that is
 * enabled only once six OTP digits are entered. Resend sends command 36 and confirm sends command
 * 37 through CallWebServices, and processWSData applies each reply. Much of the state is static
 * (activity, the OTP views, mobileNo, email, name, resendTimer), so the static methods can run
 * without an instance, but they need onCreate and setupViews to have run first.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.mukesh.OnOtpCompletionListener;
import com.mukesh.OtpView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class UpdateCardFragment extends Fragment {
    private CardUpdateAdapter cardUpdateAdapter;
    private Button btnConfirm, btnBack;
    private OtpView otp_view;
    private String otpCode = "";
    /**
     * Written by setMobileEmail and by a successful command-36 reply; read by both requests and by
     * the support email body.
     */
    private static String mobileNo = "";
    private static String email = "";
    private LinearLayout mParentLayout, mCardLayout;
    private TextView mTitle, mSyncCard, mContactEmail, mNoCardView;
    /**
     * Static so the static methods can update them; they are assigned in setupViews, so they stay
     * null until the view is built.
     */
    private static TextView mMobileOTP, mResendOTP;
    private RecyclerView mCardList;
    private static String name = "";
    private String dob = "";
    /**
     * Holds only the latest countdown: startResendTimer replaces it, while the back button and
     * processError63 cancel it.
     */
    private static CountDownTimer resendTimer;
    private OnFragmentInteractionListener mListener;
    /**
     * Set in onCreate and used by every static method for strings, resources and the application
     * object.
     */
    private static Activity activity;

    public UpdateCardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Pan mode shifts the window so the focused OTP field stays visible, rather than resizing
        // the layout.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_card, container, false);
        setupViews(view);
        return view;
    }

    //Set up the Screen Views
    @SuppressLint("ClickableViewAccessibility")
    private void setupViews(View view) {
        mParentLayout = (LinearLayout) view.findViewById(R.id.mParentLayout);
        mTitle = (TextView) view.findViewById(R.id.mTitle);
        mCardLayout = (LinearLayout) view.findViewById(R.id.mCardLayout);
        mSyncCard = (TextView) view.findViewById(R.id.mSyncCard);
        mContactEmail = (TextView) view.findViewById(R.id.mContactEmail);
        mNoCardView = (TextView) view.findViewById(R.id.mNoCardView);
        mCardList = (RecyclerView) view.findViewById(R.id.mCardList);
        otp_view = (OtpView) view.findViewById(R.id.otp_view);
        mMobileOTP = (TextView) view.findViewById(R.id.mMobileOTP);
        mResendOTP = (TextView) view.findViewById(R.id.mResendOTP);
        btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
        btnBack = (Button) view.findViewById(R.id.btnBack);

        //Used to hide keyboard
        mParentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing focused, a throwaway View still supplies a Context for looking up
                // the InputMethodManager; the hide call itself uses the tapped parent layout's
                // window token.
                View view1 = activity.getCurrentFocus();
                if (view1 == null)
                    view1 = new View(activity);
                InputMethodManager imm = (InputMethodManager) view1.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        //Checking whether card is present or not
        if (MainActivity.updateCardList.size() == 0) {
            mTitle.setText(activity.getString(R.string.enter_otp));
            mCardLayout.setVisibility(View.GONE);
        } else {
            mSyncCard.setText(activity.getString(R.string.update_card_msg, String.valueOf(MainActivity.updateCardList.size())));
        }

        //Setup the Support email and send email to the support team
        mContactEmail.setText(activity.getString(R.string.contact_support));
        // Linkify marks the support address as a link; the click listener below builds the actual
        // email intent.
        Linkify.addLinks(mContactEmail, Linkify.EMAIL_ADDRESSES);
        mContactEmail.setLinksClickable(true);
        mContactEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder builder = new StringBuilder();
                UserProfile uProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
                name = ((ApplicationClass) activity.getApplicationContext()).getName();
                // The ACTION_SENDTO selector with a bare mailto: URI limits the chooser to email
                // apps, while the ACTION_SEND intent carries the recipient, subject and body.
                Intent emailSelectorIntent = new Intent(Intent.ACTION_SENDTO);
                emailSelectorIntent.setData(Uri.parse("mailto:"));
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.contact_support)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.card_update_email_subject));
                // The body takes name, email and mobileNo from the static fields plus the current
                // login id, so it reflects whatever setMobileEmail or a command-36 reply last
                // stored.
                builder.append(activity.getString(R.string.update_card_email_content, name, email, mobileNo, uProfile.getEmailMobileSocialId()));
                emailIntent.putExtra(Intent.EXTRA_TEXT, String.valueOf(builder));
                emailIntent.setSelector(emailSelectorIntent);
                activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });
        manageAdapter();

        //Request the send OTP method
        mResendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.preventMultiClick(v);
                reqSendUpdateOTP();
            }
        });
        // Confirm starts dimmed and disabled; only the completion listener below enables it.
        btnConfirm.setAlpha(0.5f);
        btnConfirm.setEnabled(false);
        //Enables the confirm button once the OTP is complete
        otp_view.setOtpCompletionListener(new OnOtpCompletionListener() {
            @Override
            public void onOtpCompleted(String otp) {
                // The code captured here is the one sent when confirm is pressed, not a fresh read
                // of the field.
                otpCode = otp;
                btnConfirm.setEnabled(true);
                btnConfirm.setAlpha(1);
            }
        });

        //Disables the confirm button while the OTP is incomplete
        otp_view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                int digit = otp_view.getText().toString().length();
                // Any length under six disables confirm again, so deleting one digit after
                // completion blocks the request until the OTP is complete once more.
                if (digit < 6) {
                    btnConfirm.setEnabled(false);
                    btnConfirm.setAlpha(0.5f);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        //Used to perform some actions after click on the confirm button
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.preventMultiClick(v);
                reqUpdateOTPConfirmation(otpCode);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the profile dialog pager to page 0 and stops the countdown so it no
                // longer updates the resend label.
                MainActivity.UpdateProfileDialog.setCurrentItem(0);
                if (resendTimer != null)
                    resendTimer.cancel();
            }
        });
    }

    //Stores the new mobile number and email and shows where the OTP was sent
    public static void setMobileEmail(String mobile, String email) {
        // Uses mMobileOTP, so this must be called after setupViews has built the view.
        mobileNo = mobile;
        UpdateCardFragment.email = email;
        mMobileOTP.setText(activity.getString(R.string.enter_otp_to, mobile));
    }

    //Shows the card list or the empty view and sets up the adapter
    private void manageAdapter() {
        if (MainActivity.updateCardList.size() == 0) {
            mCardList.setVisibility(View.GONE);
            mNoCardView.setVisibility(View.VISIBLE);
        } else {
            mCardList.setVisibility(View.VISIBLE);
            mNoCardView.setVisibility(View.GONE);
        }
        // The adapter keeps the same list reference as MainActivity.updateCardList, so its item
        // count follows that list.
        cardUpdateAdapter = new CardUpdateAdapter(MainActivity.updateCardList, activity);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        mCardList.setLayoutManager(mLayoutManager);
        mCardList.setAdapter(cardUpdateAdapter);
    }

    //Used to start the Resend timer
    public static void startResendTimer(final int timeDelay) {
        // timeDelay is in seconds and the timer ticks once a second; e.g. 60 gives 60000 ms, and a
        // tick at 59500 ms shows 59 because toSeconds truncates. The resend link stays disabled
        // and un-underlined until onFinish restores the underlined, primary-colored link and
        // enables it.
        resendTimer = new CountDownTimer(timeDelay * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                mResendOTP.setText(activity.getString(R.string.Resend_otp_time_left, String.valueOf(seconds)));
                //strip the underline from Resend OTP
                mResendOTP.setPaintFlags(mResendOTP.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                mResendOTP.setEnabled(false);
            }

            public void onFinish() {
                SpannableString spanString = new SpannableString(activity.getString(R.string.resend_otp));
                int end = spanString.length();
                spanString.setSpan(new UnderlineSpan(), 0, end, 0);
                spanString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.colorPrimary)), 0, end, 0);

                mResendOTP.setText(spanString);
                mResendOTP.setPaintFlags(mResendOTP.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mResendOTP.setEnabled(true);
            }
        }.start();
    }

    //Used to process the Error 63
    public static void processError63() {
        // Stops any countdown and leaves resend disabled and grey with no underline; in this code,
        // only a later countdown reaching onFinish enables it again.
        if (resendTimer != null)
            resendTimer.cancel();
        // Guards the case where the view has not been created yet, so mResendOTP is still null.
        if (mResendOTP != null) {
            mResendOTP.setEnabled(false);
            SpannableString spanString = new SpannableString(activity.getString(R.string.resend_otp));
            int end = spanString.length();
            spanString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.cs_grey)), 0, end, 0);
            //strip the underline from Resend OTP
            mResendOTP.setPaintFlags(mResendOTP.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            mResendOTP.setText(spanString);
        }
    }

    //Used to process the data come form the web service
    public static void processWSData(Bundle bundle) {
        // The bundle carries the request command and its DataResult under these keys.
        int reqId = bundle.getInt("command");
        DataResult dResult = bundle.getParcelable("dataResult");

        switch (reqId) {
            // Send update OTP
            case 36:
                // Result 0: the first value is backtick-separated, with field 1 as the mobile
                // number and field 2 as the resend delay in seconds. For example, "a`0123`60"
                // stores "0123", shows it in the prompt and starts a 60-second countdown.
                if (dResult.resultCode == 0) {
                    ArrayList<String> dataSet = CommonUtil.tokenize(dResult.values.get(0), "`");
                    mobileNo = dataSet.get(1);
                    setMobileEmail(mobileNo, email);
                    startResendTimer(Integer.parseInt(dataSet.get(2)));
                } else if (dResult.resultCode == 62) {
                    ArrayList<String> dataSet = CommonUtil.tokenize(dResult.values.get(0), "`");
                    startResendTimer(Integer.parseInt(dataSet.get(0)));
                }
                break;
            // Confirm update OTP
            case 37:
                // The confirm reply is handled without checking resultCode; field 0 chooses the
                // dialog and field 1 becomes the stored login id.
                ArrayList<String> dataSet = CommonUtil.tokenize(dResult.values.get(0), "`");
                UserProfile uProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
                // "true" shows the verify-new-email dialog and "false" shows the success dialog;
                // any other value shows no dialog, but the profile below is still updated.
                if (dataSet.get(0).equals("true")) {
                    ((BaseActivity) activity).displayTitleAlertDialog(activity.getString(R.string.verify_new_email), activity.getString(R.string.verify_email));
                } else if (dataSet.get(0).equals("false")) {
                    ((BaseActivity) activity).displayTitleAlertDialog(activity.getString(R.string.Member_details_updated), activity.getString(R.string.Success));
                }
                // name was last set by reqUpdateOTPConfirmation (or by the support-email click),
                // so the saved profile name comes from the application object.
                uProfile.setProfileName(name);
                uProfile.setEmailMobileSocialId(dataSet.get(1));
                ((ApplicationClass) activity.getApplicationContext()).setUserProfile(uProfile);
                ((ApplicationClass) activity.getApplicationContext()).setIsNew("true");
                // Moves the profile dialog pager to page 2 after the profile is stored and flagged
                // as new.
                MainActivity.UpdateProfileDialog.setCurrentItem(2);
                break;
        }
    }

    //Used to request send the update OTP
    @SuppressLint("StringFormatInvalid")
    private void reqSendUpdateOTP() {
        UserProfile uProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        // Clears the shared UpdateProfileFragment.updateProfile flag before the resend request is
        // built.
        UpdateProfileFragment.updateProfile = false;
        StringBuilder builder = new StringBuilder();
        // Payload is id|password||email|mobile|GUID; the two separators in a row leave an empty
        // field between password and email.
        builder.append(uProfile.getEmailMobileSocialId());
        builder.append("|");
        builder.append(uProfile.getPassword());
        builder.append("|");
        builder.append("|");
        builder.append(email);
        builder.append("|");
        builder.append(mobileNo);
        builder.append("|");
        builder.append(uProfile.getGUID());
        String enData = String.valueOf(builder);
        Bundle data = new Bundle();
        data.putString("EnData", enData);
        data.putInt("command", 36);
        CallWebServices clientServices = new CallWebServices(36, activity, true);
        clientServices.execute(data);
    }

    //Used to confirm the OTP details
    private void reqUpdateOTPConfirmation(String OTPcode) {
        // Uses the same prefix as the resend payload, then name, birth date, the OTP and the GUID;
        // name and dob are re-read from the application object on each confirm.
        UserProfile uProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        name = ((ApplicationClass) activity.getApplicationContext()).getName();
        dob = ((ApplicationClass) activity.getApplicationContext()).getBirthDate();
        StringBuilder builder = new StringBuilder();
        builder.append(uProfile.getEmailMobileSocialId());
        builder.append("|");
        builder.append(uProfile.getPassword());
        builder.append("|");
        builder.append("|");
        builder.append(email);
        builder.append("|");
        builder.append(mobileNo);
        builder.append("|");
        builder.append(name);
        builder.append("|");
        builder.append(dob);
        builder.append("|");
        builder.append(OTPcode);
        builder.append("|");
        builder.append(uProfile.getGUID());
        String enData = String.valueOf(builder);
        Bundle data = new Bundle();
        data.putString("EnData", enData);
        data.putInt("command", 37);
        CallWebServices clientServices = new CallWebServices(37, activity, true);
        clientServices.execute(data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener or attaching throws; onDetach clears the reference.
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

    @SuppressWarnings("CanBeFinal")
    public class CardUpdateAdapter extends RecyclerView.Adapter<CardUpdateAdapter.ViewHolder> {
        private ArrayList<Card> cardList;
        private Activity activity;

        public CardUpdateAdapter(ArrayList<Card> myDataset, Activity activity) {
            cardList = myDataset;
            this.activity = activity;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.update_card_item, parent, false);
            return new ViewHolder(view);
        }

		@Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            String url = cardList.get(position).getImageUrl();

            // Glide shows dummy_card while loading and card_error if the load fails, with no fade
            // animation, and lets its automatic disk-cache strategy decide caching.
            Glide.with(activity).load(url).apply(new RequestOptions()
                    .placeholder(R.drawable.dummy_card)
                    .dontAnimate().error(R.drawable.card_error).fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).into(holder.image);

            holder.mCardName.setText(cardList.get(position).getCardName());
            holder.mCardNo.setText(cardList.get(position).getCardNo());
        }

        @Override
        public int getItemCount() {
            // Reads the shared list's size directly, so changes made to that list elsewhere appear
            // only after the adapter is notified.
            return cardList.size();
        }

        /**
         * Looks up the three row views once per holder so binding does not repeat findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView image;
            private TextView mCardName, mCardNo;

            public ViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.image);
                mCardName = (TextView) itemView.findViewById(R.id.mCardName);
                mCardNo = (TextView) itemView.findViewById(R.id.mCardNo);
            }
        }
    }
}
