/*
 * Shows the user's notifications in two lists: unread ones under a "new" heading and read ones
 * under "earlier". The lists are backed by a local Sugar ORM Notification table. onCreate stores
 * the instance in a static field and sends command 23. processWSData saves each returned row, then
 * manageNotification reloads the table, splits and sorts it and marks new items read, and
 * manageAdapter binds both RecyclerViews. Tapping an item routes on its type to another screen, a
 * dialog, or a request chain (command 64, then 10) for catalogue gifts, and the clear icon deletes
 * every stored notification after confirmation.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.CardBalance;
import com.ixbevan.lms.mobile.model.Notification;
import com.ixbevan.lms.mobile.model.Promotion;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.model.Voucher;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class NotificationActivity extends BaseActivity {

    /**
     * Reassigned in manageAdapter for each list, so it holds only the most recently created
     * manager.
     */
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Every row loaded from the Notification table in the last manageNotification pass; the two
     * lists below split it by read status.
     */
    private ArrayList<Notification> notificationList = new ArrayList<>();
    private ArrayList<Notification> newNotificationList = new ArrayList<>();
    private ArrayList<Notification> earlierNotificationList = new ArrayList<>();

    private RecyclerView mNewNotiList, mEarlierNotiList;
    private TextView mNewLabel, mEarlierLabel;
    private LinearLayout mHasNotiLayout, mNoNotiLayout, mProgressBar;
    private ImageView mClean;
    private SwipeRefreshLayout.OnRefreshListener swipeRefreshListener;
    private SwipeRefreshLayout mSwipeContainer;
    /**
     * Static so the static request methods can reach an application context and a callback target.
     * It is set in onCreate and cleared in onDestroy; reqGetNotificationSent and
     * reqCardPointInquiry dereference it, so they need a live instance.
     */
    private static Activity activity;
    /**
     * voucher, card and point carry state across the catalogue chain. The command 64 response sets
     * voucher, reqCardPointInquiry sets card, and the command 10 response sets point and then
     * launches the redeem screen with voucher and card.
     */
    private static Voucher voucher;
    private static Card card;
    private static CardBalance point;
    private CardViewAdapter mNewAdapter;
    private CardViewAdapter mEarlierAdapter;

    /**
     * Set by manageNotification; when both flags are false, the empty-state layout is shown
     * instead of the lists.
     */
    private boolean newNotiExist = false;
    private boolean earlierNotiExist = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setupBackTitleToolBar(this, getString(R.string.notification));

        // Must precede reqGetNotificationSent, which reads this static field to build and send the
        // request.
        activity = this;

        reqGetNotificationSent();
        // processWSData updates the views found here, so response handling relies on setupViews
        // having run by the time the response is processed.
        setupViews();
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points at this instance, so a newer
        // NotificationActivity that has already replaced it keeps its reference.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    private void testSomething() {

        HomeFragment.reqProfileCardGetList("1199119988881170", "3");

        MainActivity.changePage(0);
        finish();
    }

    private void setupViews() {

        mNewNotiList = (RecyclerView) findViewById(R.id.mNewNotiList);
        mEarlierNotiList = (RecyclerView) findViewById(R.id.mEarlierNotiList);
        mNewLabel = (TextView) findViewById(R.id.mNewLabel);
        mEarlierLabel = (TextView) findViewById(R.id.mEarlierLabel);
        mHasNotiLayout = (LinearLayout) findViewById(R.id.mHasNotiLayout);
        mNoNotiLayout = (LinearLayout) findViewById(R.id.mNoNotiLayout);
        mProgressBar = (LinearLayout) findViewById(R.id.mProgressBar);
        mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.mSwipeContainer);
        mClean = (ImageView) findViewById(R.id.mClean);

        // The clear icon only opens the confirmation dialog; deletion happens in
        // clearNotificationList after Yes is pressed.
        mClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.preventMultiClick(v);
                promptClear();

            }
        });

        // Pulling to refresh resends command 23; the spinner is stopped in manageAdapter once the
        // response has been processed.
        swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reqGetNotificationSent();
            }
        };

        mSwipeContainer.setOnRefreshListener(swipeRefreshListener);


        // When getTriggeredFromFirebase is true and getIsNew equals "true" ignoring case, the flag
        // is reset so this branch runs once per such launch, and MerchantCardFragment.firstLoad is
        // set. Because of short-circuit evaluation, isNew is only compared when the flag is true.
        Boolean triggeredFromFirebase = ((ApplicationClass) getApplicationContext()).getTriggeredFromFirebase();
        String isNew = ((ApplicationClass)getApplicationContext()).getIsNew();

        if(triggeredFromFirebase && isNew.equalsIgnoreCase("true")) {
            ((ApplicationClass)getApplicationContext()).setTriggeredFromFirebase(false);


            MerchantCardFragment.firstLoad = true;

        }
    }

    /**
     * Builds the pipe-joined EnData string (identity, password, final token, last update date,
     * user GUID) and sends it as command 23. The fourth field is whatever processWSData last
     * stored with setLastUpdateDate, so each fetch passes the time the previous command 23
     * response was handled.
     */
    public static void reqGetNotificationSent() {

        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        String finalToken = ((ApplicationClass) activity.getApplicationContext()).getFinalToken();
        String guid = ((ApplicationClass) activity.getApplicationContext()).getLastUpdateDate();

        String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" +
                finalToken + "|" + guid + "|" + userProfile.getGUID();

        Bundle b = new Bundle();

        b.putString("EnData", enData);
        b.putInt("command", 23);


        new CallWebServices(23, activity, true).execute(b);
    }

    String cardNo = "";
    String giftId = "";

    /**
     * Sends command 64 for the gift and card. The response builds voucher and then calls
     * reqCardPointInquiry with the cardNo field, not this parameter, so the caller sets the field
     * first, as the Catalogue click does.
     */
    public void reqGetSingleGiftDetails(String cardNo, String giftId) {

        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();

        String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + cardNo +
                "|" + giftId + "|" + userProfile.getGUID();

        Bundle b = new Bundle();

        b.putString("EnData", enData);
        b.putInt("command", 64);


        new CallWebServices(64, activity, true).execute(b);
    }

    /**
     * Loads the card from the local Card table by number; resultList.get(0) throws
     * IndexOutOfBoundsException when no row matches, so the card must already be stored. The card
     * is kept in the static card field for the command 10 response, and its number and type id are
     * sent as command 10.
     */
    public static void reqCardPointInquiry(String cardNo){

        List<Card> resultList = Card.find(Card.class, "CARD_NO = ?", new String[]{cardNo});

        card = resultList.get(0);

        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + card.getCardNo() + "|" + card.getCardTypeId() + "|" + userProfile.getGUID();

        Bundle b = new Bundle();
        b.putString("EnData", enData);
        b.putInt("command", 10);

        new CallWebServices(10, activity, false).execute(b);
    }

    /**
     * Handles the three responses this screen requests, selected by the bundle's command value;
     * each entry in dataResult.values is a backtick-separated row.
     */
    public void processWSData(Bundle b) {

        int command = b.getInt("command");
        DataResult dataResult = b.getParcelable("dataResult");
        if(command == 23) {

            if (dataResult.values != null) {
                for (String s : dataResult.values) {

                    ArrayList<String> result = CommonUtil.tokenize(s, "`");

                    // seven fields are read, indices 0 to 6
                    if(result.size() >= 7) {
                        // Shorter rows are skipped silently. Each accepted row is saved to the
                        // local table at once, so the full reload in manageNotification below
                        // includes it.
                        Notification notification = new Notification(result.get(0),
                                result.get(1),
                                result.get(2),
                                result.get(3),
                                result.get(4),
                                result.get(5),
                                result.get(6),
                                false);


                        notification.save();
                    }
                }
            }


            ((ApplicationClass)getApplicationContext()).setLastUpdateDate(CommonUtil.getCurrentDateTimestamp());

            // The timestamp just stored is sent by reqGetNotificationSent on the next fetch.
            // manageNotification must run before manageAdapter because it builds the two lists the
            // adapters wrap.
            manageNotification();
            manageAdapter();


            // cancelAll removes all of this app's status-bar notifications; manageAdapter does the
            // same again.
            NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
            mNotifyMgr.cancelAll();

        }else if(command == 10) {
            if (dataResult.values != null) {
                for (String s : dataResult.values) {
                    ArrayList<String> cardPointInquiry = CommonUtil.tokenize(s, "`");

                    // Indices 1 to 4 are read, hence more than four fields. If several rows
                    // qualify, the last one wins as point and is stored on the application object.
                    if (cardPointInquiry.size() > 4) {
                        point = new CardBalance(cardPointInquiry.get(1).trim(), CommonUtil.formatBigDecimalDisplay(cardPointInquiry.get(2).trim()), cardPointInquiry.get(3).trim(), cardPointInquiry.get(4).trim());

                        ((ApplicationClass) getApplicationContext()).setPoint(point);
                    }
                }

                // The redeem screen starts whenever values is non-null, even if no row qualified.
                // It uses voucher from the command 64 response and card from reqCardPointInquiry.
                Intent i = new Intent(this, RedeemVoucherDetailActivity.class);

                i.putExtra(Voucher.class.getName(), voucher);
                i.putExtra(Card.class.getName(), card);
                startActivity(i);
            }
        } else if(command == 64) {

            if (dataResult.values != null) {
                for (String s : dataResult.values) {

                    ArrayList<String> result = CommonUtil.tokenize(s, "`");

                    // Requires at least eleven fields while indices 0 to 9 are read. Each
                    // qualifying row replaces voucher and sends a separate command 10 request for
                    // the cardNo field set by the Catalogue click.
                    if (result.size() >= 11) {
                        voucher = new Voucher();
                        voucher.setVoucherID(result.get(0).trim());
                        voucher.setVoucherName(result.get(1).trim());
                        voucher.setDescr(result.get(2).trim());
                        voucher.setValidity(result.get(3).trim());
                        voucher.setPointRequired(result.get(4).trim());
                        voucher.setDiscountPoint(result.get(5).trim());
                        voucher.setPicture(result.get(6).trim());
                        voucher.setRedeemLastDate(result.get(7).trim());
                        voucher.setTnc(result.get(8).trim());
                        voucher.setVoucherType(result.get(9).trim());

                        reqCardPointInquiry(cardNo);
                    }
                }
            }

        }
    }

    /**
     * Rebuilds both lists from a full reload of the Notification table rather than from the
     * response, so rows saved by earlier fetches also appear.
     */
    public void manageNotification() {

        newNotificationList = new ArrayList<Notification>();
        earlierNotificationList = new ArrayList<Notification>();
        String query = "Select * from Notification";
        notificationList = (ArrayList<Notification>) Notification.findWithQuery(Notification.class, query);

        for(Notification i : notificationList) {

            // Read rows go under "earlier", unread rows under "new".
            if(i.getReadStatus()) {
                earlierNotificationList.add(i);
            }else {
                newNotificationList.add(i);
            }

        }


        if(earlierNotificationList.size() <= 0) {
            earlierNotiExist = false;
            mEarlierLabel.setVisibility(View.GONE);
        }else {
            // Sorts newest first: compareTo is called on the sent-date values in reverse (r2
            // against r1). So when r1 sorts before r2, the result is positive and r1 is placed
            // after r2. If either date is null, the pair compares equal and keeps its relative
            // order in this stable sort.
            Collections.sort(earlierNotificationList, new Comparator<Notification>() {
                @Override
                public int compare(Notification r1, Notification r2) {
                    if (r1.getNotificationSentDate() != null && r2.getNotificationSentDate() != null)
                        return r2.getNotificationSentDate().compareTo(r1.getNotificationSentDate());
                    else return 0;
                }
            });

            earlierNotiExist = true;
            mEarlierLabel.setVisibility(View.VISIBLE);
        }

        if(newNotificationList.size() <= 0) {
            newNotiExist = false;
            mNewLabel.setVisibility(View.GONE);
        }else {
            // Same newest-first ordering for the unread rows.
            Collections.sort(newNotificationList, new Comparator<Notification>() {
                @Override
                public int compare(Notification r1, Notification r2) {
                    if (r1.getNotificationSentDate() != null && r2.getNotificationSentDate() != null)
                        return r2.getNotificationSentDate().compareTo(r1.getNotificationSentDate());
                    else return 0;
                }
            });

            newNotiExist = true;
            mNewLabel.setVisibility(View.VISIBLE);

            // Unread rows are marked read and saved, so the next reload places them under
            // "earlier". They stay in newNotificationList for the current display.
            for(Notification i : newNotificationList) {
                i.setReadStatus(true);

                i.save();
            }
        }

        // Hides the loading indicator, then shows either the empty layout or the lists with the
        // clear icon, depending on whether either list has rows.
        mProgressBar.setVisibility(View.GONE);

        if(!newNotiExist && !earlierNotiExist){
            mNoNotiLayout.setVisibility(View.VISIBLE);
            mHasNotiLayout.setVisibility(View.GONE);
            mClean.setVisibility(View.GONE);
        }else {
            mNoNotiLayout.setVisibility(View.GONE);
            mHasNotiLayout.setVisibility(View.VISIBLE);
            mClean.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the pull-to-refresh spinner and attaches fresh adapters over newNotificationList and
     * earlierNotificationList, so it must run after manageNotification has rebuilt them.
     */
    public void manageAdapter() {

        mSwipeContainer.setRefreshing(false);
        NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
        mNotifyMgr.cancelAll();


        mNewNotiList.setHasFixedSize(true);
        // Each RecyclerView gets its own LinearLayoutManager, because a layout manager already
        // attached to one RecyclerView cannot be set on another. Vertical scrolling is turned off
        // so the list does not scroll by itself.
        mLayoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        mNewNotiList.setLayoutManager(mLayoutManager);
        mNewAdapter = new CardViewAdapter(newNotificationList);
        mNewNotiList.setAdapter(mNewAdapter);

        mEarlierNotiList.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        mEarlierNotiList.setLayoutManager(mLayoutManager);
        mEarlierAdapter = new CardViewAdapter(earlierNotificationList);
        mEarlierNotiList.setAdapter(mEarlierAdapter);
    }

    /**
     * Binds Notification rows to fragment_notification_item views and routes each tap by
     * notification type. As an inner class it starts activities and calls request methods on the
     * enclosing NotificationActivity.
     */
    public class CardViewAdapter extends RecyclerView.Adapter<CardViewAdapter.ViewHolder> {
        /**
         * The same list object passed in by manageAdapter; items are cast to Notification when
         * bound.
         */
        private ArrayList mDataset;

        public CardViewAdapter(ArrayList mDataset) {
            this.mDataset = mDataset;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_notification_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            final Notification notification = (Notification) mDataset.get(position);

            // The title is wrapped in <b> and rendered through Html.fromHtml, so it appears bold
            // before the description; any HTML in the title or description is also interpreted.
            String word = "<b>" + notification.getNotificationTitle() + "</b> " + notification.getNotificationDesc();
            holder.mNotiText.setText(Html.fromHtml(word));

            // PrettyTime turns the parsed sent date into relative text such as "3 hours ago". It
            // is shown alone, or followed by " | " and the company name when that name is
            // non-empty.
            Date sentDate = CommonUtil.parseDate(notification.getNotificationSentDate());
            PrettyTime p = new PrettyTime();
            String duration_ago = p.format(sentDate);

            if(!notification.getCompanyName().equals("")) {
                holder.mTime.setText(duration_ago + " | " + notification.getCompanyName());
            }else {
                holder.mTime.setText(duration_ago);
            }

            // Routes the tap by notification type, compared ignoring case. The value field holds
            // "%"-separated parts whose layout depends on the type, and a type matching no branch
            // does nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    BaseActivity.preventMultiClick(v);

                    if(notification.getNotificationType().equalsIgnoreCase("Promotion")) {

                        Intent intent = new Intent(NotificationActivity.this, PromotionDetailsActivity.class);
                        intent.putExtra(Promotion.class.getName(), notification.getNotificationValue());
                        startActivity(intent);

                    }else if(notification.getNotificationType().equalsIgnoreCase("Message") || notification.getNotificationType().equalsIgnoreCase("Reminder")) {

                        displayCustomAlertDialog(notification.getNotificationDesc(), notification.getNotificationTitle());

                    }else if(notification.getNotificationType().equalsIgnoreCase("Voucher")) {

                        // Voucher value: part 0 is the voucher member id and part 1 the card
                        // number, which is trimmed.
                        ArrayList<String> voucherDetails = CommonUtil.tokenize(notification.getNotificationValue(),"%");

                        Intent intent = new Intent(NotificationActivity.this, VoucherDetailsActivity.class);
                        intent.putExtra(getString(R.string.voucher_member_id), voucherDetails.get(0));
                        intent.putExtra(getString(R.string.CARD_NO), voucherDetails.get(1).trim());
                        startActivity(intent);

                    }else if(notification.getNotificationType().equalsIgnoreCase("CardRequest")) {

                        // With both company name and value present, the value is used as a card
                        // number: HomeFragment reloads its card list for it, the main screen
                        // switches to page 0, and this screen closes. An empty value opens the
                        // add-card-request screen with status "rejected". A non-empty value with
                        // an empty company name matches neither branch.
                        if(!notification.getCompanyName().equals("") && !notification.getNotificationValue().equals("")) {

                            Log.d("NOTIFICATION ACTIVITY", notification.getCompanyName());
                            Log.d("NOTIFICATION ACTIVITY", notification.getNotificationValue());
                            HomeFragment.isFromNotification = true;
                            HomeFragment.reqProfileCardGetList(notification.getNotificationValue(), "3");

                            MainActivity.changePage(0);
                            NotificationActivity.this.finish();
                        }else if (notification.getNotificationValue().equals("")) {
                            Intent intent = new Intent(NotificationActivity.this, AddCardRequestActivity.class);
                            intent.putExtra(getString(R.string.status), getString(R.string.rejected));
                            startActivity(intent);
                        }

                    }else if (notification.getNotificationType().equalsIgnoreCase("Catalogue")) {

                        // Catalogue value: part 0 is the gift id and part 1 the card number. Both
                        // are stored in fields before the request, because the command 64 response
                        // reads cardNo to continue with reqCardPointInquiry.
                        ArrayList<String> giftDetails = CommonUtil.tokenize(notification.getNotificationValue(), "%");

                        cardNo = giftDetails.get(1).trim();
                        giftId = giftDetails.get(0);

                        reqGetSingleGiftDetails(cardNo, giftId);

                    }else if (notification.getNotificationType().equalsIgnoreCase("CardReplacement")) {

                        // Same hand-off to HomeFragment as an accepted CardRequest, but without
                        // checking the company name or value.
                        HomeFragment.isFromNotification = true;
                        HomeFragment.reqProfileCardGetList(notification.getNotificationValue(), "3");
                        MainActivity.changePage(0);

                        NotificationActivity.this.finish();
                    } else if (notification.getNotificationType().equalsIgnoreCase("CampaignReward")) {

                        UserProfile userProfile = ((ApplicationClass)getApplicationContext()).getUserProfile();

                        // CampaignReward value: part 0 event id, 1 status, 2 client id, 3 card
                        // number, 4 voucher member id. All five parts are read before the status
                        // is checked, so the value needs at least five parts whatever its status.
                        ArrayList<String> result = CommonUtil.tokenize(notification.getNotificationValue(), "%");
                        String CampaignStatus = result.get(1);
                        String VoucherMemberID = result.get(4);
                        String CardNo = result.get(3);
                        String voucherCollectedDate = CommonUtil.formatDate(notification.getNotificationSentDate(), "dd MMM yyyy");

                        // Status 0 or 1 opens the stamp detail screen, with stampIsValid true only
                        // for 0. Status 2 opens the voucher details, status 3 shows the message
                        // dialog, and any other status does nothing.
                        if(CampaignStatus.equals("1") || CampaignStatus.equals("0")) {

                            boolean stampIsValid = false;

                            if(CampaignStatus.equals("0")) {
                                stampIsValid = true;
                            }

                            Bundle b = new Bundle();
                            b.putString("EmailMobileSocialID", userProfile.getMobileNo());
                            b.putString("userPsw", userProfile.getPassword());
                            b.putString("GUID", userProfile.getGUID());
                            b.putString("CardNo", CardNo);
                            b.putString("ClientID", result.get(2));
                            b.putString("CampaignEventID", result.get(0));
                            b.putString("CampaignStatus", CampaignStatus);
                            b.putString("voucherCollectedDate", voucherCollectedDate);
                            b.putBoolean("stampIsValid", stampIsValid);

                            Intent intent = new Intent(NotificationActivity.this, StampDetailActivity.class);
                            intent.putExtras(b);

                            startActivity(intent);

                        }else if(CampaignStatus.equals("2")) {

                            Intent intent = new Intent(NotificationActivity.this, VoucherDetailsActivity.class);
                            intent.putExtra(getString(R.string.voucher_member_id), VoucherMemberID);
                            intent.putExtra(getString(R.string.CARD_NO), CardNo);
                            startActivity(intent);

                        }else if (CampaignStatus.equals("3")) {
                            displayCustomAlertDialog(notification.getNotificationDesc(), notification.getNotificationTitle());
                        }


                    } else if (notification.getNotificationType().equalsIgnoreCase("ReferralReward")) {

                        // ReferralReward value: part 0 status, 1 card number, 2 voucher member id,
                        // 3 claim date, all read up front. Status 0 shows the message, 1 opens the
                        // voucher details, 2 opens the history screen for the matching stored
                        // card, and any other status does nothing.
                        ArrayList<String> notificationValueParts = CommonUtil.tokenize(notification.getNotificationValue(), "%");
                        Log.d("NotificationParts", "notificationValueParts = " + notificationValueParts);

                        String status = notificationValueParts.get(0);
                        String cardNo = notificationValueParts.get(1);
                        String voucherMemberId = notificationValueParts.get(2);
                        String claimDate = notificationValueParts.get(3);

                        if (status.equals("0")) {
                            Log.d("NotificationParts", "status = " + status);
                            displayCustomAlertDialog(notification.getNotificationDesc(), notification.getNotificationTitle());
                        } else if (status.equals("1")) {
                            Log.d("NotificationParts", "status = " + status);
                            Intent intent = new Intent(NotificationActivity.this, VoucherDetailsActivity.class);
                            intent.putExtra(getString(R.string.voucher_member_id), voucherMemberId);
                            intent.putExtra(getString(R.string.CARD_NO), cardNo);
                            startActivity(intent);
                        } else if (status.equals("2")) {
                            Log.d("NotificationParts", "status = " + status);
                            // Looks up the card in the local table by number and passes it as a
                            // parcelable inside a nested bundle extra.
                            Card willSelectCard = Select.from(Card.class)
                                    .where(Condition.prop("CARD_NO").eq(cardNo))
                                    .first();

                            Bundle b = new Bundle();
                            b.putParcelable(Card.class.getName(), willSelectCard);

                            Intent intent = new Intent(NotificationActivity.this, HistoryActivity.class);
                            intent.putExtra(getString(R.string.bundle), b);
                            startActivity(intent);
                        }
                    } else if (notification.getNotificationType().equalsIgnoreCase("Reservation")) {

                        // Reservation value: part 0 reservation id, 1 reservation member id, 2
                        // card number (trimmed). The id is passed as an extra, and the locally
                        // stored card is passed in a nested bundle, as for ReferralReward status
                        // 2.
                        ArrayList<String> result = CommonUtil.tokenize(notification.getNotificationValue(), "%");
                        Log.d("NotificationParts", "notificationValueParts = " + result);

                        String reservationId = result.get(0);
                        String reservationMemberId = result.get(1);
                        String cardNo = result.get(2).trim();

                        Card willSelectCard = Select.from(Card.class)
                                .where(Condition.prop("CARD_NO").eq(cardNo))
                                .first();

                        Bundle bundle = new Bundle();
                        bundle.putParcelable(Card.class.getName(), willSelectCard);

                        Intent i = new Intent(NotificationActivity.this, ReservationDetailsActivity.class);

                        i.putExtra(getString(R.string.bundle), bundle);
                        i.putExtra("reservationID", reservationId);

                        startActivity(i);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView mNotiText;private TextView mTime;

            public ViewHolder(View itemView) {
                super(itemView);
                mNotiText = (TextView) itemView.findViewById(R.id.mNotiText);
                mTime = (TextView) itemView.findViewById(R.id.mTime);
            }
        }
    }

    /**
     * Shows a non-cancelable confirmation dialog whose title is bold in the baloo2_bold font
     * resource. Yes calls clearNotificationList and Cancel only dismisses; any exception while
     * building or showing it is logged.
     */
    private void promptClear() {
        try {

            Typeface font = ResourcesCompat.getFont(this, R.font.baloo2_bold);

            SpannableString titleText = new SpannableString(getString(R.string.clear_notification));
            titleText.setSpan(new StyleSpan(Typeface.BOLD), 0, titleText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            titleText.setSpan(new CustomTypefaceSpan("" , font), 0, titleText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            mBuilder.setTitle(titleText)
                    .setMessage(getString(R.string.clear_notification_confirmation))
                    .setCancelable(false)
                    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, final int id) {
                            clearNotificationList();
                            dialog.dismiss();
                        }

                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = mBuilder.create();
            alertDialog.show();
            // Width and message size are adjusted after show() because the dialog's views,
            // including android.R.id.message, are created when it is shown; before that,
            // findViewById returns null.
            Utilities.applyDialogWidth(alertDialog, this);

            TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
        } catch (Exception e) {
            Log.e("displayAlertDialog", e.getMessage());
        }
    }

    /**
     * Counts the stored rows before deleteAll so the toast can report how many were removed; with
     * 5 rows, noti_size_deleted is formatted with 5. The lists are replaced with empty ones and
     * the empty-state layout is shown without reloading from the table.
     */
    private void clearNotificationList(){

        int size = (Notification.findWithQuery(Notification.class, "Select * from Notification")).size();

        Notification.deleteAll(Notification.class);

        newNotificationList = new ArrayList<>();
        earlierNotificationList = new ArrayList<>();
        notificationList = new ArrayList<>();

        mNoNotiLayout.setVisibility(View.VISIBLE);
        mHasNotiLayout.setVisibility(View.GONE);
        mClean.setVisibility(View.GONE);

        // AbsoluteSizeSpan with true treats 16 as dp, applied across the whole toast text.
        AbsoluteSizeSpan fontSize = new AbsoluteSizeSpan(16, true);
        String toastString = getString(R.string.noti_size_deleted, size);
        SpannableString ssBuilder = new SpannableString(toastString);
        ssBuilder.setSpan(fontSize, 0, ssBuilder.length(), 0);
        Toast.makeText(getApplicationContext(), ssBuilder, Toast.LENGTH_SHORT).show();
    }
}
