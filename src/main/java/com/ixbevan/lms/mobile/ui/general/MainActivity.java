/*
 * Runs the signed-in home screen: a three-page non-swiping pager driven by a bottom navigation
 * bar, plus the startup chain that refreshes the stored profile and card list. onCreate builds the
 * views and then checks for an app update. Unless an update is offered or already downloaded, it
 * calls platformUpdate. processWSData then dispatches web-service results by command code: 34
 * leads to the 44 request; 44 fills the profile and card list and then either sends command 2 or
 * reloads the home cards; 2 reloads them. Static fields hold the live activity, fragment manager,
 * pager, navigation bar, progress dialog and add-card state, so fragments drive this screen
 * through static methods. Those methods therefore depend on onCreate having run. Two nested dialog
 * fragments build their page lists from stored flags and from state stored just before they are
 * shown.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.BottomNavigationViewBehavior;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.NonSwipingViewPager;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.ApiConfig;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.RestAPI;
import com.ixbevan.lms.mobile.services.VolleyMultipartRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class MainActivity extends BaseActivity implements UpdateProfileFragment.OnFragmentInteractionListener,
        UpdateCardFragment.OnFragmentInteractionListener, SetupPinFragment.OnFragmentInteractionListener,
        SuccessUpdateFragment.OnFragmentInteractionListener, AdditionalFieldsFragment.OnFragmentInteractionListener {

    private static final int RC_APP_UPDATE = 100;
    /**
     * Read from the launching intent in onCreate and handed only to the home page, when the pager
     * creates position 0.
     */
    private Uri deeplink;
    /**
     * Set in onCreate; showUpdateDialog and dismissDialog use it, so they work only after
     * onCreate.
     */
    private static FragmentManager fragmentManager;
    private static UpdateProfileDialog loginVerifyDialog;
    private static Dialog cardDialog;
    public static BottomNavigationView nav_bottom;
    /**
     * Rebuilt on every command 44 result: cleared, then filled from every result row after the
     * first that has at least 15 fields.
     */
    public static ArrayList<Card> updateCardList = new ArrayList<>();
    public static NonSwipingViewPager viewPager;
    private static ProgressDialog progress;
    /**
     * The most recent instance, set in onCreate and re-pointed in reqProfileIsNew; every static
     * helper and both nested dialogs reach the window, resources and application object through
     * it.
     */
    private static Activity activity;
    private static Dialog updateDialog;
    private BroadcastReceiver broadcastReceiver;
    private com.google.android.play.core.appupdate.AppUpdateManager googleUpdateManager;
    private InstallStateUpdatedListener installStateUpdatedListener;

    /**
     * card, cardNumber and physical are written by showAddCardDialog and read by
     * JoinMembershipDialog when it builds its pages; card stays null until the first
     * showAddCardDialog call.
     */
    private static Card card;
    private static String cardNumber = "";
    private static String imageUrl = "";
    private static boolean physical = false;
    /**
     * False until the first command 2 result; after that, command 44 results reload the home cards
     * with type "3" instead of registering again.
     */
    public static boolean refreshApp = false;
    /**
     * Used only to show the denial warning in onRequestPermissionsResult; a granted result does
     * nothing more.
     */
    public static final int NOTIFICATION_REQUEST_CODE = 400;

    /**
     * Maps each menu item to pager index 0, 1 or 2; returning true lets the bar mark the item
     * selected. The merchants item also scrolls that list back to the top.
     */
    private NavigationBarView.OnItemSelectedListener navListener = item -> {
        int itemId = item.getItemId();
        if (itemId == R.id.home) {
            viewPager.setCurrentItem(0);
        } else if (itemId == R.id.merchants) {
            viewPager.setCurrentItem(1);
            MerchantCardFragment.scrollToTop();
        } else if (itemId == R.id.account) {
            viewPager.setCurrentItem(2);
        }
        return true;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        calCardSize();
        // Must be set before setupViews, which reaches the application object through this static
        // field.
        activity = this;

        deeplink = getIntent().getParcelableExtra("deeplink");
        if (deeplink != null) {
            Log.e("DeepLink","MainActivity Received URI: " + deeplink.toString());
        }
        setDarkTextStatusBar();
        // Default result for the caller; back presses also end with RESULT_OK, while
        // finishActivity and onActivityResult end with 1.
        setResult(RESULT_OK);
        // setup views
        setupViews();

        // Back always finishes the activity, whichever page is showing, instead of stepping
        // between pages.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_OK);
                finish();
            }
        });

        fragmentManager = getSupportFragmentManager();

        // Starts the startup chain; platformUpdate, and through it the profile requests, run only
        // from the branches of this check.
        checkAppUpdate();
    }

    /**
     * Ends the current instance with result code 1, which differs from the RESULT_OK a back press
     * gives; it needs activity to have been set by onCreate.
     */
    public static void finishActivity() {
        activity.setResult(1);
        activity.finish();
    }

    /**
     * Always throws when called.
     */
    public void forceCrash() {
        throw new RuntimeException("This is a crash");
    }

    private void setupViews() {
        viewPager = findViewById(R.id.viewPager);

        nav_bottom = findViewById(R.id.nav_bottom);

        // A null tint list keeps each icon's own colors instead of tinting them with the selection
        // state.
        nav_bottom.setItemIconTintList(null);

        // On tablets the bar gets a 150 px minimum height.
        if(getResources().getBoolean(R.bool.isTablet)) {
            // Set the minimum height for the BottomNavigationView
            nav_bottom.setMinimumHeight(150);
        }
        nav_bottom.setOnItemSelectedListener(navListener);
        // Pages are created on demand; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the
        // visible page reaches the resumed state.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int i) {
                switch (i) {
                    case 0:
                        return HomeFragment.newInstance(deeplink);

                    case 1:
                        return new MerchantCardFragment();

                    case 2:
                        return new AccountFragment();

                    default:
                        return new HomeFragment();

                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        // With three pages, a limit of 2 keeps every page alive once created, so the static calls
        // into the other page fragments below can reach existing instances.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Empty
            }

            @Override
            public void onPageSelected(int position) {
                // Leaving a page closes that page's search: home search closes on any page but 0,
                // and merchant search on any page but 1.
                if (position != 0) {
                    HomeFragment.closeSearch();
                }

                if (position != 1) {
                    MerchantCardFragment.closeSearchView();
                }

                // The first visit to the merchants page after firstLoad is set triggers the
                // categorized merchant request; clearing the flag stops repeat requests until
                // doNext sets it again.
                if (position == 1 && MerchantCardFragment.firstLoad) {
                    MerchantCardFragment.reqGetCategorizeMerchantHQ();
                    MerchantCardFragment.firstLoad = false;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Empty
            }
        });

        ((ApplicationClass) activity.getApplicationContext()).getIsNew();

        // Always opens on the home page, whatever page was last shown.
        viewPager.setCurrentItem(0);

    }

    private static void showBottomNavigationView() {
        // Only acts when the bar sits in a CoordinatorLayout. It then casts the attached behavior
        // to BottomNavigationViewBehavior and slides the bar back into view.
        ViewGroup.LayoutParams lp = nav_bottom.getLayoutParams();
        boolean isBottomNavigationBar = lp instanceof CoordinatorLayout.LayoutParams;
        if (isBottomNavigationBar) {
            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) lp).getBehavior();
            ((BottomNavigationViewBehavior) behavior).slideUp(nav_bottom);
        }
    }

    /**
     * Card size is derived from the screen width. For example, width 1080 gives 1080 / 3.5 =
     * 308.57, truncated to 308, so cardWidth = 772. cardHeight = (int)(772 × 0.64) = 494. It runs
     * before setupViews, so the sizes are ready before any page builds its cards.
     */
    private void calCardSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        cardWidth = width - (int) (width / 3.5);
        cardHeight = (int) (cardWidth * 0.64);
    }

    /**
     * Selecting a bar item fires navListener, which moves the pager, so bar and pager stay in
     * step. Indexes other than 0 to 2 change nothing, but the bar is still slid back into view.
     */
    public static void changePage(int i) {
        if (i == 0) {
            nav_bottom.setSelectedItemId(R.id.home);
        } else if (i == 1) {
            nav_bottom.setSelectedItemId(R.id.merchants);
        } else if (i == 2) {
            nav_bottom.setSelectedItemId(R.id.account);
        }
        showBottomNavigationView();
    }

    /**
     * Runs on a new thread. It reads the app id from the service config and deletes the push token
     * for that id; an ApiException is caught and nothing is reported.
     */
    private static void deleteHuaweiToken() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = AGConnectServicesConfig.fromContext(activity).getString("client/app_id");
                    HmsInstanceId.getInstance(activity).deleteToken(appId, "HCM");

                } catch (ApiException e) {
                }
            }
        }.start();
    }

    /**
     * If the static activity is missing or finishing, the progress dialog is posted 500 ms later
     * on the main looper and shown then only if the activity is not finishing. An empty or blank
     * login id falls back to the user name, which is written back to the stored profile.
     */
    public static void platformUpdate() {
        if(activity != null && !activity.isFinishing()){
            showProgress();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (activity != null && !activity.isFinishing()) {
                    showProgress();
                }
            }, 500);
        }
        // Dereferences the static activity directly, so this part runs at once, even when the
        // progress dialog above was deferred.
        UserProfile activeProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        if (activeProfile.getEmailMobileSocialId() == null || activeProfile.getEmailMobileSocialId().trim().length() == 0) {
            activeProfile.setEmailMobileSocialId(activeProfile.getUserName());
            ((ApplicationClass) activity.getApplicationContext()).setUserProfile(activeProfile);
        }
        String token = ((ApplicationClass) activity.getApplicationContext()).getFinalToken();
        // Pipe-joined positional fields sent under EnData, in this order: login id, password,
        // token, platform version, manufacturer, model and app version.
        String sData = activeProfile.getEmailMobileSocialId() + "|" + activeProfile.getPassword() + "|" + token + "|" + getPlatformVersion()
                + "|" + getPhoneManufacturer() + "|" + getPhoneModel() + "|" + getVersion(activity);
        Bundle bundle = new Bundle();
        bundle.putString("EnData", sData);
        bundle.putInt("command", 34);

        // Sent as command 34; processWSData answers a command 34 result by calling
        // reqProfileIsNew.
        new CallWebServices(34, activity, false).execute(bundle);

    }

    /**
     * Sends login id, password, access token and last update date as command 44, whose result
     * processWSData unpacks into the stored profile and card list.
     */
    public void reqProfileIsNew() {
        UserProfile activeProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();
        String lastUpdateDate = ((ApplicationClass) getApplicationContext()).getLastUpdateDate();
        String accessToken = ((ApplicationClass) getApplicationContext()).getFinalToken();
        String sData = activeProfile.getEmailMobileSocialId() + "|" + activeProfile.getPassword() + "|" + accessToken + "|" + lastUpdateDate;
        Bundle bundle = new Bundle();
        bundle.putString("EnData", sData);
        bundle.putInt("command", 44);

        // Re-points the static activity to this instance, so the request and the static helpers
        // that follow use the live screen.
        if(activity != this){
            activity = this;
        }
        new CallWebServices(44, activity, false).execute(bundle);
    }

    private void reqUploadImage(String faceData, String faceDataLeft, String faceDataRight) {
        UserProfile activeProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();

        // Send all three images
        byte[] faceImageBytes = Utilities.decodeBase64Image(faceData);
        // Each of the three base64 strings is decoded on its own; a string that does not decode
        // gives null, as the logging below allows for.
        byte[] faceImageBytesLeft = Utilities.decodeBase64Image(faceDataLeft);
        byte[] faceImageBytesRight = Utilities.decodeBase64Image(faceDataRight);

        // Debug logging for image data
        Log.d("FACIAL_RECOGNITION", "Front image bytes length: " + (faceImageBytes != null ? faceImageBytes.length : "null"));
        Log.d("FACIAL_RECOGNITION", "Left image bytes length: " + (faceImageBytesLeft != null ? faceImageBytesLeft.length : "null"));
        Log.d("FACIAL_RECOGNITION", "Right image bytes length: " + (faceImageBytesRight != null ? faceImageBytesRight.length : "null"));

        // Credentials and GUID go as form fields; imageData is sent empty because the images
        // travel as file parts.
        Map<String, String> params = new HashMap<>();
        params.put("emailMobileSocialID", activeProfile.getEmailMobileSocialId());
        params.put("userPsw", activeProfile.getPassword());
        params.put("guid", activeProfile.getGUID());
        params.put("imageData", ""); // Empty string instead of null

        // Use multiple file parameters to send all three images
        Map<String, VolleyMultipartRequest.DataPart> files = new HashMap<>();
        // The alert is shown only when all three images decode to null.
        if (faceImageBytes == null && faceImageBytesLeft == null && faceImageBytesRight == null) {
            displayTitleAlertCloseDialog(getString(R.string.something_went_wrong), getString(R.string.alert));
        } else {
            // Send front-facing image
            files.put("file", new VolleyMultipartRequest.DataPart("front_face.jpg", faceImageBytes));

            // Send left-facing image with different parameter name
            files.put("fileLeft", new VolleyMultipartRequest.DataPart("left_face.jpg", faceImageBytesLeft));

            // Send right-facing image with different parameter name
            files.put("fileRight", new VolleyMultipartRequest.DataPart("right_face.jpg", faceImageBytesRight));
        }

        // A successful response is passed to handleMemberImageUpdateResponse; any request error
        // shows a generic alert and is logged.
        String url = ApiConfig.MEMBER_IMAGE_UPDATE.getFinalUrl(null);
        RestAPI.getInstance(getApplication())
                .MultipartRequest(this, url, ApiConfig.MEMBER_IMAGE_UPDATE, params, files,
                        response -> {
                            handleMemberImageUpdateResponse(response.toString());
                        }, error -> {
                            displayTitleAlertCloseDialog(getString(R.string.something_went_wrong),getString(R.string.alert));
                            Log.e("Facial_Recognition", "FaceDetectionActivity -> error x2: " + error.getMessage(), error);
                        });
    }

    /**
     * Parses the JSON reply and, only when responseCode is "00", clears the three stored face
     * images. Any other code, a missing key or unparsable text leaves them stored, and a parse
     * failure is logged.
     */
    public void handleMemberImageUpdateResponse(String response) {
        try {
            Log.d("Facial_Recognition", "Code: " + new JSONObject(response).getString("responseCode") +
                    " Msg: " + new JSONObject(response).getString("responseMessage") + "");
            if (new JSONObject(response).getString("responseCode").equals("00")) {
                ((ApplicationClass) activity.getApplicationContext()).setFaceData("");
                ((ApplicationClass) activity.getApplicationContext()).setLeftFaceData("");
                ((ApplicationClass) activity.getApplicationContext()).setRightFaceData("");
            }
        } catch (Exception e) {
            Log.e("Facial_Recognition", "MainActivity -> error 3: " + e);
        }
    }

    /**
     * Registers the device for this member as command 2; processWSData answers its result with
     * doNext("") and sets refreshApp.
     */
    private void reqMobileIdRegister() {
        String authKeyID = ((ApplicationClass) getApplicationContext()).getFinalToken();
        // Device type is "android" when a Firebase token is stored, otherwise "Huawei" when a
        // Huawei token is stored, otherwise empty. Having both tokens gives "android".
        String deviceType = ((ApplicationClass) getApplicationContext()).getFirebaseToken().length() > 0 ? "android" : ((ApplicationClass) getApplicationContext()).getHuaweiToken().length() > 0 ? "Huawei" : "";
        // A null token becomes empty, so the joined data never carries the text "null" in that
        // field.
        if (authKeyID == null) {
            authKeyID = "";
        }
        UserProfile activeProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();
        String imei = ((ApplicationClass) getApplicationContext()).getImei();
        String email = activeProfile.getEmailMobileSocialId();
        String password = activeProfile.getPassword();
        String sData = email + "|" + password + "|" + authKeyID + "|" + deviceType + "|" + imei;
        Bundle bundle = new Bundle();
        bundle.putString("EnData", sData);
        bundle.putInt("command", 2);

        new CallWebServices(2, this, false).execute(bundle);

    }


    /**
     * Dispatches a web-service result by the command code stored in its bundle; codes other than
     * 34, 2 and 44 are ignored.
     */
    public void processWSData(Bundle bundle) {
        int command = bundle.getInt("command");
        DataResult dataResult = bundle.getParcelable("dataResult");

        if (command == 34) {
            reqProfileIsNew();
        } else if (command == 2) {
            doNext("");
            refreshApp = true;
        } else if (command == 44) {
            // The first value row is split on backticks into 0 GUID, 1 profile name, 2 email, 3
            // mobile, 4 isNew flag, 5 PIN flag, 6 notification count and 7 birth date. It needs at
            // least eight fields, and field 6 must parse as an integer.
            ArrayList<String> tokens = CommonUtil.tokenize(dataResult.values.get(0), "`");
            UserProfile activeProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();
            activeProfile.setGUID(tokens.get(0));
            activeProfile.setProfileName(tokens.get(1));
            activeProfile.setMobileNo(tokens.get(3));
            ((ApplicationClass) getApplicationContext()).setUserProfile(activeProfile);

            // The server email is used only when no email is stored yet, so a locally stored email
            // is kept.
            if (((ApplicationClass) getApplicationContext()).getEmail().equals("")) {
                ((ApplicationClass) getApplicationContext()).setEmail(tokens.get(2));
            }
            ((ApplicationClass) getApplicationContext()).setMobileNo(tokens.get(3));
            ((ApplicationClass) getApplicationContext()).setIsNew(tokens.get(4));
            ((ApplicationClass) getApplicationContext()).setGPin(tokens.get(5));

            int notificationCount = Integer.parseInt(tokens.get(6));
            ((ApplicationClass) getApplicationContext()).setNotificationCount(notificationCount);
            ((ApplicationClass) getApplicationContext()).setBirthDate(tokens.get(7));
            // Cleared first so that repeated command 44 results do not duplicate cards.
            updateCardList.clear();
            if (dataResult.values.size() > 1) {
                for (int x = 1; x < dataResult.values.size(); x++) {
                    ArrayList<String> cardTokens = CommonUtil.tokenize(dataResult.values.get(x), "`");
                    // Rows with fewer than 15 fields are skipped; fields past the fifteenth are
                    // ignored.
                    if (cardTokens.size() >= 15) {
                        Card card = new Card(cardTokens.get(0), cardTokens.get(1), cardTokens.get(2),
                                cardTokens.get(3), cardTokens.get(4), cardTokens.get(5),
                                cardTokens.get(6), cardTokens.get(7), cardTokens.get(8),
                                cardTokens.get(9), cardTokens.get(10), cardTokens.get(11),
                                cardTokens.get(12), cardTokens.get(13), cardTokens.get(14));
                        updateCardList.add(card);
                    }
                }
            }

            String faceData = ((ApplicationClass) activity.getApplicationContext()).getFaceData();
            String faceDataLeft = ((ApplicationClass) activity.getApplicationContext()).getLeftFaceData();
            String faceDataRight = ((ApplicationClass) activity.getApplicationContext()).getRightFaceData();

            if(faceData != null && !faceData.isEmpty() && tokens.get(5).equals("false")){


            }

            // The first pass registers the device, and command 2's result then sets refreshApp;
            // later passes skip registration and reload the home cards with type "3".
            if (!refreshApp) {
                reqMobileIdRegister();
            } else {
                doNext("3");
            }

        }
    }

    /**
     * Marks the home load as a main call, requests the card list with the given type, and re-arms
     * firstLoad so the merchants page reloads on its next visit.
     */
    public static void doNext(String Type) {
        HomeFragment.mainCall = true;
        HomeFragment.reqProfileCardGetList("",Type);
        MerchantCardFragment.firstLoad = true;
    }

    public static void showUpdateDialog() {
        // Shown under the tag "dialog", which dismissDialog looks up; HomeFragment's
        // showingUpdateDialog mirrors whether it is open.
        loginVerifyDialog = new UpdateProfileDialog();
        loginVerifyDialog.show(fragmentManager, "dialog");
        HomeFragment.showingUpdateDialog = true;
    }

    public static void dismissDialog() {
        // Does nothing when no fragment holds the tag, so the flag is cleared only when a dialog
        // was actually dismissed.
        Fragment prev = fragmentManager.findFragmentByTag("dialog");
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
            HomeFragment.showingUpdateDialog = false;
        }
    }

    /**
     * Non-cancelable step dialog whose pages depend on the stored isNew and PIN flags and on the
     * birth date; the step fragments move through it with setCurrentItem.
     */
    public static class UpdateProfileDialog extends DialogFragment {


        /**
         * Static so setCurrentItem can be called without an instance; the fields point at the
         * views of the most recently created dialog.
         */
        private static ScrollingPagerIndicator indicator;
        private static NonSwipingViewPager updateProfilePager;

        public UpdateProfileDialog() {
            // Empty constructor is required for DialogFragment
            // Make sure not to add arguments to the constructor
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.dialog_update_existing_profile, container, false);
            updateProfilePager = view.findViewById(R.id.addTipPager);
            indicator = view.findViewById(R.id.indicator);

            String gPin = ((ApplicationClass) activity.getApplicationContext()).getGPin();
            String isNew = ((ApplicationClass) activity.getApplicationContext()).getIsNew();
            Date birthDate = CommonUtil.parseDate(((ApplicationClass) activity.getApplicationContext()).getBirthDate(), "yyyy-MM-dd");

            UpdateExistingPagerAdapter updateExistingPagerAdapter = new UpdateExistingPagerAdapter(getChildFragmentManager(),
                    FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            updateExistingPagerAdapter.mFragmentList.clear();
            // Page sets by flag: isNew "false" with PIN "false" gives profile, card, PIN and
            // success (4 pages); with PIN "true", profile, card and success (3). isNew "true" with
            // PIN "false", or with a birth date not after date1900YearsBefore, gives PIN and
            // success. Because that branch is tested before the next, isNew "true", PIN "true" and
            // a birth date not after the cutoff still shows PIN setup. Any other flag values leave
            // the list empty.
            if (isNew.equals("false") && gPin.equals("false")) {
                updateExistingPagerAdapter.addFragment(new UpdateProfileFragment());
                updateExistingPagerAdapter.addFragment(new UpdateCardFragment());
                updateExistingPagerAdapter.addFragment(new SetupPinFragment());
                updateExistingPagerAdapter.addFragment(new SuccessUpdateFragment());
            } else if (isNew.equals("false") && gPin.equals("true")) {
                updateExistingPagerAdapter.addFragment(new UpdateProfileFragment());
                updateExistingPagerAdapter.addFragment(new UpdateCardFragment());
                updateExistingPagerAdapter.addFragment(new SuccessUpdateFragment());
            } else if (isNew.equals("true") && (gPin.equals("false") || !birthDate.after(CommonUtil.date1900YearsBefore()))) {
                updateExistingPagerAdapter.addFragment(new SetupPinFragment());
                updateExistingPagerAdapter.addFragment(new SuccessUpdateFragment());
            } else if (isNew.equals("true") && gPin.equals("true")) {
                updateExistingPagerAdapter.addFragment(new SuccessUpdateFragment());
                indicator.setVisibility(View.GONE);
            }

            updateProfilePager.setAdapter(updateExistingPagerAdapter);
            indicator.attachToPager(updateProfilePager);

            // A single page needs no dot indicator.
            if (updateExistingPagerAdapter.mFragmentList.size() == 1) {
                indicator.setVisibility(View.GONE);
            }

            updateDialog = getDialog();
            // No title bar and a transparent window background, so only the inflated layout shows;
            // back and outside touches cannot close it.
            updateDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setCancelable(false);
            updateDialog.setCanceledOnTouchOutside(false);

            return view;
        }

        /**
         * Commits with state loss allowed, so showing after the activity has saved its state does
         * not throw; an IllegalStateException from the transaction is caught.
         */
        public void show(FragmentManager fragmentManager, String dialog) {
            try {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(this, dialog);
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ignored) {
                //Handle show after onSavedInstance called
            }
        }



        @Override
        public void onStart() {
            super.onStart();

            // safety check
            if (getDialog() == null)
                return;

            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int dialogHeight = metrics.heightPixels;
            int dialogWidth = metrics.widthPixels;
// change dialog width here as you want to..
            int dialogW = ((BaseActivity) activity).getDialogWidth();

            // Width comes from getDialogWidth, height is 75% of the screen; for example, a 2000 px
            // tall screen gives (int)(2000 × 0.75) = 1500.
            getDialog().getWindow().setLayout(dialogW, (int) (dialogHeight * 0.75));

        }

        public static void setCurrentItem(int i) {
            // Works only after onCreateView has assigned the pager.
            updateProfilePager.setCurrentItem(i);
        }
    }


    /**
     * Add-card dialog: a join page and, when the merchant needs extra fields, a second page for
     * them. Its confirm and cancel buttons change role with the page.
     */
    public static class JoinMembershipDialog extends DialogFragment {


        private ScrollingPagerIndicator indicator;
        /**
         * Static so setCurrentItem and the button handlers can move the pager; it points at the
         * latest dialog's pager.
         */
        public static NonSwipingViewPager addCardPager;
        private Button mComfirm, mCancel;

        public JoinMembershipDialog() {
            // Empty constructor is required for DialogFragment
            // Make sure not to add arguments to the constructor
        }

        /**
         * Recreated after the app's process was restarted, the dialog has lost its card, so it
         * closes and the member scans the card again.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (card == null) {
                dismiss();
            }
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.dialog_add_card, container, false);
            addCardPager = view.findViewById(R.id.addTipPager);
            indicator = view.findViewById(R.id.indicator);
            mComfirm = view.findViewById(R.id.mConfirm);
            mCancel = view.findViewById(R.id.mCancel);

            JoinMembershipPagerAdapter joinMembershipPagerAdapter = new JoinMembershipPagerAdapter(getChildFragmentManager(),
                    FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            joinMembershipPagerAdapter.mFragmentList.clear();

            joinMembershipPagerAdapter.addFragment(new JoinMembershipFragment());
            // The extra-fields page is added only when the merchant requires it, and that page is
            // given the card's company name.
            if (MerchantCardFragment.isAddFieldsRequired()) {
                joinMembershipPagerAdapter.addFragment(new AdditionalFieldsFragment(MerchantCardFragment.addFields));
                AdditionalFieldsFragment.setCardDetails(card.getCompanyName());
            }
            AdditionalFieldsFragment.setAddCardType(true);


            // Hands the card, card number and physical flag stored by showAddCardDialog to the
            // join page.
            JoinMembershipFragment.setAddCardDetails(0, "false", physical, card, cardNumber);

            addCardPager.setAdapter(joinMembershipPagerAdapter);
            indicator.attachToPager(addCardPager);

            // With one page, confirm submits at once. With two pages, these labels are set only
            // when a page is selected.
            if (joinMembershipPagerAdapter.mFragmentList.size() == 1) {

                //add Card Fragment
                indicator.setVisibility(View.GONE);
                mComfirm.setText(getString(R.string.confirm));
                mCancel.setText(getString(R.string.Cancel));

            }

            addCardPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Empty
                }

                @Override
                public void onPageSelected(int position) {
                    if (position == 0) {
                        if(joinMembershipPagerAdapter.mFragmentList.size() > 1){
                            mComfirm.setText(getString(R.string.next));
                            mCancel.setText(getString(R.string.Cancel));
                        }
                    } else if (position == 1) {
                        mComfirm.setText(getString(R.string.confirm));
                        mCancel.setText(getString(R.string.Back));

                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Empty
                }
            });
            mComfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preventMultiClick(v);
                    // The referral code is read only when the card's referral flag is "true",
                    // ignoring case; otherwise an empty code is sent.
                    String referralCodeValue = card.getReferral().equalsIgnoreCase("true") ? JoinMembershipFragment.getReferrralCode() : "";

                    // On page 0, a single-page dialog submits and closes, while a two-page dialog
                    // moves to the fields page. On page 1, the request is sent only if the extra
                    // fields pass checkInput, and the dialog is not dismissed here.
                    if(addCardPager.getCurrentItem() == 0){
                        if(joinMembershipPagerAdapter.mFragmentList.size() == 1){
                            MerchantCardFragment.reqAddCardPhysical(referralCodeValue);
                            dismissAddCardDialog();
                        } else if(joinMembershipPagerAdapter.mFragmentList.size() > 1){
                            JoinMembershipDialog.setCurrentItem(1);
                        }
                    } else if(addCardPager.getCurrentItem() == 1){
                        if(AdditionalFieldsFragment.checkInput()) {
                            MerchantCardFragment.reqAddCardPhysical(referralCodeValue);
                        }
                    }
                }
            });
            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel closes the dialog from the first page; from any later page it steps
                    // back one page instead.
                    if(addCardPager.getCurrentItem() == 0){
                        dismissAddCardDialog();
                    }  else if(addCardPager.getCurrentItem() > 0) {
                        JoinMembershipDialog.setCurrentItem(addCardPager.getCurrentItem()-1);
                    }
                }
            });
            // Same window setup as the update dialog: no title, transparent background, not
            // cancelable by back or outside touch.
            cardDialog = getDialog();
            cardDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            cardDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setCancelable(false);
            cardDialog.setCanceledOnTouchOutside(false);
            return view;
        }

        public void show(FragmentManager fragmentManager, String dialog) {
            try {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(this, dialog);
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ignored) {
                //Handle show after onSavedInstance called
            }
        }

        @Override
        public void onStart() {
            super.onStart();

            // safety check
            if (getDialog() == null)
                return;


            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int dialogHeight = metrics.heightPixels;
// change dialog width here as you want to..
            int dialogW = ((BaseActivity) activity).getDialogWidth();

            // Taller than the update dialog: 95% of screen height; for example, 2000 px gives
            // 1900.
            getDialog().getWindow().setLayout(dialogW, (int) (dialogHeight * 0.95));

        }

        public static void setCurrentItem(int i) {
            addCardPager.setCurrentItem(i);
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }

    }

    /**
     * List-backed pager adapter. Fragments must be added before setAdapter, since getCount reads
     * the list size, and a position past the list throws IndexOutOfBoundsException.
     */
    private static class JoinMembershipPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> mFragmentList = new ArrayList<>();

        public JoinMembershipPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }
    }

    /**
     * Same list-backed adapter as JoinMembershipPagerAdapter, used by the update dialog.
     */
    private static class UpdateExistingPagerAdapter extends FragmentPagerAdapter {
        int mNoOfTabs;
        List<Fragment> mFragmentList = new ArrayList<>();

        public UpdateExistingPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }
    }

    public void onFragmentInteraction(Uri uri) {

    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array ends here, before grantResults[0] is read; only the first result
        // is checked for each request code.
        if (grantResults.length == 0) {
            return;
        }
        //show failing message if permissions are denied
        if (requestCode == 100 || requestCode == 101) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 100)
                    HomeFragment.scanQr();
                else if (requestCode == 101)
                    HomeFragment.checkStoragePermission();
            } else {
                // Permission is not granted
                ((BaseActivity) activity).displayTitleAlertDialog(getString(R.string.deny_permission_warning), getString(R.string.gentle_reminder));
            }
        } else if (requestCode == 200) {
            // Code 200 opens the camera once granted.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // CAMERA permission was granted
                HomeFragment.invokeCamera();
            } else {
                // Permission is not granted
                ((BaseActivity) activity).displayTitleAlertDialog(getString(R.string.deny_permission_warning), getString(R.string.gentle_reminder));
            }
        } else if(requestCode == NOTIFICATION_REQUEST_CODE){
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ((BaseActivity) activity).displayTitleAlertDialog(getString(R.string.deny_permission_warning), getString(R.string.gentle_reminder));
            }
        }
    }


    /**
     * Builds a non-cancelable loading dialog: a bold title in the custom font at 20 dp and a 16 dp
     * message, each converted to pixels. Every call replaces the static progress field, so
     * cancelProgress can reach only the latest dialog.
     */
    public static void showProgress() {
        Typeface titleTypeface = ResourcesCompat.getFont(activity, R.font.baloo2_bold);
        float titleSizePX = convertDpToPx(activity,20f);

        SpannableString s = new SpannableString(activity.getString(R.string.loading));

        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable
                .SPAN_INCLUSIVE_INCLUSIVE);
        s.setSpan(new CustomTypefaceSpan("", titleTypeface), 0, s.length(), Spannable
                .SPAN_INCLUSIVE_INCLUSIVE);

        s.setSpan(new AbsoluteSizeSpan((int) titleSizePX), 0, s.length(), Spannable
                .SPAN_INCLUSIVE_INCLUSIVE);

        float messageSizePx = convertDpToPx(activity,16f);
        SpannableString p = new SpannableString(activity.getString(R.string.wait_loading));

        p.setSpan(new StyleSpan(Typeface.NORMAL), 0, p.length(), Spannable
                .SPAN_INCLUSIVE_INCLUSIVE);

        p.setSpan(new AbsoluteSizeSpan((int) messageSizePx), 0, p.length(), Spannable
                .SPAN_INCLUSIVE_INCLUSIVE);

        progress = new ProgressDialog(activity, R.style.AlertDialogCustom);
        progress.setTitle(s);
        progress.setMessage(p);
        progress.setCancelable(false);
        progress.show();

        // Width is applied after show, once the dialog has a window.
        Utilities.applyDialogWidth(progress, activity);
    }

    public static void cancelProgress() {
        // Dismisses only a dialog that is still showing; an exception from dismiss is printed and
        // not rethrown.
        if (progress != null && progress.isShowing())
            try {
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 with RESULT_OK closes this screen with result 1, as finishActivity does;
        // other codes and results are ignored.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    setResult(1);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unregistered only when a receiver was set; an exception from unregistering is
            // printed so destruction continues.
            if (broadcastReceiver != null)
                unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores the card state before the dialog exists, because JoinMembershipDialog reads it while
     * building its pages. The tag check stops a second dialog from stacking over an open one,
     * though the stored state is still overwritten.
     */
    public static void showAddCardDialog(Card cardObj, String cardNo, boolean physicalCard) {
        card = cardObj;
        cardNumber = cardNo;
        physical = physicalCard;
        Fragment prev = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag("AddPhysicalCard");
        if (prev == null) {
            // add dialog here
            DialogFragment df = new JoinMembershipDialog();
            df.show(((MainActivity) activity).getSupportFragmentManager(), "AddPhysicalCard");
        }

    }

    public static void dismissAddCardDialog() {
        // Looks up the dialog by the same tag showAddCardDialog uses; it does nothing when none is
        // shown.
        Fragment prev = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag("AddPhysicalCard");
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();

        }


    }

    public void checkAppUpdate (){
          // Creates instance of the manager.
        googleUpdateManager = AppUpdateManagerFactory.create(this);

        // A download finishing offers the install snackbar; once the update is installed, the
        // listener removes itself.
        installStateUpdatedListener = state -> {
            Log.e("xxx State: ", String.valueOf(state.installStatus()));
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdate();
            } else if (state.installStatus() == InstallStatus.INSTALLED){
                if (googleUpdateManager != null){
                    googleUpdateManager.unregisterListener(installStateUpdatedListener);
                }
            }
        };
        googleUpdateManager.registerListener(installStateUpdatedListener);

// Checks for an update.
        googleUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // When a flexible update is available, only the update alert is shown and
            // platformUpdate is not called, so the startup profile chain does not run. An already
            // downloaded update shows the install snackbar. Every other outcome, including a
            // failed check, goes on to platformUpdate.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                displayAppAlertDialog("We have launched a new and improved version. Please update the app for better experience.", "Update Required");

            } else if(appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED){
                popupSnackbarForCompleteUpdate();

            } else {
                platformUpdate();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                platformUpdate();
            }
        });
    }

    public void displayAppAlertDialog(String message, String title) {
        final Dialog d = new Dialog(MainActivity.this, R.style.AlertDialogCustom);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_title_msg_ok);
        // Not cancelable, and the button opens the store listing without dismissing, so the dialog
        // stays up until the activity goes away.
        d.setCancelable(false);

        TextView mTitle = d.findViewById(R.id.mTitle);
        TextView mMessage = d.findViewById(R.id.mMessage);
        TextView mOk = d.findViewById(R.id.mOK);
        mOk.setText("UPDATE NOW");

        // An empty title hides the title view rather than showing a blank line.
        if (title.length() == 0) {
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setText(title);
        }
        mMessage.setText(message);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ixbevan.lms.mobile"));
                startActivity(intent);
            }
        });
        try {
            d.show();
        } catch (Exception e) {
            Log.e("displayUseVoucherDialog", e.getMessage());
        }
        // Window background and size are set after show; width comes from getDialogWidth.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void popupSnackbarForCompleteUpdate() {
        // Stays up until acted on; Install calls completeUpdate, which finishes installing the
        // downloaded update.
        Snackbar snackbar =  Snackbar.make(findViewById(android.R.id.content), "new_app_ready", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Install", view -> {
            if (googleUpdateManager != null){
                googleUpdateManager.completeUpdate();
            }
        });
        snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
        snackbar.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (googleUpdateManager != null){
            // Removes the install listener when the screen stops; it is registered only in
            // checkAppUpdate, which runs from onCreate.
            googleUpdateManager.unregisterListener(installStateUpdatedListener);
        }
    }
}
