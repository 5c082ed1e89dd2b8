/*
 * Collects extra profile fields for adding a card: NRIC or passport, address, state, country,
 * gender, race, occupation and marital status. Only the fields flagged "true" in a positional list
 * of flag strings are shown. onCreateView shows a progress dialog and starts a chain of
 * web-service commands 47, 48, 49 and 50. processWSData handles each reply by filling the race,
 * occupation, state or country list and then starting the next command, and only the reply to 50
 * calls setupViews, which builds the form and closes the dialog. Every view, value and list is
 * static, so flags and the merchant name set through the constructors and static setters apply to
 * whichever instance is on screen. checkInput validates the visible fields and, when all pass,
 * hands the values to MerchantCardFragment or AddCardActivity depending on the physical flag.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.Country;
import com.ixbevan.lms.mobile.model.Gender;
import com.ixbevan.lms.mobile.model.Occupation;
import com.ixbevan.lms.mobile.model.Race;
import com.ixbevan.lms.mobile.model.State;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class AdditionalFieldsFragment extends Fragment {
    /**
     * Held statically because processWSData is static and must reach the inflated layout when the
     * command-50 reply arrives.
     */
    private static View view;
    private static TextView mTitle;
    private static TextView mDetailText;
    private static LinearLayout mParentLayout;
    private static LinearLayout mNRICLayout;
    private static LinearLayout mAddressLayout;
    private static LinearLayout mStateLayout;
    private static LinearLayout mCountryLayout;
    private static LinearLayout mGenderLayout;
    private static LinearLayout mRaceLayout;
    private static LinearLayout mFacialLayout;
    private static LinearLayout mOccupationLayout;
    private static LinearLayout mMaritalStatusLayout;
    private static EditText mNRIC;
    private static EditText mAddress;
    private static EditText mStateText;
    private static Spinner mState;
    private static SearchableSpinner mCountry;
    private static Spinner mGender;
    private static Spinner mRace;
    private static Spinner mOccupation;
    private static Spinner mMaritalStatus;
    private static Button mEnrollBtn;
    /**
     * Set in onCreate and used by every static method for strings, resources, the application
     * context and web calls.
     */
    private static Activity activity;
    /**
     * Formatted into the title by setupViews, so setCardDetails must be called before the country
     * reply arrives.
     */
    private static String merchant = "";
    /**
     * These values are written only by checkInput and never reset. A field that is hidden keeps
     * whatever an earlier check stored, or "".
     */
    private static String NRIC = "";
    private static String address = "";
    private static String country = "";
    private static String state = "";
    private static String gender = "";
    private static String race = "";
    private static String occupation = "";
    private static String maritalStatus = "";
    private static TextView tv_success_message;
    private static ProgressDialog progress;
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // There are no request codes
                    Intent data = result.getData();
                }
            });

    private OnFragmentInteractionListener mListener;
    /**
     * Chosen by setAddCardType. It decides whether checkInput delivers the values to
     * MerchantCardFragment (true) or AddCardActivity (false).
     */
    private static boolean physical;


    private static ArrayList<Race> raceList = new ArrayList<Race>();
    private static ArrayList<Occupation> occupationList = new ArrayList<Occupation>();
    private static ArrayList<State> stateList = new ArrayList<State>();
    private static ArrayList<Country> countryList = new ArrayList<Country>();

    /**
     * Positional flags, compared case-insensitively: index 0 NRIC, 1 address, 2 state, 3 country,
     * 4 gender, 5 race, 6 occupation, 7 marital status. setupViews reads indices 0 through 7
     * whenever the list is non-empty, so a non-empty list must hold at least eight entries.
     */
    private static ArrayList<String> addFields = new ArrayList<>();
    /**
     * Compared with "True" using a case-sensitive equals, unlike the field flags.
     */
    private static String hasFacialRecognition = "";

    // Required empty public constructor
    public AdditionalFieldsFragment(){

    }

    /**
     * Clears and refills the shared static flags, so creating an instance replaces the flags for
     * every instance. The no-argument constructor leaves them as they were.
     */
    public AdditionalFieldsFragment(ArrayList<String> arrayList) {
        addFields.clear();
        addFields.addAll(arrayList);
    }

    /**
     * Also sets the facial-recognition flag. The one-argument constructor leaves any earlier
     * facial flag in place.
     */
    public AdditionalFieldsFragment(ArrayList<String> arrayList, String type) {
        addFields.clear();
        hasFacialRecognition = type;
        addFields.addAll(arrayList);
    }

    public static void setCardDetails(String merchantName) {
        merchant = merchantName;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_additional_fields, container, false);

        reqGetRaceList();
        return view;
    }


    public static void setAddCardType(boolean value) {
        physical = value;
    }

    /**
     * Counts entries equal to "true", ignoring case. For example, ["false","true","false",...]
     * gives a count of 1 and returns true, while an empty list gives 0 and returns false.
     */
    private static boolean hasAdditionalInfo() {
        boolean hasInfo = false;
        int count = 0;
        for (int i = 0; i < addFields.size(); i++) {
            if (addFields.get(i).equalsIgnoreCase("true")) {
                count++;
            }

        }
        if (count != 0 && count > 0) {
            hasInfo = true;
        }

        return hasInfo;
    }


    /**
     * Static so that processWSData can call it. It runs only after all four lists are filled, so
     * every adapter below wraps a loaded list.
     */
    private static void setupViews(View v) {
        mTitle = v.findViewById(R.id.mTitle);
        mDetailText = v.findViewById(R.id.mDetailText);
        mParentLayout = v.findViewById(R.id.mParentLayout);
        mNRICLayout = v.findViewById(R.id.mNRICLayout);
        mAddressLayout = v.findViewById(R.id.mAddressLayout);
        mStateLayout = v.findViewById(R.id.mStateLayout);
        mCountryLayout = v.findViewById(R.id.mCountryLayout);
        mGenderLayout = v.findViewById(R.id.mGenderLayout);
        mRaceLayout = v.findViewById(R.id.mRaceLayout);
        mOccupationLayout = v.findViewById(R.id.mOccupationLayout);
        mMaritalStatusLayout = v.findViewById(R.id.mMaritalStatusLayout);
        mFacialLayout = v.findViewById(R.id.mFacialLayout);
        mNRIC = v.findViewById(R.id.mNRIC);
        mAddress = v.findViewById(R.id.mAddress);
        mState = v.findViewById(R.id.mState);
        mStateText = v.findViewById(R.id.mStateText);
        mCountry = v.findViewById(R.id.mCountry);
        mGender = v.findViewById(R.id.mGender);
        mRace = v.findViewById(R.id.mRace);
        mOccupation = v.findViewById(R.id.mOccupation);
        mMaritalStatus = v.findViewById(R.id.mMaritalStatus);

        String sampleText = activity.getString(R.string.additional_info_title, merchant);
        mTitle.setText(sampleText);

        // The cast means the host activity must be a BaseActivity, whose filter is applied to both
        // free-text fields.
        mAddress.setFilters(new InputFilter[]{((BaseActivity) activity).filter});
        mStateText.setFilters(new InputFilter[]{((BaseActivity) activity).filter});

        if (addFields.size() > 0) {
            // Tapping outside the text fields hides the keyboard
            if (addFields.get(0).equalsIgnoreCase("true") || addFields.get(1).equalsIgnoreCase("true")) {
                mParentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With nothing focused, a throwaway View is built only to reach the input
                        // method service. hideSoftInputFromWindow only hides the keyboard and
                        // never shows it.
                        View view1 = activity.getCurrentFocus();
                        if (view1 == null) {
                            view1 = new View(activity);
                        }
                        InputMethodManager imm = (InputMethodManager) view1.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                });

            }

            // Only the exact value "false", ignoring case, hides a field. Any other value leaves
            // it visible.
            if (addFields.get(0).equalsIgnoreCase("false")) {
                mNRICLayout.setVisibility(View.GONE);
            }
            if (addFields.get(1).equalsIgnoreCase("false")) {
                mAddressLayout.setVisibility(View.GONE);
            }
            if (addFields.get(2).equalsIgnoreCase("false")) {
                mStateLayout.setVisibility(View.GONE);
            } else {
                // The adapter wraps the static stateList itself, so a later reload of that list
                // changes what this spinner holds.
                ArrayAdapter<State> adapter = new ArrayAdapter<State>(activity, R.layout.custom_spinner_item, stateList);
                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                mState.setAdapter(adapter);
            }

            if (addFields.get(3).equalsIgnoreCase("false")) {
                mCountryLayout.setVisibility(View.GONE);
            } else {
                mCountryLayout.setVisibility(View.VISIBLE);
                ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(activity, R.layout.custom_spinner_item, countryList);
                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                mCountry.setAdapter(adapter);
                // States are offered as a spinner only for the country code "MYS". For any other
                // selected country the spinner is swapped for the free-text state field, while
                // mStateLayout itself stays visible.
                if (mCountry.getSelectedItem() != null && !((Country) mCountry.getSelectedItem()).getShortName().equalsIgnoreCase("MYS")) {
                    mState.setVisibility(View.GONE);
                    mStateText.setVisibility(View.VISIBLE);
                }

                // Repeats the swap on every selection, so changing the country back to "MYS"
                // brings the spinner back and hides the text field.
                mCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String countryCode = ((Country) mCountry.getSelectedItem()).getShortName();
                        if (!countryCode.equalsIgnoreCase("MYS")) {
                            mState.setVisibility(View.GONE);
                            mStateText.setVisibility(View.VISIBLE);
                        } else if (countryCode.equalsIgnoreCase("MYS")) {
                            mState.setVisibility(View.VISIBLE);
                            mStateText.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            if (addFields.get(4).equalsIgnoreCase("false")) {
                mGenderLayout.setVisibility(View.GONE);
            } else {
                // Built from two fixed entries, "M" and "F", with localized labels from
                // getGenderArray.
                ArrayAdapter adapter = new ArrayAdapter<Gender>(activity,
                        R.layout.custom_spinner_item,
                        getGenderArray());
                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                mGender.setAdapter(adapter);
            }
            if (addFields.get(5).equalsIgnoreCase("false")) {
                mRaceLayout.setVisibility(View.GONE);
            } else {
                ArrayAdapter<Race> adapter = new ArrayAdapter<Race>(activity, R.layout.custom_spinner_item, raceList);
                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                mRace.setAdapter(adapter);
            }
            if (addFields.get(6).equalsIgnoreCase("false")) {
                mOccupationLayout.setVisibility(View.GONE);
            } else {
                ArrayAdapter<Occupation> adapter = new ArrayAdapter<Occupation>(activity, R.layout.custom_spinner_item, occupationList);
                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                mOccupation.setAdapter(adapter);
            }
            if (addFields.get(7).equalsIgnoreCase("false")) {
                mMaritalStatusLayout.setVisibility(View.GONE);
            } else {
                // Marital status choices come straight from the marital_array string resource,
                // with no web call.
                ArrayAdapter adapter = new ArrayAdapter<String>(activity, R.layout.custom_spinner_item, activity.getResources().getStringArray(R.array.marital_array));
                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                mMaritalStatus.setAdapter(adapter);
            }

        }

        // Hides the detail text when no flag is "true". This happens even when the
        // facial-recognition layout is shown.
        if (!hasAdditionalInfo()) {
            mDetailText.setVisibility(View.GONE);
            mDetailText.setVisibility(View.GONE);
        }

        if (hasFacialRecognition.equals("True")) {
            mFacialLayout.setVisibility(View.VISIBLE);
        } else {
            mFacialLayout.setVisibility(View.GONE);
        }

        // Closes the dialog opened by showProgress in onCreateView, ending the load chain.
        cancelProgress();
    }

    /**
     * Fields are checked only when isShown is true, which needs the view and every ancestor to be
     * visible. A failing field marks its error and the check goes on, so all errors appear at
     * once. When both text fields are empty, the later requestFocus on the address wins. Values
     * are handed on only when every check passes.
     */
    public static boolean checkInput() {
        boolean allGood = true;
        if (mNRIC.isShown()) {
            NRIC = mNRIC.getText().toString().trim();
            if (NRIC.length() == 0) {
                CommonUtil.setErrorWithCustomStyle(mNRIC, activity.getString(R.string.enter_your_nric_passport));
                allGood = false;
                mNRIC.requestFocus();
            }
        }
        if (mAddress.isShown()) {
            address = mAddress.getText().toString().trim();
            if (address.length() == 0) {
                CommonUtil.setErrorWithCustomStyle(mAddress, activity.getString(R.string.enter_your_address));
                allGood = false;
                mAddress.requestFocus();
            }
        }
        if (mState.isShown()) {
            Object selectedState = mState.getSelectedItem();
            // A null selection counts as an empty state.
            state = selectedState == null ? "" : selectedState.toString().trim();
            if (state.equalsIgnoreCase("")) {
                TextView errorText = (TextView) mState.getSelectedView();
                if (errorText != null) {
                    errorText.setError(activity.getString(R.string.Select_a_state));
                }
                allGood = false;
            }
        }
        // Only one of mState and mStateText is visible for a given country, so only one of these
        // two blocks writes state.
        if (mStateText.isShown()) {
            state = mStateText.getText().toString().trim();
            if (state.equalsIgnoreCase("")) {
                CommonUtil.setErrorWithCustomStyle(mStateText, activity.getString(R.string.Enter_a_state));
                allGood = false;
            }
        }

        // When nothing is selected, country keeps its earlier value. A short name of "-" is
        // treated as no choice and marks an error on the selected row.
        if (mCountry.isShown()) {
            Object selectedCountry = mCountry.getSelectedItem();
            if (selectedCountry == null) {
                allGood = false;
            } else {
                country = ((Country) selectedCountry).getShortName();
            }
            if (country.equalsIgnoreCase("-")) {
                TextView errorText = (TextView) mCountry.getSelectedView();
                errorText.setError(activity.getString(R.string.Select_a_country));
                allGood = false;
            }
        }
        // A race whose capitalized name is "-" is treated as no choice.
        if (mRace.isShown()) {
            race = ((Race) mRace.getSelectedItem()).getCapitalizedName();
            if (race.equalsIgnoreCase("-")) {
                TextView errorText = (TextView) mRace.getSelectedView();
                errorText.setError(activity.getString(R.string.Select_race));
                allGood = false;
            }
        }
        if (mOccupation.isShown()) {
            occupation = mOccupation.getSelectedItem().toString().trim();
            if (occupation.equalsIgnoreCase("")) {
                TextView errorText = (TextView) mOccupation.getSelectedView();
                errorText.setError(activity.getString(R.string.Select_occupation));
                allGood = false;
            }
        }
        // Gender and marital status are read without validation, since their spinners are filled
        // from fixed lists.
        if (mGender.isShown()) {
            gender = ((Gender) mGender.getSelectedItem()).getShortName();
        }
        if (mMaritalStatus.isShown()) {
            maritalStatus = mMaritalStatus.getSelectedItem().toString().trim();
        }

        if (allGood) {
            // All eight values are passed even for hidden fields, which carry their earlier or
            // empty values.
            if (physical) {
                MerchantCardFragment.setAdditionalFields(NRIC, address, state, country, gender, race, occupation, maritalStatus);
            } else {
                AddCardActivity.setAdditionalFields(NRIC, address, state, country, gender, race, occupation, maritalStatus);
            }
        }

        return allGood;
    }

    //---------------------------------- WEB SERVICES -----------------------------------------

    private void reqGetRaceList() {
        // First link of the chain: race (47), then occupation (48), state (49) and country (50).
        // Each later request is sent by processWSData when the previous reply arrives.
        showProgress();
        UserProfile oProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        // The payload joins the profile's email/mobile/social id, password and GUID with "|". The
        // four request methods build the same payload and differ only in the command number.
        String EnData = oProfile.getEmailMobileSocialId() +
                "|" + oProfile.getPassword() + "|" + oProfile.getGUID();
        int command = 47;
        Bundle bundle = new Bundle();
        bundle.putString("EnData", EnData);
        bundle.putInt("command", command);
        new CallWebServices(command, activity, false).execute(bundle);
    }

    private static void reqGetOccupationList() {
        UserProfile oProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        String EnData = oProfile.getEmailMobileSocialId() +
                "|" + oProfile.getPassword() + "|" + oProfile.getGUID();
        int command = 48;
        Bundle bundle = new Bundle();
        bundle.putString("EnData", EnData);
        bundle.putInt("command", command);
        new CallWebServices(command, activity, false).execute(bundle);

    }

    private static void reqGetStateList() {
        UserProfile oProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        String EnData = oProfile.getEmailMobileSocialId() +
                "|" + oProfile.getPassword() + "|" + oProfile.getGUID();
        int command = 49;
        Bundle bundle = new Bundle();
        bundle.putString("EnData", EnData);
        bundle.putInt("command", command);
        new CallWebServices(command, activity, false).execute(bundle);
    }

    private static void reqGetCountryList() {
        UserProfile oProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        String EnData = oProfile.getEmailMobileSocialId() +
                "|" + oProfile.getPassword() + "|" + oProfile.getGUID();
        int command = 50;
        Bundle bundle = new Bundle();
        bundle.putString("EnData", EnData);
        bundle.putInt("command", command);
        new CallWebServices(command, activity, false).execute(bundle);
    }

    /**
     * Routes a reply by its command number. Each branch rebuilds one list and then sends the next
     * request, so replies must come in the order 47, 48, 49, 50 for the form to be built. Any
     * other command does nothing.
     */
    public static void processWSData(Bundle bundle) {
        int command = bundle.getInt("command");
        DataResult dataResult = bundle.getParcelable("dataResult");
        if (command == 47) {
            // Like the other three steps, command 47 goes on to the occupation request whether or
            // not values is non-null.
            if (dataResult.values != null) {
                // The list is cleared only when values is non-null, so a reply without values
                // keeps the earlier list. Each value is tokenized with a backtick delimiter. A
                // value with at least two parts becomes an entry from its first two trimmed parts,
                // extra parts are ignored and shorter values are skipped.
                raceList.clear();
                for (String value : dataResult.values) {
                    ArrayList<String> data = CommonUtil.tokenize(value, "`");
                    if (data.size() >= 2) {
                        Race race = new Race(data.get(0).trim(), data.get(1).trim());
                        raceList.add(race);
                    }
                }
            }
            reqGetOccupationList();
        } else if (command == 48) {
            if (dataResult.values != null) {
                occupationList.clear();
                for (String value : dataResult.values) {
                    ArrayList<String> data = CommonUtil.tokenize(value, "`");
                    if (data.size() >= 2) {
                        Occupation occupation = new Occupation(data.get(0).trim(), data.get(1).trim());
                        occupationList.add(occupation);
                    }
                }
            }
            reqGetStateList();
        } else if (command == 49) {
            if (dataResult.values != null) {
                stateList.clear();
                for (String value : dataResult.values) {
                    ArrayList<String> data = CommonUtil.tokenize(value, "`");
                    if (data.size() >= 2) {
                        State state = new State(data.get(0).trim(), data.get(1).trim());
                        stateList.add(state);
                    }
                }
            }
            reqGetCountryList();
        } else if (command == 50) {
            if (dataResult.values != null) {
                countryList.clear();
                for (String value : dataResult.values) {
                    ArrayList<String> data = CommonUtil.tokenize(value, "`");
                    if (data.size() >= 2) {
                        Country country = new Country(data.get(0).trim(), data.get(1).trim());
                        countryList.add(country);
                    }
                }
            }
            // The country list is the last one loaded, so this is where the form is finally built
            // and the dialog closed.
            setupViews(view);
        }
    }

    /**
     * Scales dp by the screen density. For example, at a density of 2.0, 20 dp becomes 40 px.
     */
    public float convertDpToPx(Context context, float dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Bold 20 dp title in the custom font and a 16 dp message. The dialog cannot be cancelled by
     * the user, so only cancelProgress closes it.
     */
    private void showProgress() {
        Typeface tf = ResourcesCompat.getFont(activity, R.font.baloo2_bold);
        float dp_20 = convertDpToPx(activity,20 );
        SpannableString titleText = new SpannableString(activity.getString(R.string.loading));
        titleText.setSpan(new StyleSpan(Typeface.BOLD), 0, titleText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        titleText.setSpan(new CustomTypefaceSpan("", tf), 0, titleText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        titleText.setSpan(new AbsoluteSizeSpan((int) dp_20), 0, titleText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        float dp_16 = convertDpToPx(activity,16 );
        SpannableString msgText = new SpannableString(activity.getString(R.string.wait_loading));
        msgText.setSpan(new StyleSpan(Typeface.NORMAL), 0, msgText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        msgText.setSpan(new AbsoluteSizeSpan((int) dp_16), 0, msgText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Each call replaces the static reference, so cancelProgress can only reach the latest
        // dialog.
        progress = new ProgressDialog(activity, R.style.AlertDialogCustom);
        progress.setTitle(titleText);
        progress.setMessage(msgText);
        progress.setCancelable(false);
        progress.show();

        Utilities.applyDialogWidth(progress, activity);
    }

    /**
     * Does nothing when no dialog exists or it is already hidden. Any exception from dismiss is
     * printed and not rethrown.
     */
    public static void cancelProgress() {
        if (progress != null) {
            if (progress.isShowing()) {
                try {
                    progress.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    // ------------------------ HELPER METHODS -----------------------
    private static ArrayList<Gender> getGenderArray() {
        // Labels come from the activity's string resources, while the short names "M" and "F" are
        // what checkInput stores as the gender.
        ArrayList<Gender> list = new ArrayList<>();
        list.add(new Gender("M", activity.getString(R.string.male)));
        list.add(new Gender("F", activity.getString(R.string.female)));
        return list;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener, otherwise attaching
        // throws a RuntimeException.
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
        // Drops the listener reference once the fragment leaves its host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
