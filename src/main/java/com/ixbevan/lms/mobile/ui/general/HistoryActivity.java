/*
 * Shows one card's balances and its history as tabbed lists. onCreate reads the Card from the
 * launching intent and opens a blocking progress dialog. Web-service requests then run one after
 * another: a balance request (command 10), then commands 15, 16 and 29, then a receipt query (59)
 * when the card enables receipts. processWSData parses each result into lists held on the activity
 * and fires the next request, and the processEmpty methods keep the chain going when a step has
 * nothing. The last step dismisses the dialog and calls setupViews, which fills the balance card
 * and builds tabs whose fragments receive those lists; the cardBase value "0", "1" or "2" decides
 * which balances, tabs and lists appear.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.NonSwipingViewPager;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.CardBalance;
import com.ixbevan.lms.mobile.model.Transaction;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.MobileAppEncryption;
import com.ixbevan.lms.mobile.services.QueryService;
import com.google.android.material.tabs.TabLayout;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The lists must be complete before setupViews runs, because the pager adapter hands them to
 * fragments as arguments each time a page is created.
 */
public class HistoryActivity extends BaseActivity {

    private ImageView mImage, pointExpiringIcon;
    private LinearLayout mExpiredLayout, expiredLayout;
    private LinearLayout mPointBalLayout;
    private LinearLayout mCashBalLayout;
    private View mPointBottomLine;
    private View mCashBottomLine;
    private LinearLayout board, left, right;
    private CardView cardView;
    private TextView mExpiredText;
    private NonSwipingViewPager mViewPager;
    private TabLayout tabLayout;
    private TextView mCash, mPoint, mExpiry;

    /**
     * Static so that the static dismissProgressDialog can reach it; onDestroy sets it back to null
     * so it no longer points at this activity's dialog.
     */
    private static ProgressDialog progress;

    private Card card;
    private CardBalance cardBalance;
    /**
     * Static, so one list is shared by every instance of this activity;
     * processTransactionReturnData clears it before refilling it.
     */
    private static ArrayList<Transaction> receiptArrayList = new ArrayList();

    /**
     * Filled from command 15 rows whose trx type is "1"; rows of any other type go to
     * topUpArrayList.
     */
    private ArrayList<Transaction> rewardArrayList = new ArrayList();
    /**
     * Filled from command 16 rows whose trx type is "1"; all other command 16 rows go to
     * cashRedemptionArrayList.
     */
    private ArrayList<Transaction> redemptionArrayList = new ArrayList();
    private ArrayList<Transaction> topUpArrayList = new ArrayList();
    private ArrayList<Transaction> cashRedemptionArrayList = new ArrayList();
    /**
     * Filled only from command 29 rows that have exactly nine fields.
     */
    private ArrayList<Transaction> voucherArrayList = new ArrayList();

    private SharedPreferences sharedPreferences;
    /**
     * cardBase drives the layout: "0" shows both point and cash balances, "1" hides the cash row
     * and "2" hides the point row. amount, point and cash hold the trimmed balance strings that
     * setupViews reads.
     */
    private String cardBase, amount = "", point = "", cash = "",
            cardStatus;
    /**
     * Set by setSmallCardSize from the screen width; both stay zero until the views are built.
     */
    private int cardWidth = 0, cardHeight = 0;
    private int tabPosition = 0;
    private boolean tabletSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        setupBackTitleToolBar(HistoryActivity.this, getString(R.string.history));
        tabletSize = getResources().getBoolean(R.bool.isTablet);
        // The intent must carry a Bundle under the bundle string key, holding the Card parcel
        // keyed by its class name. cardBase and cardStatus are copied once here and read by every
        // later step.
        card = getIntent().getBundleExtra(getString(R.string.bundle)).getParcelable(Card.class.getName());
        this.cardBase = card.getCardBase();
        this.cardStatus = this.card.getCardStatus();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Starts the request chain; nothing below the toolbar is filled until the chain reaches
        // setupViews.
        reqCardPointInquiry();
    }

    @Override
    protected void onDestroy() {
        // Dismiss first, so that a dialog still showing when the activity is destroyed is closed
        // before the static reference is dropped.
        dismissProgressDialog();
        progress = null;
        super.onDestroy();
    }



    /**
     * Sizes the two columns from the board's measured width and the card view from the screen
     * width, then records the card size. Phone example: a board width of 1000 gives left 430 and
     * right 570, and a screen width of 1080 gives a 399 by 249 card (399.6 and 249.375,
     * truncated). With the same screen, a tablet gets 378 by 226. The board must already be laid
     * out, or both columns get width 0.
     */
    private void setSmallCardSize() {
        int total = board.getWidth();
        ViewGroup.LayoutParams mParams = left.getLayoutParams();
        if (tabletSize) {
            mParams.width = (int) (total * 0.30);
        }else{
            mParams.width = (int) (total * 0.43);
        }
        left.setLayoutParams(mParams);

        ViewGroup.LayoutParams mParams2 = right.getLayoutParams();
        if (tabletSize) {
            mParams2.width = (int) (total * 0.50);
        } else {
            mParams2.width = (int) (total * 0.57);
        }
        right.setLayoutParams(mParams2);

        int screenWidth;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        ViewGroup.LayoutParams cvParams = cardView.getLayoutParams();
        if (tabletSize) {
            cvParams.width = (int) (screenWidth * 0.35);
            cvParams.height = (int) (cvParams.width * 0.6);
        } else {
            cvParams.width = (int) (screenWidth * 0.37);
            cvParams.height = (int) (cvParams.width * 0.625);
        }

        cardWidth = cvParams.width;
        cardHeight = cvParams.height;
        cardView.setLayoutParams(cvParams);
    }

    /**
     * Builds the loading dialog and sends the balance request. The title is bold in baloo2_bold at
     * 20dp and the message normal at 16dp; both sizes are converted to pixels because the
     * one-argument AbsoluteSizeSpan takes pixels.
     */
    private void reqCardPointInquiry() {
        Typeface load = ResourcesCompat.getFont(HistoryActivity.this, R.font.baloo2_bold);
        float heading = convertDpToPx(HistoryActivity.this, 20);
        SpannableString ssBuilder = new SpannableString(getString(R.string.loading));
        ssBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ssBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssBuilder.setSpan(new CustomTypefaceSpan("", load), 0, ssBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssBuilder.setSpan(new AbsoluteSizeSpan((int) heading), 0, ssBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        float label = convertDpToPx(HistoryActivity.this, 16);
        SpannableString ssMessage = new SpannableString(getString(R.string.wait_loading));
        ssMessage.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, ssMessage.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssMessage.setSpan(new AbsoluteSizeSpan((int) label), 0, ssMessage.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        progress = new ProgressDialog(this, R.style.AlertDialogCustom);
        progress.setTitle(ssBuilder);
        progress.setMessage(ssMessage);
        // Not cancelable, so the dialog stays up until a later step calls dismissProgressDialog.
        progress.setCancelable(false);
        progress.show();
        Utilities.applyDialogWidth(progress, this);

        ApplicationClass appClass = (ApplicationClass) getApplicationContext();
        UserProfile memberDetails = appClass.getUserProfile();
        String mbr_id = memberDetails.getEmailMobileSocialId();
        String password = memberDetails.getPassword();
        String cardNumber = card.getCardNo();
        String cardTypeId = card.getCardTypeId();
        String guid = memberDetails.getGUID();

        // EnData is five pipe-separated fields: member id, password, card number, card type id and
        // GUID. Command 10 is set both in the bundle and on CallWebServices, and it is the code
        // processWSData branches on.
        String EnData = mbr_id + "|" + password + "|" + cardNumber + "|" + cardTypeId + "|"
                + guid;

        Bundle bundle = new Bundle();
        bundle.putString("EnData", EnData);
        bundle.putInt("command", 10);
        CallWebServices webServices = new CallWebServices(10, this, false);
        webServices.execute(bundle);
    }

    /**
     * Requests command 15. EnData has seven pipe-separated fields: member id, password, card
     * number, card type id, lang_cd "1", noOfTrx "100" and GUID. reqRedemptionLog and
     * reqVoucherLog build the same string and differ only in the command code.
     */
    private void reqRewardLog() {
        Log.d("HISTORY ACTIVITY 123", "card transaction called");

        ApplicationClass appClass = (ApplicationClass) getApplicationContext();
        UserProfile memberDetails = appClass.getUserProfile();
        String mbr_id = memberDetails.getEmailMobileSocialId();
        String memberPassword = memberDetails.getPassword();
        String memberLinkId = card.getCardNo();
        String cardTypeId = card.getCardTypeId();
        String lang_cd = "1";
        String noOfTrx = "100";
        String guid = memberDetails.getGUID();

        String EnData = mbr_id + "|" + memberPassword + "|" + memberLinkId + "|"
                + cardTypeId + "|"
                + lang_cd + "|" + noOfTrx + "|" + guid;

        Bundle bundle = new Bundle();
        bundle.putString("EnData", EnData);
        bundle.putInt("command", 15);
        CallWebServices webServices = new CallWebServices(15, this, false);
        webServices.execute(bundle);
    }

    /**
     * Same payload as reqRewardLog under command 16; its rows feed redemptionArrayList and
     * cashRedemptionArrayList.
     */
    private void reqRedemptionLog() {
        Log.d("HISTORY ACTIVITY 123", "card redemption called");

        ApplicationClass appClass = (ApplicationClass) getApplicationContext();
        UserProfile memberDetails = appClass.getUserProfile();
        String mbr_id = memberDetails.getEmailMobileSocialId();
        String memberPassword = memberDetails.getPassword();
        String memberLinkId = card.getCardNo();
        String cardTypeId = card.getCardTypeId();
        String lang_cd = "1";
        String noOfTrx = "100";
        String guid = memberDetails.getGUID();

        String EnData = mbr_id + "|" + memberPassword + "|" + memberLinkId + "|"
                + cardTypeId + "|"
                + lang_cd + "|" + noOfTrx + "|" + guid;

        Bundle bundle = new Bundle();
        bundle.putString("EnData", EnData);
        bundle.putInt("command", 16);
        CallWebServices webServices = new CallWebServices(16, this, false);
        webServices.execute(bundle);
    }

    /**
     * Builds "1|<card number>", encrypts it with MobileAppEncryption.EncryptWS and URL-encodes the
     * result as UTF-8; any exception leaves EnData empty.
     */
    private void reqTransactionLog() {

        String trxType = "1";
        String memberLinkId = card.getCardNo();

        String EnData = "";
        try {
            EnData = MobileAppEncryption.EncryptWS(trxType + "|" + memberLinkId);
            EnData = URLEncoder.encode(EnData, "utf-8");
        } catch (Exception e) {

        }

        Bundle bundle = new Bundle();
        bundle.putString("EnData", EnData);
    }

    /**
     * Sends request 59 through QueryService rather than CallWebServices. Only the card number is
     * filled in, encrypted and URL-encoded, and every filter and paging key is an empty string. If
     * encryption or encoding throws, memberLinkId is sent empty.
     */
    private void reqReceiptLog() {
        Bundle bundle = new Bundle();

        String encMemberLinkId = "";
        try {
            encMemberLinkId = MobileAppEncryption.EncryptWS(card.getCardNo());
            encMemberLinkId = URLEncoder.encode(encMemberLinkId, "UTF-8");
        } catch (Exception e) {

        }

        bundle.putString("memberLinkId", encMemberLinkId);
        bundle.putString("receiptId", "");
        bundle.putString("minReceiptAmount", "");
        bundle.putString("maxReceiptAmount", "");
        bundle.putString("startDate", "");
        bundle.putString("endDate", "");
        bundle.putString("status", "");
        bundle.putString("startIndex", "");
        bundle.putString("endIndex", "");

        QueryService.processRequest(59, this, bundle, false, false);
    }

    /**
     * Sends command 29 with the same seven-field payload as the reward and redemption requests.
     */
    private void reqVoucherLog() {
        ApplicationClass appClass = (ApplicationClass) getApplicationContext();
        UserProfile memberDetails = appClass.getUserProfile();
        String mbr_id = memberDetails.getEmailMobileSocialId();
        String memberPassword = memberDetails.getPassword();
        String memberLinkId = card.getCardNo();
        String cardTypeId = card.getCardTypeId();
        String lang_cd = "1";
        String noOfTrx = "100";
        String guid = memberDetails.getGUID();

        String EnData = mbr_id + "|" + memberPassword + "|" + memberLinkId + "|"
                + cardTypeId + "|"
                + lang_cd + "|" + noOfTrx + "|" + guid;

        Bundle bundle = new Bundle();
        bundle.putString("EnData", EnData);
        bundle.putInt("command", 29);
        CallWebServices webServices = new CallWebServices(29, this, false);
        webServices.execute(bundle);
    }

    /**
     * Branches on the "command" int in the bundle and parses the DataResult stored under
     * "dataResult". Each branch then starts the next request, so the branches run in the order 10,
     * 15, 16, 29. CommonUtil.tokenize splits every row in values on backticks.
     */
    public void processWSData(Bundle data) {

        DataResult receivedData = data.getParcelable("dataResult");
        int command = data.getInt("command");

        if (command == 10) {
            if (receivedData.values != null) {
                for (String info : receivedData.values) {
                    ArrayList<String> token = CommonUtil.tokenize(info, "`");

                    // Needs at least five fields. Cash cards ("2") keep only fields 3 and 4 and
                    // leave the first two blank. Other cards also take field 1, and field 2
                    // formatted by formatBigDecimalDisplay. Each row overwrites cardBalance, so
                    // when there are several rows the last one wins.
                    if (token.size() > 4) {
                        if (cardBase.equals("2")) {
                            cardBalance = new CardBalance("", "", token.get(3).trim(), token.get(4).trim());
                        } else {
                            cardBalance = new CardBalance(token.get(1).trim(), CommonUtil.formatBigDecimalDisplay(token.get(2).trim()),
                                    token.get(3).trim(), token.get(4).trim());
                        }
                    } else {
                        // A short row yields a zero balance and an alert, but the chain still
                        // moves on to command 15.
                        cardBalance = new CardBalance("0", "0.0", "0.0", "");
                        displayTitleAlertCloseDialog(getString(R.string.something_went_wrong), "");
                    }
                }
            } else {
                cardBalance = new CardBalance("0", "0.0", "0.0", "");
                displayTitleAlertCloseDialog(getString(R.string.something_went_wrong), "");
            }

            // Called whatever the outcome above, so the history still loads when the balance step
            // fails.
            reqRewardLog();
        } else if (command == 15) {
            if (receivedData.values != null) {
                for (String item : receivedData.values) {
                    ArrayList<String> itemized = CommonUtil.tokenize(item, "`");
                    // Rows need at least five fields: the date (reformatted to "dd MMM yyyy hh:mm
                    // a"), account name, transaction type, point and amount. amountPoint and
                    // status stay empty, and a sixth field, when present, becomes the receipt id.
                    if (itemized.size() > 4) {
                        String txnDate = CommonUtil.formatDate(itemized.get(0), "dd MMM yyyy hh:mm a");
                        String accountName = itemized.get(1);
                        String transactionType = itemized.get(2);
                        String point = itemized.get(3);
                        String amount = itemized.get(4);
                        String amountPoint = "";
                        String status = "";
                        Transaction t = new Transaction(txnDate, accountName, transactionType, point, amount, amountPoint, status);
                        if (itemized.size() > 5) {
                            t.setReceiptId(itemized.get(5));
                        }
                        // Type "1" goes to rewardArrayList; any other value, including empty, goes
                        // to topUpArrayList.
                        if (t.getTrxType().equalsIgnoreCase("1")) {
                            rewardArrayList.add(t);
                        } else {
                            topUpArrayList.add(t);
                        }
                    }
                }
            }

            // Also reached when values is null, in which case both lists keep their current
            // contents.
            reqRedemptionLog();
        } else if (command == 16) {

            for (String info : receivedData.values) {
                ArrayList<String> token = CommonUtil.tokenize(info, "`");

                // Rows need at least seven fields, all passed to Transaction with field 0
                // reformatted as a date. An eighth field, when present, sets the receipt id.
                if (token.size() > 6) {
                    Transaction t = new Transaction(CommonUtil.formatDate(token.get(0), "dd MMM yyyy hh:mm a"),
                            token.get(1), token.get(2), token.get(3), token.get(4), token.get(5), token.get(6));

                    if (token.size() > 7) {
                        t.setReceiptId(token.get(7));
                    }

                    if (t.getTrxType().equalsIgnoreCase("1")) {
                        redemptionArrayList.add(t);
                    } else {
                        cashRedemptionArrayList.add(t);
                    }
                }

            }

            reqVoucherLog();
        } else if (command == 29) {

            for (String info : receivedData.values) {
                ArrayList<String> token = CommonUtil.tokenize(info, "`");

                for (int i = 0; i < token.size(); i++) {
                    String field = token.get(i);
                }

                // Keeps only rows of exactly nine fields. Fields 4 and 7 are reformatted as dates
                // and become the first and last constructor arguments. Fields 3, 2, 6 and 8 fill
                // the others, point and amount are left empty, and fields 0, 1 and 5 are not read.
                if (token.size() == 9) {
                    Transaction t = new Transaction(CommonUtil.formatDate(token.get(4), "dd MMM yyyy hh:mm a"),
                            token.get(3), token.get(2), "",
                            "", token.get(6),
                            token.get(8), CommonUtil.formatDate(token.get(7), "dd MMM yyyy hh:mm a"));
                    voucherArrayList.add(t);
                }
            }

            // Receipts are requested only when the card's enableReceipt string equals the
            // receipt_true resource; otherwise the chain ends here.
            if (card.getEnableReceipt().equals(getString(R.string.receipt_true))) {
                reqReceiptLog();
            } else {
                dismissProgressDialog();
                setupViews();
            }

        }
    }

    /**
     * Last step after request 59. Copies the rows into the shared receipt list, treating null as
     * no rows, then closes the dialog and builds the screen.
     */
    public void processTransactionReturnData(ArrayList<Transaction> data) {
        receiptArrayList.clear();
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                receiptArrayList.add(data.get(i));
            }
        }
        dismissProgressDialog();
        setupViews();
    }

    /**
     * Builds the screen with a zero balance and covers it with a notice: the expired text when
     * isExpired is true, the blocked text otherwise. Tapping the notice finishes the activity.
     */
    public void processExpiredCard(boolean isExpired) {
        this.cardBalance = new CardBalance("0", "0.0", "0.0", "");
        setupViews();
        mExpiredLayout = findViewById(R.id.mExpiredLayout);
        mExpiredText = findViewById(R.id.mExpiredText);
        mExpiredLayout.setVisibility(View.VISIBLE);

        if (isExpired) {
            mExpiredText.setText(getString(R.string.Card_is_expired));
        } else {
            mExpiredText.setText(getString(R.string.Blocked_card));
        }

        mExpiredLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Moves on to command 16 when the command 15 step has nothing to parse, so the later lists
     * still load.
     */
    public void processEmptyTransactionLog() {
        reqRedemptionLog();
    }

    /**
     * Moves on to command 29 when the command 16 step has nothing to parse.
     */
    public void processEmptyRedemptionLog() {
        reqVoucherLog();
    }

    /**
     * Ends the chain the same way as the command 29 branch, either with the receipt query or by
     * showing the screen.
     */
    public void processEmptyVoucherLog() {
        if (card.getEnableReceipt().equals(getString(R.string.receipt_true))) {
            reqReceiptLog();
        } else {
            dismissProgressDialog();
            setupViews();
        }
    }

    /**
     * Binds the views, sizes the card, loads its image, writes the balances and expiry, then
     * builds the tabs. cardBalance must be set before this runs.
     */
    private void setupViews() {
        mImage = findViewById(R.id.mImage);
        mPointBalLayout = findViewById(R.id.mPointBalLayout);
        mCashBalLayout = findViewById(R.id.mCashBalLayout);
        mPointBottomLine = findViewById(R.id.mPointBottomLine);
        mCashBottomLine = findViewById(R.id.mCashBottomLine);
        mCash = findViewById(R.id.mCash);
        mPoint = findViewById(R.id.mPoint);
        mExpiry = findViewById(R.id.mExpiry);
        mViewPager = findViewById(R.id.mViewPager);
        tabLayout = findViewById(R.id.tabLayout);
        cardView = findViewById(R.id.cardView);
        board = findViewById(R.id.board);
        left = findViewById(R.id.left);
        right = findViewById(R.id.right);
        expiredLayout = findViewById(R.id.expiredLayout);
        pointExpiringIcon = findViewById(R.id.pointExpiringIcon);

        setSmallCardSize();
        cardView.setVisibility(View.VISIBLE);

        // Glide shows a white loading placeholder, falls back to card_error on failure, skips
        // memory caching and lets Glide pick the disk cache strategy.
        Glide.with(getApplicationContext())
                .load(card.getImageUrl())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.loading_white)
                        .dontAnimate()
                        .error(R.drawable.card_error)
                        .fitCenter()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                )
                .into(mImage);

        amount = cardBalance.getAmount().trim();
        point = cardBalance.getPoint().trim();
        cash = cardBalance.getCash().trim();

        // For cardBase "0" the cash line always shows. Redeem type "1" shows points alone, and
        // other types show points with the amount; an empty point becomes "-" inside the
        // point_amount string.
        if (cardBase.equals("0")) {
            mCash.setText(getString(R.string.amount, cash));

            if (card.getRedeemType().equalsIgnoreCase("1")) {
                if (point.equals("")) {
                    mPoint.setText("-");
                } else {
                    mPoint.setText(getString(R.string._pts, point));
                }
            } else {
                if (point.equals("")) {
                    point = "-";
                }
                mPoint.setText(getString(R.string.point_amount, point, amount));
            }
        }else if (cardBase.equals("1")) {
            // Point card: the cash row and its bottom line are hidden.
            mCashBalLayout.setVisibility(View.GONE);
            mCashBottomLine.setVisibility(View.GONE);
            mCash.setText("-");

            if (point.equals("")) {
                mPoint.setText("-");
            } else {
                if (card.getRedeemType().equalsIgnoreCase("1")) {
                    mPoint.setText(getString(R.string._pts, point));
                } else {
                    mPoint.setText(getString(R.string.point_amount, point, amount));
                }

            }
        } else if (cardBase.equals("2")) {
            // Cash card: the point row and its bottom line are hidden, and an empty cash value
            // shows "-".
            mPointBalLayout.setVisibility(View.GONE);
            mPointBottomLine.setVisibility(View.GONE);
            mPoint.setText("-");
            if (cash.equalsIgnoreCase("")) {
                mCash.setText("-");
            } else {
                mCash.setText(getString(R.string.amount, cash));
            }
        }

        // An empty expiry shows "-" and hides the icon. Otherwise the date is reformatted to
        // "dd-MM-yyyy" and the expiry row becomes tappable.
        if (cardBalance.getExpiryDate().length() == 0) {
            mExpiry.setText("-");
            pointExpiringIcon.setVisibility(View.GONE);
        } else {
            mExpiry.setText(CommonUtil.formatDate(cardBalance.getExpiryDate(), "dd-MM-yyyy"));
            pointExpiringIcon.setVisibility(View.VISIBLE);

            expiredLayout.setOnClickListener(v -> {
                // The bottom sheet opens only when the status equals "active", ignoring case; any
                // other status shows a message with the status in lowercase.
                if ("active".equalsIgnoreCase(cardStatus)) {
                    PointExpiringBottomSheet.newInstance(card.getCardNo(), card.getClientCode())
                            .show(getSupportFragmentManager(), "point_sheet");
                } else {
                    displayTitleAlertDialog(getString(R.string.card_status_message, cardStatus.toLowerCase()), "");
                }
            });
        }

        manageTabLayout();
    }

    /**
     * Adds one tab per page for the card base: "0" gets Point, Cash and Others, "1" gets Point and
     * Others, and "2" gets Cash and Others. These counts match getCount, and the tab order matches
     * the pages built in getItem. A cardBase outside these values adds no tabs, while getCount
     * still returns 2.
     */
    private void manageTabLayout() {
        switch (cardBase) {
            case "0":
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.Point)));
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.Cash)));
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.Others)));

                tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.selector_point));
                tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.selector_cash));
                tabLayout.getTabAt(2).setIcon(getResources().getDrawable(R.drawable.selector_others));
                break;

            case "1":
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.Point)));
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.Others)));

                tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.selector_point));
                tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.selector_others));
                break;

            case "2":
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.Cash)));
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.Others)));

                tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.selector_cash));
                tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.selector_others));
                break;
        }

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed, and an
        // offscreen limit of 1 keeps one neighbouring page alive.
        HistoryPagerAdapter mPagerAdapter = new HistoryPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mViewPager.setAdapter(mPagerAdapter);

        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setCurrentItem(0);
        // Selecting a tab moves the pager; no listener here updates the tabs when the pager moves.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The tab strip is the first child of TabLayout. When it is a LinearLayout, a 2 by 1 white
        // divider with padding 10 is drawn between tabs.
        View root = tabLayout.getChildAt(0);
        if (root instanceof LinearLayout) {
            ((LinearLayout) root).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getResources().getColor(R.color.cs_white));
            drawable.setSize(2, 1);
            ((LinearLayout) root).setDividerPadding(10);
            ((LinearLayout) root).setDividerDrawable(drawable);
        }
    }

    /**
     * Static so it can be called without an activity reference. Does nothing when there is no
     * dialog or it is not showing, and prints any exception from dismiss instead of throwing it.
     */
    public static void dismissProgressDialog() {
        if (progress != null && progress.isShowing()) {
            try {
                progress.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Creates a new HistoryChildFragment for each page. Each one gets the Card, trx_type and
     * tab_category strings, and two transaction lists under "TRX_TAB_ONE" and "TRX_TAB_TWO".
     */
    public class HistoryPagerAdapter extends FragmentStatePagerAdapter {

        public HistoryPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle;

            bundle = new Bundle();
            bundle.putParcelable(Card.class.getName(), card);

            switch (position) {
                case 0:
                    HistoryChildFragment fragment1 = new HistoryChildFragment();
                    bundle.putString(getString(R.string.trx_type), "1");
                    bundle.putString(getString(R.string.tab_category), "POINT_CASH_TAB");

                    // For bases "0" and "1" the first page carries rewards and redemptions; for
                    // "2" it carries top-ups and cash redemptions.
                    if (cardBase.equalsIgnoreCase("1") || cardBase.equalsIgnoreCase("0")) {
                        bundle.putParcelableArrayList("TRX_TAB_ONE", rewardArrayList);
                        bundle.putParcelableArrayList("TRX_TAB_TWO", redemptionArrayList);
                    } else {
                        bundle.putParcelableArrayList("TRX_TAB_ONE", topUpArrayList);
                        bundle.putParcelableArrayList("TRX_TAB_TWO", cashRedemptionArrayList);
                    }

                    fragment1.setArguments(bundle);
                    return fragment1;
                case 1:
                    HistoryChildFragment fragment2 = new HistoryChildFragment();

                    bundle.putParcelable(Card.class.getName(), card);
                    // For base "0" the second page carries top-ups and cash redemptions; for "1"
                    // and "2" it carries vouchers and receipts.
                    if (cardBase.equalsIgnoreCase("0")) {
                        bundle.putString(getString(R.string.trx_type), "0");
                        bundle.putString(getString(R.string.tab_category), "POINT_CASH_TAB");
                        bundle.putParcelableArrayList("TRX_TAB_ONE", topUpArrayList);
                        bundle.putParcelableArrayList("TRX_TAB_TWO", cashRedemptionArrayList);
                    } else {
                        bundle.putString(getString(R.string.trx_type), "2");
                        bundle.putString(getString(R.string.tab_category), "2");
                        bundle.putParcelableArrayList("TRX_TAB_ONE", voucherArrayList);
                        bundle.putParcelableArrayList("TRX_TAB_TWO", receiptArrayList);
                    }

                    fragment2.setArguments(bundle);
                    return fragment2;
                // Only reached when getCount returns 3, that is for base "0".
                case 2: //Other Tab
                    HistoryChildFragment fragment3 = new HistoryChildFragment();

                    bundle.putString(getString(R.string.trx_type), "2");
                    bundle.putString(getString(R.string.tab_category), "2");
                    bundle.putParcelableArrayList("TRX_TAB_ONE", voucherArrayList);
                    bundle.putParcelableArrayList("TRX_TAB_TWO", receiptArrayList);

                    fragment3.setArguments(bundle);
                    return fragment3;
                default:
                    // Positions outside the counted range get a fragment with no arguments.
                    return new HistoryChildFragment();
            }
        }

        @Override
        public int getCount() {
            // Three pages for base "0" and two otherwise, matching the tabs added in
            // manageTabLayout.
            if (cardBase.equalsIgnoreCase("0")) {
                return 3;
            } else {
                return 2;
            }
        }
    }
}
