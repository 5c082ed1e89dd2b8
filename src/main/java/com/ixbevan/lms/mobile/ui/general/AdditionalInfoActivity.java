/*
 * Collects a card's extra profile details through a form built from server data. onCreate starts a
 * chain of web-service requests: race list (47), occupation list (48), state list (49), country
 * list (50), then the card's current info (45). processWSData handles each reply and fires the
 * next request. Once the card info parses, setupViews shows only the fields the server marks as
 * required, fills them with saved values and closes the progress dialog. Save runs checkInput,
 * which copies visible inputs into the String fields, then sends them all in one update request
 * (46).
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.AdditionalInfo;
import com.ixbevan.lms.mobile.model.Country;
import com.ixbevan.lms.mobile.model.Gender;
import com.ixbevan.lms.mobile.model.Occupation;
import com.ixbevan.lms.mobile.model.Race;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;

/**
 * The lookup lists and additionalInfo are filled by processWSData in chain order, and setupViews
 * reads them all. So nothing that touches the views may run before the command 45 reply has been
 * handled.
 */
public class AdditionalInfoActivity extends BaseActivity {

    /**
     * Used as the context for the keyboard helper and for the progress dialog's font and sizes. It
     * must be assigned before the first showProgress call.
     */
    private Activity activity;

    //UI
    private static ProgressDialog progress;
    /**
     * Wrapper layouts for each field. Hiding a wrapper makes its input report isShown() false, and
     * checkInput relies on that to skip fields the server does not require.
     */
    private LinearLayout mParentLayout, mNRICLayout, mAddressLayout, mStateLayout, mCountryLayout, mGenderLayout,
            mRaceLayout, mOccupationLayout, mMaritalStatusLayout;
    /**
     * mStateText and the mState spinner take turns: the spinner is shown for the country short
     * name "MYS", and the free-text field for any other country.
     */
    private EditText mNRIC, mAddress, mStateText;
    private Spinner mState, mGender, mRace, mOccupation, mMaritalStatus;
    private SearchableSpinner mCountry;
    private Button mSave;

    //initialisation from prev activity
    private String cardNumber = "", cardType = "";

    //Data for card
    private String NRIC = "", address = "", state = "", country = "", gender = "", race = "", occupation = "",
            maritalStatus = "";

    //Data for spinner
    private ArrayList<Race> raceList = new ArrayList<>();
    /**
     * Occupation and state lists get an empty placeholder at index 0, which checkInput treats as
     * "nothing chosen". Race and country lists get no placeholder, and checkInput treats a "-"
     * value as unselected for them.
     */
    private ArrayList<Occupation> occupationList = new ArrayList<>();
    private ArrayList<com.ixbevan.lms.mobile.model.State> stateList = new ArrayList<>();
    private ArrayList<Country> countryList = new ArrayList<>();
    /**
     * Stays null until a command 45 reply has at least 16 backtick-separated tokens. setupViews
     * dereferences it freely, so it is only called once this is set.
     */
    private AdditionalInfo additionalInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_info);
        setupBackTitleToolBar(this, getString(R.string.additional_info));

        // Assigned before reqGetRaceList because that call opens the progress dialog, which builds
        // its typeface and pixel sizes from this field.
        activity = this;

        // The card number and type are not used in the lookup requests. They go only into the
        // command 45 fetch and the command 46 update.
        cardNumber = getIntent().getStringExtra(getString(R.string.card_no));
        cardType = getIntent().getStringExtra(getString(R.string.card_type));

        // Starts the request chain. The progress dialog opened here stays up until setupViews ends
        // or the card-info fetch fails.
        reqGetRaceList();
    }

    /**
     * Runs only from the command 45 branch of processWSData, so all lookup lists are already
     * filled. Each required flag is compared case-insensitively with "true", and any other value
     * hides that field's wrapper.
     */
    private void setupViews() {
        //Layout
        mParentLayout = (LinearLayout) findViewById(R.id.mParentLayout);
        mNRICLayout = (LinearLayout) findViewById(R.id.mNRICLayout);
        mAddressLayout = (LinearLayout) findViewById(R.id.mAddressLayout);
        mStateLayout = (LinearLayout) findViewById(R.id.mStateLayout);
        mCountryLayout = (LinearLayout) findViewById(R.id.mCountryLayout);
        mGenderLayout = (LinearLayout) findViewById(R.id.mGenderLayout);
        mRaceLayout = (LinearLayout) findViewById(R.id.mRaceLayout);
        mOccupationLayout = (LinearLayout) findViewById(R.id.mOccupationLayout);
        mMaritalStatusLayout = (LinearLayout) findViewById(R.id.mMaritalStatusLayout);

        //EditText
        mNRIC = (EditText) findViewById(R.id.mNRIC);
        mAddress = (EditText) findViewById(R.id.mAddress);
        mState = (Spinner) findViewById(R.id.mState);
        mStateText = (EditText) findViewById(R.id.mStateText);

        //Spinner
        mCountry = (SearchableSpinner) findViewById(R.id.mCountry);
        mGender = (Spinner) findViewById(R.id.mGender);
        mRace = (Spinner) findViewById(R.id.mRace);
        mOccupation = (Spinner) findViewById(R.id.mOccupation);
        mMaritalStatus = (Spinner) findViewById(R.id.mMaritalStatus);

        //Button
        mSave = (Button) findViewById(R.id.mConfirm);

        //Listener
        mParentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(activity);
            }
        });
        // Address and the free-text state share the same input filter. NRIC has no filter.
        mAddress.setFilters(new InputFilter[]{filter});
        mStateText.setFilters(new InputFilter[]{filter});

        //Modify layout on requirement
        if (additionalInfo.getRequiredIC().equalsIgnoreCase("true")) {
            mNRICLayout.setVisibility(View.VISIBLE);
            mNRIC.setText(additionalInfo.getIC());
        } else {
            mNRICLayout.setVisibility(View.GONE);
        }

        if (additionalInfo.getRequiredAddress().equalsIgnoreCase("true")) {
            mAddress.setText(additionalInfo.getAddress());
        } else {
            mAddressLayout.setVisibility(View.GONE);
        }

        // Preselects the saved state by text match. If nothing matches, getSpinnerIndex returns 0,
        // which is the empty placeholder, so checkInput will flag the field.
        if (additionalInfo.getRequiredState().equalsIgnoreCase("true")) {
            ArrayAdapter<com.ixbevan.lms.mobile.model.State> stateAdapter = new ArrayAdapter<com.ixbevan.lms.mobile.model.State>(this, R.layout.custom_spinner_item, stateList);
            stateAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            mState.setAdapter(stateAdapter);

            mState.setSelection(getSpinnerIndex(mState, additionalInfo.getState()));
        } else {
            mStateLayout.setVisibility(View.GONE);
        }

        if (additionalInfo.getRequiredCountry().equalsIgnoreCase("true")) {
            ArrayAdapter<Country> countryAdapter = new ArrayAdapter<Country>(this, R.layout.custom_spinner_item, countryList);
            countryAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            mCountry.setAdapter(countryAdapter);

            // The saved country is matched by short name, not display text, so a stored short name
            // maps to its list position.
            mCountry.setSelection(getCountrySpinnerIndex(mCountry, additionalInfo.getCountry()));

            // Sets the initial state input from the saved country. Any value other than "MYS"
            // swaps in the text field, prefilled with the saved state.
            if(!additionalInfo.getCountry().equalsIgnoreCase("MYS")){
                mState.setVisibility(View.GONE);
                mStateText.setVisibility(View.VISIBLE);

                mStateText.setText(additionalInfo.getState());
            }

            // Keeps the state input in step with later country picks. Because checkInput reads
            // whichever state input isShown(), this toggle decides whether the state comes from
            // the list or from typed text.
            mCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Country selectedState = (Country) mCountry.getSelectedItem();

                    String selectedCountryShortName = selectedState.getShortName();
                    if (!selectedCountryShortName.equalsIgnoreCase("MYS")) {
                        mState.setVisibility(View.GONE);
                        mStateText.setVisibility(View.VISIBLE);
                    } else if (selectedCountryShortName.equalsIgnoreCase("MYS")) {
                        mState.setVisibility(View.VISIBLE);
                        mStateText.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            mCountryLayout.setVisibility(View.GONE);
        }

        // Gender uses a fixed two-item list, not server data. The saved short name picks the
        // entry: "f" gives index 1, and an unknown value falls back to index 0.
        if (additionalInfo.getRequiredGender().equalsIgnoreCase("true")) {
            ArrayAdapter<Gender> genderAdapter = new ArrayAdapter<Gender>(this, R.layout.custom_spinner_item, getGenderArray());
            genderAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            mGender.setAdapter(genderAdapter);

            mGender.setSelection(getGenderSpinnerIndex(mGender, additionalInfo.getGender()));
        } else {
            mGenderLayout.setVisibility(View.GONE);
        }

        if (additionalInfo.getRequiredRace().equalsIgnoreCase("true")) {
            ArrayAdapter<Race> raceAdapter = new ArrayAdapter<Race>(this, R.layout.custom_spinner_item, raceList);
            raceAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            mRace.setAdapter(raceAdapter);

            mRace.setSelection(getSpinnerIndex(mRace, additionalInfo.getRace()));
        } else {
            mRaceLayout.setVisibility(View.GONE);
        }

        // Occupation is driven by the designation flag and value in AdditionalInfo.
        if (additionalInfo.getRequiredDesignation().equalsIgnoreCase("true")) {
            ArrayAdapter<Occupation> occupationAdapter = new ArrayAdapter<Occupation>(this, R.layout.custom_spinner_item, occupationList);
            occupationAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            mOccupation.setAdapter(occupationAdapter);

            mOccupation.setSelection(getSpinnerIndex(mOccupation, additionalInfo.getDesignation()));
        } else {
            mOccupationLayout.setVisibility(View.GONE);
        }

        // Marital options come from a string array resource and are matched to the saved value by
        // text.
        if (additionalInfo.getRequiredMaritalStatus().equalsIgnoreCase("true")) {
            ArrayAdapter<String> martialAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item, getResources().getStringArray(R.array.marital_array));
            martialAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            mMaritalStatus.setAdapter(martialAdapter);

            mMaritalStatus.setSelection(getSpinnerIndex(mMaritalStatus, additionalInfo.getMaritalStatus()));
        } else {
            mMaritalStatusLayout.setVisibility(View.GONE);
        }

        // preventMultiClick comes before validation. The update request is sent only when every
        // visible field passes checkInput.
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventMultiClick(view);

                if (checkInput()) {
                    reqUpdateAdditionalInfoByCard();
                }
            }
        });

        // Closes the dialog opened by reqGetRaceList, ending the loading phase.
        cancelProgress();
    }

    /**
     * Every visible field is checked even after one fails, so all errors show at once. Only NRIC
     * and address request focus, so when both are empty, focus ends on address. Hidden fields keep
     * their last value, which is "" unless set earlier.
     */
    private boolean checkInput() {
        boolean isSuccess = true;
        if (mNRIC.isShown()) {
            NRIC = mNRIC.getText().toString().trim();
            if (NRIC.length() == 0) {
                isSuccess = false;
                CommonUtil.setErrorWithCustomStyle(mNRIC, getString(R.string.enter_your_nric_passport));
                mNRIC.requestFocus();
            }
        }

        if (mAddress.isShown()) {
            address = mAddress.getText().toString().trim();
            if (address.length() == 0) {
                isSuccess = false;
                CommonUtil.setErrorWithCustomStyle(mAddress, getString(R.string.enter_your_address));
                mAddress.requestFocus();
            }
        }

        // The placeholder at index 0 gives an empty string here. The error is set on the spinner's
        // selected row view, cast to TextView.
        if (mState.isShown()) {
            state = mState.getSelectedItem().toString().trim();
            if (state.equalsIgnoreCase("")) {
                isSuccess = false;
                TextView errorText = (TextView) mState.getSelectedView();
                errorText.setError(getString(R.string.Select_a_state));
            }
        }

        if (mStateText.isShown()) {
            state = mStateText.getText().toString().trim();
            if (state.equalsIgnoreCase("")) {
                isSuccess = false;
                CommonUtil.setErrorWithCustomStyle(mStateText, getString(R.string.Enter_a_state));
            }
        }

        if (mCountry.isShown()) {
            // Country is sent as its short name. A "-" short name counts as not chosen.
            country = ((Country) mCountry.getSelectedItem()).getShortName();
            if (country.equalsIgnoreCase("-")) {
                isSuccess = false;
                TextView errorText = (TextView) mCountry.getSelectedView();
                errorText.setError(getString(R.string.Select_a_country));
            }
        }

        if (mRace.isShown()) {
            // Race is sent in its capitalized form and validated against "-".
            race = ((Race) mRace.getSelectedItem()).getCapitalizedName();
            if (race.equalsIgnoreCase("-")) {
                isSuccess = false;
                TextView errorText = (TextView) mRace.getSelectedView();
                errorText.setError(getString(R.string.Select_race));
            }
        }

        if (mOccupation.isShown()) {
            occupation = mOccupation.getSelectedItem().toString().trim();
            if (occupation.equalsIgnoreCase("")) {
                isSuccess = false;
                TextView errorText = (TextView) mOccupation.getSelectedView();
                errorText.setError(getString(R.string.Select_occupation));
            }
        }

        // Gender and marital status have no empty entry, so they are read without validation.
        if (mGender.isShown()) {
            gender = ((Gender) mGender.getSelectedItem()).getShortName();
        }

        if (mMaritalStatus.isShown()) {
            maritalStatus = mMaritalStatus.getSelectedItem().toString().trim();
        }

        return isSuccess;
    }

    /**
     * The only request that opens the progress dialog, because it starts the chain. Every request
     * puts a pipe-joined string under "EnData" and the command id in both the bundle and the
     * CallWebServices constructor. processWSData reads that id back from the reply bundle to route
     * it.
     */
    private void reqGetRaceList() {
        showProgress();
        ApplicationClass appClass = (ApplicationClass) getApplicationContext();
        UserProfile userProfile = appClass.getUserProfile();

        String params = userProfile.getEmailMobileSocialId()
                + "|" + userProfile.getPassword()
                + "|" + userProfile.getGUID();

        Bundle bundle = new Bundle();
        bundle.putString("EnData", params);
        bundle.putInt("command", 47);

        new CallWebServices(47, this, false).execute(bundle);
    }

    /**
     * Sent from the command 47 reply. It passes the same credential string with command id 48.
     */
    private void reqGetOccupationList() {
        ApplicationClass appClass = (ApplicationClass) getApplicationContext();
        UserProfile userProfile = appClass.getUserProfile();

        String params = userProfile.getEmailMobileSocialId()
                + "|" + userProfile.getPassword()
                + "|" + userProfile.getGUID();

        Bundle bundle = new Bundle();
        bundle.putString("EnData", params);
        bundle.putInt("command", 48);

        new CallWebServices(48, this, false).execute(bundle);
    }

    /**
     * Sent from the command 48 reply, with command id 49.
     */
    private void reqGetStateList() {
        ApplicationClass appClass = (ApplicationClass) getApplicationContext();
        UserProfile userProfile = appClass.getUserProfile();

        String params = userProfile.getEmailMobileSocialId()
                + "|" + userProfile.getPassword()
                + "|" + userProfile.getGUID();

        Bundle bundle = new Bundle();
        bundle.putString("EnData", params);
        bundle.putInt("command", 49);

        new CallWebServices(49, this, false).execute(bundle);
    }

    /**
     * Sent from the command 49 reply, with command id 50. Its reply triggers the card-info fetch.
     */
    private void reqGetCountryList() {
        ApplicationClass appClass = (ApplicationClass) getApplicationContext();
        UserProfile userProfile = appClass.getUserProfile();

        String params = userProfile.getEmailMobileSocialId()
                + "|" + userProfile.getPassword()
                + "|" + userProfile.getGUID();

        Bundle bundle = new Bundle();
        bundle.putString("EnData", params);
        bundle.putInt("command", 50);

        new CallWebServices(50, this, false).execute(bundle);
    }

    /**
     * Same credential layout as the lookups, with the card number and type inserted between the
     * password and the GUID.
     */
    private void reqGetAdditionalInfoByCard() {
        ApplicationClass appClass = (ApplicationClass) getApplicationContext();
        UserProfile userProfile = appClass.getUserProfile();

        String params = userProfile.getEmailMobileSocialId()
                + "|" + userProfile.getPassword()
                + "|" + cardNumber
                + "|" + cardType
                + "|" + userProfile.getGUID();

        Bundle bundle = new Bundle();
        bundle.putString("EnData", params);
        bundle.putInt("command", 45);

        new CallWebServices(45, this, false).execute(bundle);
    }

    /**
     * Field order after the GUID is NRIC, address, state, country, gender, race, occupation,
     * marital status. Values come from the last checkInput run, so a hidden field is sent as "" on
     * a first save.
     */
    private void reqUpdateAdditionalInfoByCard() {
        ApplicationClass appClass = (ApplicationClass) getApplicationContext();
        UserProfile userProfile = appClass.getUserProfile();

        String params = userProfile.getEmailMobileSocialId()
                + "|" + userProfile.getPassword()
                + "|" + cardNumber
                + "|" + cardType
                + "|" + userProfile.getGUID()
                + "|" + NRIC
                + "|" + address
                + "|" + state
                + "|" + country
                + "|" + gender
                + "|" + race
                + "|" + occupation
                + "|" + maritalStatus;

        Bundle bundle = new Bundle();
        bundle.putString("EnData", params);
        bundle.putInt("command", 46);

        new CallWebServices(46, this, true).execute(bundle);
    }

    /**
     * Routes each reply by its command id. The race step moves on only when values is non-null.
     * The occupation, state and country steps move on to the next request even when values is
     * null.
     */
    public void processWSData(Bundle mBundle) {
        int command = mBundle.getInt("command");
        DataResult mRs = mBundle.getParcelable("dataResult");

        if (command == 47) {
            if (mRs.values != null) {
                raceList.clear();

                for (String row : mRs.values) {
                    // Each row is split on backticks. Rows with fewer than two tokens are dropped,
                    // and the first two trimmed tokens build the item.
                    ArrayList<String> x = CommonUtil.tokenize(row, "`");
                    if (x.size() >= 2) {
                        Race race = new Race(x.get(0).trim(),
                                x.get(1).trim());

                        raceList.add(race);
                    }
                }

                reqGetOccupationList();
            }
        } else if (command == 48) {
            if (mRs.values != null) {
                occupationList.clear();

                // Blank first entry, so the occupation spinner can start empty and checkInput can
                // flag it.
                Occupation empTy = new Occupation("", "");
                occupationList.add(empTy);
                for (String row : mRs.values) {
                    ArrayList<String> x = CommonUtil.tokenize(row, "`");
                    if (x.size() >= 2) {
                        Occupation occupation = new Occupation(x.get(0).trim(),
                                x.get(1).trim());

                        occupationList.add(occupation);
                    }
                }
            }

            reqGetStateList();
        } else if (command == 49) {
            if (mRs.values != null) {
                stateList.clear();

                // Blank first entry, so an unmatched saved state falls back to an empty choice
                // that fails validation.
                com.ixbevan.lms.mobile.model.State nullPos = new com.ixbevan.lms.mobile.model.State("", "");
                stateList.add(nullPos);
                for (String row : mRs.values) {
                    ArrayList<String> x = CommonUtil.tokenize(row, "`");
                    if (x.size() >= 2) {
                        com.ixbevan.lms.mobile.model.State state = new com.ixbevan.lms.mobile.model.State(x.get(0).trim(),
                                x.get(1).trim());

                        stateList.add(state);
                    }
                }
            }

            reqGetCountryList();
        } else if (command == 50) {
            if (mRs.values != null) {
                countryList.clear();

                for (String row : mRs.values) {
                    ArrayList<String> x = CommonUtil.tokenize(row, "`");
                    if (x.size() >= 2) {
                        Country country = new Country(x.get(0).trim(),
                                x.get(1).trim());

                        countryList.add(country);
                    }
                }
            }

            reqGetAdditionalInfoByCard();
        } else if (command == 45) {
            // Only the first row is used, and its first 16 tokens fill AdditionalInfo in order.
            // Extra tokens are ignored. With fewer than 16 tokens, additionalInfo stays null on
            // first load.
            if (mRs.values != null && !mRs.values.isEmpty()) {
                ArrayList<String> s = CommonUtil.tokenize(mRs.values.get(0), "`");
                if (s.size() >= 16) {
                    additionalInfo = new AdditionalInfo(s.get(0).trim(),
                            s.get(1).trim(),
                            s.get(2).trim(),
                            s.get(3).trim(),
                            s.get(4).trim(),
                            s.get(5).trim(),
                            s.get(6).trim(),
                            s.get(7).trim(),
                            s.get(8).trim(),
                            s.get(9).trim(),
                            s.get(10).trim(),
                            s.get(11).trim(),
                            s.get(12).trim(),
                            s.get(13).trim(),
                            s.get(14).trim(),
                            s.get(15).trim());
                }
            }

            // On failure, the progress dialog is closed before the alert. The alert's helper name
            // suggests it finishes the activity.
            if (additionalInfo != null) {
                setupViews();
            } else {
                cancelProgress();
                showAlertDialogFinish(this, getString(R.string.something_went_wrong));
            }
        } else if (command == 46) {
            // The update reply is not inspected. Reaching this branch shows the success alert.
            displayTitleAlertCloseDialog(getString(R.string.additional_info_updated), getString(R.string.Success));
        }
    }

    /**
     * Title is bold in the bundled font at 20dp, and message is normal at 16dp. Both are converted
     * to pixels, because AbsoluteSizeSpan with a single int treats the size as pixels.
     */
    private void showProgress() {

        Typeface baloo2Medium = ResourcesCompat.getFont(activity, R.font.baloo2_bold);

        float itemSize;
        SpannableString titleText;
        SpannableString messageText;

        // Title
        itemSize = convertDpToPx(activity, 20);

        titleText = new SpannableString(activity.getString(R.string.loading));
        titleText.setSpan(new StyleSpan(Typeface.BOLD), 0, titleText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        titleText.setSpan(new CustomTypefaceSpan("", baloo2Medium), 0, titleText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        titleText.setSpan(new AbsoluteSizeSpan((int) itemSize), 0, titleText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Message
        itemSize = convertDpToPx(activity, 16);
        messageText = new SpannableString(activity.getString(R.string.wait_loading));
        messageText.setSpan(new StyleSpan(Typeface.NORMAL), 0, messageText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        messageText.setSpan(new AbsoluteSizeSpan((int) itemSize), 0, messageText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Made non-cancelable so the user cannot dismiss it while the chain runs. It is kept in
        // the static field so cancelProgress can reach it.
        progress = new ProgressDialog(this, R.style.AlertDialogCustom);
        progress.setTitle(titleText);
        progress.setMessage(messageText);
        progress.setCancelable(false);
        progress.show();

        // Called after show(), once the dialog window exists.
        Utilities.applyDialogWidth(progress, activity);
    }

    /**
     * Does nothing when no dialog exists or it is already hidden. Any exception from dismiss is
     * printed, not thrown.
     */
    public void cancelProgress() {
        if (progress != null && progress.isShowing()) {
            try {
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built fresh on each call, in the same order the gender adapter uses. This keeps indices from
     * getGenderSpinnerIndex aligned with the spinner.
     */
    private ArrayList<Gender> getGenderArray() {
        ArrayList<Gender> genderList = new ArrayList<>();

        genderList.add(new Gender("M", getString(R.string.male)));
        genderList.add(new Gender("F", getString(R.string.female)));

        return genderList;
    }

    /**
     * Linear scan comparing each item's string form, ignoring case. It returns the first match, or
     * 0 when nothing matches or myString is null. Example: items "", "A", "B" with myString "b"
     * give 2.
     */
    private int getSpinnerIndex(Spinner spinner, String myString) {
        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Bounds the loop by the spinner's count but reads countryList. This assumes the adapter is
     * backed by countryList in the same order, as set up in setupViews.
     */
    private int getCountrySpinnerIndex(Spinner spinner, String shortName) {
        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (countryList.get(i).getShortName().equalsIgnoreCase(shortName)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Rebuilds the gender list on each iteration and compares short names, ignoring case. With "M"
     * then "F", a value of "F" returns 1.
     */
    private int getGenderSpinnerIndex(Spinner mGender, String shortName) {
        int index = 0;

        for (int i = 0; i < mGender.getCount(); i++) {
            if (getGenderArray().get(i).getShortName().equalsIgnoreCase(shortName)) {
                index = i;
                break;
            }
        }
        return index;
    }
}
