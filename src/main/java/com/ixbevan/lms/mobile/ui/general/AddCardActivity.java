/*
 * Shows the membership cards a client offers in a horizontal carousel and lets the member join one
 * through a paged dialog. onCreate reads the intent extras and sizes the cards. It then calls
 * reqGetClientPackage, whose success or error path always leads to reqCardGetList (command 6),
 * except when the reply cannot be parsed as expected. processWSData turns the reply into Card
 * objects and builds the carousel, and the benefits and terms buttons act on the card in the
 * centre. AddCardDialog pages through JoinMembershipFragment and, when needed,
 * AdditionalFieldsFragment before reqAddCardVirtual sends command 39. Most state is static so the
 * static dialog, the fragments and the static request methods can reach the activity, the card
 * list and the collected field values.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.ixbevan.lms.mobile.R;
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
import com.ixbevan.lms.mobile.ui.card.AddCardAdapter;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

/**
 * Implements the swipe-refresh listener and the interaction listeners of three fragments. The
 * shared fragment callback onFragmentInteraction is implemented as an empty method.
 */
public class AddCardActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdditionalFieldsFragment.OnFragmentInteractionListener, RedeemPointFragment.OnFragmentInteractionListener, RedeemVoucherFragment.OnFragmentInteractionListener {

    /**
     * Rebuilt on each manageAdapter call, so it always wraps the latest cardList.
     */
    private AddCardAdapter addCardAdapter;
    private CardView mBenefits, mTerms;
    /**
     * Static so that AddCardDialog and the static helpers can read the carousel's current item;
     * the value set by the latest onCreate is the one they see.
     */
    private static DiscreteScrollView mItemScrollView;
    private static RelativeLayout mCardItem;
    private TextView mCardName;
    private static LinearLayout mNoCardLayout;
    /**
     * Kept in step by the carousel's item-changed listener. The click handlers read
     * mItemScrollView.getCurrentItem() instead of this field.
     */
    private int currentPosition = 0;
    /**
     * Set in onCreate before any request starts, because contactDialog, reqAddCardVirtual,
     * showDialog and dismissDialog all reach the activity through this field.
     */
    private static Activity activity;
    private String client = "";
    private static Dialog updateDialog;
    private static AlertDialog dialog;
    private static ProgressDialog progress;
    /**
     * Replaced with a new list only when a reply carries values; otherwise the previous contents
     * stay in place.
     */
    private static ArrayList<Card> cardList = new ArrayList<>();
    /**
     * Holds the selected card's eight required-field flags while the add dialog is open, and is
     * emptied again by dismissDialog.
     */
    private static ArrayList<String> addFields = new ArrayList<>();
    /**
     * These eight values are filled by setAdditionalFields and appended, in this order, to the
     * command 39 payload.
     */
    private static String NRIC = "";
    private static String address = "";
    private static String state = "";
    private static String country = "";
    private static String gender = "";
    private static String race = "";
    private static String occupation = "";
    private static String maritalStatus = "";
    private static String merchantName = "";
    /**
     * When it equals "true" (ignoring case), processWSData opens the benefits screen for the
     * current card and then finishes this activity.
     */
    private static String physical = "";
    /**
     * Compared as a string with String.valueOf(getCardTypeId()) of each loaded card.
     */
    private static String deeplinkCardId = null;
    private static String deeplinkReferralCode = null;
    /**
     * Stays "" until the client package reply sets it; the dialog adds the extra page only for the
     * exact value "True".
     */
    private static String hasFacialRecognition = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        setupBackCloseKeyboardToolBar(this, getString(R.string.membership));
        // Extra keys come from string resources, except the two deeplink extras, which use literal
        // keys.
        physical = getIntent().getStringExtra(getString(R.string.card_indicator));
        client = getIntent().getStringExtra(getString(R.string.client));
        merchantName = getIntent().getStringExtra(getString(R.string.merchant_name));
        deeplinkCardId = getIntent().getStringExtra("deeplinkCardId");
        deeplinkReferralCode = getIntent().getStringExtra("deeplinkReferralCode");
        activity = this;
        calCardSize();

        setupViews();
        // Starts the load chain: the client package result decides hasFacialRecognition, and then
        // the card list is requested.
        reqGetClientPackage(client);
    }

    /**
     * Card width is the screen width minus a 3.5th of it, and height is 0.64 of that width. For a
     * 1080 px screen, 1080 / 3.5 = 308 after the cast, so the width is 772 and the height is (int)
     * 494.08 = 494. cardWidth and cardHeight are not declared in this class.
     */
    private void calCardSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        cardWidth = displayMetrics.widthPixels;
        cardWidth = cardWidth - (int) (cardWidth / 3.5);
        cardHeight = (int) (cardWidth * 0.64);
    }

    private void setupViews() {
        mCardName = findViewById(R.id.mCardName);
        mCardItem = findViewById(R.id.mCardItem);
        mNoCardLayout = findViewById(R.id.mNoCardLayout);
        mItemScrollView = findViewById(R.id.mItemScrollView);
        mBenefits = findViewById(R.id.mBenefits);
        mTerms = findViewById(R.id.mTerms);

        mBenefits.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                preventMultiClick(v);

                // Indexes cardList with the carousel's centred item, so the button always refers
                // to the card being shown.
                int currentPosition = mItemScrollView.getCurrentItem();

                Bundle bundle = new Bundle();
                // The whole card goes inside a bundle together with its position, and
                // card_indicator is "" here. The physical-card path in processWSData sends "true"
                // with separate extras instead.
                bundle.putParcelable(Card.class.getName(), cardList.get(currentPosition));
                bundle.putInt(getString(R.string.position), currentPosition);
                bundle.putString(getString(R.string.card_indicator), "");
                Intent intent = new Intent(AddCardActivity.this, BenefitsActivity.class);
                intent.putExtra(activity.getString(R.string.bundle), bundle);
                startActivity(intent);
            }
        });

        mTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);

                int currentPosition = mItemScrollView.getCurrentItem();

                Intent termsConditionsIntent = new Intent(AddCardActivity.this, TermsConditionActivity.class);
                // Passes only the card name and its terms text.
                termsConditionsIntent.putExtra(getString(R.string.CardName), cardList.get(currentPosition).getCardName());
                termsConditionsIntent.putExtra(getString(R.string.terms_conditions), cardList.get(currentPosition).getTermsCondition());
                startActivity(termsConditionsIntent);
            }
        });

    }

    /**
     * Installs the adapter, applies any deeplinked card, attaches the listener and the scroll
     * settings, and then reveals the carousel and closes the loading dialog.
     */
    private void manageAdapter(ArrayList<Card> cardList) {
        mItemScrollView.setOrientation(DSVOrientation.HORIZONTAL);
        addCardAdapter = new AddCardAdapter(cardList, this);
        mItemScrollView.setAdapter(addCardAdapter);

        if (deeplinkCardId != null) {
            int index = -1;
            // A linear search in which the first card whose type id matches wins; index stays -1
            // when none match.
            for (int i = 0; i < cardList.size(); i++) {
                if (String.valueOf(cardList.get(i).getCardTypeId()).equals(deeplinkCardId)) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                // First jumps to the index, then issues a smooth scroll to the same index.
                mItemScrollView.scrollToPosition(index);
                mItemScrollView.smoothScrollToPosition(index);

                // Name and position are set by hand because the item-changed listener is only
                // attached further down in this method.
                currentPosition = index;
                Card card = cardList.get(index);
                mCardName.setText(card.getCardName());

                // Hands the carousel's current item and the deeplink referral code to
                // AddCardAdapter.cardOnClick.
                AddCardAdapter.cardOnClick(mItemScrollView.getCurrentItem(), deeplinkReferralCode);
            } else {
                // An unknown deeplinked card id shows an alert; the carousel still loads at its
                // first card.
                displayTitleAlertCloseDialog("Card Not Exist", getString(R.string.alert));
            }
        }

        mItemScrollView.addOnItemChangedListener(new DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder>() {
            @Override
            public void onCurrentItemChanged(final RecyclerView.ViewHolder viewHolder, final int adapterPosition) {
                // called when the user scrolls, smoothScrolls, etc,
                // basically onCurrentItemChanged described from the name
                currentPosition = adapterPosition;

                // Guards against an empty list before indexing.
                if (cardList.size() > 0) {
                    Card card = (Card) cardList.get(currentPosition);
                    mCardName.setText(card.getCardName());
                }
            }
        });

        // A fling moves one card with a 150 ms transition. Cards are scaled between 0.75 and 1.05
        // according to their distance from the centre.
        mItemScrollView.setSlideOnFling(true);
        mItemScrollView.setItemTransitionTimeMillis(150);
        mItemScrollView.setItemTransformer(new ScaleTransformer.Builder()
                .setMinScale(0.75f)
                .setMaxScale(1.05f)
                .build());

        mCardItem.setVisibility(View.VISIBLE);
        // Closes the loading dialog that reqCardGetList opened.
        cancelProgress();

    }

    /**
     * Each value is split on backticks, and only a record with exactly 22 tokens becomes a Card.
     * For example, a 21-token record is silently skipped.
     */
    public void processWSData(Bundle data) {
        DataResult dataResult = data.getParcelable("dataResult");
        if (dataResult.values != null) {
            cardList = new ArrayList<>();
            for (String value : dataResult.values) {

                Card card;
                ArrayList<String> x = CommonUtil.tokenize(value, "`");
                if (x.size() == 22) {

                    card = new Card(x.get(0), x.get(1), x.get(2), x.get(3), x.get(4), x.get(5),
                            x.get(6), x.get(7), x.get(8), x.get(9), x.get(10), x.get(11), x.get(12),
                            x.get(13), x.get(14), x.get(15), x.get(16), x.get(17), x.get(18),
                            x.get(19), x.get(20), x.get(21));

                    cardList.add(card);
                }
            }
        }
        // No usable card (empty reply or every record malformed) shows the no-card layout instead
        // of the carousel.
        if (cardList.size() == 0) {
            mNoCardLayout.setVisibility(View.VISIBLE);
            mCardItem.setVisibility(View.GONE);
            cancelProgress();

        } else {
            mNoCardLayout.setVisibility(View.GONE);
            manageAdapter(cardList);

            // For a physical card the carousel is built but left at once: the benefits screen gets
            // the current card's name, image and description as separate extras.
            if (physical.equalsIgnoreCase("true")) {
                int currentPosition = mItemScrollView.getCurrentItem();

                Intent intent = new Intent(AddCardActivity.this, BenefitsActivity.class);
                intent.putExtra(getString(R.string.position), currentPosition);
                intent.putExtra(getString(R.string.card_indicator), "true");
                intent.putExtra(getString(R.string.CardName), cardList.get(currentPosition).getCardName());
                intent.putExtra(getString(R.string.BenefitsImage), cardList.get(currentPosition).getBenefitsImg());
                intent.putExtra(getString(R.string.benefits), cardList.get(currentPosition).getBenefitsDesc());
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Shows the empty state first. The first value is then split on backticks, and its first three
     * tokens are used as the merchant name, phone and email for the contact dialog.
     */
    public void processNoCard(Bundle data) {
        mNoCardLayout.setVisibility(View.VISIBLE);
        mCardItem.setVisibility(View.GONE);
        cancelProgress();

        DataResult dataResult = data.getParcelable("dataResult");
        if (dataResult.values != null) {
            if (dataResult.values.size() >= 1) {
                ArrayList<String> x = CommonUtil.tokenize(dataResult.values.get(0), "`");
                contactDialog(x.get(0), x.get(1), x.get(2));
            }
        }
    }

    /**
     * Builds the contact dialog from the static activity. Closing it also finishes the activity,
     * since there is no card to show.
     */
    private static void contactDialog(String merchantName, String merchantPhone, String merchantEmail) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogPoupup = inflater.inflate(R.layout.dialog_contact_merchant, null);

        LinearLayout mContactMobile = dialogPoupup.findViewById(R.id.mContactMobile);
        LinearLayout mContactEmail = dialogPoupup.findViewById(R.id.mContactEmail);

        TextView mDialogTitle = dialogPoupup.findViewById(R.id.mDialogTitle);
        TextView mPhone = dialogPoupup.findViewById(R.id.mPhone);
        TextView mEmail = dialogPoupup.findViewById(R.id.mEmail);
        TextView mEnquiryMerhcant = dialogPoupup.findViewById(R.id.mEnquiryMerhcant);
        Button btnClose = dialogPoupup.findViewById(R.id.btnClose);


        builder.setView(dialogPoupup);
        // The dialog is shown before its width is applied and before it is made non-cancellable by
        // outside touches.
        dialog = builder.create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        Utilities.applyDialogWidth(dialog, activity);

        mDialogTitle.setVisibility(View.GONE);
        mEnquiryMerhcant.setText(activity.getString(R.string.contact_merchant, merchantName));
        // A blank phone, after trimming, leaves the row as the layout defines it, with no link and
        // no click handler.
        if (merchantPhone.trim().length() > 0) {
            mPhone.setText(merchantPhone);
            // Linkify makes the number a tel: link. The click listener also opens the dialer
            // through ACTION_DIAL, which does not place the call.
            Linkify.addLinks(mPhone, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
            mPhone.setLinksClickable(true);
            mPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri number = Uri.parse("tel:" + merchantPhone);
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                    activity.startActivity(callIntent);
                }
            });
        }

        if (merchantEmail.trim().length() > 0) {
            mEmail.setText(merchantEmail);
            Linkify.addLinks(mEmail, Linkify.EMAIL_ADDRESSES);
            mEmail.setLinksClickable(true);
            mEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The mailto: selector limits the chooser to email apps, while the ACTION_SEND
                    // intent carries the recipient, the subject and an empty body.
                    Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                    selectorIntent.setData(Uri.parse("mailto:"));

                    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{merchantEmail});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.enquiry_email_subject));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                    emailIntent.setSelector(selectorIntent);
                    activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                }
            });

        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the dialog also ends the activity.
                dialog.dismiss();
                activity.finish();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh hides the carousel and reloads only the card list; the
        // facial-recognition flag from the earlier request is kept.
        mCardItem.setVisibility(View.GONE);

        reqCardGetList();
    }

    /**
     * On success, handleSuccessApi reloads the card list. An error is logged, and the list is
     * loaded without facial recognition, as for a non-"00" reply.
     */
    public void reqGetClientPackage(String  clientId){
        Log.e("Facial_Recognition","Accessing reqGetClientPackage, client ID : " + clientId);

        JSONObject mParam = new JSONObject();
        try {
            mParam.put("ClientID", clientId);
        } catch (JSONException e) {
            Log.e("Facial_Recognition","HomeFragment -> error 1: "+e);
        }

        // ApiConfig builds the GET URL from the ClientID parameter.
        String api = ApiConfig.GET_CLIENT_PACKAGE.getFinalUrl(mParam);
        Log.e("Facial_Recognition","finalUrl : "+ api);
        RestAPI.getInstance(activity.getApplication()).RestRequest(activity, Request.Method.GET, api, ApiConfig.GET_CLIENT_PACKAGE, null, response -> {
            handleSuccessApi(response.toString());
        }, error -> {
            Log.e("Facial_Recognition","AddCardActivity -> error 1: "+error.toString());
            hasFacialRecognition = "";
            reqCardGetList();
        });
    }

    /**
     * Only responseCode "00" reads data.facialRecognition, turned into a string. If that read
     * fails, the previous flag value stays. If the reply is not JSON or has no responseCode, the
     * outer catch logs it and reqCardGetList is not called.
     */
    public void handleSuccessApi(String response){
        Log.e("Facial_Recognition","Accessing handleSuccessApi, response : " + response);

        try {
            JSONObject object = new JSONObject(response);
            if (object.getString("responseCode").equals("00")){
                try{
                    hasFacialRecognition = new JSONObject(response).getJSONObject("data").get("facialRecognition").toString();
                } catch (JSONException e){
                    Log.e("Facial_Recognition","AddCardActivity -> error 2: "+e);
                }
            } else {
                hasFacialRecognition = "";
            }
            reqCardGetList();
        } catch (JSONException e){
            Log.e("Facial_Recognition","AddCardActivity -> error 3: "+e);
        }
    }

    private void reqCardGetList() {
        // The progress dialog opened here is closed by manageAdapter, processNoCard,
        // processErrorGetCard or the empty-list branch of processWSData.
        showProgress();
        UserProfile userProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();

        //<EmailMobileSocialID>|<password>|<clientCode>|UUID

        StringBuilder strBuf = new StringBuilder();
        strBuf.append(userProfile.getEmailMobileSocialId());
        strBuf.append("|");
        strBuf.append(userProfile.getPassword());
        strBuf.append("|");
        strBuf.append(client);
        strBuf.append("|");
        strBuf.append(userProfile.getGUID());

        String encData = strBuf.toString();
        Bundle params = new Bundle();
        params.putString("EnData", encData);
        // The command number appears both in the bundle and in the CallWebServices constructor.
        params.putInt("command", 6);
        new CallWebServices(6, this, false).execute(params);
    }

    /**
     * A failed list request shows the same empty state as an empty list.
     */
    public void processErrorGetCard() {
        mNoCardLayout.setVisibility(View.VISIBLE);
        mCardItem.setVisibility(View.GONE);
        cancelProgress();
    }

    /**
     * The title is bold at 20 dp in the baloo2_bold font, the message normal at 16 dp. The dialog
     * cannot be cancelled by the user, and each call creates a new one in the static progress
     * field.
     */
    private void showProgress() {

        float pixels;
        Typeface typeface;

        typeface = ResourcesCompat.getFont(this, R.font.baloo2_bold);

        pixels = convertDpToPx(this, 20);
        SpannableString s = new SpannableString(getString(R.string.loading));
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        s.setSpan(new CustomTypefaceSpan("", typeface), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        s.setSpan(new AbsoluteSizeSpan((int) pixels), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);


        pixels = convertDpToPx(this, 16);
        SpannableString y = new SpannableString(getString(R.string.wait_loading));
        y.setSpan(new StyleSpan(Typeface.NORMAL), 0, y.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        y.setSpan(new AbsoluteSizeSpan((int) pixels), 0, y.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        progress = new ProgressDialog(this, R.style.AlertDialogCustom);
        progress.setTitle(s);
        progress.setMessage(y);
        progress.setCancelable(false);
        progress.show();
        Utilities.applyDialogWidth(progress, activity);
    }

    public void cancelProgress() {
        // Acts only on the most recent dialog and only while it is showing; an exception from
        // dismiss is printed, not rethrown.
        if (progress != null && progress.isShowing()) {
            try {
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Adds this card's eight required-flags to the shared addFields list in this order: IC,
     * address, state, country, gender, race, designation, marital status. AdditionalFieldsFragment
     * receives that list, and dismissDialog or a recreated dialog clears it. The method returns
     * true when any flag equals "true", ignoring case.
     */
    private static boolean isAddFieldsRequired() {

        boolean addFieldsRequired = false;
        int count = 0;

        // Reads the carousel's centred card, the same one the dialog is opened for.
        int currentPosition = mItemScrollView.getCurrentItem();

        addFields.add(cardList.get(currentPosition).getRequiredIC());
        addFields.add(cardList.get(currentPosition).getRequiredAddress());
        addFields.add(cardList.get(currentPosition).getRequiredState());
        addFields.add(cardList.get(currentPosition).getRequiredCountry());
        addFields.add(cardList.get(currentPosition).getRequiredGender());
        addFields.add(cardList.get(currentPosition).getRequiredRace());
        addFields.add(cardList.get(currentPosition).getRequiredDesignation());
        addFields.add(cardList.get(currentPosition).getRequiredMaritalStatus());

        for (int i = 0; i < addFields.size(); i++) {
            if (addFields.get(i).equalsIgnoreCase("true")) {
                count++;
            }
        }

        if (count != 0 && count > 0) {
            addFieldsRequired = true;
        }

        return addFieldsRequired;
    }

    /**
     * Stores the values for the next reqAddCardVirtual call; onCreateView resets all eight to ""
     * each time the dialog is built.
     */
    public static void setAdditionalFields(String qNric, String qAdress, String qState, String qCountry, String qGender, String qRace, String qOccupation, String qMaritalStatus) {
        NRIC = qNric;
        address = qAdress;
        state = qState;
        country = qCountry;
        gender = qGender;
        race = qRace;
        occupation = qOccupation;
        maritalStatus = qMaritalStatus;
    }

    /**
     * Extends the six-field layout noted below with the eight additional-field values and the
     * referral code, 15 pipe-separated fields in all, sent as command 39.
     */
    public static void reqAddCardVirtual(String clientCode, String cardTypeId, String referrralCode) {
        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        //<EmailMobileSocialID>|<password>|<clientCode>|<cardTypeID>||UUID
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(userProfile.getEmailMobileSocialId());
        strBuf.append("|");
        strBuf.append(userProfile.getPassword());
        strBuf.append("|");
        strBuf.append(clientCode);
        strBuf.append("|");
        strBuf.append(cardTypeId);
        strBuf.append("|");
        // The fifth field is always empty.
        strBuf.append("");
        strBuf.append("|");
        strBuf.append(userProfile.getGUID());

        strBuf.append("|");
        strBuf.append(NRIC);
        strBuf.append("|");
        strBuf.append(address);
        strBuf.append("|");
        strBuf.append(state);
        strBuf.append("|");
        strBuf.append(country);
        strBuf.append("|");
        strBuf.append(gender);
        strBuf.append("|");
        strBuf.append(race);
        strBuf.append("|");
        strBuf.append(occupation);
        strBuf.append("|");
        strBuf.append(maritalStatus);

        strBuf.append("|");
        strBuf.append(referrralCode);

        String encData = strBuf.toString();
        Bundle params = new Bundle();
        params.putString("EnData", encData);
        params.putInt("command", 39);
        new CallWebServices(39, activity, true).execute(params);
    }

    /**
     * Paged join dialog: page 0 is JoinMembershipFragment, and page 1 is AdditionalFieldsFragment
     * when the card requires extra fields or facial recognition is "True".
     */
    public static class AddCardDialog extends DialogFragment {

        /**
         * Static so the static setCurrentItem can move the pager from the button handlers.
         */
        public static NonSwipingViewPager addCardPager;
        private Button mComfirm, mCancel;
        private ScrollingPagerIndicator indicator;
        /**
         * Null when the framework recreates the dialog through the no-argument constructor.
         */
        private String deeplinkReferralCode;

        /**
         * Used when the framework recreates the dialog. The carousel has then lost the card that
         * it was opened for, so onCreate closes it as dismissDialog does, and the member taps the
         * card again.
         */
        public AddCardDialog() {
        }

        public AddCardDialog(String deeplinkReferralCode) {
            this.deeplinkReferralCode = deeplinkReferralCode;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                dismiss();
                addFields.clear();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_add_card, container, false);
            addCardPager = (NonSwipingViewPager) view.findViewById(R.id.addTipPager);
            indicator = view.findViewById(R.id.indicator);
            mComfirm = view.findViewById(R.id.mConfirm);
            mCancel = view.findViewById(R.id.mCancel);

            // With this behaviour only the visible page is resumed.
            AddCardPagerAdapter addCardPagerAdapter = new AddCardPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

            // Set Empty Fields
            setAdditionalFields("", "", "", "", "", "", "", "");

            // Page 0 always exists and receives the deeplink referral code.
            JoinMembershipFragment joinMembershipFragment = new JoinMembershipFragment(deeplinkReferralCode);

            addCardPagerAdapter.addFragment(joinMembershipFragment);

            // isAddFieldsRequired appends the card's flags to addFields here, and that same list
            // is handed to the second page.
            if (isAddFieldsRequired() || hasFacialRecognition.equals("True")) {
                AdditionalFieldsFragment additionalFieldsFragment = new AdditionalFieldsFragment(addFields, hasFacialRecognition);
                addCardPagerAdapter.addFragment(additionalFieldsFragment);
            }

            int currentPosition = mItemScrollView.getCurrentItem();
            // Static setters configure both fragment classes before the adapter is attached to the
            // pager.
            AdditionalFieldsFragment.setCardDetails(merchantName);
            AdditionalFieldsFragment.setAddCardType(false);
            // Passes the carousel position, the card's authorise flag, false, the card itself and
            // its card number.
            JoinMembershipFragment.setAddCardDetails(currentPosition, cardList.get(currentPosition).getAuthorize(), false, cardList.get(currentPosition), cardList.get(currentPosition).getCardNo());

            addCardPager.setAdapter(addCardPagerAdapter);
            indicator.attachToPager(addCardPager);

            // A single page hides the indicator and labels the buttons Confirm and Cancel. With
            // two pages, page 0 keeps the labels from the layout until onPageSelected runs.
            if (addCardPagerAdapter.mFragmentList.size() == 1) {
                indicator.setVisibility(View.GONE);
                mComfirm.setText(getString(R.string.confirm));
                mCancel.setText(getString(R.string.Cancel));
            }

            addCardPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    if (position == 0) {
                        if (addCardPagerAdapter.mFragmentList.size() > 1) {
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

                }
            });

            // currentPosition is the local captured when the view was built, so later carousel
            // movement does not change the card being joined.
            mComfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preventMultiClick(v);
                    String referrralCode = "";
                    // The referral code is read from page 0 only for cards whose referral flag is
                    // "true"; otherwise "" is sent.
                    if (cardList.get(currentPosition).getReferral().equalsIgnoreCase("true")) {
                        referrralCode = JoinMembershipFragment.getReferrralCode();
                    }

                    // On page 0 a one-page dialog sends the request and closes, and a two-page
                    // dialog moves to page 1. On page 1 the request is sent only when
                    // AdditionalFieldsFragment.checkInput() passes, and the dialog is not
                    // dismissed here.
                    if (addCardPager.getCurrentItem() == 0) {
                        if (addCardPagerAdapter.mFragmentList.size() == 1) {
                            reqAddCardVirtual(cardList.get(currentPosition).getClientCode(), cardList.get(currentPosition).getCardTypeId(), referrralCode);
                            dismissDialog();
                        } else if (addCardPagerAdapter.mFragmentList.size() > 1) {
                            setCurrentItem(1);
                        }
                    } else if (addCardPager.getCurrentItem() == 1) {
                        if (AdditionalFieldsFragment.checkInput()) {
                            reqAddCardVirtual(cardList.get(currentPosition).getClientCode(), cardList.get(currentPosition).getCardTypeId(), referrralCode);
                        }
                    }
                }
            });

            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel on the first page closes the dialog; on a later page it steps back
                    // one page.
                    if (addCardPager.getCurrentItem() == 0) {
                        dismissDialog();
                    } else if (addCardPager.getCurrentItem() > 0) {

                        int position = addCardPager.getCurrentItem() - 1;
                        setCurrentItem(position);
                    }
                }
            });

            // Kept in the static updateDialog field. The window gets no title and a transparent
            // background, and neither Back nor an outside touch closes it.
            updateDialog = getDialog();
            updateDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setCancelable(false);
            updateDialog.setCanceledOnTouchOutside(false);

            return view;
        }

        /**
         * The transaction is committed allowing state loss, so showing the dialog after the
         * activity has saved its state does not throw; an IllegalStateException from the
         * transaction is logged.
         */
        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(this, tag);
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                Log.d("ADDVIRTUALDIALOGFRAG", "Exception", e);
            }
        }

        /**
         * The width comes from BaseActivity.getDialogWidth() and the height is 90% of the screen.
         * For example, a 2000 px screen gives (int) 1800.0 = 1800 px.
         */
        @Override
        public void onStart() {
            super.onStart();

            if (getDialog() != null) {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int height = displaymetrics.heightPixels;
                int width = displaymetrics.widthPixels;
                int dialogWidth = ((BaseActivity) activity).getDialogWidth();
                getDialog().getWindow().setLayout(dialogWidth, (int) (height * 0.9));
            }
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }

        public static void setCurrentItem(int position) {
            addCardPager.setCurrentItem(position);
        }
    }

    /**
     * Serves pages in the order addFragment added them, and the page count is the list size.
     */
    private static class AddCardPagerAdapter extends FragmentPagerAdapter {

        List<Fragment> mFragmentList = new ArrayList<>();

        public AddCardPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @NonNull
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
     * The "dialogFragment" tag stops a second dialog from opening while one is already attached.
     */
    public static void showDialog(String deeplinkReferralCode) {
        FragmentManager fTransaction = ((AddCardActivity) activity).getSupportFragmentManager();
        Fragment prev = fTransaction.findFragmentByTag("dialogFragment");
        if (prev == null) {
            DialogFragment updateCardDialog = new AddCardDialog(deeplinkReferralCode);
            updateCardDialog.show(((AddCardActivity) activity).getSupportFragmentManager(), "dialogFragment");
        }
    }

    /**
     * addFields is cleared only when a dialog was found and dismissed, ready for the next card.
     */
    public static void dismissDialog() {
        FragmentManager fTransaction = ((AddCardActivity) activity).getSupportFragmentManager();
        Fragment dialogFragment = fTransaction.findFragmentByTag("dialogFragment");
        if (dialogFragment != null) {
            ((DialogFragment) dialogFragment).dismiss();
            addFields.clear();
        }
    }
}
