/*
 * Drives a loyalty-card home screen: a searchable card carousel, a per-card popup of feature
 * tiles, a QR dialog, and welcome and referral dialogs. State sits in static fields so static
 * entry points such as processWSData and handleGetClientPackage can reach the views. That only
 * works after onCreate has stored the activity and onCreateView the layout. A command 5 reply
 * makes processWSData rewrite the Card table and call setupViews, which reads it back for
 * manageAdapter to bind; filter rebinds a narrowed copy. The More button fetches the client
 * package, whose reply opens the tile popup from getCardQR, and openMenuDialog acts on a tapped
 * tile's label.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomSwipeToRefresh;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Outlet;
import com.ixbevan.lms.mobile.model.Promotion;
import com.ixbevan.lms.mobile.model.ReferralByCardType;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.ApiConfig;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.MobileAppEncryption;
import com.ixbevan.lms.mobile.services.RestAPI;
import com.ixbevan.lms.mobile.ui.card.CardAdapterNew;
import com.ixbevan.lms.mobile.ui.card.WelcomeUserViewPagerAdapter;
import com.google.zxing.WriterException;
import com.google.zxing.integration.android.IntentIntegrator;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import me.relex.circleindicator.CircleIndicator2;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment  {
    private static TextView mCardNo, mCardName, mBalance, mCount, mRemark;
    /**
     * Replaced on every setupViews call by all rows of the Card table; carousel positions index
     * into it whenever no search result list is active.
     */
    public static ArrayList<Card> cardList = new ArrayList<>();
    /**
     * Search results built by filter. While it holds cards, the button handlers read currentCard
     * from here at currentPosition instead of from cardList, so this list must match what the
     * carousel shows.
     */
    private static ArrayList<Card> tempCardList = new ArrayList<>();
    /**
     * Card types whose referral dialog the user asked not to see again, loaded from and saved back
     * to the application object.
     */
    private static ArrayList<ReferralByCardType> referralByCardTypes = new ArrayList<>();
    private static ImageView mSearch, mNotification, mNotificationNew, mPromotion, mCardImage;
    private static CheckBox mDoNotShow;
    private static TextView mCardNameD, mCardNoD,mCardStatus;
    private static LinearLayout mNoCardLayout, mMyQR, mAddCard, mMoreL, mRedeemL, mVoucherL, mHistoryL, mFrontLayout;
    private static FrameLayout background;
    private static DiscreteScrollView mItemScrollView;
    private static CardAdapterNew cardAdapterNew;
    /**
     * Adapter position last reported by the carousel's item-changed listener; every action that
     * needs the selected card reads it.
     */
    private static int currentPosition = 0;
    /**
     * Whether the popup adds the facial-recognition tile; cleared before each client-package
     * request and set only from a reply with code "00".
     */
    private static boolean showFacialRecog = false;
    /**
     * Card number to scroll to after the next carousel bind; manageAdapter empties it once used.
     */
    private static String scrollToNewCardNo = "";
    /**
     * While true, the next bind scrolls to the card index saved in onPause; cleared after that
     * scroll and set again in onDestroy.
     */
    public static boolean isFirstLoad = true;
    /**
     * Picks the success message after a card-list reply: "1", "2" and "4" each have one, and an
     * empty value shows none.
     */
    private static String refreshMode = "";
    public static final int MY_CAMERA_REQUEST_CODE_SCANQR = 100;
    public static final int MY_CAMERA_REQUEST_CODE_RECEIPT = 101;
    public static final int MY_STORAGE_REQUEST_CODE = 200;
    /**
     * Position held before the latest carousel change; filter scrolls back to it when the search
     * is cleared, and the referral check compares it with currentPosition.
     */
    private static int originalPosition = 0;
    /**
     * True from a swipe refresh until manageAdapter rebinds; while set, the card-list reply skips
     * the promotion request and clearing the search does not scroll back.
     */
    private static boolean isRefreshing = false;
    private LinearLayout mHiddenBox;
    public static boolean isFromNotification = false;
    /**
     * While true, the profile check in setupViews can show the update dialog and then clears it;
     * once false, a redraw with no cards shows that dialog instead.
     */
    public static boolean mainCall = true;

    private static CustomSwipeToRefresh mSwipeContainer;
    private static EditText mSearchInput;
    /**
     * 0 while no referral dialog is open, 1 after one was shown; showReferralDialog builds a
     * dialog only at 0, and closing or cancelling sets it back.
     */
    private static int showReferral = 0;
    private static int notificationCount = 0;
    private static Dialog imageDialog;
    private BroadcastReceiver broadcastReceiver;
    private static boolean isTriggeredFromFirebase = false;
    private static Toolbar toolbar;
    public static Bitmap currentBitmap;
    private static Dialog showReferralDialog;
    public static boolean showingUpdateDialog = false;
    private static Dialog showWelcomeDialog;
    private static String cardStatus = "";
    private static SwipeRefreshLayout.OnRefreshListener swipeRefreshListener;
    /**
     * One list shared by getCardQR and every CardQRAdapter; it is cleared and refilled in place
     * for each popup.
     */
    private static ArrayList<CardQR> cardQRList = new ArrayList<>();
    private static ArrayList<Outlet> outletList = new ArrayList<>();
    private static ArrayList<Promotion> highlightList = new ArrayList<>();
    public static Card currentCard;
    public static PopupWindow popupWindow;
    private static GridLayout mCardMenuS;
    /**
     * Allows the referral dialog for the first card shown after launch or a swipe refresh even
     * when the position has not changed; cleared once that dialog is shown.
     */
    public static boolean firstItemReferral = true;
    /**
     * Set when the promotion icon starts the highlight request, so an empty reply shows a
     * no-promotions message instead of staying silent.
     */
    private static boolean promotionIconClick = false;
    /**
     * True until a referral dialog is shown or the first welcome dialog is dismissed; that first
     * dismissal runs the referral check once.
     */
    private static boolean isAppLaunch = true;
    /**
     * Gate for the referral dialog, opened by a highlight reply with no promotions or by
     * dismissing the first welcome dialog, and closed when a new calendar day is seen or
     * promotions arrive.
     */
    private static boolean isShowReferralDialog = false;

    /**
     * Keeps later card-list replies from requesting highlight promotions again once the welcome
     * dialog has been shown.
     */
    private static boolean hasShownPromotionDialog = false;
    /**
     * Kept so manageAdapter can remove the previous listener before adding a new one; without
     * that, each rebind would stack another listener.
     */
    private static DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> itemChangedListener;
    private static ToneGenerator toneGenerator;

    private static RecyclerView mCardQRList;


    /**
     * Set in onCreate; the static methods all read it, so none of them may run before a fragment
     * has been created.
     */
    private static Activity activity;
    private static Animation fade_in;
    /**
     * The last inflated layout, which processWSData and goOffline pass to setupViews.
     */
    private static View view;
    /**
     * Pending deep link, acted on and cleared after the next web-service reply.
     */
    private static Uri deeplink;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    /**
     * Stores a non-null link in the static deeplink, so it applies to whichever instance next
     * handles a reply; null keeps any link already pending.
     */
    static HomeFragment newInstance(Uri intent) {
        HomeFragment item = new HomeFragment();
        if(intent != null){
            deeplink = intent;
        }
        return item;
    }

    /**
     * Caches the activity and fade animation for the static methods and registers the scanner
     * receiver, which onDestroy unregisters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        fade_in = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
        // Acts on broadcasts whose action equals the scan action resource: when the scan-data
        // extra is present it beeps and passes the text to
        // MerchantCardFragment.processScanReturnResult with an empty second argument.
        broadcastReceiver = new BroadcastReceiver() {  //decoded data
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                final String data = intent.getStringExtra(getString(R.string.scan_data));
                if(action.equalsIgnoreCase(getString(R.string.scan_action))) {
                    if (data != null) {
                        beep();
                        MerchantCardFragment.processScanReturnResult(data, "");
                    }
                }
            }
        };
        // From API 33 a runtime receiver must declare whether other apps may reach it, and
        // RECEIVER_NOT_EXPORTED limits it to this app; older versions instead require senders to
        // hold the permission from BaseActivity.receiverPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            activity.registerReceiver(broadcastReceiver, new IntentFilter(getString(R.string.scan_action)), Context.RECEIVER_NOT_EXPORTED);
        else
            activity.registerReceiver(broadcastReceiver, new IntentFilter(getString(R.string.scan_action)), BaseActivity.receiverPermission(activity), null);
    }

    /**
     * Stores the layout in the static view and queues the image-size measure. When today's
     * yyyyMMdd stamp differs from the saved dialog date, it re-enables the welcome dialog and
     * closes the referral gate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home_new, container, false);
        ((BaseActivity) activity).applyInsetsToFragment(view);
        calculateHiddenBoxSize();
        ((ApplicationClass) activity.getApplicationContext()).getTriggeredFromFirebase();
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String date = sdf.format(Calendar.getInstance().getTime());

        String currentDate = ((ApplicationClass) activity.getApplicationContext()).getDialogDate();
        // The saved date is written when the welcome dialog is dismissed, so a choice not to see
        // it lasts only until the day changes.
        if(!date.equals(currentDate)){
            ((ApplicationClass) activity.getApplicationContext()).setShowDialog(true);
            isShowReferralDialog = false;
        }
        return view;
    }

    private void calculateHiddenBoxSize() {
        mHiddenBox = view.findViewById(R.id.mHiddenBox);

        // Wait until the LinearLayout is laid out before reading its width
        mHiddenBox.post(new Runnable(){
            @Override
            public void run() {
                // Posting defers this until after layout, when the width is known. Example: a 400
                // px wide box gives an image holder 200 px high and 150 px wide.
                int halfHolderHeight = mHiddenBox.getWidth() / 2;
                ((BaseActivity)getActivity()).imgHolderHeight = halfHolderHeight;
                ((BaseActivity)getActivity()).imgHolderWidth = (int) (halfHolderHeight * 0.75);
            }
        });
    }

    /**
     * Sends the card-list request as command 5 with the user's id, password and GUID joined by
     * pipes; processWSData has the matching command 5 branch. Without an activity it only cancels
     * the progress indicator.
     */
    public static void reqProfileCardGetList(String newCardNo, String refreshProcess) {
        if (activity != null) {
            // Stored before the request so the reply handling knows which message to show and
            // which card to scroll to.
            refreshMode = refreshProcess;
            scrollToNewCardNo = newCardNo;
            UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
            String strPlainText = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + userProfile.getGUID();
            Bundle data = new Bundle();
            data.putString("EnData", strPlainText);
            data.putInt("command", 5);
            // A non-empty refresh mode passes true as the task's third argument; a plain load
            // passes false.
            boolean validate = (refreshProcess.length() > 0) ? true : false;
            int command = 5;
            CallWebServices task = new CallWebServices(command, activity, validate);
            task.execute(data);
        } else {
            MainActivity.cancelProgress();
        }
    }

    /**
     * Requests the outlets of currentCard's client as command 8, putting the client code before
     * the GUID; callers must set currentCard first, as openMenuDialog does.
     */
    private static void reqOutletList() {
        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        String strPlainText = userProfile.getEmailMobileSocialId() + "|" +
                userProfile.getPassword() + "|" +
                currentCard.getClientCode() + "|" +
                userProfile.getGUID();
        Bundle data = new Bundle();
        data.putString("EnData", strPlainText);
        data.putInt("command", 8);
        CallWebServices task = new CallWebServices(8, activity, true);
        task.execute(data);
    }

    /**
     * Requests highlight promotions as command 65; both the card-list reply and the promotion icon
     * call it.
     */
    public static void reqGetHighlightPromotion() {
        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        String strPlainText = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword()+ "|" +
                userProfile.getGUID();
        Bundle data = new Bundle();
        data.putString("EnData", strPlainText);
        data.putInt("command", 65);
        new CallWebServices(65, activity, true).execute(data);
    }

    /**
     * Handles replies by command number. Each value is a backtick-separated row, and rows without
     * the expected field count are skipped rather than passed to a model constructor.
     */
    public static void processWSData(final Bundle data) {
        int command = data.getInt("command");
        DataResult dataResult = data.getParcelable("dataResult");
        if (command == 5) {
            // The local table is wiped before parsing, so a reply with no values leaves no stored
            // cards and setupViews shows the empty state.
            Card.deleteAll(Card.class);
            ArrayList<Card> tmpCardList = new ArrayList<>();
            if (dataResult.values != null) {
                for (String str : dataResult.values) {
                    ArrayList<String> value = CommonUtil.tokenize(str, "`");
                    // At least 20 fields are needed; only the first 20 reach the Card constructor
                    // and any extra fields are dropped.
                    if (value.size() > 19) {

                        Card card = new Card(value.get(0), value.get(1), value.get(2), value.get(3), value.get(4), value.get(5)
                                , value.get(6), value.get(7), value.get(8), value.get(9), value.get(10), value.get(11)
                                , value.get(12), value.get(13), value.get(14), value.get(15), value.get(16), value.get(17), value.get(18), value.get(19));
                        tmpCardList.add(card);
                    }
                }
                Card.saveInTx(tmpCardList);
            }

            Log.d("HAS SHOWN PROMO", hasShownPromotionDialog + "");
            // Promotions are requested only when all of these hold: a normal load, not from a
            // refresh or notification; both profile flags read "true"; no Firebase launch; the
            // dialog enabled for today; and not yet shown.
            if(!isRefreshing && !isFromNotification && (Objects.equals(((ApplicationClass) activity.getApplicationContext()).getIsNew(), "true")) && (Objects.equals(((ApplicationClass) activity.getApplicationContext()).getGPin(), "true")) &&  (!((ApplicationClass) activity.getApplicationContext()).getTriggeredFromFirebase()) &&  (((ApplicationClass) activity.getApplicationContext()).isShowDialog()) && !hasShownPromotionDialog){
                reqGetHighlightPromotion();
            }

            MainActivity.cancelProgress();
            // Runs after the table is saved, because setupViews reads the cards back from it.
            setupViews(view);

            requestNotificationPermission();

            if (refreshMode.length() > 0) {
                String strTitle = "";
                // Any other mode value, such as "3", passes through without a message.
                switch (refreshMode) {
                    case "1":
                        strTitle = activity.getString(R.string.Your_card_has_been_added);
                        ((MainActivity) activity).displayTitleAlertDialog(strTitle, activity.getString(R.string.Success));
                        break;
                    case "2":
                        strTitle = activity.getString(R.string.Card_deleted);
                        ((BaseActivity) activity).displayTitleAlertDialog(strTitle, activity.getString(R.string.Success));
                        break;
                    case "4":
                        strTitle = activity.getString(R.string.Card_recovered);
                        ((BaseActivity) activity).displayTitleAlertDialog(strTitle, activity.getString(R.string.Success));
                        break;
                }
            }
        } else if (command == 8) {
            // Outlet rows need exactly two fields, code then name.
            outletList.clear();
            if (dataResult.values != null) {
                for (String str : dataResult.values) {
                    ArrayList<String> value = CommonUtil.tokenize(str, "`");
                    if (value.size() == 2) {
                        Outlet outlet = new Outlet(value.get(0), value.get(1));
                        outletList.add(outlet);
                    }
                }
            }
            // Called even when no row parsed, which opens the outlet list screen with an empty
            // list.
            goToOutlet();
        } else if (command == 65) {
            // Rows with exactly six fields become promotions. Any promotion opens the welcome
            // dialog and keeps the referral gate closed; none opens the gate instead. With a null
            // values array none of this runs and the flags keep their previous values.
            highlightList.clear();
            if (dataResult.values != null) {
                for (String str : dataResult.values) {
                    Log.d("Highlight promotion : ", str + "");
                    ArrayList<String> value = CommonUtil.tokenize(str, "`");
                    if (value.size() == 6) {
                        Promotion highlight = new Promotion(value.get(0), value.get(1), value.get(2), value.get(3), value.get(4), value.get(5));
                        highlightList.add(highlight);
                    }
                }

                if(highlightList.size() > 0){
                    isShowReferralDialog = false;
                    hasShownPromotionDialog = true;
                    showWelcomeDialog();
                } else{
                    isShowReferralDialog = true;
                }

                // Only a tap on the promotion icon turns an empty result into an error message;
                // the automatic request stays silent.
                if(highlightList.size() == 0 && promotionIconClick){
                    ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.No_promotions));
                    promotionIconClick = false;
                }
            }
        }

        // The stored deep link is examined after the first response of any command, then cleared.
        // Only the host "merchant" acts, handing id, card and referral to the merchant page and
        // switching to page 1.
        if(deeplink != null){
            String deeplinkHost = deeplink.getHost();
            String deeplinkMerchant = deeplink.getQueryParameter("id");
            String deeplinkCard = deeplink.getQueryParameter("card");
            String deeplinkReferral = deeplink.getQueryParameter("referral");
            if(deeplinkHost.equalsIgnoreCase("merchant")){
                MerchantCardFragment.setDeeplinkMerchantAndCardId(deeplinkMerchant,deeplinkCard,deeplinkReferral);
                MainActivity.viewPager.setCurrentItem(1);
                MainActivity.nav_bottom.setSelectedItemId(R.id.merchants);
            }
            deeplink = null;
        }
    }

    /**
     * Exactly one outlet opens its details directly with branch and company codes; zero or several
     * open the list screen, which receives the card, a Menu context label and the outlet list.
     */
    private static void goToOutlet() {
        if (outletList.size() == 1) {
            Intent intent = new Intent(activity, OutletDetailsActivity.class);
            intent.putExtra("branchCode", outletList.get(0).getOutletCode());
            intent.putExtra("companyCode", currentCard.getClientCode());
            activity.startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putParcelable(Card.class.getName(), currentCard);
            bundle.putString(activity.getString(R.string.context), activity.getString(R.string.Menu));
            // add outlet list
            bundle.putParcelableArrayList(Outlet.class.getName(), outletList);

            Intent intent = new Intent(activity, OutletListActivity.class);
            intent.putExtra(activity.getString(R.string.bundle), bundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Redraws from the cards already stored locally when no server reply is coming, and marks
     * MerchantCardFragment for a fresh first load.
     */
    public static void goOffline() {
        MainActivity.cancelProgress();
        setupViews(view);
        MerchantCardFragment.firstLoad = true;
    }

    /**
     * Asks for POST_NOTIFICATIONS with request code 400 when it is not yet granted; below API 33
     * nothing is asked.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private static void requestNotificationPermission() {
        // Ensure the user has granted notification permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Request the permission if not granted
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 400);
            }
        }
    }

    /**
     * Binds the view fields, wires their listeners, then draws the carousel from the Card table.
     * It runs on every card-list reply or offline redraw, so each call rebinds the fields to the
     * current layout.
     */
    private static void setupViews(View view) {
        mCardNo = view.findViewById(R.id.mCardNo);
        mCardName = view.findViewById(R.id.mCardName);
        mRemark = view.findViewById(R.id.mRemark);
        mCount = view.findViewById(R.id.mCount);
        mBalance = view.findViewById(R.id.mBalance);
        mSearch = view.findViewById(R.id.mSearch);
        mNotification = view.findViewById(R.id.mNotification);
        mNotificationNew = view.findViewById(R.id.mNotificationNew);
        mPromotion = view.findViewById(R.id.mPromotion);
        mNoCardLayout = view.findViewById(R.id.mNoCardLayout);
        mItemScrollView = view.findViewById(R.id.mItemScrollView);
        mSwipeContainer = view.findViewById(R.id.mSwipeContainer);
        toolbar = view.findViewById(R.id.toolbar);
        mMyQR = view.findViewById(R.id.mMyQR);
        mAddCard = view.findViewById(R.id.mAddCard);
        mSearchInput = view.findViewById(R.id.mSearchInput);
        mRedeemL = view.findViewById(R.id.mRedeemL);
        mVoucherL = view.findViewById(R.id.mVoucherL);
        mHistoryL = view.findViewById(R.id.mHistoryL);
        mMoreL = view.findViewById(R.id.mMoreL);
        mCardMenuS = view.findViewById(R.id.mCardMenuS);

        // Done before the listeners so the new-notification icon reflects the stored count at
        // once.
        checkNotificationStatus();

        mNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.preventMultiClick(mNotification);
                // Switches back to the plain icon and zeroes the stored count, so
                // checkNotificationStatus does not show the new icon again on the next redraw.
                manageNotification(false);
                ((ApplicationClass) activity.getApplicationContext()).setNotificationCount(0);
                Intent intent = new Intent(activity, NotificationActivity.class);
                activity.startActivity(intent);
            }
        });

        mNotificationNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.preventMultiClick(mNotification);
                manageNotification(false);
                ((ApplicationClass) activity.getApplicationContext()).setNotificationCount(0);
                Intent intent = new Intent(activity, NotificationActivity.class);
                activity.startActivity(intent);
            }
        });

        mPromotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.preventMultiClick(v);
                promotionIconClick = true;
                reqGetHighlightPromotion();
            }
        });

        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; filtering already happens on each
                // text change.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //Hide keyboard
                    closeKeyboard(activity);
                    hideSearchViewKeyboard();
                    return true;
                }
                return false;
            }
        });


        mNoCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity activity1 = (MainActivity)activity;
                // Tapping the empty-state panel switches the main activity to page 1.
                activity1.changePage(1);
            }
        });

        String strpQuery = "Select * from Card";
        cardList = (ArrayList<Card>) Card.findWithQuery(Card.class, strpQuery);

        // Load the original card
        if (cardList.size() == 0) {
            // No cards: the menu, carousel and card details are hidden and the empty-state panel
            // is shown.
            mCardMenuS.setVisibility(View.GONE);
            mNoCardLayout.setVisibility(View.VISIBLE);
            mItemScrollView.setVisibility(View.GONE);
            mCardName.setVisibility(View.GONE);
            mCount.setVisibility(View.GONE);
            mBalance.setVisibility(View.GONE);
            mCardNo.setVisibility(View.GONE);
            // After the profile check has cleared mainCall, an empty card list shows the update
            // dialog on each redraw.
            if (!mainCall) {
                MainActivity.showUpdateDialog();
            }
        } else {
            mCardMenuS.setVisibility(View.VISIBLE);
            mNoCardLayout.setVisibility(View.GONE);
            manageAdapter(cardList);
        }

        String GPin = ((ApplicationClass) activity.getApplicationContext()).getGPin();
        String isNew = ((ApplicationClass) activity.getApplicationContext()).getIsNew();
        isTriggeredFromFirebase = ((ApplicationClass) activity.getApplicationContext()).getTriggeredFromFirebase();
        Date birthDate = CommonUtil.parseDate(((ApplicationClass) activity.getApplicationContext()).getBirthDate(),"yyyy-MM-dd");
        // These checks need a network connection and a birth date that parses as yyyy-MM-dd;
        // otherwise neither the update dialog nor the notification screen is opened here.
        if(CommonUtil.isNetworkConnected(activity) && birthDate != null ){
            // On the first call the update dialog appears if either profile flag is not "true",
            // there are no cards, or the birth date is not after the date from
            // CommonUtil.date1900YearsBefore.
            if (mainCall && (!GPin.equalsIgnoreCase("true") || !isNew.equalsIgnoreCase("true") || cardList.size() <= 0 || !birthDate.after(CommonUtil.date1900YearsBefore()))) {
                MainActivity.showUpdateDialog();
                mainCall = false;
            } else if(isTriggeredFromFirebase){
                manageNotification(false);
                Intent intent = new Intent(activity, NotificationActivity.class);
                activity.startActivity(intent);
                ((ApplicationClass) activity.getApplicationContext()).setTriggeredFromFirebase(false);
            }
        }

        // Each text change reruns filter, so the carousel follows every keystroke.
        mSearchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                filter(String.valueOf(cs));
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }

        });

        mAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.preventMultiClick(v);
                checkQRCameraPermission();

            }
        });

        mMyQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.preventMultiClick(v);

                UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
                // The QR dialog encodes the mobile number, so a missing or empty number shows an
                // error instead.
                if(userProfile.getMobileNo() != null && !userProfile.getMobileNo().equals("")){
                    showQRPopUp();
                } else{
                    ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.invalid_profile));
                }

            }
        });


        mRedeemL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                BaseActivity.preventMultiClick(view);
                handleRedeemPress();
            }
        });

        mVoucherL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                BaseActivity.preventMultiClick(view);
                handleVoucherPress();
            }
        });

        mHistoryL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                BaseActivity.preventMultiClick(view);
                handleHistoryPress();
            }
        });

        mMoreL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                BaseActivity.preventMultiClick(view);

                // The selected card comes from the search results when a search is active.
                if (tempCardList.size() > 0) {
                    currentCard = tempCardList.get(currentPosition);
                } else {
                    currentCard = cardList.get(currentPosition);
                }

                int realPosition = getRealCurrentPosition();
                // Proceeds only when the carousel's own current item matches the listener's
                // position, so a tap while a scroll is still settling does nothing. The popup
                // itself opens from the client-package reply.
                if (currentPosition == realPosition) {
                    hideSearchViewKeyboard();
                    reqGetClientPackage(currentCard.getClientCode());
                }
            }
        });

        // handle swipe
        swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh clears the search, hides the carousel and asks
                // MainActivity.platformUpdate to reload; manageAdapter later shows the carousel
                // again and clears isRefreshing.
                isRefreshing = true;
                firstItemReferral = true;
                closeSearch();
                mItemScrollView.setVisibility(View.GONE);
                mCardName.setVisibility(View.GONE);
                Log.d("Refreshing", isRefreshing+"");
                MainActivity.platformUpdate();
            }
        };

        mSwipeContainer.setOnRefreshListener(swipeRefreshListener);

        // Stops the spinner, as the list has just been redrawn.
        mSwipeContainer.setRefreshing(false);

        mItemScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //Hide keyboard
                closeKeyboard(activity);
                hideSearchViewKeyboard();
                // Returning false lets the carousel still handle the touch as a swipe.
                return false;
            }
        });
    }

    /**
     * Shows the new-notification icon when the stored count is positive; a zero count leaves the
     * icons as they are.
     */
    public static void checkNotificationStatus(){
        notificationCount = ((ApplicationClass) activity.getApplicationContext()).getNotificationCount();
        if (notificationCount > 0) {
            manageNotification(true);
        }
    }

    /**
     * Swaps between the plain and the new-notification icon; does nothing while the icons are
     * unbound, before the first setupViews.
     */
    public static void manageNotification(boolean newNotification){
        if(mNotificationNew != null && mNotification != null){
            if(newNotification){
                mNotificationNew.setVisibility(View.VISIBLE);
                mNotification.setVisibility(View.GONE);
            } else{
                mNotificationNew.setVisibility(View.GONE);
                mNotification.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the referral dialog for the card at position when it offers referrals and its type is
     * not in the saved do-not-show list. It also needs the main pager on page 0, no update dialog
     * showing, both profile flags "true" and no Firebase launch. It reads cardList, not the search
     * results, and sets currentCard from it.
     */
    private static void handleReferralShowing(int position) {
        if(cardList.size() > 0){
            currentCard = cardList.get(position);
            referralByCardTypes = ((ApplicationClass) activity.getApplicationContext()).getShownReferral();
            boolean hasShown = false;
            if(referralByCardTypes != null){
                for (ReferralByCardType referralByCardType : referralByCardTypes) {
                    if (referralByCardType.getCardType().equalsIgnoreCase(currentCard.getCardTypeId())) {
                        hasShown = true;
                    }
                }
            } else {
                // A new list when nothing was saved, so saveShownReferral can still add to it.
                referralByCardTypes = new ArrayList<>();
            }

            String GPin = ((ApplicationClass) activity.getApplicationContext()).getGPin();
            String isNew = ((ApplicationClass) activity.getApplicationContext()).getIsNew();
            isTriggeredFromFirebase = ((ApplicationClass) activity.getApplicationContext()).getTriggeredFromFirebase();
            if(currentCard.getReferral().equalsIgnoreCase("true") && !hasShown && MainActivity.viewPager.getCurrentItem() == 0  && !showingUpdateDialog && (isNew.equals("true") && GPin.equals("true")) && !isTriggeredFromFirebase) {
                // Also needs the gate isShowReferralDialog, plus either a position change since
                // the last carousel move or the one-time first-item allowance.
                if((originalPosition != currentPosition || firstItemReferral) && isShowReferralDialog){
                    firstItemReferral = false;
                    showReferralDialog();
                }
            }
        }
    }

    /**
     * Appends the current card type to the shown list and saves the whole list, which keeps the
     * referral dialog hidden for that type from then on.
     */
    private static void saveShownReferral() {
        ReferralByCardType referralByCardType = new ReferralByCardType(currentCard.getCardTypeId());
        referralByCardTypes.add(referralByCardType);
        ((ApplicationClass) activity.getApplicationContext()).setShownReferral(referralByCardTypes);
    }

    /**
     * Checks the network first, then the card status; checkCardStatus also sets currentCard and
     * shows its own error for a non-active card, so the else branch only returns.
     */
    private static void handleRedeemPress() {
        if (((BaseActivity) activity).isNetworkAvailable()) {
            if (checkCardStatus()) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(Card.class.getName(), currentCard);

                Intent intent = new Intent(activity, RedeemActivity.class);
                intent.putExtra(activity.getString(R.string.bundle), bundle);
                activity.startActivity(intent);
            } else {
                return;
            }
        } else {
            ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
        }
    }

    /**
     * Same gating as handleRedeemPress, opening the voucher list for currentCard.
     */
    private static void handleVoucherPress() {
        if (((BaseActivity) activity).isNetworkAvailable()) {
            if (checkCardStatus()) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(Card.class.getName(), currentCard);

                Intent intent = new Intent(activity, VoucherListActivity.class);
                intent.putExtra(activity.getString(R.string.bundle), bundle);
                activity.startActivity(intent);
            } else {
                return;
            }
        } else {
            ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
        }
    }

    /**
     * Selects the card itself and checks only the network, so history opens for expired or blocked
     * cards as well.
     */
    private static void handleHistoryPress() {

        if (tempCardList.size() > 0) {
            currentCard = tempCardList.get(currentPosition);
        } else {
            currentCard = cardList.get(currentPosition);
        }

        if (((BaseActivity) activity).isNetworkAvailable()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(Card.class.getName(), currentCard);

            Intent intent = new Intent(activity, HistoryActivity.class);
            intent.putExtra(activity.getString(R.string.bundle), bundle);
            activity.startActivity(intent);
        } else {
            ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
        }

    }

    /**
     * Builds a full-screen popup for currentCard with its number, name, image, a status label and
     * the tile grid. handleGetClientPackage and handleErrorGetClientPackage call it and then
     * rebuild the grid themselves.
     */
    public static void showPopUpMenu(int position) {
        //get the pop up window layout
        LayoutInflater layoutInflater = ((MainActivity)activity).getLayoutInflater();
        View popUpView = layoutInflater.inflate(R.layout.card_new_dialog, null);

        // create the pop up window
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        popupWindow = new PopupWindow(popUpView, width, height);


        //View dim of the background together with material design popup animation
        background = popUpView.findViewById(R.id.background);
        mCardNoD = popUpView.findViewById(R.id.mCardNo);
        mCardNameD = popUpView.findViewById(R.id.mCardName);
        mCardStatus = popUpView.findViewById(R.id.mCardStatus);

        mCardQRList = popUpView.findViewById(R.id.mCardQRList);
        mCardImage = popUpView.findViewById(R.id.mCardImage);
        mFrontLayout = popUpView.findViewById(R.id.mFrontLayout);
        mFrontLayout.setMinimumWidth(((BaseActivity) activity).getDialogWidth());
        // Consumes taps on the card panel so they do not reach the background, whose click
        // dismisses the popup.
        mFrontLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //don't close the popup
            }
        });

        String imageURL = currentCard.getImageUrl();
        // set card info
        mCardNoD.setText(CommonUtil.getFormattedCardNo(currentCard.getCardNo()));
        mCardNameD.setText(currentCard.getCardName());
        Glide.with(activity)
                .load(imageURL)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.dummy_card)
                        .dontAnimate()
                        .error(R.drawable.card_error)
                        .fitCenter())
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(mCardImage);

        // Active hides the label; Expired and Blocked show the localized word; any other status
        // leaves the label visible with empty text. A null status hides it.
        if (currentCard.getCardStatus() != null) {
            cardStatus = "";
            if (currentCard.getCardStatus().equalsIgnoreCase("Active")) {
                mCardStatus.setVisibility(View.GONE);
            }

            if (currentCard.getCardStatus().equalsIgnoreCase("Expired")) {
                cardStatus = activity.getString(R.string.Expired);
            } else if (currentCard.getCardStatus().equalsIgnoreCase("Blocked")) {
                cardStatus = activity.getString(R.string.Blocked);
            }

            mCardStatus.setText(cardStatus);
        } else {
            mCardStatus.setVisibility(View.GONE);
        }

        //RecyclerView Card QR List
        getCardQR(currentCard);
        // More than four tiles use three columns, otherwise two. Example: seven tiles give rows of
        // three, three and one; four tiles give two rows of two.
        if (cardQRList.size() > 4) {
            mCardQRList.setLayoutManager(new GridLayoutManager(activity, 3));
        } else if (cardQRList.size() <= 4) {
            mCardQRList.setLayoutManager(new GridLayoutManager(activity, 2));
        }
        CardQRAdapter cardQRAdapter = new CardQRAdapter(cardQRList);
        mCardQRList.setAdapter(cardQRAdapter);

        popupWindow.setAnimationStyle(R.style.Animation);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A failure to show is ignored, leaving the popup unshown.
        try {
            popupWindow.showAtLocation((View) ((MainActivity)activity).getWindow().findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        } catch (Exception e) {
        }

        // dismiss the popup window when touched
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Clears and refills the shared static cardQRList and returns that same list, so every adapter
     * built from it sees the newest menu. The order is: receipts, vouchers or redeem plus
     * vouchers, promotion, outlet, history, referral, additional info, reservation, stamp, and
     * facial recognition when the last client-package reply set showFacialRecog.
     */
    public static ArrayList<CardQR> getCardQR(Card card) {

        // clear cardQR list
        cardQRList.clear();

        // Receipts
        if (card.getEnableReceipt().equalsIgnoreCase(activity.getString(R.string.receipt_true))) {
            // Tile labels double as action keys: openMenuDialog compares each label with the same
            // string resource, so a label and its action must change together.
            Drawable receiptDrawable = activity.getDrawable(R.drawable.card_menu_receipt);
            CardQR cardQROutlet = new CardQR(receiptDrawable, activity.getString(R.string.Receipts));
            cardQRList.add(cardQROutlet);
        }

        // Card base "2" and owner "0" both give vouchers alone; any other card gets Redeem before
        // Vouchers, the same rule the carousel listener uses to hide the redeem button.
        if (card.getCardBase().equalsIgnoreCase("2")) {
            // Vouchers
            Drawable voucherDrawable = activity.getDrawable(R.drawable.card_menu_voucher);
            CardQR cardQRVoucher = new CardQR(voucherDrawable, activity.getString(R.string.my_vouchers));
            cardQRList.add(cardQRVoucher);
        } else {
            if (card.getOwner().equalsIgnoreCase("0")) {
                // Vouchers
                Drawable voucherDrawable = activity.getDrawable(R.drawable.card_menu_voucher);
                CardQR cardQRVoucher = new CardQR(voucherDrawable, activity.getString(R.string.my_vouchers));
                cardQRList.add(cardQRVoucher);
            } else {
                // Redeem
                Drawable redeemDrawable = activity.getDrawable(R.drawable.card_menu_redeem);
                CardQR cardQRRedeem = new CardQR(redeemDrawable, activity.getString(R.string.Redeem));
                cardQRList.add(cardQRRedeem);

                // Vouchers
                Drawable voucherDrawable = activity.getDrawable(R.drawable.card_menu_voucher);
                CardQR cardQRVoucher = new CardQR(voucherDrawable, activity.getString(R.string.my_vouchers));
                cardQRList.add(cardQRVoucher);
            }

        }

        // PROMOTION
        Drawable promoDrawable = activity.getDrawable(R.drawable.card_menu_promo);
        // Example: a card with receipts enabled, base "1", owner "1", no referral, info or
        // reservation flag and no facial recognition yields seven tiles: Receipts, Redeem,
        // vouchers, Promotion, outlet, history and stamp.
        CardQR cardQRPromo = new CardQR(promoDrawable, activity.getString(R.string.Promotion));
        cardQRList.add(cardQRPromo);

        // Outlet
        Drawable outletDrawable = activity.getDrawable(R.drawable.card_menu_outlet);
        CardQR cardQROutlet = new CardQR(outletDrawable, activity.getString(R.string.outlet_locator));
        cardQRList.add(cardQROutlet);

        // History
        Drawable historyDrawable = activity.getDrawable(R.drawable.card_menu_history);
        CardQR cardQRHistory = new CardQR(historyDrawable, activity.getString(R.string.history));
        cardQRList.add(cardQRHistory);

        //REFERRAL
        if (card.getReferral() != null && card.getReferral().equalsIgnoreCase("true")) {
            Drawable referralDrawable = activity.getDrawable(R.drawable.general_referral);
            CardQR referralCard = new CardQR(referralDrawable, activity.getString(R.string.referral));
            cardQRList.add(referralCard);
        }

        //ADDITIONAL INFO
        if (card.getAdditionalInfoIndicator() != null && card.getAdditionalInfoIndicator().equalsIgnoreCase("true")) {
            Drawable additionalInfoDrawable = activity.getDrawable(R.drawable.general_additionalinfo);
            CardQR additionalInfoCard = new CardQR(additionalInfoDrawable, activity.getString(R.string.additional_info));
            cardQRList.add(additionalInfoCard);
        }

        // The literal is the receiver, so a null indicator gives false instead of throwing.
        if(("True").equalsIgnoreCase(card.getReservationIndicator())) {
            Drawable reservationHistoryDrawable = activity.getDrawable(R.drawable.haiico_appointment_history);
            CardQR reservationHistoryMenu = new CardQR(reservationHistoryDrawable, activity.getString(R.string.reservation_title));
            cardQRList.add(reservationHistoryMenu);
        }

        Drawable stampDrawable = activity.getDrawable(R.drawable.stamp);
        CardQR stampCard = new CardQR(stampDrawable, activity.getString(R.string.stamp));
        cardQRList.add(stampCard);

        if (showFacialRecog) {
            cardQRList.add(new CardQR(activity.getDrawable(R.drawable.eye), activity.getString(R.string.facial_recognition)));
        }

        return cardQRList;
    }

    /**
     * Fetches the client package for clientCode with a GET whose URL ApiConfig builds from the
     * ClientID parameter. The flag is cleared first so any failure leaves the facial tile out;
     * both the success and the error callback open the popup.
     */
    public static void reqGetClientPackage(String clientCode) {
        showFacialRecog = false;
        JSONObject firstParam = new JSONObject();
        try {
            firstParam.put("ClientID", clientCode);
        } catch (JSONException e) {
            Log.e("Facial_Recognition", "HomeFragment -> error 1: " + e);
        }

        String url = ApiConfig.GET_CLIENT_PACKAGE.getFinalUrl(firstParam);

        RestAPI.getInstance(activity.getApplication())
                .RestRequest(activity,
                        Request.Method.GET,
                        url, ApiConfig.GET_CLIENT_PACKAGE,
                        null,
                        jsonObject -> handleGetClientPackage(jsonObject.toString()),
                        error -> handleErrorGetClientPackage(error.toString()));

    }

    /**
     * Opens the popup without the facial-recognition tile, as the success path does.
     */
    public static void handleErrorGetClientPackage(String errorMsg) {
        Log.e("Facial_Recognition", "HomeFragment -> error 2: " + errorMsg.toString());
        // showPopUpMenu binds mCardQRList for this popup, so it must run before the grid is set
        // below.
        showPopUpMenu(currentPosition);
        getCardQR(currentCard);
        if (cardQRList.size() > 4) {
            mCardQRList.setLayoutManager(new GridLayoutManager(activity, 3));
        } else if (cardQRList.size() <= 4) {
            mCardQRList.setLayoutManager(new GridLayoutManager(activity, 2));
        }
        CardQRAdapter cardQRAdapter = new CardQRAdapter(cardQRList);
        mCardQRList.setAdapter(cardQRAdapter);
    }

    /**
     * Opens the popup once responseCode is read. With "00" it reads data.facialRecognition and
     * adds the facial tile only for the exact string "True", so "true" leaves it off; any other
     * code keeps the flag the request cleared.
     */
    public static void handleGetClientPackage(String retVal) {
        try {
            JSONObject obj = new JSONObject(retVal);
            String responseCode = obj.getString("responseCode");
            showPopUpMenu(currentPosition);
            if (responseCode.equals("00")) {

                String defaultPackageName = "";
                try {
                    JSONObject jsonObject = new JSONObject(retVal);
                    JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                    defaultPackageName = jsonObjectData.get("facialRecognition").toString();
                } catch (JSONException err) {
                    Log.e("Facial_Recognition", "HomeFragment -> error 3: " + err);
                }
                // Example: a data object holding facialRecognition "True" adds the facial tile as
                // the last entry; a missing field keeps the default, so no tile appears.
                showFacialRecog = (defaultPackageName.equals("True")) ? true : false;
                getCardQR(currentCard);

                if (cardQRList.size() > 4) {
                    mCardQRList.setLayoutManager(new GridLayoutManager(activity, 3));
                } else if (cardQRList.size() <= 4) {
                    mCardQRList.setLayoutManager(new GridLayoutManager(activity, 2));
                }
                CardQRAdapter cardQRAdapter = new CardQRAdapter(cardQRList);
                mCardQRList.setAdapter(cardQRAdapter);

            } else {
                getCardQR(currentCard);
                if (cardQRList.size() > 4) {
                    mCardQRList.setLayoutManager(new GridLayoutManager(activity, 3));
                } else if (cardQRList.size() <= 4) {
                    mCardQRList.setLayoutManager(new GridLayoutManager(activity, 2));
                }
                CardQRAdapter cardQRAdapter = new CardQRAdapter(cardQRList);
                mCardQRList.setAdapter(cardQRAdapter);
            }
        } catch (Exception e) {
            // When the body does not parse or responseCode is missing, the exception comes before
            // showPopUpMenu, so the popup does not open.
            Log.e("Facial_Recognition", "HomeFragment -> error 4: " + e);
        }
    }

    /**
     * Builds and shows the referral dialog for currentCard, naming the card in bold under the
     * description. The showReferral flag keeps a second dialog from stacking while one is open.
     */
    private static void showReferralDialog() {

        if(showReferral == 0) {
            showReferralDialog = new Dialog(activity);
            showReferralDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            showReferralDialog.setContentView(R.layout.dialog_show_referral);

            // Type and name are captured when the dialog is built, so Learn More uses this card
            // even if the carousel moves; the merchant name is read from currentCard at tap time.
            final String cardType = currentCard.getCardTypeId();
            final String cardName = currentCard.getCardName();

            TextView mTitle = showReferralDialog.findViewById(R.id.mTitle);
            TextView mDesc = showReferralDialog.findViewById(R.id.mDesc);
            Button mLearnMore = showReferralDialog.findViewById(R.id.mLearnMore);
            ImageView mClose = showReferralDialog.findViewById(R.id.mClose);

            mTitle.setText(activity.getString(R.string.referral_dialog_title));
            mDesc.setText(Html.fromHtml(activity.getString(R.string.referral_dialog_desc)+" <br><b>"+cardName+"</b>"));
            mDoNotShow = showReferralDialog.findViewById(R.id.mDoNotShow);


            // Learn More opens the referral screen and leaves the dialog open.
            mLearnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Show referral page
                    Intent intent = new Intent(activity, ReferralActivity.class);
                    intent.putExtra(activity.getString(R.string.card_type), cardType);
                    intent.putExtra(activity.getString(R.string.card_name), cardName);
                    intent.putExtra(activity.getString(R.string.merchant_name), currentCard.getCompanyName());
                    activity.startActivity(intent);
                }
            });

            mClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showReferralDialog.dismiss();
                    showReferral = 0;
                    // The do-not-show choice is saved whether the dialog is closed with the button
                    // or cancelled.
                    if(mDoNotShow.isChecked()){
                        //Save referral id
                        saveShownReferral();
                    }
                }
            });

            showReferralDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    showReferral = 0;
                    if(mDoNotShow.isChecked()){
                        //Save referral id
                        saveShownReferral();
                    }
                }
            });
            // If show throws, showReferral stays 0 and isAppLaunch keeps its value.
            try{
                showReferralDialog.show();
                showReferral = 1;
                isAppLaunch = false;
            } catch (Exception e){

            }

            showReferralDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if(showReferralDialog != null){
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                int height = displayMetrics.heightPixels;
                int width = (int) (displayMetrics.widthPixels * 0.8);

                // Replaces the earlier layout with 80% of screen width and 70% of height. Example:
                // a 1080 by 2400 px display gives 864 by 1680 px.
                showReferralDialog.getWindow().setLayout((int)width, (int)(height * 0.7));
                showReferralDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        }

    }

    /**
     * Shows highlightList as a horizontally swiping carousel with a page indicator and a
     * do-not-show checkbox; closing the dialog stores the choice together with today's date.
     */
    private static void showWelcomeDialog(){
        Log.d("WELCOME DIALOG CALLED", "");

        LayoutInflater factory = activity.getLayoutInflater();

        final View customDialog = factory.inflate(R.layout.dialog_welcome_user, null);
        showWelcomeDialog = new Dialog(activity);

        showWelcomeDialog.setContentView(customDialog);

        DiscreteScrollView discreteScrollView = customDialog.findViewById(R.id.mWelcomeUserDialogViewPager);

        discreteScrollView.setAdapter(new WelcomeUserViewPagerAdapter(activity, highlightList));
        discreteScrollView.setOrientation(DSVOrientation.HORIZONTAL);
        discreteScrollView.setSlideOnFling(true);
        discreteScrollView.setItemTransitionTimeMillis(150);
        discreteScrollView.setItemTransformer(
                new ScaleTransformer.Builder()
                        .setMinScale(0.75f)
                        .setMaxScale(1f)
                        .build());

        PagerSnapHelper snapHelper = new PagerSnapHelper();
        // The circle indicator reads its current page from this snap helper.
        snapHelper.attachToRecyclerView(discreteScrollView);

        CircleIndicator2 mCircleIndicator = showWelcomeDialog.findViewById(R.id.circleindicator);
        mCircleIndicator.attachToRecyclerView(discreteScrollView, snapHelper);

        ImageView mCloseButton = showWelcomeDialog.findViewById(R.id.mWelcomeUserDialogCloseButton);
        CheckBox mNoAppear = showWelcomeDialog.findViewById(R.id.mWelcomeUserDialogCheckbox);
        // The checkbox starts ticked when the dialog is already disabled, for example when the
        // promotion icon opens it after the user opted out.
        mNoAppear.setChecked(!((ApplicationClass) activity.getApplicationContext()).isShowDialog());

        showWelcomeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Saving the inverse of the checkbox with today's date means onCreateView
                // re-enables the dialog only once the day changes.
                boolean isChecked = mNoAppear.isChecked();
                Log.d("DIALOG CHECK", isChecked+"");
                ((ApplicationClass) activity.getApplicationContext()).setShowDialog(!isChecked);

                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                String date = sdf.format(Calendar.getInstance().getTime());
                ((ApplicationClass) activity.getApplicationContext()).setDialogDate(date);

                // On the first welcome dismissal after launch, the referral gate opens and the
                // current card is checked at once, so a referral dialog can follow the welcome
                // dialog.
                if(isAppLaunch){
                    isShowReferralDialog = true;
                    handleReferralShowing(currentPosition);
                    isAppLaunch = false;
                }
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWelcomeDialog.dismiss();
            }
        });

        showWelcomeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        showWelcomeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        if (showWelcomeDialog != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int height = displayMetrics.heightPixels;
            int width = (int) (displayMetrics.widthPixels * 1.0);

            // Full width, with height capped at 95% of the screen on tablets and 85% on phones.
            // Example: a 2400 px tall phone screen gives 2040 px.
            int maxHeight;
            if (activity.getResources().getBoolean(R.bool.isTablet)) {
                maxHeight = (int) (height * 0.95);
            } else {
                maxHeight = (int) (height * 0.85);
            }

            showWelcomeDialog.getWindow().setLayout(width, maxHeight);
        }

        try {
            showWelcomeDialog.show();
            // The width is applied after show, once the window exists.
            Utilities.applyDialogWidth(showWelcomeDialog, activity);
        } catch (Exception e) {
        }
    }

    /**
     * Checks camera permission first, asking with MY_CAMERA_REQUEST_CODE_RECEIPT when it is
     * missing, then the storage check; when either has to be asked for, the chain stops there
     * without opening the camera.
     */
    private static void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        MY_CAMERA_REQUEST_CODE_RECEIPT
                );
            } else {
                checkStoragePermission();
            }
        } else {
            checkStoragePermission();
        }
    }

    /**
     * From API 33 storage permission is not asked and the camera opens at once; on API 23 to 32
     * WRITE_EXTERNAL_STORAGE must be granted first; below 23 no runtime check is made.
     */
    public static void checkStoragePermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            invokeCamera();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    activity.requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_STORAGE_REQUEST_CODE
                    );
                } else {
                    invokeCamera();
                }
            } else {
                invokeCamera();
            }
        }

    }

    /**
     * Starts the camera screen with the add-image extra set to false.
     */
    public static void invokeCamera() {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(activity.getString(R.string.pref_add_image), false);
        activity.startActivity(intent);
    }

    /**
     * Scans at once when camera permission is held or not checked at runtime; otherwise asks for
     * it with MY_CAMERA_REQUEST_CODE_SCANQR and does not start the scan here.
     */
    private static void checkQRCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                activity.requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        MY_CAMERA_REQUEST_CODE_SCANQR
                );
            } else {
                scanQr();
            }

        } else {
            scanQr();
        }
    }

    /**
     * Sets currentCard from the search results or the full list and returns true only for status
     * Active, ignoring case. Any other status shows an error with the status lowercased, so
     * "Blocked" appears as "blocked" in the message.
     */
    private static boolean checkCardStatus() {
        // get card

        if (tempCardList.size() > 0) {
            currentCard = tempCardList.get(currentPosition);
        } else {
            currentCard = cardList.get(currentPosition);
        }

        if (currentCard.getCardStatus() != null) {
            cardStatus = currentCard.getCardStatus();
        }

        if (currentCard.getCardStatus().equalsIgnoreCase("Active")) {
            return true;
        } else {
            ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.card_status_message, cardStatus.toLowerCase()));
            return false;
        }
    }

    public static void scanQr() {
        // ZXing's IntentIntegrator starts ScanActivity limited to QR codes and keeps the scanned
        // barcode image; the result goes to the activity passed in, not to this fragment.
        IntentIntegrator intentIntegrator = new IntentIntegrator(activity).setCaptureActivity(ScanActivity.class);
        intentIntegrator.setDesiredBarcodeFormats(Collections.singleton(IntentIntegrator.QR_CODE));
        intentIntegrator.setBarcodeImageEnabled(true);
        intentIntegrator.initiateScan();
    }

    public static void showQRPopUp() {

        DialogFragment newFragment;
        newFragment = new ImageDialog();

        // The tag lookup keeps repeated taps from adding a second QR dialog.
        if (((MainActivity)activity).getSupportFragmentManager().findFragmentByTag("dialogFragment") == null) {
            newFragment.show(((MainActivity)activity).getSupportFragmentManager(), "dialogFragment");
        }

    }

    /**
     * Binds list to the carousel and shows the card details; list is cardList on a full load and
     * tempCardList during a search. Each call replaces the item-changed listener and the adapter,
     * then scrolls to the right card.
     */
    private static void manageAdapter(final ArrayList<Card> cardList) {
        // At position 0 the referral check runs right away; other positions are checked through
        // the listener's delayed call.
        if(HomeFragment.currentPosition == 0){
            handleReferralShowing(HomeFragment.currentPosition);
        }

        mItemScrollView.setOrientation(DSVOrientation.HORIZONTAL);

        if (itemChangedListener != null) {
            mItemScrollView.removeItemChangedListener(itemChangedListener);
        }
        itemChangedListener = new DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder>() {
            @Override
            public void onCurrentItemChanged(@Nullable RecyclerView.ViewHolder viewHolder, int adapterPosition) {
                // The old position is kept before updating so filter can return to it and the
                // referral check can see a move.
                originalPosition = currentPosition;
                currentPosition = adapterPosition;
                if(cardList.size() > 0){
                    try {
                        currentCard = cardList.get(currentPosition);
                        // Cards with base "2" or owner "0" hide the redeem button, the same rule
                        // getCardQR uses for its tiles.
                        if(currentCard.getCardBase().equalsIgnoreCase("2") || currentCard.getOwner().equalsIgnoreCase("0")){
                            mRedeemL.setVisibility(View.GONE);
                        } else{
                            mRedeemL.setVisibility(View.VISIBLE);
                        }

                        // Clearing first restarts the fade on every change instead of letting a
                        // running one continue.
                        mCardNo.clearAnimation();
                        mCardName.clearAnimation();
                        mBalance.clearAnimation();
                        mCount.clearAnimation();

                        mCardNo.setText(CommonUtil.getFormattedCardNo(currentCard.getCardNo()));
                        mCardName.setText(currentCard.getCardName());
                        // The position is shown one-based over the bound list's size. Example: the
                        // third of five cards reads "3/5".
                        String strCardPointAndPosition = String.valueOf(currentPosition + 1) + "/" + cardList.size();
                        mCount.setText(strCardPointAndPosition);

                        mCardNo.startAnimation(fade_in);
                        mCardName.startAnimation(fade_in);
                        mBalance.startAnimation(fade_in);
                        mCount.startAnimation(fade_in);

                        // Add a delay to check if the position has finished moving
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After one second the referral check runs only if the carousel is
                                // still on this item, so swiping past several cards does not pop a
                                // dialog for each.
                                if(mItemScrollView.getCurrentItem() == adapterPosition){
                                    handleReferralShowing(adapterPosition);
                                }
                            }
                        }, 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        mItemScrollView.addOnItemChangedListener(itemChangedListener);

        cardAdapterNew = new CardAdapterNew(cardList, activity);
        mItemScrollView.setAdapter(cardAdapterNew);
        mItemScrollView.setSlideOnFling(true);
        mItemScrollView.setItemTransitionTimeMillis(150);
        mItemScrollView.setItemTransformer(
                new ScaleTransformer.Builder()
                        .setMinScale(0.75f)
                        .setMaxScale(1.05f)
                        .build());

        mItemScrollView.setVisibility(View.VISIBLE);
        mCardName.setVisibility(View.VISIBLE);
        mCount.setVisibility(View.VISIBLE);
        mBalance.setVisibility(View.VISIBLE);
        mCardNo.setVisibility(View.VISIBLE);

        // Posted so the scroll happens after the new adapter has laid out its items.
        mItemScrollView.post(new Runnable() {
            @Override
            public void run() {
                // Scroll to the selected card
                if(cardList.size() > 0){
                    if(scrollToNewCardNo.length() > 0){
                        int scrollIndex = 0;
                        // Without a break the last matching card wins; no match scrolls to the
                        // first card.
                        for(int i=0; i < cardList.size(); i++){
                            if(cardList.get(i).getCardNo().equalsIgnoreCase(scrollToNewCardNo)){
                                scrollIndex = i;
                            }
                        }
                        mItemScrollView.smoothScrollToPosition(scrollIndex);
                        scrollToNewCardNo = "";
                    } else{
                        if(isFirstLoad){
                            int customerLastSelectedCard = ((ApplicationClass) activity.getApplicationContext()).getLastSelectedCard();

                            // A saved index past the end, such as 4 when only three cards remain,
                            // falls back to 0.
                            if(customerLastSelectedCard > (cardList.size() - 1)){
                                customerLastSelectedCard = 0;
                            }

                            mItemScrollView.smoothScrollToPosition(customerLastSelectedCard);
                            isFirstLoad = false;
                        } else{
                            // Later binds, including each search keystroke, scroll to
                            // originalPosition.
                            mItemScrollView.smoothScrollToPosition(originalPosition);
                        }
                    }
                }
            }
        });

        // Ends the refresh state started by the swipe listener.
        if (isRefreshing) {
            isRefreshing = false;
        }
    }

    /**
     * One ToneGenerator on the alarm stream at volume 100 is created on the first scan and reused.
     */
    public static void beep() {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        }
        toneGenerator.startTone(93, 200); // 200 is duration in ms
    }

    /**
     * Setting the text to empty fires the watcher, and filter then restores the full list; an
     * already empty field is left alone so filter does not run again.
     */
    public static void closeSearch() {
        if (mSearchInput != null) {
            if (!mSearchInput.getText().toString().equals("")) {
                mSearchInput.setText("");
            }
        }
    }

    /**
     * Only drops focus; closeKeyboard hides the keyboard itself.
     */
    public static void hideSearchViewKeyboard() {
        mSearchInput.clearFocus();
    }

    /**
     * Hides the soft keyboard using the focused view's window token, falling back to a new
     * unattached view when nothing has focus.
     */
    private static void closeKeyboard(Activity activity) {
        // Check if no view has focus:
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView == null) {
            currentFocusedView = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    /**
     * The carousel's own current item, which can differ from currentPosition until the
     * item-changed listener has run.
     */
    public static int getRealCurrentPosition() {
        return mItemScrollView.getCurrentItem();
    }

    /**
     * Rebuilds tempCardList from cardList for the lowercased query, then rebinds the carousel or
     * shows a not-found message.
     */
    private static void filter(String text) {

        text = text.toLowerCase(Locale.getDefault());
        tempCardList.clear();

        // An empty query copies every card and scrolls back to the card held before searching,
        // then resets originalPosition; during a refresh the scroll is skipped.
        if (text.length() == 0) {
            tempCardList.addAll(cardList);

            if(!isRefreshing){
                //Return to original card after search
                mItemScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(tempCardList.size() > 0){
                            mItemScrollView.smoothScrollToPosition(originalPosition);
                            originalPosition = 0;
                        }
                    }
                });
            }
        } else {
            // A card matches when the query is a substring of its name or, failing that, of its
            // number, both lowercased; the else-if adds each card once even when both match.
            // Example: query "12" matches a card whose number contains 12 even if its name does
            // not.
            for (Card card : cardList) {
                //Search text in Card Name
                if (card.getCardName().toLowerCase(Locale.getDefault()).contains(text)) {
                    tempCardList.add(card);
                    //Search text in Card No if not found in Card Name
                } else if (card.getCardNo().toLowerCase(Locale.getDefault()).contains(text)) {
                    tempCardList.add(card);
                }
            }
        }

        // No match: with a query, the name field shows the not-found message containing it; with
        // an empty query, which means no cards at all, it is blank. Card details, menu and redeem
        // button are hidden.
        if (tempCardList.size() == 0) {

            if(text.length() != 0){ //If there is something keyed in the search bar
                mCardName.setText(activity.getString(R.string.card_not_found, text));
            } else{ //If the search bar is empty
                mCardName.setText("");
            }
            mCardName.setVisibility(View.VISIBLE);
            mCount.setVisibility(View.GONE);
            mBalance.setVisibility(View.GONE);
            mCardNo.setVisibility(View.GONE);
            originalPosition = 0;
            mCardMenuS.setVisibility(View.GONE);
            mRedeemL.setVisibility(View.GONE);
        } else {
            mCardMenuS.setVisibility(View.VISIBLE);
            mRedeemL.setVisibility(View.VISIBLE);
            // With matches, the carousel is rebound to the results, which also replaces the
            // listener so positions index into them.
            manageAdapter(tempCardList);
        }
    }

    /**
     * Saves currentPosition as the last selected card for the next first load; during logout it
     * clears the logout flag instead and saves nothing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!((ApplicationClass) activity.getApplicationContext()).isLoggingOut()) {
            ((ApplicationClass) activity.getApplicationContext()).setLastSelectedCard(currentPosition);
        } else {
            ((ApplicationClass) activity.getApplicationContext()).setIsLoggingOut(false);
        }
    }

    /**
     * Resets isFirstLoad so the next instance scrolls back to the saved card, then unregisters the
     * scanner receiver; an exception from unregistering is printed rather than thrown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirstLoad = true;
        try {
            if (broadcastReceiver != null) {
                activity.unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows each CardQR as an icon with a label in the popup grid and hands a tap to
     * openMenuDialog. It keeps the list passed in, the shared cardQRList, and reads items from it
     * by position.
     */
    public static class CardQRAdapter extends RecyclerView.Adapter<CardQRAdapter.ViewHolder> {
        private ArrayList mDataset;

        public CardQRAdapter(ArrayList myDataset) {
            mDataset = myDataset;
        }

        @NonNull
        @Override
        public CardQRAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View listItem = inflater.inflate(R.layout.card_qr_item, parent, false);

            ViewHolder viewHolder = new ViewHolder(listItem);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull CardQRAdapter.ViewHolder holder, int position) {

            CardQR cardQR = (CardQR) mDataset.get(position);
            holder.mIcon.setImageDrawable(cardQR.getIcon());
            holder.mIconText.setText(cardQR.getIconText());

            holder.mCardQRLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.preventMultiClick(v);
                    openMenuDialog(cardQR);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView mIcon;
            private TextView mIconText;
            private LinearLayout mCardQRLayout;

            public ViewHolder(View v) {
                super(v);
                mIcon = v.findViewById(R.id.mIcon);
                mIconText = v.findViewById(R.id.mIconText);
                mCardQRLayout = v.findViewById(R.id.mCardQRLayout);
            }
        }
    }

    /**
     * Re-selects currentCard from the search results or the full list, then picks the action by
     * comparing the tile label with the same string resources getCardQR used. Most actions need a
     * network connection and show an error without one.
     */
    public static void openMenuDialog(CardQR item) {

        if (tempCardList.size() > 0) {
            currentCard = tempCardList.get(currentPosition);
        } else {
            currentCard = cardList.get(currentPosition);
        }

        if (item.getIconText().equals(activity.getString(R.string.outlet_locator))) {
            if (((BaseActivity) activity).isNetworkAvailable()) {
                reqOutletList();
            } else {
                ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
            }
        } else if (item.getIconText().equals(activity.getString(R.string.Redeem))) {
            handleRedeemPress();
        } else if (item.getIconText().equals(activity.getString(R.string.Promotion))) {
            if (((BaseActivity) activity).isNetworkAvailable()) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(Card.class.getName(), currentCard);

                Intent intent = new Intent(activity, PromotionPagerActivity.class);
                intent.putExtra(activity.getString(R.string.bundle), bundle);
                activity.startActivity(intent);
            } else {
                ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
            }
        } else if (item.getIconText().equals(activity.getString(R.string.history))) {
            handleHistoryPress();
        } else if (item.getIconText().equals(activity.getString(R.string.Receipts))) {

            if (((BaseActivity) activity).isNetworkAvailable()) {
                // Receipts need an active card; the card is stored on ApplicationClass and its
                // number passed to MerchantCardFragment.processScanReturnResult with the caller
                // name "HomeFragment".
                boolean cardActive = checkCardStatus();

                if(cardActive) {
                    ApplicationClass.currentCard = currentCard;
                    MerchantCardFragment.processScanReturnResult(currentCard.getCardNo(), "HomeFragment");
                } else {
                    return;
                }
            } else {
                ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
            }

        } else if (item.getIconText().equals(activity.getString(R.string.my_vouchers))) {
            handleVoucherPress();
        } else if (item.getIconText().equals(activity.getString(R.string.referral))) {
            if (((BaseActivity) activity).isNetworkAvailable()) {
                Intent intent = new Intent(activity, ReferralActivity.class);
                intent.putExtra(activity.getString(R.string.card_type), currentCard.getCardTypeId());
                intent.putExtra(activity.getString(R.string.card_name), currentCard.getCardName());
                intent.putExtra(activity.getString(R.string.merchant_name), currentCard.getCompanyName());
                activity.startActivity(intent);
            } else {
                ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
            }
        } else if (item.getIconText().equals(activity.getString(R.string.additional_info))) {
            if (((BaseActivity) activity).isNetworkAvailable()) {
                Intent intent = new Intent(activity, AdditionalInfoActivity.class);
                intent.putExtra(activity.getString(R.string.card_no), currentCard.getCardNo());
                intent.putExtra(activity.getString(R.string.card_type), currentCard.getCardTypeId());
                activity.startActivity(intent);
            } else {
                ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
            }
        } else if (item.getIconText().equals(activity.getString(R.string.stamp))) {
            if (((BaseActivity) activity).isNetworkAvailable()) {
                // Stamps also need an active card and pass on the card number and client code.
                boolean cardActive = checkCardStatus();

                if (cardActive) {
                    Intent intent = new Intent(activity, StampActivity.class);
                    intent.putExtra(activity.getString(R.string.card_no), currentCard.getCardNo());
                    intent.putExtra(activity.getString(R.string.client_id), currentCard.getClientCode());
                    activity.startActivity(intent);
                } else {
                    return;
                }
            } else {
                ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
            }
        } else if (item.getIconText().equals(activity.getString(R.string.reservation_title))) {
            if (((BaseActivity) activity).isNetworkAvailable()) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(Card.class.getName(), currentCard);

                Intent intent = new Intent(activity, ReservationActivity.class);
                intent.putExtra(activity.getString(R.string.bundle), bundle);
                activity.startActivity(intent);
            } else {
                ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
            }
        } else if (item.getIconText().equals("Cash Top Up")) {
            // no action for cash top up
        } else if (item.getIconText().equals(activity.getString(R.string.facial_recognition))) {
            // Facial recognition opens without a network or status check.
            Intent intent = new Intent(activity, EnrollFaceActivity.class);
            intent.putExtra(activity.getString(R.string.card_no), currentCard.getCardNo());
            activity.startActivity(intent);
        }
    }

    /**
     * A popup tile holding an icon and a label; the label is also the key openMenuDialog acts on.
     */
    public static class CardQR {
        Drawable icon;
        String iconText;

        public CardQR() {
        }

        public CardQR(Drawable icon, String iconText) {
            this.icon = icon;
            this.iconText = iconText;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public String getIconText() {
            return iconText;
        }

        public void setIconText(String iconText) {
            this.iconText = iconText;
        }
    }

    /**
     * Full-screen dialog showing the user's profile name and a QR image of the encrypted mobile
     * number, with the screen at full brightness while it is visible. Tapping outside the central
     * panel or pressing back dismisses it and restores brightness.
     */
    public static class ImageDialog extends DialogFragment {
        private TextView mUserName;
        private ImageView mQR;
        private FrameLayout background;
        private LinearLayout mFrontLayout;

        /**
         * The width set here comes from getDialogWidth, but onStart and onResume widen the window
         * to full screen afterwards.
         */
        @Override
        public Dialog  onCreateDialog(Bundle savedInstanceState) {

            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width from the activity's dialog width, height is max
            dialog.getWindow().setLayout(((BaseActivity)activity).getDialogWidth(), ViewGroup.LayoutParams.MATCH_PARENT);

            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            View view = inflater.inflate(R.layout.activity_my_qr, container, false);

            mUserName = view.findViewById(R.id.mUserName);
            mQR = view.findViewById(R.id.mQR);
            background = view.findViewById(R.id.background);
            mFrontLayout = view.findViewById(R.id.mFrontLayout);
            ProgressBar mProgress = view.findViewById(R.id.mProgress);

            UserProfile userProfile = ((ApplicationClass)activity.getApplicationContext()).getUserProfile();
            mUserName.setText(userProfile.getProfileName());

            String clientID = "";
            // Cleared before encoding so a failed encode does not show an earlier bitmap.
            currentBitmap = null;

            try {
                // The mobile number is encrypted, then passed through
                // CommonUtil.addManualBase64Format; if either throws, the exception is printed and
                // clientID keeps its start value.
                clientID = MobileAppEncryption.EncryptQR(userProfile.getMobileNo());
                clientID = CommonUtil.addManualBase64Format(clientID);
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                currentBitmap = ((ApplicationClass)activity.getApplicationContext()).TextToImageEncode(clientID, activity);
            } catch (WriterException e) {
                e.printStackTrace();
            }

            // Both listener callbacks hide the spinner; returning false lets Glide still place the
            // image or the error drawable.
            Glide.with(this)
                    .load(currentBitmap)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);

                            return false;
                        }
                    })
                    .placeholder(R.drawable.loading_big)
                    .dontAnimate()
                    .error(R.drawable.loading_big)
                    .fitCenter()
                    .into(mQR);


            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dismiss();

                    // A tap outside the panel also clears the activity's fullscreen flag after
                    // dismissing.
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            });

            mFrontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //don't close the popup
                }
            });

            mFrontLayout.setMinimumWidth(((BaseActivity)activity).getDialogWidth());

            return view;
        }

        /**
         * Adds the dialog with commitAllowingStateLoss so showing after the activity saved its
         * state does not throw; any IllegalStateException that still occurs drops the dialog
         * silently.
         */
        @Override
        public void show(@NonNull FragmentManager manager, @Nullable String tag) {
            try {
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(this, tag);
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                return;
            }
        }

        /**
         * Stretches the dialog to full screen and raises the activity window's brightness to
         * maximum; dismiss sets it back.
         */
        @Override
        public void onStart() {
            super.onStart();
            Dialog dialog = getDialog();

            if (dialog != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                //turn to full brightness
                WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
                layout.screenBrightness = 1F;
                activity.getWindow().setAttributes(layout);
            }
        }

        @Override
        public void dismiss() {
            // Hands the window's brightness back to the system setting. The back handlers below
            // call this method too, so they also restore it.
            super.dismiss();

            WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
            layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            activity.getWindow().setAttributes(layout);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        /**
         * Sets the window to full size again and wires back to dismiss: from API 36 through the
         * dialog's OnBackInvokedDispatcher, below that through a key listener that consumes the
         * back key.
         */
        @Override
        public void onResume() {
            super.onResume();

            // Make the dialog window fill the screen
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            Window window = getDialog().getWindow();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes((android.view.WindowManager.LayoutParams) params);
            getDialog().getWindow();

            if (Build.VERSION.SDK_INT >= 36) {
                getDialog().getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        this::dismiss
                );
            } else {
                getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // To dismiss the fragment when the back-button is
                            // pressed.
                            dismiss();
                            return true;
                        }
                        // Otherwise, do nothing else
                        else return false;
                    }
                });
            }
        }


    }

}
