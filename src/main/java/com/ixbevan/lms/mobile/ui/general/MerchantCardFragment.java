/*
 * Shows merchants in three sections (newly added, popular, all) with a name search over the full
 * list, and turns scanned codes and pending deep links into add-card, check-in or receipt-upload
 * actions. All state sits in static fields, so the bound views, cached merchant lists, pending
 * card data and deep-link values are shared by every static method. onCreate must capture the
 * activity and onCreateView must bind the views before any of those methods run. Requests go out
 * through CallWebServices with a numeric command, and processWSData dispatches the returned bundle
 * on that command to fill lists, open dialogs or launch activities. Check-in and receipt upload
 * instead post JSON through RestAPI, whose callbacks report the outcome in an alert dialog.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomSwipeToRefresh;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Merchant;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.ApiConfig;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.MobileAppEncryption;
import com.ixbevan.lms.mobile.services.QueryService;
import com.ixbevan.lms.mobile.services.RestAPI;
import com.ixbevan.lms.mobile.ui.card.MerchantAdapter;
import com.ixbevan.lms.mobile.ui.card.NewMerchantAdapter;
import com.ixbevan.lms.mobile.ui.card.PopularMerchantAdapter;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantCardFragment extends Fragment {

    /**
     * Last inflated root view; goOffline rebinds every view field from it, so it must have been
     * inflated at least once.
     */
    private static View view;
    private static SearchView mSearch;
    private static ImageView imgRequest;
    private static Toolbar toolbar;
    /**
     * Scratch buffer for processWSData: filled from one token list, copied into a category list,
     * then cleared before the next category and again at the end.
     */
    private static ArrayList<Merchant> merchantList = new ArrayList<>();
    private static ArrayList<Merchant> newCardList = new ArrayList<>();
    private static ArrayList<Merchant> popularCardList = new ArrayList<>();
    /**
     * Full merchant list from the latest command 35 response; search filters only this list, and
     * whether it is empty decides if the no-card layout is shown.
     */
    private static ArrayList<Merchant> allCardList = new ArrayList<>();
    /**
     * Search matches; cleared on each query change, when the SearchView closes and on destroy.
     * manageAdapter shows them in the temp grid only while the list is non-empty.
     */
    private static ArrayList<Merchant> tempCardList = new ArrayList<>();

    private static RecyclerView newly_recycler_view, popular_recycler_view, all_recycler_view, temp_recycler_view;
    private static TextView mNewlyTitle, mPopularTitle, mAllTitle;

    public static boolean firstLoad = true;

    private static MerchantAdapter merchantAdapter;
    private static NewMerchantAdapter newMerchantAdapter;
    private static PopularMerchantAdapter popularMerchantAdapter;
    private static SwipeRefreshLayout.OnRefreshListener swipeRefreshListener;
    private static CustomSwipeToRefresh mSwipeContainer;
    private static Activity activity;
    private static AlertDialog dialog = null;
    /**
     * Becomes true only when a query finds matches; closeSearchView, the SearchView close listener
     * and onDestroy set it back to false.
     */
    private static boolean filter = false;
    /**
     * checkCameraPermission requests the camera under the receipt code, and checkStoragePermission
     * requests storage under the storage code.
     */
    public static final int MY_CAMERA_REQUEST_CODE = 100;
    public static final int MY_CAMERA_REQUEST_CODE_RECEIPT = 101;
    public static final int MY_STORAGE_REQUEST_CODE = 200;
    /**
     * Each token is one merchant record with backtick-separated fields, which getMerchantList
     * turns into Merchant objects.
     */
    private static ArrayList<String> newList;
    private static ArrayList<String> popularList;
    private static ArrayList<String> allList;
    private static NestedScrollView mScrollView;
    private static LinearLayout mNoCardLayout, mMerchantList, mProgressBar, mFilterResult;
    private static TextView mNoCardText;
    private static ConstraintLayout mOfflineLayout;
    /**
     * Card parsed from the latest command 21 response, or null when that parse failed;
     * reqAddCardPhysical reads its client code and card type ID.
     */
    private static Card card;
    /**
     * cardNumber and cardPIN are set by reqGetCardType and the QR branches. The profile fields
     * start empty and change only through setAdditionalFields. remark keeps its initial value,
     * since nothing in this class reassigns it.
     */
    private static String cardNumber, cardPIN = "", remark = "", NRIC = "", address = "", state = "", country = "", gender = "", race = "", occupation = "", maritalStatus = "";
    /**
     * Eight flags from a command 21 response, in the order NRIC, address, state, country, gender,
     * race, occupation, marital status; isAddFieldsRequired checks whether any of them equals
     * true.
     */
    public static ArrayList<String> addFields = new ArrayList<String>();
    /**
     * Client ID decrypted from a manual QR code; reqGetDisplayNameByClient sends it, and the
     * command 60 handler puts it on the AddCardActivity intent.
     */
    private static String clientID = "";
    /**
     * Pending deep link. maybeRunDeeplink acts only when all three values are non-null, and it
     * clears them together after launching.
     */
    private static String deeplinkMerchantId = null;
    private static String deeplinkCardId = null;
    private static String deeplinkReferralCode = null;
    /**
     * Set after each command 35 response so a deep link waits until merchants have been saved;
     * reset once a deep link launches.
     */
    private static boolean isInitialDataLoaded = false;
    public static TextView txtAlert;

    /**
     * Only stores the values. Nothing launches until a command 35 response reaches processWSData,
     * which calls maybeRunDeeplink. A null in any argument keeps the deep link from running.
     */
    public static void setDeeplinkMerchantAndCardId(String merchantId, String cardId, String referralCode) {
        deeplinkMerchantId = merchantId;
        deeplinkCardId = cardId;
        deeplinkReferralCode = referralCode;
    }

    /**
     * Runs only once merchants are loaded and all deep-link values are present. It gets the
     * display name from the saved Merchant whose CLIENT column equals the merchant ID;
     * processWSData persists those rows in its all-list loop.
     */
    private static void maybeRunDeeplink() {
        if (!isInitialDataLoaded) return;
        if (deeplinkMerchantId == null || deeplinkCardId == null || deeplinkReferralCode == null) return;

        Merchant merchant = Select.from(Merchant.class)
                .where(Condition.prop("CLIENT").eq(deeplinkMerchantId))
                .first();

        // An unknown merchant leaves the deep-link values in place, so the next command 35
        // response tries again.
        if (merchant == null) {
            return;
        }
        String merchantName = merchant.getCompanyName();
        Intent i = new Intent(activity, AddCardActivity.class);
        i.putExtra(activity.getString(R.string.card_indicator), "false");
        i.putExtra(activity.getString(R.string.client), deeplinkMerchantId);
        i.putExtra(activity.getString(R.string.merchant_name), merchantName);
        i.putExtra("deeplinkCardId", deeplinkCardId);
        i.putExtra("deeplinkReferralCode", deeplinkReferralCode);
        activity.startActivity(i);

        // Clearing every value makes each deep link fire once. Resetting the loaded flag makes a
        // new link wait for the next load as well.
        deeplinkMerchantId = null;
        deeplinkCardId = null;
        deeplinkReferralCode = null;
        isInitialDataLoaded = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here because every static method uses it as context and host, including
        // setupViews.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_merchant_card, container, false);
        // Binds the static view fields from this inflation; the cast on the next line requires the
        // host to be a BaseActivity.
        setupViews(view);
        ((BaseActivity) activity).applyInsetsToFragment(view);
        return view;
    }

    /**
     * Binds every view field, puts the screen in the online visibility state, and wires the
     * request button, search box and pull-to-refresh. goOffline calls it again on the stored root,
     * which also sets the listeners again.
     */
    private static void setupViews(View view) {
        mScrollView = view.findViewById(R.id.mScrollView);
        txtAlert = view.findViewById(R.id.txtAlert);
        mSearch = view.findViewById(R.id.mSearch);
        imgRequest = view.findViewById(R.id.imgRequest);
        mNoCardLayout = view.findViewById(R.id.mNoCardLayout);
        mNoCardText = view.findViewById(R.id.mNoCardText);
        mProgressBar = view.findViewById(R.id.mProgressBar);
        mFilterResult = view.findViewById(R.id.mFilterResult);
        mMerchantList = view.findViewById(R.id.mMerchantList);
        mSwipeContainer = view.findViewById(R.id.mSwipeContainer);
        mOfflineLayout = view.findViewById(R.id.mOfflineLayout);

        newly_recycler_view = view.findViewById(R.id.newly_recycler_view);
        popular_recycler_view = view.findViewById(R.id.popular_recycler_view);
        all_recycler_view = view.findViewById(R.id.all_recycler_view);
        temp_recycler_view = view.findViewById(R.id.temp_recycler_view);
        mNewlyTitle = view.findViewById(R.id.mNewlyTitle);
        mPopularTitle = view.findViewById(R.id.mPopularTitle);
        mAllTitle = view.findViewById(R.id.mAllTitle);

        toolbar = view.findViewById(R.id.toolbar);

        // Starts in the online state; goOffline changes these after rebinding.
        mOfflineLayout.setVisibility(View.GONE);
        mSearch.setVisibility(View.VISIBLE);
        imgRequest.setVisibility(View.VISIBLE);

        mSwipeContainer.setRefreshing(false);

        // To get device screen's display metrics
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        imgRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the card request screen and hides the alert text.
                Intent i = new Intent(activity, AddCardRequestActivity.class);
                activity.startActivity(i);
                txtAlert.setVisibility(View.GONE);
            }
        });

        // Fixed font size for the SearchView text field
        LinearLayout ll = (LinearLayout) mSearch.getChildAt(0);
        // Reaches the query field by child index (0, then 2, then 1, then 0), so these casts
        // depend on the SearchView layout keeping that child order.
        LinearLayout ll2 = (LinearLayout) ll.getChildAt(2);

        LinearLayout ll3 = (LinearLayout) ll2.getChildAt(1);
        AutoCompleteTextView autoComplete = (AutoCompleteTextView) ll3.getChildAt(0);
        // The dimen is read as pixels and set with COMPLEX_UNIT_PX, so the converted value is
        // applied unchanged.
        autoComplete.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.fixed_standard_text_size));

        Typeface typeface = ResourcesCompat.getFont(activity.getApplicationContext(), R.font.nunito_regular);

        // Finds the platform search text field by its resource name so the regular font resource
        // can be applied to it.
        int searchTextId = mSearch.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = (TextView) mSearch.findViewById(searchTextId);
        searchText.setTypeface(typeface);

        // Fix search icon size
        ImageView searchIcon = mSearch.findViewById(R.id.search_mag_icon);
        // Sizing is skipped when the magnifier icon is not found.
        if (searchIcon != null) {
            // 16 dp converted to pixels for the current screen density, then applied to both the
            // height and width of the icon.
            int desiredPx = com.ixbevan.lms.mobile.helper.CommonUtil.dpToPx(activity, 16);
            ViewGroup.LayoutParams lp = searchIcon.getLayoutParams();
            lp.height = desiredPx;
            lp.width  = desiredPx;
            searchIcon.setLayoutParams(lp);
        }

        mSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke; returning false here, as on submit, leaves the
                // SearchView's default handling in place.
                filter(newText, false);
                return false;
            }
        });

        // To handle when mSearch closes.
        mSearch.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing drops the matches and the filtering flag; returning false lets the
                // SearchView collapse normally.
                tempCardList.clear();
                filter = false;
                return false;
            }
        });

        // Pull to refresh
        swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Collapses the search and clears the flag before reissuing command 35 for fresh
                // lists.
                closeSearchView();
                reqGetCategorizeMerchantHQ();
            }
        };

        mSwipeContainer.setOnRefreshListener(swipeRefreshListener);

    }

    public static void scrollToTop() {
        // Needs setupViews to have bound mScrollView.
        mScrollView.smoothScrollTo(0, 0);
    }

    // Collapses mSearch until it is iconified
    public static void closeSearchView() {
        // Does nothing if the views have not been bound. Otherwise it keeps calling
        // setIconified(true) until the SearchView reports iconified, because a single call may not
        // collapse it.
        if (mSearch != null) {
            while (!mSearch.isIconified()) {
                mSearch.setIconified(true);
            }
            // Mark search as inactive, but don't clear query/text
            filter = false;
        }
    }

    public static void goOffline() {
        // Rebinds from the last inflated root before changing visibility, so view must be
        // non-null.
        setupViews(view);
        mOfflineLayout.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mSearch.setVisibility(View.GONE);
        imgRequest.setVisibility(View.GONE);
    }

    /**
     * Builds new adapters for all three sections from the current lists on every call, instead of
     * updating the old ones, and scrolls each back to the start. A section whose list is empty is
     * hidden along with its title. When filterlist is non-empty it goes into the separate temp
     * grid; otherwise the main list is made visible. Ends by hiding the progress bar.
     */
    private static void manageAdapter(ArrayList<Merchant> filterlist) {

        // Newly added
        if (newCardList.size() == 0) {
            mNewlyTitle.setVisibility(View.GONE);
            newly_recycler_view.setVisibility(View.GONE);
        } else {
            mNewlyTitle.setVisibility(View.VISIBLE);
            newly_recycler_view.setVisibility(View.VISIBLE);
        }
        newMerchantAdapter = new NewMerchantAdapter(newCardList, activity);
        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        newly_recycler_view.setLayoutManager(horizontalLayoutManagaer);
        newly_recycler_view.setAdapter(newMerchantAdapter);
        newly_recycler_view.smoothScrollToPosition(0);
        // Nested scrolling is turned off so the outer NestedScrollView scrolls these lists with
        // the page.
        newly_recycler_view.setNestedScrollingEnabled(false);

        WindowManager mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        // Row height for the horizontal lists: usable width / 2.8 gives the item width, / 1.565
        // gives its height, and that is doubled. For a 1080 px width and a 60 px margin: 1020 /
        // 2.8 = 364, 364 / 1.565 = 232, doubled to 464 px.
        int ratio = (int) ((mDisplayMetrics.widthPixels - activity.getResources().getDimension(R.dimen.horizontal_merchant_margin)) / 2.8);
        int newRlayoutHeight = (int) (ratio / 1.565);
        newRlayoutHeight += newRlayoutHeight;

        ViewGroup.LayoutParams newlyParams = newly_recycler_view.getLayoutParams();
        newlyParams.height = newRlayoutHeight;
        newly_recycler_view.setLayoutParams(newlyParams);

        if (popularCardList.size() == 0) {
            mPopularTitle.setVisibility(View.GONE);
            popular_recycler_view.setVisibility(View.GONE);
        } else {
            mPopularTitle.setVisibility(View.VISIBLE);
            popular_recycler_view.setVisibility(View.VISIBLE);
        }
        popularMerchantAdapter = new PopularMerchantAdapter(popularCardList, activity);
        LinearLayoutManager horizontalLayoutManagaer2
                = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        popular_recycler_view.setLayoutManager(horizontalLayoutManagaer2);
        popular_recycler_view.setAdapter(popularMerchantAdapter);
        popular_recycler_view.smoothScrollToPosition(0);
        popular_recycler_view.setNestedScrollingEnabled(false);

        ViewGroup.LayoutParams popularParams = popular_recycler_view.getLayoutParams();
        // The popular row reuses the height computed for the newly-added row.
        popularParams.height = newRlayoutHeight;
        popular_recycler_view.setLayoutParams(popularParams);

        // All merchants grid
        merchantAdapter = new MerchantAdapter(allCardList, activity);
        // Two-column grid for all merchants; the temp grid for search results uses the same column
        // count.
        GridLayoutManager dynamicGridLayoutManager = new GridLayoutManager(activity.getApplicationContext(), 2);
        all_recycler_view.setLayoutManager(dynamicGridLayoutManager);
        all_recycler_view.setAdapter(merchantAdapter);
        all_recycler_view.smoothScrollToPosition(0);
        all_recycler_view.setNestedScrollingEnabled(false);

        if (allCardList.size() == 0) {
            mAllTitle.setVisibility(View.GONE);
            all_recycler_view.setVisibility(View.GONE);
        } else {
            mAllTitle.setVisibility(View.VISIBLE);
            all_recycler_view.setVisibility(View.VISIBLE);
        }

        // Main-list visibility is set only when filterlist is empty; when there are matches,
        // filter has already hidden the main list.
        if (filterlist.size() > 0) {
            merchantAdapter = new MerchantAdapter(filterlist, activity);
            GridLayoutManager dynamicGridLayoutManager2 = new GridLayoutManager(activity.getApplicationContext(), 2);
            temp_recycler_view.setLayoutManager(dynamicGridLayoutManager2);
            temp_recycler_view.setAdapter(merchantAdapter);
            temp_recycler_view.setNestedScrollingEnabled(false);

        } else if (filterlist.size() == 0 && filter) {
            mMerchantList.setVisibility(View.VISIBLE);
        } else if (filterlist.size() == 0 && !filter) {
            mMerchantList.setVisibility(View.VISIBLE);
        }
        mProgressBar.setVisibility(View.GONE);
    }

    // Initial load or swipe to refresh.
    public static void reqGetCategorizeMerchantHQ() {
        android.util.Log.e("xxx DeepLink", "Calling GetCategorizeMerchantHQ");
        // Reads credentials from the app-wide user profile, so the application object must be
        // ApplicationClass.
        ApplicationClass app = ((ApplicationClass) MerchantCardFragment.activity.getApplicationContext());
        UserProfile user = app.getUserProfile();

        // The progress bar stands in for the list until manageAdapter or the no-card branch of
        // processWSData hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        mMerchantList.setVisibility(View.GONE);

        String loginID = user.getEmailMobileSocialId();
        String password = user.getPassword();
        String imei = user.getGUID();
        String phoneManufacturer = ((BaseActivity) activity).getPhoneManufacturer();

        // To pass login ID and password
        String enData = loginID + "|" + password + "|" + imei + "|" + phoneManufacturer;

        // EnData carries login ID, password, GUID and phone manufacturer joined by pipes, in that
        // order.
        Bundle data = new Bundle();
        data.putString("EnData", enData);
        data.putInt("command", 35);

        // processWSData handles a returned bundle whose command is 35 by rebuilding the lists.
        new CallWebServices(35, activity, false).execute(data);
        // Stops the pull-to-refresh spinner at once; the progress bar shows the loading state
        // instead.
        mSwipeContainer.setRefreshing(false);
    }

    // To get client display name based on QR data.
    public static void reqGetDisplayNameByClient() {

        // Sends clientID, which processScanReturnResult must have set. In this request clientID
        // comes before the GUID.
        ApplicationClass app = ((ApplicationClass) activity.getApplicationContext());
        UserProfile user = app.getUserProfile();

        String loginID = user.getEmailMobileSocialId();
        String password = user.getPassword();
        String imei = user.getGUID();

        // To pass login ID and password
        String enData = loginID + "|" + password + "|" + clientID + "|" + imei;

        Bundle data = new Bundle();
        data.putString("EnData", enData);
        data.putInt("command", 60);

        new CallWebServices(60, activity, true).execute(data);
    }

    /**
     * Stores profile values for the next reqAddCardPhysical call; the mail argument is kept as
     * address and sent in that position.
     */
    public static void setAdditionalFields(String nric, String mail, String userState, String userCountry, String userGender, String userRace, String userOccupation, String userMaritalStatus) {
        NRIC = nric;
        address = mail;
        state = userState;
        country = userCountry;
        gender = userGender;
        race = userRace;
        occupation = userOccupation;
        maritalStatus = userMaritalStatus;
    }

    /**
     * Sends 17 pipe-joined fields: credentials, card number and PIN, then the client code and type
     * ID of the last parsed card, remark, GUID, the eight profile values and campaignData. card
     * must be non-null, so this follows a successful command 21 lookup. The command 38 handler
     * then closes the dialog and refreshes the home list.
     */
    public static void reqAddCardPhysical(String campaignData) {
        UserProfile user = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();

        String enData = user.getEmailMobileSocialId() + "|" + user.getPassword() + "|" + cardNumber + "|" + cardPIN + "|"
                + card.getClientCode() + "|" + card.getCardTypeId() + "|" + remark + "|" + user.getGUID() + "|"
                + NRIC + "|" + address + "|" + state + "|" + country + "|" + gender + "|" + race + "|"
                + occupation + "|" + maritalStatus + "|" + campaignData;

        Bundle data = new Bundle();
        data.putString("EnData", enData);
        data.putInt("command", 38);

        new CallWebServices(38, activity, true).execute(data);
    }

    // To get card type
    public static void reqGetCardType(String cardNo, String cardPINNo) {
        // Stored before sending so the command 21 handler and reqAddCardPhysical can use them
        // afterwards.
        cardNumber = cardNo;
        cardPIN = cardPINNo;
        Bundle data = new Bundle();
        // Only the card number is sent; the PIN stays local until reqAddCardPhysical.
        data.putString("EnData", cardNo);
        data.putInt("command", 21);

        new CallWebServices(21, activity, true).execute(data);
    }

    public static void processWSData(Bundle data) {
        Log.e("DeepLink", "acess processWSData: ");
        // Dispatches on the command number stored in the request bundle; the parsed response is
        // carried under dataResult.
        int command = data.getInt("command");
        DataResult result = data.getParcelable("dataResult");

        if (command == 35) {
            // Group 0 is the newly-added list, 1 is popular and 2 is all. If a response has fewer
            // groups, the token lists from the previous response are reused. The final token of
            // each list is discarded once, when the list is read.
            if (result.groupValues != null) {

                if (result.groupValues.get(0) != null) {
                    // The pattern is an escaped pipe so the split happens on the literal
                    // character.
                    newList = CommonUtil.tokenize(result.groupValues.get(0), "\\|"); //Newly List
                    newList.remove(newList.size() - 1);
                }

                if (result.groupValues.size() > 1) {
                    popularList = CommonUtil.tokenize(result.groupValues.get(1), "\\|"); //Popular List
                    popularList.remove(popularList.size() - 1);
                }

                if (result.groupValues.size() > 2) {
                    allList = CommonUtil.tokenize(result.groupValues.get(2), "\\|"); //All List
                    allList.remove(allList.size() - 1);
                }

                // Lists are cleared only when groups are present; a response with null groupValues
                // leaves the previous lists in place for the visibility check below.
                newCardList.clear();
                popularCardList.clear();
                allCardList.clear();

                //Newly List
                if (newList != null) {
                    // merchantList is empty on entry, because it starts empty and is cleared at
                    // the end of each run, so only this response's merchants are copied.
                    merchantList.addAll(getMerchantList(newList));

                    for (int i = 0; i < merchantList.size(); i++) {
                        newCardList.add(merchantList.get(i));
                    }
                }

                //Popular List
                if (popularList != null) {
                    merchantList.clear();

                    merchantList.addAll(getMerchantList(popularList));

                    for (int i = 0; i < merchantList.size(); i++) {
                        popularCardList.add(merchantList.get(i));
                    }
                }

                //All List
                if (allList != null) {
                    merchantList.clear();

                    merchantList.addAll(getMerchantList(allList));
                    for (int i = 0; i < merchantList.size(); i++) {
                        allCardList.add(merchantList.get(i));
                    }

                    // Only the all list is persisted; maybeRunDeeplink looks merchants up in that
                    // table.
                    for (Merchant merchant : allCardList) {
                        merchant.save();
                    }
                }

                merchantList.clear();
            }

            // An empty all list hides the search and shows the no-card layout even when the other
            // sections have entries.
            if (allCardList.size() == 0) {
                mNoCardLayout.setVisibility(View.VISIBLE);
                mSearch.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
            } else {
                mOfflineLayout.setVisibility(View.GONE);
                mNoCardLayout.setVisibility(View.GONE);
                mSearch.setVisibility(View.VISIBLE);
                imgRequest.setVisibility(View.VISIBLE);
                // Passes the existing matches, which are not recomputed against the new lists.
                manageAdapter(tempCardList);
            }
            //check deeplink after data loaded
            isInitialDataLoaded = true;
            maybeRunDeeplink();

        } else if (command == 21) {

            // Reset first, so a short or empty response leads to the invalid card message rather
            // than reusing an old card.
            card = null;
            if (result.values != null && !result.values.isEmpty()) {
                // Expects eight card fields followed by eight additional-field flags; fields
                // beyond the sixteenth are ignored.
                ArrayList<String> cardData = CommonUtil.tokenize(result.values.get(0), "`");
                // Fewer than 16 backtick fields leaves `card` null and addFields as they were from
                // the previous call. An invalid card message is shown instead of the dialog.
                if (cardData.size() >= 16) {
                    card = new Card();
                    card.setCompanyName(cardData.get(0));
                    card.setCardTypeId(cardData.get(1));
                    card.setCardName(cardData.get(2));
                    card.setClientCode(cardData.get(3)); //Client ID required to submit
                    card.setImageUrl(cardData.get(4));
                    card.setBenefitsDesc(cardData.get(5));
                    card.setBenefitsImg(cardData.get(6));
                    card.setReferral(cardData.get(7));

                    addFields.clear();
                    addFields.add(cardData.get(8)); //NRIC
                    addFields.add(cardData.get(9)); //Address
                    addFields.add(cardData.get(10)); //State
                    addFields.add(cardData.get(11)); //Country
                    addFields.add(cardData.get(12)); //Gender
                    addFields.add(cardData.get(13)); //Race
                    addFields.add(cardData.get(14)); //Occupation
                    addFields.add(cardData.get(15)); //Marital Status
                }
            }

            if (card != null) {
                // Opens the dialog with the number stored by reqGetCardType.
                MainActivity.showAddCardDialog(card, cardNumber, true);
            } else {
                ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Invalid_card));
            }

        } else if (command == 38) {
            // Close dialog and go back to the home page
            MainActivity.dismissAddCardDialog();
            // Refreshes the home card list for the new card number with "1", then switches to the
            // first page.
            HomeFragment.reqProfileCardGetList(cardNumber, "1");
            MainActivity.changePage(0);

        } else if (command == 60) {
            // The first backtick field is used as the merchant display name for the
            // AddCardActivity launch.
            ArrayList<String> clientData = CommonUtil.tokenize(result.values.get(0), "`");

            Intent i = new Intent(activity, AddCardActivity.class);
            i.putExtra(activity.getString(R.string.card_indicator), "false");
            i.putExtra(activity.getString(R.string.client), clientID);
            i.putExtra(activity.getString(R.string.merchant_name), clientData.get(0));
            activity.startActivity(i);
        }
    }

    /**
     * Counts flags equal to true, ignoring case, and returns true when at least one is found; an
     * empty list gives false. For flags false, TRUE, false and five more false, the count is 1 and
     * the result is true.
     */
    public static boolean isAddFieldsRequired() {
        int size = addFields.size();
        int counter = 0;
        boolean result = false;
        for (int i = 0; i < size; i++) {
            if (addFields.get(i).equalsIgnoreCase("true")) {
                counter++;
            }
        }
        if (counter != 0) {
            if (counter > 0) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Builds a Merchant from the first three backtick fields of each token, keeping the token
     * order; tokens with fewer than three fields are skipped and extra fields are ignored.
     */
    private static ArrayList<Merchant> getMerchantList(ArrayList<String> param) {
        ArrayList<Merchant> list = new ArrayList<Merchant>();
        for (String item : param) {
            ArrayList<String> data = CommonUtil.tokenize(item, "`");
            if (data.size() >= 3) {
                list.add(new Merchant(data.get(0), data.get(1), data.get(2)));
            }
        }
        return list;
    }

    /**
     * Lowercases with the default locale and keeps merchants whose company name contains the text,
     * so "caf" matches "Cafe Corner".
     */
    private static void filter(String text, boolean isFirstLoad) {
        String charText = text.toLowerCase(Locale.getDefault());

        // Only allCardList is searched; the newly-added and popular lists are not filtered.
        tempCardList.clear();
        if (charText.length() > 0) {
            for (Merchant list : allCardList) {
                if (list.getCompanyName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    tempCardList.add(list);
                }
            }
        }

        // No matches for non-empty text shows the not-found message with the query; empty text
        // restores the main list.
        if (tempCardList.size() == 0) {
            if (charText.length() != 0) {
                mFilterResult.setVisibility(View.GONE);
                mNoCardLayout.setVisibility(View.VISIBLE);
                mMerchantList.setVisibility(View.GONE);
                mNoCardText.setVisibility(View.VISIBLE);
                mNoCardText.setText(activity.getString(R.string.merchant_not_found, charText));
            } else {
                mFilterResult.setVisibility(View.VISIBLE);
                mNoCardLayout.setVisibility(View.GONE);
                mMerchantList.setVisibility(View.VISIBLE);
                mNoCardText.setVisibility(View.GONE);
            }
        } else {
            mFilterResult.setVisibility(View.VISIBLE);
            mNoCardLayout.setVisibility(View.GONE);
            mMerchantList.setVisibility(View.GONE);
            mNoCardText.setVisibility(View.VISIBLE);

            mNoCardText.setText(activity.getString(R.string.no_available_merchant));
            temp_recycler_view.setVisibility(View.VISIBLE);

            // The only place the flag is set; manageAdapter then shows the matches in the temp
            // grid.
            filter = true;
            manageAdapter(tempCardList);
        }
    }

    /**
     * Handles a scanned code by its shape, checked in this order: an encrypted QR whose fifth
     * field is a boolean flag, the home screen receipt flow, a base64 manual code holding a client
     * ID, or a raw 22 or 25 character card code. Anything else is an invalid card. Every path
     * requires a network connection.
     */
    public static void processScanReturnResult(String qrcode, String activityName) {
        if (((BaseActivity) activity).isNetworkAvailable()) {
            ApplicationClass app = ((ApplicationClass) activity.getApplicationContext());
            UserProfile user = app.getUserProfile();

            String emailMobileSocialId = user.getMobileNo();
            String userPsw = user.getPassword();
            String guid = user.getGUID();
            Boolean flag = null;
            List<String> data = null;
            // The home screen path skips decryption, so flag stays null there. Otherwise the first
            // and last characters are dropped before decrypting. Any failure, including fewer than
            // five fields, leaves flag null so the later branches test the raw code.
            if (!"HomeFragment".equals(activityName)) {
                // decrypt & split
                try {
                    data = CommonUtil.tokenize(
                            MobileAppEncryption.DecryptQR(qrcode.substring(1, qrcode.length() - 1)),
                            "\\|"
                    );
                    flag = Boolean.parseBoolean(data.get(4).toLowerCase());
                    Log.e("CARD_DEBUG", "After decrypt and split: " + Arrays.toString(data.toArray()));
                } catch (Exception e) {
                    Log.e("CARD_DEBUG", "Decryption failed :", e);
                }
            }
            // flag false: direct check-in
            if (Boolean.FALSE.equals(flag)) {

                // Fields 0 to 3 are the client, merchant HQ, merchant and campaign event IDs. A
                // sixth field, when present, is the stamp sequence; otherwise an empty one is
                // sent.
                String mClientID = data.get(0);
                String mMerchantHQID = data.get(1);
                String mMerchantID = data.get(2);
                String mCampaignEventID = data.get(3);
                String mStampSequence = "";
                if (data.size() >= 6) {
                    mStampSequence = data.get(5);
                }

                JSONObject requestBody = new JSONObject();

                try {
                    requestBody.put("emailMobileSocialID", emailMobileSocialId);
                    requestBody.put("userPsw", userPsw);
                    requestBody.put("guid", guid);
                    requestBody.put("clientID", mClientID);
                    requestBody.put("merchantHQID", mMerchantHQID);
                    requestBody.put("merchantID", mMerchantID);
                    requestBody.put("campaignEventID", mCampaignEventID);
                    requestBody.put("stampSequence", mStampSequence);
                    // Log the request without the password
                    JSONObject logBody = new JSONObject(requestBody.toString());
                    logBody.remove("userPsw");
                    Log.d("CARD_DEBUG_PARAMS", logBody.toString());

                    String url = ApiConfig.DIRECT_CHECK_IN.getFinalUrl(null);
                    // Success goes to directCheckInResponse and failure to handleErrorListener,
                    // both on the same activity.
                    RestAPI.getInstance(activity.getApplication()).RestRequest(
                            activity,
                            Request.Method.POST,
                            url,
                            ApiConfig.DIRECT_CHECK_IN,
                            requestBody,
                            response -> directCheckInResponse(response.toString()),
                            error -> handleErrorListener(activity, error)
                    );
                } catch (JSONException e) {
                    Log.e("API_REQUEST_BODY", "Failed to build JSON request body", e);
                }
            } else if (Boolean.TRUE.equals(flag)) {

                // Only fields 0 and 3 are used: the client ID to find the saved card, and the
                // campaign event ID for the upload.
                String mClientID = data.get(0);
                String mCampaignEventID = data.get(3);
                Card card = null;
                try {
                    card = Select.from(Card.class)
                            .where(Condition.prop("CLIENT_CODE").eq(mClientID))
                            .first();

                } catch (Exception e) {
                    Log.e("CARD_DEBUG", "Error while querying Card table", e);
                }
                if (card != null) {
                    //find the card
                    app.currentCard = card;

                    // Starts the permission chain that ends in CameraActivity, then registers the
                    // upload listener that sends the receipt with this campaign event ID.
                    checkCameraPermission();
                    getDataFromUploadActivity(activity, mCampaignEventID, flag);
                } else {
                    ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.no_card_found));
                }
            } else if ("HomeFragment".equals(activityName)) {
                // From the home screen the campaign event ID is "0" and no card lookup happens, so
                // app.currentCard keeps its previous value.
                flag = true;
                String mCampaignEventID = "0";
                //this is for case Home Fragment
                checkCameraPermission();
                getDataFromUploadActivity(activity, mCampaignEventID, flag);
            } else if (CommonUtil.isBase64ManualOutput(qrcode)) {
                try {
                    // Cleared first, so a decrypt that throws leaves it empty instead of holding
                    // the old ID.
                    clientID = "";
                    clientID = MobileAppEncryption.DecryptQR(qrcode.substring(1, qrcode.length() - 1));
                    if (!"".equals(clientID)) {
                        reqGetDisplayNameByClient(); // To get client display name based on QR data.
                    } else {
                        ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.invalid_qr));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.invalid_qr));
                }

            } else if (qrcode.length() == 22) {
                // The first 16 characters are the card number and the next 6 the PIN.
                reqGetCardType(qrcode.substring(0, 16), qrcode.substring(16, 22));
                cardNumber = qrcode.substring(0, 16);
                cardPIN = qrcode.substring(16, 22);


            } else if (qrcode.length() == 25) {
                // 25 characters split the same way; the last three characters are ignored.
                reqGetCardType(qrcode.substring(0, 16), qrcode.substring(16, 22));
                cardNumber = qrcode.substring(0, 16);
                cardPIN = qrcode.substring(16, 22);


            } else {
                ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Invalid_card));
            }
        } else {
            ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
        }
    }

    @Override
    public void onDestroy() {
        // Static state outlives this fragment, so the matches and the filter flag are reset here;
        // the cached card lists are kept.
        tempCardList.clear();
        filter = false;
        super.onDestroy();
    }

    /**
     * When camera permission is missing, this only requests it under the receipt request code and
     * stops there. When it is granted, or below Android 6.0 where permissions come at install, it
     * goes on to the storage check.
     */
    private static void checkCameraPermission() {
        // Check permission for mobile version before or later android 6.0M
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA},
                        MY_CAMERA_REQUEST_CODE_RECEIPT);
            } else {
                checkStoragePermission();
            }
        } else {
            checkStoragePermission();
        }
    }

    public static void checkStoragePermission() {
        // From API 33 the storage check is skipped and the camera opens directly; from API 23 to
        // 32, write storage permission must be granted first.
        if (Build.VERSION.SDK_INT >= 33) {  // Storage permission is not requested on Android 13+
            invokeCamera();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_STORAGE_REQUEST_CODE);
                } else {
                    invokeCamera();
                }
            } else {
                invokeCamera();
            }
        }
    }

    public static void invokeCamera() {
        // Launches CameraActivity with the add-image extra set to false.
        Intent newIntent = new Intent(activity, CameraActivity.class);
        newIntent.putExtra(activity.getString(R.string.pref_add_image), false);
        activity.startActivity(newIntent);
    }

    /**
     * Maps responseCode: "00" shows the success message, "134" the daily limit message, and any
     * other code the general check-in error. Invalid JSON or a missing responseCode is only
     * logged, and nothing is shown unless activity is a BaseActivity.
     */
    private static void directCheckInResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String responseCode = jsonObject.getString("responseCode");

            if (!(activity instanceof BaseActivity)) return;
            BaseActivity base = (BaseActivity) activity;

            switch (responseCode) {
                case "00":
                    base.displayErrorAlertDialog(activity.getString(R.string.check_in_successfully));
                    break;
                case "134":
                    base.displayErrorAlertDialog(activity.getString(R.string.reach_daily_limit));
                    break;
                default:
                    base.displayErrorAlertDialog(activity.getString(R.string.check_in_general_error_msg));
            }

        } catch (JSONException e) {
            Log.e("API_DEBUG", "Failed to parse response", e);
        }
    }

    /**
     * Registers a callback on UploadActivity instead of sending right away. When that callback
     * receives the base64 image, member link ID and amount, it posts them with the campaign event
     * ID to the receipt URL. The activity parameter shadows the static field and is the one the
     * callback captures.
     */
    private static void getDataFromUploadActivity(Activity activity, String campaign_event_id, Boolean flag) {
        Log.d("API_DEBUG", "ACCESSING TO GET DATA FROM UPLOAD ACTIVITY");
        // Uploads the receipt once UploadActivity hands over its data
        UploadActivity.setListener((base64image, memberLinkId, amount) -> {
            Log.d("API_DEBUG", "TRYING TO ASSIGN VALUE");
            // Build JSON body
            JSONObject requestBody = new JSONObject();
            try {
                requestBody.put("MemberLinkId", memberLinkId);
                requestBody.put("ReceiptUserInputAmount", amount);
                requestBody.put("base64image", base64image);
                requestBody.put("CampaignEventID", campaign_event_id);

                // Call API
                Log.d("API_DEBUG", "TRYING TO CALL API");
                String url = ApiConfig.RECEIPT_REQUIRED.getUploadReceiptUrl(null);
                RestAPI.getInstance(activity.getApplication()).RestRequest(
                        activity,
                        Request.Method.POST,
                        url,
                        ApiConfig.RECEIPT_REQUIRED,
                        requestBody,
                        receiptResponse -> handleReceiptRequireResponse(receiptResponse, activity),
                        error -> handleErrorListener(activity, error)
                );
            } catch (Exception e) {
                Log.e("API_DEBUG", "Failed to parse response", e);
            }
        });
    }

    /**
     * Reads the first element of the response array. Only code "00" with at least one receipt
     * shows the success popup, built from the first receipt; other codes show nothing, and parse
     * failures are only logged.
     */
    private static void handleReceiptRequireResponse(JSONObject response, Activity activity) {
        Log.d("API_DEBUG", "Response: " + response);
        Log.d("API_DEBUG", "ACCESSING TO RECEIPT REQUIRE RESPONSE");
        try {
            JSONObject responseArray = response.getJSONArray("response").getJSONObject(0);
            String ResponseCode = responseArray.getString("ResponseCode");
            String ResponseMessage = responseArray.getString("ResponseMessage");

            //get data from receipt for class
            if (ResponseCode.equals("00")) {
                JSONArray receiptData = response.getJSONArray("receiptData");
                if (receiptData.length() != 0) {
                    JSONObject receipt = receiptData.getJSONObject(0);
                    Utilities.showSuccessPopup(activity, QueryService.processUploadReceiptResult(receipt));
                }
            }


        } catch (JSONException e) {
            Log.e("API_DEBUG", "Failed to parse response", e);
        }
    }

    /**
     * Takes ResponseCode and ResponseMessage from the first response element of the error body
     * when a body exists; otherwise the code stays "0". The message is chosen in this order: code
     * 71, then offline, then timeout, then a generic message. Nothing is shown unless activity is
     * a BaseActivity.
     */
    private static void handleErrorListener(Activity activity, VolleyError error) {

        final String[] responseCode = {"0"};
        final String[] responseMessage = {""};

        if (error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            String content = "";
            try {
                // A body that is not in this JSON shape is caught and logged, and the default code
                // is left for the checks below.
                content = new String(error.networkResponse.data, "UTF-8");

                // Try to extract ResponseCode/Message from JSON body
                JSONObject root = new JSONObject(content);
                JSONArray responseArray = root.getJSONArray("response");
                JSONObject resp = responseArray.getJSONObject(0);
                responseCode[0] = resp.getString("ResponseCode");
                responseMessage[0] = resp.getString("ResponseMessage");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("API_DEBUG", "Status code: " + statusCode + ", Response: " + content);
        } else {
            Log.e("API_DEBUG", "Volley error: " + error.toString());
        }

        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            String localMessage = "";
            Log.e("API_DEBUG", "ResponseCode: " + responseCode[0]);
            // Code 71 is checked before connectivity, so its message is shown even when the device
            // is offline.
            if ("71".equals(responseCode[0])) {
                // Check-in / upload receipt error
                localMessage = activity.getString(R.string.err_71_check_in_upload_receipt_error);
                baseActivity.displayErrorAlertDialog(localMessage);
            } else if (!baseActivity.isNetworkAvailable()) {
                // Offline state
                localMessage = activity.getString(R.string.Connection_to_server_is_unavailable);
                baseActivity.displayErrorAlertDialog(localMessage);
            } else {
                if (error instanceof TimeoutError) {
                    localMessage = activity.getString(R.string.Request_Time_Out);
                    baseActivity.displayErrorAlertDialog(localMessage);
                } else {
                    localMessage = activity.getString(R.string.something_went_wrong);
                    baseActivity.displayErrorAlertDialog(localMessage);
                }
            }
        }
    }


}
