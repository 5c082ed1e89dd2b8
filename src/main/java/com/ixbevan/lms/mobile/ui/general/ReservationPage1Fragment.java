/*
 * Runs the first page of a reservation flow. It asks a web service for the user's outlets, fills
 * an outlet spinner from the reply, and opens a date picker limited to the weekdays the chosen
 * outlet allows over the next three months. All state is static so the static callback
 * processWSData can reach the views and lists; setCard, onCreate and onCreateView must all run
 * before the outlet reply arrives. checkReservationFirstInput checks the choice, passes outlet and
 * date to ReservationAddActivity and requests time slots; a reply with real slots goes to
 * ReservationPage2Fragment.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Occasion;
import com.ixbevan.lms.mobile.model.Outlet;
import com.ixbevan.lms.mobile.model.TimeSlot;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReservationPage1Fragment extends Fragment {
    /**
     * Set in onCreateView and read later by processWSData, which builds the page's widgets from it
     * once the outlet reply arrives.
     */
    private static View view;

    private static Spinner mOutlet;
    private static EditText mDate;
    private static TextView mTitle, mOutletError, mDateError;

    /**
     * After a command 73 reply, index 0 holds a placeholder entry. The spinner adapter wraps this
     * same list, so spinner positions match list indexes.
     */
    private static ArrayList<Outlet> outletList = new ArrayList<>();
    private static ArrayList<TimeSlot> timeSlotArrayList = new ArrayList<>();
    private static ArrayList<Occasion> occasionArrayList = new ArrayList<>();

    /**
     * date is kept as yyyy-MM-dd. outletDayRule is a seven-character string of weekday flags, read
     * by isDayAllowed.
     */
    private static String date, mid, outletName, outletDayRule, isMerchantActive;

    private static Card card;

    private static Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached statically so the static methods can load strings and cast to BaseActivity or
        // ReservationAddActivity.
        activity = getActivity();

        // Today is the default date, so the picker opens on it before any date has been chosen.
        date = CommonUtil.getTodayDate();
        date = CommonUtil.getTodayDate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_reservation_page1, container, false);

        // The views are wired later, when processWSData handles the outlet reply, not here.
        reqOutletList();

        return view;
    }

    private static void setupViews(View view) {
        mOutlet = view.findViewById(R.id.mOutlet);
        mDate = view.findViewById(R.id.mDate);

        mOutletError = view.findViewById(R.id.mOutletError);
        mDateError = view.findViewById(R.id.mDateError);

        //Outlet
        ArrayAdapter<Outlet> outletArrayAdapter = new ArrayAdapter<>(activity, R.layout.custom_spinner_item, outletList);
        outletArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mOutlet.setAdapter(outletArrayAdapter);
        // Touching the spinner hides the outlet error. Returning false lets the spinner still
        // handle the touch and open.
        mOutlet.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mOutletError.setVisibility(View.GONE);

                return false;
            }
        });
        mOutlet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Any previously chosen date is cleared, since it may fall on a weekday the new
                // outlet does not allow.
                mDate.getText().clear();
                // Position 0 is the placeholder. Its rule is cleared, so a tap on the date field
                // shows the select-outlet message instead of a picker.
                if(position == 0){
                    outletDayRule = null;
                    isMerchantActive = null;
                    mDate.setEnabled(true);
                    mDateError.setVisibility(View.GONE);
                    mDateError.setText("");
                    return;
                } else {
                    Outlet selectedOutlet = (Outlet) adapterView.getItemAtPosition(position);

                    isMerchantActive = selectedOutlet.getIsMerchantActive();
                    outletDayRule = selectedOutlet.getOutletDayRule();

                    // Only the text "False", in any letter case, disables the date field and shows
                    // the dialog. Any other value, including null, enables it.
                    if("False".equalsIgnoreCase(isMerchantActive)) {
                        mDate.setEnabled(false);
                        mDateError.setVisibility(View.VISIBLE);
                        mDateError.setText(activity.getString(R.string.no_available_date));
                        ((BaseActivity)activity).displayTitleAlertDialog(activity.getString(R.string.reservation_not_available_decs), activity.getString(R.string.reservation_not_available));
                    } else {
                        mDate.setEnabled(true);
                        mDateError.setVisibility(View.GONE);
                        mDateError.setText("");
                    }
                }

                Log.d("TEST", "Selected outletActivation = " + isMerchantActive);
                Log.d("TEST", "Selected outletDayRule = " + outletDayRule);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                isMerchantActive = null;
                outletDayRule = null;
            }
        });

        //Date
        mDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String rule = outletDayRule;
                // The rule must be exactly seven characters, because isDayAllowed reads indexes 0
                // to 6.
                if (rule == null || rule.length() != 7) {
                    mDateError.setText(activity.getString(R.string.select_outlet_first));
                    mDateError.setVisibility(View.VISIBLE);
                    return;
                }

                BaseActivity.preventMultiClick(v);
                mDateError.setVisibility(View.GONE);
                // The picker opens on the last chosen date. If that cannot be parsed, it opens on
                // the current day.
                Date tempDate = CommonUtil.parseDate(date, "yyyy-MM-dd");

                Calendar calendar = Calendar.getInstance();
                if(tempDate != null)
                    calendar.setTime(tempDate);

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH); // Jan = 0, dec = 11
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        (view, year1, monthOfYear, dayOfMonth) -> {
                            // The picker's month is zero-based, so 1 is added. For example,
                            // monthOfYear 0 with dayOfMonth 5 gives a string ending in -01-05.
                            String date = String.format(Locale.US,"%04d-%02d-%02d", year1, (monthOfYear + 1 ), dayOfMonth);
                            mDate.setText(CommonUtil.formatDate(date.toString(), "yyyy-MM-dd", "yyyy-MM-dd"));
                            // The local date shadows the static field, so the class name is needed
                            // to update the field.
                            ReservationPage1Fragment.date = date; //update date
                        }, year, month, day);

                // The lower limit is the start of today, so today itself can still be picked.
                Calendar minDate = Calendar.getInstance();
                minDate.set(Calendar.HOUR_OF_DAY, 0);
                minDate.set(Calendar.MINUTE, 0);
                minDate.set(Calendar.SECOND, 0);

                // The upper limit is the current moment plus three calendar months.
                Calendar maxDate = Calendar.getInstance();
                maxDate.add(Calendar.MONTH, 3);

                dpd.setMinDate(minDate);
                dpd.setMaxDate(maxDate);

                Calendar[] selectableDays = getSelectableDays(outletDayRule, minDate, maxDate);

                // An empty result, for example from a rule of all '0', shows an error and no
                // dialog opens.
                if(selectableDays.length == 0){
                    mDateError.setText(activity.getString(R.string.no_available_date));
                    mDateError.setVisibility(View.VISIBLE);
                } else {
                    dpd.setSelectableDays(selectableDays);
                    dpd.show(activity.getFragmentManager(), "DatePickerDialog");
                }

            }
        });

        mDateError.setVisibility(View.GONE);
        mOutletError.setVisibility(View.GONE);
    }

    /**
     * Walks one day at a time from a copy of minDate until it passes maxDate. Each allowed day is
     * cloned, because temp keeps changing. With rule "1000000", only Mondays are returned, about
     * thirteen over three months.
     */
    private static Calendar[] getSelectableDays(String rule, Calendar minDate, Calendar maxDate) {
        List<Calendar> selectableDays = new ArrayList<>();

        Calendar temp = (Calendar) minDate.clone();

        // temp keeps minDate's midnight time, which is before maxDate's time on the final day, so
        // the last day is included.
        while (!temp.after(maxDate)) {
            int day = temp.get(Calendar.DAY_OF_WEEK);

            if (isDayAllowed(rule, day)) {
                selectableDays.add((Calendar) temp.clone());
            }
            temp.add(Calendar.DATE, 1);
        }

        return selectableDays.toArray(new Calendar[0]);
    }

    // The rule holds one '0'/'1' flag per weekday, Monday first
    private static boolean isDayAllowed(String rule, int day) {
        // Calendar numbers its days from Sunday = 1 to Saturday = 7. This switch maps them onto
        // the Monday-first rule, so Sunday reads index 6. For example, "0000011" allows only
        // Saturday and Sunday.
        switch (day) {
            case Calendar.MONDAY:
                return rule.charAt(0) == '1';
            case Calendar.TUESDAY:
                return rule.charAt(1) == '1';
            case Calendar.WEDNESDAY:
                return rule.charAt(2) == '1';
            case Calendar.THURSDAY:
                return rule.charAt(3) == '1';
            case Calendar.FRIDAY:
                return rule.charAt(4) == '1';
            case Calendar.SATURDAY:
                return rule.charAt(5) == '1';
            case Calendar.SUNDAY:
                return rule.charAt(6) == '1';
        }
        // Reached only for a day value outside Calendar's seven weekday constants.
        return false;
    }

    /**
     * Must be called before onCreateView, because reqOutletList reads the card's client code.
     */
    public static void setCard(Card card) {
        ReservationPage1Fragment.card = card;
    }

    private void reqOutletList() {
        UserProfile userProfile = ((ApplicationClass)activity.getApplicationContext()).getUserProfile();
        // The request fields are joined with '|' in a fixed order and sent as EnData.
        String enData = userProfile.getEmailMobileSocialId()
                + "|" + userProfile.getPassword()
                + "|" + card.getClientCode()
                + "|" + userProfile.getGUID();

        Bundle b = new Bundle();
        b.putString("EnData", enData);
        // The number 73 tags the request. processWSData matches the reply on the same number.
        b.putInt("command", 73);
        CallWebServices callWebService = new CallWebServices(73,
                activity,
                true);
        callWebService.execute(b);
    }

    /**
     * Reads mid and date, which checkReservationFirstInput sets just before calling this.
     */
    public static void reqReservationTimeSlotGet() {
        UserProfile userProfile = ((ApplicationClass)activity.getApplicationContext()).getUserProfile();
        String enData = userProfile.getEmailMobileSocialId()
                + "|" + userProfile.getPassword()
                + "|" + userProfile.getGUID()
                + "|" + mid
                + "|" + date
                + "|" + card.getCardNo();

        Bundle b = new Bundle();
        b.putString("EnData", enData);
        b.putInt("command", 70);

        CallWebServices callWebService = new CallWebServices(70,
                activity, true );
        callWebService.execute(b);
    }

    public static void processWSData(Bundle b) {
        final int command = b.getInt("command");
        DataResult dataResult = b.getParcelable("dataResult");

        if(dataResult != null && dataResult.values != null) {
            Log.d("TEST", "dataResult.values == " + dataResult.values);
        } else {
            Log.d("TEST", "dataResult.values is null");
        }

        // Replies are routed by their command number: 73 for outlets, 70 for time slots.
        switch (command) {
            case 73:
                // The list is cleared before refilling, so a repeated reply does not add
                // duplicates. With no data the list stays empty, but setupViews still runs.
                outletList.clear();
                if (dataResult != null && dataResult.values != null) {
                    Outlet defOutlet = new Outlet("-1", activity.getString(R.string.select_outlet), "merchantId", "dayRule", "isMerchantActive");
                    outletList.add(defOutlet);

                    for (String item: dataResult.values) {
                        ArrayList<String> eachRow = CommonUtil.tokenize(item, "`");
                        // A row is kept only if it splits into exactly five backtick-separated
                        // fields. Rows with any other count are skipped.
                        if (eachRow.size() == 5) {
                            Outlet r = new Outlet(eachRow.get(0), eachRow.get(1), eachRow.get(2), eachRow.get(3), eachRow.get(4));
                            outletList.add(r);
                        }
                    }
                }
                // Views are built only now, because the spinner adapter needs the filled
                // outletList.
                setupViews(view);
                break;
            case 70:
                // Cleared for the same reason as the outlet list. Index 0 then holds the
                // select-timeslot placeholder.
                timeSlotArrayList.clear();

                if (dataResult != null && dataResult.values != null) {
                    TimeSlot timeSlot = new TimeSlot("-1", activity.getString(R.string.select_timeslot));
                    timeSlotArrayList.add(timeSlot);

                    for (String result: dataResult.values) {
                        ArrayList<String> eachRow = CommonUtil.tokenize(result, "`");
                        if (eachRow.size() == 2) {
                            TimeSlot ts = new TimeSlot(eachRow.get(0), eachRow.get(1));
                            timeSlotArrayList.add(ts);
                        }
                    }
                }

                // A size of one or less means only the placeholder, or nothing, is present. In
                // that case the user stays on this page and the event is only logged.
                if(timeSlotArrayList.size() <= 1){
                    Log.i("Full", "Full TS");
                }else{
                    ((ReservationAddActivity)activity).setReservationPage(1);
                    ReservationPage2Fragment.timeSlotList = timeSlotArrayList;

                    ReservationPage2Fragment.setTimeslot();
                }
                break;
        }
    }

    /**
     * Called from outside this fragment. It re-reads the selected outlet and the typed date, and
     * on success requests the time slots.
     */
    public static void checkReservationFirstInput() {
        date = mDate.getText().toString();
        // No selection at all shows the outlet error and stops here, before the list is indexed.
        if (mOutlet.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
            mOutletError.setVisibility(View.VISIBLE);
            return;
        }
        // With ArrayAdapter, the item id equals the position, so the id can index outletList
        // directly.
        mid = outletList.get((int) mOutlet.getSelectedItemId()).getOutletMerchantId();
        outletName = outletList.get((int) mOutlet.getSelectedItemId()).getOutletName();
        outletDayRule = outletList.get((int) mOutlet.getSelectedItemId()).getOutletDayRule();
        isMerchantActive = outletList.get((int) mOutlet.getSelectedItemId()).getIsMerchantActive();

        boolean valid = true;

        if(mid.equalsIgnoreCase("-1")) {
            valid = false;
            mOutletError.setVisibility(View.VISIBLE);
        }

        // An empty date shows the error and resets the field to today, so a later picker opens on
        // the current day.
        if((date == null) || (date.equalsIgnoreCase(""))) {
            valid = false;
            date = CommonUtil.getTodayDate();
            mDateError.setVisibility(View.VISIBLE);
        }

        // Only when both the outlet and the date pass are they stored in the activity and the slot
        // request sent.
        if(valid) {
            ((ReservationAddActivity)activity).setFirstReservationInput(mid, outletName, date);
            reqReservationTimeSlotGet();

            ReservationPage2Fragment.selectedMID = mid;
        }
    }
}
