/*
 * Shows a card's point balance and hosts two tabs, point redemption and online catalogue, for the
 * Card passed in the launching bundle. onCreate stores the card and this activity in static
 * fields, builds the views and pager, then calls reqCardPointInquiry. That call shows a loading
 * dialog and sends command 10 through CallWebServices. processWSData parses the backtick-separated
 * reply into a static CardBalance, pushes it to the header and RedeemPointFragment, and on later
 * refreshes rebuilds the tabs and may re-request the gift list. The static fields are shared with
 * the static methods and the fragments, so onCreate must run before any of them; the biometric
 * callbacks decrypt a stored PIN on success and otherwise fall back to PIN entry in
 * RedeemPointFragment.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.BiometricCallback;
import com.ixbevan.lms.mobile.helper.BiometricManager;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.CardBalance;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.model.Voucher;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.google.android.material.tabs.TabLayout;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;

import javax.crypto.Cipher;

public class RedeemActivity extends BaseActivity implements RedeemPointFragment.OnFragmentInteractionListener,
        RedeemVoucherFragment.OnFragmentInteractionListener, BiometricCallback {

    private TextView mCardName, mCardNo, mExpiredText, mUserName;
    private LinearLayout mExpiredLayout;
    private TextView redeemCardTitle;
    /**
     * Static so the static manageOfflinePoint can write the header balance.
     */
    private static TextView mPoint;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Stays null until a reply yields five or more fields, or until processExpiredCard or
     * manageOfflinePoint sets a zero balance.
     */
    private static CardBalance point;

    /**
     * Current tab, 0 for points and 1 for catalogue; a refresh reads it to decide whether the gift
     * list must be requested again.
     */
    private int page = 0;
    private static Card card;
    /**
     * Set in onCreate and used by every static method for context, dialogs and finishing.
     */
    private static Activity activity;
    /**
     * Holds only the latest dialog; each displayProgressDialog replaces the reference, so
     * dismissProgressDialog closes only that one.
     */
    private static ProgressDialog progress;

    private ArrayList<Voucher> voucherList = new ArrayList<>();

    /**
     * Separates the first inquiry reply from later ones such as those triggered by onRestart.
     */
    private boolean firstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem);

        setupBackCloseKeyboardToolBar(this, getString(R.string.Redeem));
        // The bundle extra is keyed by the bundle string resource and the card inside it by the
        // Card class name; a missing bundle throws here.
        card = getIntent().getBundleExtra(getString(R.string.bundle)).
                getParcelable(Card.class.getName());

        activity = this;

        setupViews();
        // Runs after setupViews so the header and pager exist when the reply is processed.
        reqCardPointInquiry();
    }

    /**
     * Joins login id, password, card number, card type id and GUID with pipes in that order, so
     * the GUID is the only field without a trailing pipe.
     */
    public static void reqCardPointInquiry() {
        displayProgressDialog();

        String encData = "";
        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();

        encData += userProfile.getEmailMobileSocialId() + "|";
        encData += userProfile.getPassword() + "|";
        encData += card.getCardNo() + "|";
        encData += card.getCardTypeId() + "|";
        encData += userProfile.getGUID();

        Bundle bundle = new Bundle();
        bundle.putString("EnData", encData);
        // 10 = card point inquiry command
        bundle.putInt("command", 10);

        // The first argument matches the command number put in the bundle.
        new CallWebServices(10, activity,
                false).execute(bundle);
    }

    /**
     * Only replies carrying command 10 are handled; any other command leaves the screen unchanged.
     */
    public void processWSData(Bundle bundle) {
        DataResult dtResult = (DataResult) bundle.getParcelable("dataResult");

        if (bundle.getInt("command") == 10) {
            if (dtResult.values != null) {
                for (String response : dtResult.values) {
                    ArrayList<String> temp = CommonUtil.tokenize(response, "`");

                    // Needs at least five fields: index 0 is skipped, field 2 is formatted as a
                    // decimal for display, and fields 1, 3 and 4 are trimmed as they are; with
                    // several responses the last valid one wins.
                    if (temp.size() > 4) {
                        point = new CardBalance(temp.get(1).trim(), CommonUtil.formatBigDecimalDisplay(temp.get(2).trim()),
                                temp.get(3).trim(), temp.get(4).trim());

                        ((ApplicationClass) getApplicationContext()).setPoint(point);
                    }
                }
            }

            // On the first reply the dialog is dismissed here, and a reply without a usable
            // balance shows the zero balance from manageOfflinePoint instead.
            if (firstLoad) {
                firstLoad = false;
                dismissProgressDialog();
                if (point != null) {
                    managePointDisplay();
                } else {
                    manageOfflinePoint();
                }
            } else {
                // On a refresh the pager and tabs are rebuilt; on the catalogue tab the dialog is
                // left open while the gift list is requested again.
                viewPager.getAdapter().notifyDataSetChanged();
                managePointDisplay();
                setupTabLayout();

                if (page == 1) {
                    RedeemVoucherFragment.reqGetGiftListByCardNo();
                } else {
                    dismissProgressDialog();
                }
            }
        }
    }

    /**
     * Builds a non-cancelable dialog with a bold 20dp title in the baloo2_bold font and a 16dp
     * message; nothing is shown when the activity is gone or finishing.
     */
    private static void displayProgressDialog() {
        if (activity != null) {
            if (!activity.isFinishing()) {
                Typeface font = ResourcesCompat.getFont(activity, R.font.baloo2_bold);
                float pixelsTitle = convertDpToPx(activity, 20);
                SpannableString spannableTitle = new SpannableString(activity.getString(R.string.loading));
                spannableTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                spannableTitle.setSpan(new CustomTypefaceSpan("", font), 0, spannableTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                spannableTitle.setSpan(new AbsoluteSizeSpan((int) pixelsTitle), 0, spannableTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                float pixelsMessage = convertDpToPx(activity, 16);
                SpannableString spannableMessage = new SpannableString(activity.getString(R.string.wait_loading));
                spannableMessage.setSpan(new StyleSpan(Typeface.NORMAL), 0, spannableMessage.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                spannableMessage.setSpan(new AbsoluteSizeSpan((int) pixelsMessage), 0, spannableMessage.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                progress = new ProgressDialog(activity, R.style.AlertDialogCustom);
                progress.setTitle(spannableTitle);
                progress.setMessage(spannableMessage);
                progress.setCancelable(false);
                progress.show();

                Utilities.applyDialogWidth(progress, activity);
            }
        }
    }

    /**
     * Any exception from dismiss is printed instead of thrown.
     */
    public static void dismissProgressDialog() {
        if (progress != null) {
            if (progress.isShowing()) {
                try {
                    progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets a zero balance and shows the overlay with the expired or blocked text; tapping the
     * overlay finishes the screen, and the header point text is not updated here.
     */
    public void processExpiredCard(boolean isCardExpired) {
        dismissProgressDialog();

        point = new CardBalance("0", "0.0", "0.0", "");
        mExpiredLayout.setVisibility(View.VISIBLE);

        if (isCardExpired) {
            mExpiredText.setText(activity.getString(R.string.Card_is_expired));
        } else {
            mExpiredText.setText(activity.getString(R.string.Blocked_card));
        }

        mExpiredLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        ((BaseActivity) activity).hideKeyboard();
    }

    private void setupViews() {
        mExpiredLayout = findViewById(R.id.mExpiredLayout);
        mExpiredText = findViewById(R.id.mExpiredText);
        mCardName = findViewById(R.id.mCardName);
        mUserName = findViewById(R.id.mUserName);
        mCardNo = findViewById(R.id.mCardNo);
        mPoint = findViewById(R.id.mPoint);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);

        mCardName.setText(card.getCardName());
        mUserName.setText(card.getMemberName());
        mCardNo.setText(CommonUtil.getFormattedCardNo(card.getCardNo()));

        BlurView blurView = findViewById(R.id.blurView);
        // Blurs the activity's content root with a radius of 25.
        blurView.setupWith((ViewGroup) findViewById(android.R.id.content))
                .setBlurAlgorithm(new RenderScriptBlur((this)))
                .setBlurRadius(25.0f)
                .setHasFixedTransformationMatrix(true);

        manageViewPager();
    }

    private void manageViewPager() {
        // Each getItem call makes new fragments; only position 1 gets the card in its arguments,
        // and any position other than 1 returns the point fragment.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                Fragment fragment;

                RedeemPointFragment pointFragment = new RedeemPointFragment();
                RedeemVoucherFragment voucherFragment = new RedeemVoucherFragment();
                Bundle bundle = new Bundle();

                switch (position) {
                    case 0:
                        fragment = pointFragment;
                        break;
                    case 1:
                        fragment = voucherFragment;
                        bundle.putParcelable(Card.class.getName(), card);
                        voucherFragment.setArguments(bundle);
                        break;
                    default:
                        fragment = pointFragment;
                        break;
                }

                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        // With only two pages, a limit of 1 keeps both fragments alive while either is shown.
        viewPager.setOffscreenPageLimit(1);
        setupTabLayout();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Selecting the catalogue shows the loading dialog, requests the gift list and hides
            // the keyboard; page records the choice for later refreshes.
            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    displayProgressDialog();
                    RedeemVoucherFragment.reqGetGiftListByCardNo();
                    closeKeyboard(activity);
                    page = 1;
                } else {
                    page = 0;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // page is 0 on a new instance, so the screen opens on the points tab.
        viewPager.setCurrentItem(page);
    }

    /**
     * setupWithViewPager rebuilds the tabs from the adapter, so the two titles must be set again
     * after every call; getTabAt assumes exactly two tabs.
     */
    private void setupTabLayout() {
        tabLayout.setupWithViewPager(viewPager);
        TabLayout.Tab tab1 = tabLayout.getTabAt(0);
        TabLayout.Tab tab2 = tabLayout.getTabAt(1);

        tab1.setText(getString(R.string.point_redemption));
        tab2.setText(getString(R.string.online_catalogue));
    }

    private void managePointDisplay() {
        // The balance is shown through the _pts format and also handed to RedeemPointFragment
        // together with the card.
        mPoint.setText(getString(R.string._pts, point.getPoint()));
        RedeemPointFragment.setCardPoint(card, point);
    }

    /**
     * Used when no balance could be read: it stores a zero balance in the header, the fragment and
     * the application object, then closes the dialog.
     */
    public static void manageOfflinePoint() {
        point = new CardBalance("0", "0.0", "0.0", "");
        mPoint.setText(activity.getString(R.string._pts, point.getPoint()));
        RedeemPointFragment.setCardPoint(card, point);
        ((ApplicationClass) activity.getApplicationContext()).setPoint(point);

        dismissProgressDialog();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        reqCardPointInquiry();
    }

    /**
     * Each unsupported or unavailable biometric case follows the same steps: fall back to PIN
     * entry, turn biometrics off and explain why in an alert.
     */
    @Override
    public void onSdkVersionNotSupported() {
        RedeemPointFragment.verifyPIN();
        disableBiometric();
        displayTitleAlertDialog(getString(R.string.biometric_error_sdk_not_supported), "Biometric Error");
    }

    @Override
    public void onBiometricAuthenticationNotSupported() {
        RedeemPointFragment.verifyPIN();
        disableBiometric();
        displayTitleAlertDialog(getString(R.string.biometric_error_hardware_not_supported), "Biometric Error");
    }

    @Override
    public void onBiometricAuthenticationNotAvailable() {
        RedeemPointFragment.verifyPIN();
        disableBiometric();
        displayTitleAlertDialog(getString(R.string.biometric_error_fingerprint_not_available) + "\n" + getString(R.string.pin_changed), "Biometric Error");
    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted() {
        RedeemPointFragment.verifyPIN();
        disableBiometric();
        displayTitleAlertDialog(getString(R.string.biometric_error_permission_not_granted), "Biometric Error");
    }

    /**
     * Only the "Invalid key" message is handled; any other internal error is ignored here, and a
     * null error would throw.
     */
    @Override
    public void onBiometricAuthenticationInternalError(String error) {
        if (error.equals("Invalid key")) {
            RedeemPointFragment.verifyPIN();
            disableBiometric();
            displayTitleAlertDialog("Invalid key.\n" + getString(R.string.pin_changed), "Biometric Error");
        }
    }

    @Override
    public void onAuthenticationFailed() {

    }

    @Override
    public void onAuthenticationCancelled() {
        RedeemPointFragment.mBiometricManager.cancelAuthentication();
        RedeemPointFragment.verifyPIN();
    }

    /**
     * The key is checked first; the cipher comes from the CryptoObject only on API 28 and later
     * with a BiometricPrompt result, and otherwise null is passed to performDecryption.
     */
    @Override
    public void onAuthenticationSuccessful(BiometricManager.AuthenticationResultWrapper result) {
        RedeemPointFragment.mBiometricManager.checkKeyInfo("rsa_pin_key");

        Cipher cipher  = null;
        Object object = result.getResult();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            if (object instanceof BiometricPrompt.AuthenticationResult) {
                BiometricPrompt.AuthenticationResult authenticationResult = (BiometricPrompt.AuthenticationResult) object;
                if (authenticationResult.getCryptoObject() != null)
                    cipher = authenticationResult.getCryptoObject().getCipher();
            }
        }

        // The stored PIN is Base64 under "encrypted_pin". Any decode or decryption failure is
        // logged and falls back to PIN entry.
        try {
            byte[] encryptedData = Base64.decode(RedeemPointFragment.sharedPreferences.getString("encrypted_pin", null), Base64.DEFAULT);
            // The decrypted PIN is stored in the fragment's static field, which the PIN check
            // request then reads.
            RedeemPointFragment.redemption_pin = RedeemPointFragment.mBiometricManager.performDecryption(cipher, encryptedData);
            RedeemPointFragment.reqRedemptionPINCheck();
        } catch (Exception e) {
            e.printStackTrace();
            RedeemPointFragment.verifyPIN();
        }
    }

    @Override
    public void onAuthenticationHelp(int help_code, CharSequence help) {

    }

    @Override
    public void onAuthenticationError(int error_code, CharSequence error) {
        // User cancel, the negative button and lockout all fall back to PIN entry; other error
        // codes are ignored.
        switch (error_code) {
            case BiometricPrompt.ERROR_USER_CANCELED: {
                RedeemPointFragment.verifyPIN();
                break;
            }
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON: {
                RedeemPointFragment.verifyPIN();
                break;
            }
            case BiometricPrompt.ERROR_LOCKOUT: {
                RedeemPointFragment.verifyPIN();
                break;
            }
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
