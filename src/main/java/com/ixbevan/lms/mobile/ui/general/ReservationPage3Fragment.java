/*
 * Collects the four party-size counts (adult, senior, kid, student) for one step of a reservation
 * form and checks them against an occasion's group limit before handing them to the hosting
 * activity. All state lives in static fields so the static methods can reach it: onCreate stores
 * the activity, onCreateView inflates the layout and setupViews binds the inputs and their
 * listeners, and onDestroy clears the references. setOccasionMaxPax, resetView and
 * checkReservationThirdInput all need setupViews to have run first. The check also needs
 * occasionMaxPax to be set. The activity must be a ReservationAddActivity and a BaseActivity,
 * because the code casts it to both.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Occasion;
import com.ixbevan.lms.mobile.model.TimeSlot;

import java.util.ArrayList;

public class ReservationPage3Fragment extends Fragment {
    /**
     * These static references are shared by every static method and are valid only between
     * onCreateView and onDestroy; calling a public static method outside that window reaches null
     * fields.
     */
    private static Activity activity;
    private static View view;
    private static TextView mDescription;
    private static LinearLayout mParentLayout;
    private static LinearLayout mPaxLayout;
    private static EditText mAdultPaxEditText, mSeniorPaxEditText, mKidPaxEditText, mStudentPaxEditText;
    private static EditText mDate;
    private static Spinner mTimeSlot, mOccasion;
    private static TextView mTimeSlotError, mOccasionError;
    private static EditText mRemarkEditText;
    private static String adultPax, seniorPax, kidPax, studentPax, date, timeslotID, remarks, occassionID;
    private static String timeSlotValue, occasionName;
    private static TextView maxPaxTV;

    public static ArrayList<TimeSlot> timeSlotList = new ArrayList<>();
    private static ArrayList<Occasion> occasionArrayList = new ArrayList<>();
    private static Card card;
    public static String selectedMID;
    /**
     * The group-size limit, kept as text. checkReservationThirdInput parses it and treats "" as 0,
     * so it must be numeric or empty and must not be null when the check runs.
     */
    public static String occasionMaxPax;

    /**
     * Stores the limit and shows it through the group_size format string; maxPaxTV and activity
     * must already be bound, so this only works after onCreateView.
     */
    public static void setOccasionMaxPax(String maxPax) {
        occasionMaxPax = maxPax;
        maxPaxTV.setText(activity.getString(R.string.group_size, maxPax));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is captured here, before onCreateView, because the listeners and static
        // checks use it for strings, the keyboard and dialogs.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to container; the fragment framework adds
        // the returned view itself.
        view = inflater.inflate(R.layout.fragment_reservation_page3, container, false);
        setupViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Static references are released only when the stored activity is this fragment's own and
        // it is finishing or being recreated. Otherwise the static fields would keep the old
        // activity and its views reachable after it is gone.
        if (activity != null && activity == getActivity()
                && (activity.isFinishing() || activity.isChangingConfigurations())) {
            activity = null;
            view = null;
            mDescription = maxPaxTV = mTimeSlotError = mOccasionError = null;
            mParentLayout = mPaxLayout = null;
            mAdultPaxEditText = mSeniorPaxEditText = mKidPaxEditText = mStudentPaxEditText = null;
            mDate = mRemarkEditText = null;
            mTimeSlot = mOccasion = null;
        }
    }

    /**
     * Each pax field clears every error on click or edit and drops leading zeros after each edit.
     * The keyboard's Next action moves focus to the following field.
     */
    private static void setupViews(View view) {
        mDescription = view.findViewById(R.id.mDescription);
        mParentLayout = view.findViewById(R.id.mParentLayout);
        mPaxLayout = view.findViewById(R.id.mPaxLayout);
        mAdultPaxEditText = view.findViewById(R.id.mAdultPaxEditText);
        mSeniorPaxEditText = view.findViewById(R.id.mSeniorPaxEditText);
        mKidPaxEditText = view.findViewById(R.id.mKidPaxEditText);
        mStudentPaxEditText = view.findViewById(R.id.mStudentPaxEditText);
        maxPaxTV = view.findViewById(R.id.maxPaxTV);

        // Tapping the background hides the keyboard; this needs the activity to be a BaseActivity.
        mParentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity)activity).closeKeyboard(activity);
            }
        });

        // The hint "0" shows that a blank field counts as zero in checkReservationThirdInput.
        mAdultPaxEditText.setHint("0");
        mSeniorPaxEditText.setHint("0");
        mKidPaxEditText.setHint("0");
        mStudentPaxEditText.setHint("0");

        mAdultPaxEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An edit in any one field clears the errors on all four, because the all-zero
                // error is set on all four at once.
                cleanErrorMsg();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                // The watcher detaches itself while the text is rewritten; otherwise the setText
                // inside editTextListenerForFirstZero would fire afterTextChanged again and
                // re-enter this method.
                mAdultPaxEditText.removeTextChangedListener(this);
                editTextListenerForFirstZero(mAdultPaxEditText,s);
                mAdultPaxEditText.addTextChangedListener(this);
            }
        });

        mSeniorPaxEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                cleanErrorMsg();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                mSeniorPaxEditText.removeTextChangedListener(this);
                editTextListenerForFirstZero(mSeniorPaxEditText,s);
                mSeniorPaxEditText.addTextChangedListener(this);
            }
        });

        mKidPaxEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                cleanErrorMsg();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                mKidPaxEditText.removeTextChangedListener(this);
                editTextListenerForFirstZero(mKidPaxEditText,s);
                mKidPaxEditText.addTextChangedListener(this);
            }

        });

        mStudentPaxEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                cleanErrorMsg();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                mStudentPaxEditText.removeTextChangedListener(this);
                editTextListenerForFirstZero(mStudentPaxEditText,s);
                mStudentPaxEditText.addTextChangedListener(this);
            }
        });


        mAdultPaxEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanErrorMsg();
            }
        });
        mSeniorPaxEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanErrorMsg();
            }
        });
        mKidPaxEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanErrorMsg();
            }
        });
        mStudentPaxEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanErrorMsg();
            }
        });

        // Next moves focus in a chain: adult to senior, senior to kid, kid to student. Returning
        // false also lets the editor run its default handling.
        mAdultPaxEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mAdultPaxEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mAdultPaxEditText.clearFocus();
                    mSeniorPaxEditText.requestFocus();
                }
                return false;
            }
        });
        mSeniorPaxEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mSeniorPaxEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mSeniorPaxEditText.clearFocus();
                    mKidPaxEditText.requestFocus();
                }
                return false;
            }
        });
        mKidPaxEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mKidPaxEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mKidPaxEditText.clearFocus();
                    mStudentPaxEditText.requestFocus();
                }
                return false;
            }
        });
        mStudentPaxEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mStudentPaxEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mStudentPaxEditText.clearFocus();
                }
                return false;
            }
        });
        // The student field is last, so its Done action clears focus and hides the keyboard
        // instead of moving on.
        mStudentPaxEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mStudentPaxEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mStudentPaxEditText.clearFocus();
                    ((BaseActivity)activity).closeKeyboard(activity);
                }
                return false;
            }
        });
    }

    // Strips leading zeros from the entered pax count, keeping a single "0".
    private static void editTextListenerForFirstZero(EditText editText, String s) {
        // For example, "05" becomes "5" and "000" becomes "0". The caret is moved to the end
        // because setText resets it.
        if (s.length() > 1 && s.startsWith("0")) {
            String newStr = s.replaceFirst("^0+(?!$)", "");
            editText.setText(newStr);
            editText.setSelection(newStr.length());
        }
        // s is the text as it was before the first branch rewrote it. For "00" the first branch
        // has already produced "0", so this step writes the same value again.
        if (s.equals("00")) {
            editText.setText("0");
            editText.setSelection(1);
        }
    }

    /**
     * Empties all four fields and clears their errors. setText fires the watchers, but "" is
     * shorter than 2 characters, so the leading-zero logic leaves it unchanged.
     */
    public static void resetView(){
        mAdultPaxEditText.setText("");
        mSeniorPaxEditText.setText("");
        mKidPaxEditText.setText("");
        mStudentPaxEditText.setText("");

        mAdultPaxEditText.setError(null);
        mSeniorPaxEditText.setError(null);
        mKidPaxEditText.setError(null);
        mStudentPaxEditText.setError(null);
    }

    private static void cleanErrorMsg() {
        mAdultPaxEditText.setError(null);
        mSeniorPaxEditText.setError(null);
        mKidPaxEditText.setError(null);
        mStudentPaxEditText.setError(null);
    }

    /**
     * Accepts the input only if at least one field holds something other than "" or "0". Blank
     * fields then become "0", and the four counts are summed and compared with the occasion limit.
     * If the limit is exceeded, a dialog is shown and the page stays. Otherwise the counts are
     * passed to the activity as strings and page 3 is selected. For example, adult 2 and kid 3
     * with the others blank against a limit of 4 gives a total of 5 > 4, so the dialog is shown.
     */
    public static void checkReservationThirdInput() {
        adultPax = mAdultPaxEditText.getText().toString();
        seniorPax = mSeniorPaxEditText.getText().toString();
        kidPax = mKidPaxEditText.getText().toString();
        studentPax = mStudentPaxEditText.getText().toString();

        mAdultPaxEditText.clearFocus();
        mSeniorPaxEditText.clearFocus();
        mKidPaxEditText.clearFocus();
        mStudentPaxEditText.clearFocus();

        // The watchers already strip leading zeros, so "0" is the only zero form this test has to
        // catch.
        if ((!adultPax.equals("") && !adultPax.equals("0")) ||
            (!seniorPax.equals("") && !seniorPax.equals("0")) ||
            (!kidPax.equals("") && !kidPax.equals("0")) ||
            (!studentPax.equals("") && !studentPax.equals("0"))) {

            if (adultPax.equals("")) {
                adultPax = "0";
            }
            if (seniorPax.equals("")) {
                seniorPax = "0";
            }
            if (kidPax.equals("")) {
                kidPax = "0";
            }
            if (studentPax.equals("")) {
                studentPax = "0";
            }
            // An empty limit becomes 0, so any party with a positive count is then rejected by the
            // limit check.
            if(occasionMaxPax.equals("")) {
                occasionMaxPax = "0";
            }
            // Integer.parseInt throws NumberFormatException if a field or the limit holds text
            // that is not a number.
            int total_pax = Integer.parseInt(seniorPax) + Integer.parseInt(adultPax) + Integer.parseInt(kidPax) + Integer.parseInt(studentPax);
            int maxPax = Integer.parseInt(occasionMaxPax);
            if(total_pax > maxPax) {
                ((BaseActivity)activity).displayTitleAlertDialog(activity.getString(R.string.total_pax_exceed_limit,String.valueOf(maxPax)), activity.getString(R.string.exceed_limit));
                return;
            }
            ((ReservationAddActivity) activity).setThirdReservationInput(adultPax, seniorPax, kidPax, studentPax);
            ((ReservationAddActivity) activity).setReservationPage(3);
        } else {

            // When every count is zero or blank, no single field is at fault, so the same error is
            // shown on all four.
            CommonUtil.setErrorWithCustomStyle(mAdultPaxEditText, activity.getString(R.string.error_no_zero_pax2));
            CommonUtil.setErrorWithCustomStyle(mSeniorPaxEditText, activity.getString(R.string.error_no_zero_pax2));
            CommonUtil.setErrorWithCustomStyle(mKidPaxEditText, activity.getString(R.string.error_no_zero_pax2));
            CommonUtil.setErrorWithCustomStyle(mStudentPaxEditText, activity.getString(R.string.error_no_zero_pax2));
            Log.i("Invalid error", "check reservation input error");
        }
    }
}
