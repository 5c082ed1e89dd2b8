/*
 * Runs the second page of a reservation form. It collects an occasion, a time slot, optional pax
 * counts and remarks, then passes the occasion, time slot and remarks to the hosting
 * ReservationAddActivity. All widgets, lists and inputs are static, so the class methods work
 * without an instance, and every instance shares one set of them, filled by onCreate and
 * onCreateView. The calls go in this order: setCard and selectedMID first, then setTimeslot once
 * timeSlotList holds entries, which rebinds the time slot spinner and sends web service command 72
 * for occasions. processWSData turns that reply into the occasion list, and
 * checkReservationSecondInput checks both spinners before moving the activity to page 2.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;

import java.util.ArrayList;

/**
 * Holds no per-instance state; each static field belongs to whichever instance last ran onCreate
 * or onCreateView.
 */
public class ReservationPage2Fragment extends Fragment {

    /**
     * Static references to the inflated layout and host activity; every static method below uses
     * them, so none may run before onCreate and onCreateView.
     */
    private static View view;
    private static Activity activity;
    private static LinearLayout mParentLayout;

    private static TextView mDescription, mTimeSlotError, mOccasionError;
    private static Spinner mTimeSlot, mOccasion;
    private static EditText mAdultPaxEditText, mSeniorPaxEditText, mKidPaxEditText, mStudentPaxEditText, mRemarkEditText;
    private static LinearLayout mPaxLayout, mRemarkLayout;

    /**
     * Copy of the last submitted input, written by checkReservationSecondInput; remarks is also
     * set from the chosen occasion when the occasion spinner changes, and the submitted remark
     * text replaces it.
     */
    private static String date, remarks, adultPax, seniorPax, kidPax, studentPax, occasionName, occassionID, timeslotID, timeSlotValue;

    /**
     * Backing list of the time slot spinner; setTimeslot and resetView rebind the spinner to it.
     * An entry whose ID is "-1" counts as no choice in checkReservationSecondInput.
     */
    public static ArrayList<TimeSlot> timeSlotList = new ArrayList<>();
    /**
     * Occasion choices, rebuilt by processWSData with a "-1" placeholder at index 0, so list index
     * and spinner position line up.
     */
    private static ArrayList<Occasion> occasionArrayList = new ArrayList<>();

    /**
     * Sent in the command 72 request by reqReservationOccasionGet, so it must be set before
     * setTimeslot is called.
     */
    public static String selectedMID;
    /**
     * Set through setCard; its card number goes into the command 72 request, so it must be set
     * before setTimeslot.
     */
    private static Card card;

    private static EditText mDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored statically so the static helpers and listeners can reach the host activity from
        // here on.
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_reservation_page2, container, false);
        // Needs the activity saved in onCreate, because the spinner adapters are built with it.
        setupViews(view);
        return view;
    }

    /**
     * Looks up every widget into the static fields and attaches adapters and listeners; it must
     * run before resetView, setTimeslot, checkReservationSecondInput or processWSData, which all
     * use these fields.
     */
    private static void setupViews(View view){
        mDescription = view.findViewById(R.id.mDescription);
        mTimeSlot = view.findViewById(R.id.mTimeSlot);
        mOccasion = view.findViewById(R.id.mOccasion);
        mParentLayout = view.findViewById(R.id.mParentLayout);
        mPaxLayout = view.findViewById(R.id.mPaxLayout);
        mAdultPaxEditText = view.findViewById(R.id.mAdultPaxEditText);
        mSeniorPaxEditText = view.findViewById(R.id.mSeniorPaxEditText);
        mKidPaxEditText = view.findViewById(R.id.mKidPaxEditText);
        mStudentPaxEditText = view.findViewById(R.id.mStudentPaxEditText);
        mRemarkEditText = view.findViewById(R.id.mRemarkEditText);
        mTimeSlotError = view.findViewById(R.id.mTimeSlotError);
        mOccasionError = view.findViewById(R.id.mOccasionError);
        mRemarkLayout = view.findViewById(R.id.mRemarkLayout);

        //hide person fields
        mPaxLayout.setVisibility(View.GONE);

        // Tapping the background hides the soft keyboard; the host activity must be a BaseActivity
        // or the cast throws ClassCastException.
        mParentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity)activity).closeKeyboard(activity);
            }
        });

        //Time Slot Spinner
        ArrayAdapter arrayAdapter = new ArrayAdapter(activity, R.layout.custom_spinner_item, timeSlotList);
        arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // The adapter wraps timeSlotList itself, so the spinner shows whatever that list holds
        // when it is bound.
        mTimeSlot.setAdapter(arrayAdapter);

        // A hint of "0" shows the value used when a pax field is left blank, matching the
        // defaulting in checkReservationSecondInput.
        mAdultPaxEditText.setHint("0");
        mSeniorPaxEditText.setHint("0");
        mKidPaxEditText.setHint("0");
        mStudentPaxEditText.setHint("0");

        //limit remarks to three lines
        mRemarkEditText.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            // Rejects an insertion containing a newline if the resulting text would split into more
            // than three lines. For example, "a\nb\nc" gives 3 parts, so another Enter is dropped.
            // Returning null keeps the input unchanged.
            String inserted = source.subSequence(start, end).toString();
            String result = dest.subSequence(0, dstart).toString() + inserted + dest.subSequence(dend, dest.length()).toString();
            if (inserted.contains("\n") && result.split("\n", -1).length > 3) {
                return "";
            }
            return null;
        }});
        // Touching the spinner hides its error label; returning false lets the spinner still
        // handle the touch and open its dropdown.
        mTimeSlot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mTimeSlotError.setVisibility(View.GONE);
                return false;
            }
        });
        //Occasion Spinner
        ArrayAdapter occasionArrayAdapter = new ArrayAdapter(activity, R.layout.custom_spinner_item, occasionArrayList);
        occasionArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mOccasion.setAdapter(occasionArrayAdapter);
        mOccasion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the "-1" placeholder added by processWSData, so picking it changes
                // nothing and page 3 keeps the max pax it last got.
                if(i != 0){
                    String MAX_PAX_COUNT;
                    int selectItem = mOccasion.getSelectedItemPosition();
                    MAX_PAX_COUNT = occasionArrayList.get(selectItem).getMaxPax();

                    Log.d("TEST", "MAX PAX: "+ MAX_PAX_COUNT);
                    // Hands the chosen occasion's max pax to page 3 as a string; no parsing
                    // happens here.
                    ReservationPage3Fragment.setOccasionMaxPax(MAX_PAX_COUNT);
                    // ArrayAdapter item IDs equal positions, so this reads the same occasion as
                    // selectItem above. The remarks kept here are replaced by the remark field
                    // text on submit.
                    remarks = occasionArrayList.get((int) mOccasion.getSelectedItemId()).getRemarks();

                    // Gives the remark field the grey border drawable whenever a real occasion is
                    // picked.
                    mRemarkEditText.setBackground(activity.getDrawable(R.drawable.border_rect_grey));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Same error-hiding touch handling as the time slot spinner, for the occasion label.
        mOccasion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mOccasionError.setVisibility(View.GONE);
                return false;
            }
        });

        //Error Message Hide Listener
        mAdultPaxEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cleanErrorMsg();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mSeniorPaxEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cleanErrorMsg();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mKidPaxEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cleanErrorMsg();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mStudentPaxEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cleanErrorMsg();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Clicks clear the errors too, covering a tap that does not change the text.
        mAdultPaxEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanErrorMsg();
            }
        });
        mSeniorPaxEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanErrorMsg();
            }
        });
        mKidPaxEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanErrorMsg();
            }
        });
        mStudentPaxEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanErrorMsg();
            }
        });

        //Keyboard Listener
        mAdultPaxEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Next moves focus along adult, senior, kid, student, then remarks; returning false lets
        // the keyboard keep its default handling as well.
        mAdultPaxEditText.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    mAdultPaxEditText.clearFocus();
                    mSeniorPaxEditText.requestFocus();
                }
                return false;
            }
        });
        mSeniorPaxEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mSeniorPaxEditText.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    mSeniorPaxEditText.clearFocus();
                    mKidPaxEditText.requestFocus();
                }
                return false;
            }
        });
        mKidPaxEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mKidPaxEditText.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    mKidPaxEditText.clearFocus();
                    mStudentPaxEditText.requestFocus();
                }
                return false;
            }
        });
        mStudentPaxEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mStudentPaxEditText.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    mStudentPaxEditText.clearFocus();
                    mRemarkEditText.requestFocus();
                }
                return false;
            }
        });
        // Done on the student field clears its focus and hides the keyboard through the host
        // activity, which must be a BaseActivity.
        mStudentPaxEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mStudentPaxEditText.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    mStudentPaxEditText.clearFocus();
                    ((BaseActivity)activity).closeKeyboard(activity);
                }
                return false;
            }
        });
    }

    /**
     * Clears pax text and errors, empties both lists and binds fresh adapters so both spinners
     * show nothing; the occasion list stays empty until processWSData refills it.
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
        // Clearing the shared lists also empties the data behind the old adapters, so new adapters
        // are bound right after to refresh the spinners.
        timeSlotList.clear();
        occasionArrayList.clear();
        ArrayAdapter arrayAdapterTimeSlot = new ArrayAdapter(activity, R.layout.custom_spinner_item, timeSlotList);
        arrayAdapterTimeSlot.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mTimeSlot.setAdapter(arrayAdapterTimeSlot);

        ArrayAdapter occasionArrayAdapter = new ArrayAdapter(activity, R.layout.custom_spinner_item, occasionArrayList);
        occasionArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mOccasion.setAdapter(occasionArrayAdapter);
    }

    /**
     * Only removes the EditText error icons; the spinner error labels are hidden by their own
     * touch listeners.
     */
    private static void cleanErrorMsg(){
        mAdultPaxEditText.setError(null);
        mSeniorPaxEditText.setError(null);
        mKidPaxEditText.setError(null);
        mStudentPaxEditText.setError(null);
    }

    /**
     * Reads every field, checks the two spinner choices and, if both are real, forwards occasion,
     * time slot and remarks to the host activity and switches it to page index 2. Nothing is
     * forwarded when either check fails.
     */
    public static void checkReservationSecondInput(){

        adultPax = mAdultPaxEditText.getText().toString();
        seniorPax = mSeniorPaxEditText.getText().toString();
        kidPax = mKidPaxEditText.getText().toString();
        studentPax = mStudentPaxEditText.getText().toString();
        remarks = mRemarkEditText.getText().toString();
        // getSelectedItemId equals the adapter position here, so it indexes the backing list
        // directly.
        timeslotID = timeSlotList.get((int) mTimeSlot.getSelectedItemId()).getTimeSlotID();
        timeSlotValue = timeSlotList.get((int) mTimeSlot.getSelectedItemId()).getTimeSlot();
        occassionID = occasionArrayList.get((int) mOccasion.getSelectedItemId()).getOccasionID();
        occasionName = occasionArrayList.get((int) mOccasion.getSelectedItemId()).getOccasionName();
        // Both checks run before anything is decided, so with placeholders in both spinners both
        // error labels appear at once.
        boolean isValid = true;

        // The "-1" ID marks the placeholder entries, so picking one counts as no choice.
        if(occassionID.equalsIgnoreCase("-1")){
            mOccasionError.setVisibility(View.VISIBLE);
            isValid = false;
        }
        if(timeslotID.equalsIgnoreCase("-1")){
            mTimeSlotError.setVisibility(View.VISIBLE);
            isValid = false;
        }

        if(isValid){
            // Blank pax fields become "0", matching their hints; only the static fields change,
            // not the text shown.
            if(adultPax.equals("")){
                adultPax = "0";
            }
            if(seniorPax.equals("")){
                seniorPax = "0";
            }
            if(kidPax.equals("")){
                kidPax = "0";
            }
            if(studentPax.equals("")){
                studentPax = "0";
            }
            ((ReservationAddActivity)activity).setSecondReservationInput(occassionID, occasionName, timeslotID, timeSlotValue, remarks);
            ((ReservationAddActivity)activity).setReservationPage(2);
        } else {
            Log.i("Invalid error", "check reservation input error");
        }
    }

    /**
     * Rebinds the time slot spinner to timeSlotList, then starts the occasion request, so
     * occasions are fetched only after the time slots are in place.
     */
    public static void setTimeslot(){
        ArrayAdapter arrayAdapterTimeSlot = new ArrayAdapter(activity, R.layout.custom_spinner_item, timeSlotList);
        arrayAdapterTimeSlot.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mTimeSlot.setAdapter(arrayAdapterTimeSlot);

        arrayAdapterTimeSlot.notifyDataSetChanged();
        reqReservationOccasionGet();
    }

    /**
     * Stores the card whose number is sent with the occasion request.
     */
    public static void setCard(Card myCard){
        card = myCard;
    }

    /**
     * Sends command 72 with an EnData string joining login ID, password, GUID, selectedMID and
     * card number; the reply is handled by processWSData under the same command. card must be set
     * and the application context must be an ApplicationClass, or this throws.
     */
    public static void reqReservationOccasionGet(){

        UserProfile userProfile = ((ApplicationClass)activity.getApplicationContext()).getUserProfile();
        String v1 = userProfile.getEmailMobileSocialId();
        String v2 = userProfile.getPassword();
        String v3 = userProfile.getGUID();
        String v4 = selectedMID;
        String v5 = card.getCardNo();

        // For example, values a, b, c, M1 and 123 give "a|b|c|M1|123".
        String enData = v1+ "|" + v2+ "|" + v3+ "|" + v4+ "|" + v5;

        Bundle bundle = new Bundle();
        bundle.putString("EnData", enData);
        bundle.putInt("command", 72);

        new CallWebServices(72, activity, true).execute(bundle);
    }

    /**
     * Handles web service replies; every reply is logged, and only command 72 changes state.
     */
    public static void processWSData(Bundle receivedBundle) {
        int command = receivedBundle.getInt("command");

        DataResult dataResult =  receivedBundle.getParcelable("dataResult");

        if (dataResult != null && dataResult.values != null) {
            Log.d("TEST", "dataResult.values page 2 == " + dataResult.values);
        } else {
            Log.d("TEST", "dataResult.values is null");
        }

        switch (command) {
            case 72:
                // The list is cleared before the null check, so a null reply leaves it empty with
                // no dialog, while a reply with no usable records leads to the error dialog below.
                occasionArrayList.clear();
                if (dataResult != null && dataResult.values != null) {
                    // The placeholder with ID "-1" always sits at index 0, which the occasion
                    // listener and checkReservationSecondInput rely on.
                    occasionArrayList.add(new Occasion("-1", activity.getString(R.string.select_occasion)));
                    for (String strOccasion : dataResult.values) {
                        // Each record is split on backticks, and records with fewer than five
                        // fields are skipped. For "A`B`C`D`E" the occasion gets A, B, C and E, and
                        // the fourth field is not passed on.
                        ArrayList<String> arrayList = CommonUtil.tokenize(strOccasion, "`");
                        if (arrayList.size() >= 5) {
                            Occasion occasion = new Occasion(arrayList.get(0), arrayList.get(1), arrayList.get(2), arrayList.get(4));
                            occasionArrayList.add(occasion);
                        }
                    }
                    // Size 1 means only the placeholder is left after parsing, so no usable
                    // occasion came back and the activity shows an error dialog instead of
                    // binding.
                    if(occasionArrayList.size() <= 1){
                        ((ReservationAddActivity)activity).displayBackErrorDialog(activity.getString(R.string.occasion_error));
                    } else {
                        // A new adapter is bound so the spinner shows the rebuilt list.
                        ArrayAdapter arrayAdapter = new ArrayAdapter(activity, R.layout.custom_spinner_item, occasionArrayList);
                        arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                        mOccasion.setAdapter(arrayAdapter);
                    }
                }
                break;
        }

    }
}
