/*
 * Shows a card's referral programme: onCreate reads the card type, card name and merchant name
 * from the launching intent and sends a web-service request for that card type. processWSData
 * turns the returned string list into a Referral by sorting backtick-separated entries into
 * referee and referrer points and vouchers, normal and bonus tier. It then calls setupViews, which
 * binds every view and fills it from that Referral, so it must only run after referral is set; if
 * nothing was parsed, showAlertDialogFinish is called instead. The bonusTierExist flag, set during
 * parsing, decides whether the bonus tier section and step four stay visible.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Referral;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;

import java.util.ArrayList;

public class ReferralActivity extends BaseActivity {

    private LinearLayout mReferralCodeLayout, bonusTierWrapper, referrerVoucherWrapper, refereeVoucherWrapper, mRefereePointLayout, mReferrerPointLayout;
    private TextView mTitle, mReferralMsg, mReferrerPoint, mRefereePoint, mReferralCode,
            refereeRewardVoucherText, referrerRewardVoucherText, referrerBonusTierVoucherText,
            referralNumberProgress, completeNumberText;
    private Button mShare;
    private CardView mReferrerRewardCardView, mRefereeRewardCardView;
    private RecyclerView mReferrerRewardRecyclerView, mRefereeRewardRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private View toolbarLayout;
    /**
     * Built only in processWSData and null until a response with values arrives; setupViews
     * dereferences it throughout.
     */
    private Referral referral;
    private ReferralStepView step1, step2, step3, step4;
    private ArrayList<Referral> referrerRewardList = new ArrayList<>(), refereeRewardList = new ArrayList<>();
    private Referral referralReward;

    private ProgressBar referalProgressBar;
    /**
     * Filled from intent extras in onCreate; boldCardName wraps the card name in <b> tags for
     * Html.fromHtml and setBoldDynamicText, while cardName stays plain for the share text.
     */
    private String cardType = "", boldCardName = "", cardName = "", merchantName = "";
    private String referralCode = "", referralStartDate = "", referralEndDate = "";
    /**
     * A default of "0" stands for no point reward; referrerLastPoint keeps the last bonus tier
     * point parsed.
     */
    private String referrerNormalPoint = "0", referrerLastPoint = "0";
    /**
     * Set true by handleBonusTier as soon as a referrer entry with a redemption slot above 1 is
     * parsed; setupViews reads it to hide the bonus tier section and step four.
     */
    private boolean bonusTierExist = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_referral);
        setDarkTextStatusBar();
        setupBackToolBar(this);
        // Extras are looked up with keys taken from string resources, so the sender must use the
        // same resource strings.
        cardType = getIntent().getStringExtra(getString(R.string.card_type));
        boldCardName = "<b>" + getIntent().getStringExtra(getString(R.string.card_name)) + "</b>";
        cardName = getIntent().getStringExtra(getString(R.string.card_name));
        merchantName = getIntent().getStringExtra(getString(R.string.merchant_name));

        // Views are not bound here; setupViews runs only once the referral response has been
        // parsed.
        reqGetReferralByCardType();
    }

    private void setupViews() {
        toolbarLayout = findViewById(R.id.toolbar);
        mTitle = toolbarLayout.findViewById(R.id.mTitle);
        mReferralCodeLayout = findViewById(R.id.mReferralCodeLayout);
        mReferralMsg = findViewById(R.id.mReferralMsg);
        mReferrerPoint = findViewById(R.id.mReferrerPoint);
        mRefereePoint = findViewById(R.id.mRefereePoint);

        mShare = findViewById(R.id.mShare);
        mReferrerRewardCardView = findViewById(R.id.mReferrerRewardCardView);
        mRefereeRewardCardView = findViewById(R.id.mRefereeRewardCardView);

        referrerVoucherWrapper = findViewById(R.id.referrerVoucherWrapper);
        refereeVoucherWrapper = findViewById(R.id.refereeVoucherWrapper);
        mReferralCode = findViewById(R.id.mReferralCode);

        mRefereeRewardRecyclerView = findViewById(R.id.mRefereeRewardRecyclerView);
        mReferrerRewardRecyclerView = findViewById(R.id.mReferrerRewardRecyclerView);

        refereeRewardVoucherText = findViewById(R.id.refereeRewardVoucherText);
        referrerRewardVoucherText = findViewById(R.id.referrerRewardVoucherText);
        referrerBonusTierVoucherText = findViewById(R.id.referrerBonusTierVoucherText);
        referralNumberProgress = findViewById(R.id.referralNumberProgress);
        completeNumberText = findViewById(R.id.completeNumberText);
        referalProgressBar = findViewById(R.id.referalProgressBar);
        bonusTierWrapper = findViewById(R.id.bonusTierWrapper);

        step1 = findViewById(R.id.step1);
        step2 = findViewById(R.id.step2);
        step3 = findViewById(R.id.step3);
        step4 = findViewById(R.id.step4);

        // Step texts are set first; step2 needs boldCardName, which onCreate has already filled.
        setUpReferralStep();

        // A null or empty code becomes "", so the clipboard and share text never carry null.
        referralCode = !TextUtils.isEmpty(referral.getReferralCode()) ? referral.getReferralCode() : "";

        mTitle.setVisibility(View.GONE);
        // Html.fromHtml renders the <b> tags, so the card name appears bold inside the
        // when_you_invite message.
        mReferralMsg.setText(!TextUtils.isEmpty(boldCardName) ? Html.fromHtml(getString(R.string.when_you_invite, boldCardName)) : "");
        mReferralCode.setText(referralCode);
        mReferrerPoint.setText(getString(R.string._pts, !TextUtils.isEmpty(referral.getReferrerPoint()) ? referral.getReferrerPoint() : "0"));
        mRefereePoint.setText(getString(R.string._pts, !TextUtils.isEmpty(referral.getRefereePoint()) ? referral.getRefereePoint() : "0"));

        // Each voucher line reads "name xquantity"; an empty list joins to an empty string, which
        // hides the matching wrapper below.
        referrerRewardVoucherText.setText(TextUtils.join("\n", referral.getReferrerRewardVoucher()));
        refereeRewardVoucherText.setText(TextUtils.join("\n", referral.getRefereeRewardVoucher()));

        // Progress is current invitations against the total number that handleBonusTier takes from
        // the bonus tier redemption slot; for example, 2 invited with a slot-5 tier gives a bar at
        // 2 of 5.
        referralNumberProgress.setText(getString(R.string.referral_number, referral.getReferrerCurrentInvitedNumber(), referral.getReferralTotalNumber()));
        completeNumberText.setText(getString(R.string.invite_reward_number, String.valueOf(referral.getReferralTotalNumber())));
        referalProgressBar.setMax(referral.getReferralTotalNumber());
        referalProgressBar.setProgress(referral.getReferrerCurrentInvitedNumber());
        // A bonus point that is empty or "0" means the tier gives vouchers only, so " + " and the
        // _pts text are appended only for a real point value.
        if (!TextUtils.isEmpty(referral.getReferrerLastPoint()) && !referral.getReferrerLastPoint().equals("0")) {
            referrerBonusTierVoucherText.setText(TextUtils.join("\n", referral.getReferrerBonusTierVoucher()) + " + " + getString(R.string._pts, referral.getReferrerLastPoint()));
        } else {
            referrerBonusTierVoucherText.setText(TextUtils.join("\n", referral.getReferrerBonusTierVoucher()));
        }

        if (!bonusTierExist) {
            bonusTierWrapper.setVisibility(View.GONE);
            step4.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(referrerRewardVoucherText.getText())) {
            referrerVoucherWrapper.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(refereeRewardVoucherText.getText())) {
            refereeVoucherWrapper.setVisibility(View.GONE);
        }

        // post defers the work until after layout so both heights are measured, then gives both
        // cards the taller height so they match.
        mReferrerRewardCardView.post(() -> {
            int maxHeight = Math.max(mReferrerRewardCardView.getHeight(), mRefereeRewardCardView.getHeight());
            mReferrerRewardCardView.getLayoutParams().height = maxHeight;
            mRefereeRewardCardView.getLayoutParams().height = maxHeight;
            mReferrerRewardCardView.requestLayout();
            mRefereeRewardCardView.requestLayout();
        });

        mReferralCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);
                // Copies the current referral code as plain text; the toast text is sized to 16dp
                // through AbsoluteSizeSpan with dip set to true.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", referralCode);
                clipboard.setPrimaryClip(clip);

                AbsoluteSizeSpan biggerSize = new AbsoluteSizeSpan(16, true);
                SpannableString str = new SpannableString(getString(R.string.copied_to_clipboard));
                str.setSpan(biggerSize, 0, str.length(), 0);

                Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
            }
        });

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Formats the referral code, merchant name, card name and a download address into
                // share_referral_msg, then sends it as plain text through a chooser titled
                // "Share".
                String msg = getString(R.string.share_referral_msg, referralCode, merchantName, cardName, "https://downloads.example/memberapp/");
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(Intent.createChooser(shareIntent, "Share"));
            }
        });
    }

    /**
     * Fills the four step views; only step2's description is styled, through setBoldDynamicText,
     * and step4 may later be hidden by setupViews.
     */
    private void setUpReferralStep() {
        //Setup referral steps
        step1.setStepNumber("1");
        step1.setStepTitle(getString(R.string.referral_title_step_1));
        step1.setStepDescription(getString(R.string.referral_msg_step_1));

        step2.setStepNumber("2");
        step2.setStepTitle(getString(R.string.referral_title_step_2));
        step2.setStepDescription(setBoldDynamicText(step2.getContext(), R.string.referral_msg_step_2, boldCardName));

        step3.setStepNumber("3");
        step3.setStepTitle(getString(R.string.referral_title_step_3));
        step3.setStepDescription(getString(R.string.referral_msg_step_3));

        step4.setStepNumber("4");
        step4.setStepTitle(getString(R.string.referral_title_step_4));
        step4.setStepDescription(getString(R.string.referral_msg_step_4));
    }

    /**
     * Formats a string resource with one argument and bolds that argument in the result. Tags are
     * stripped first, so boldCardName can be passed. Example: "<b>Gold!</b>" becomes "Gold!", then
     * "Gold!" plus a word joiner, six characters; if the resource reads "Use your %1$s card", the
     * span covers those six characters after "Use your ". A null argument becomes "", and indexOf
     * of "" returns 0, giving a zero-length span.
     */
    public CharSequence setBoldDynamicText(Context context, int stringResId, String formatArg) {
        String plainText = formatArg != null ? formatArg : "";

        // Clean any HTML tags
        plainText = plainText.replaceAll("<.*?>", "");

        // Insert a word joiner after each '!'
        String safeText = plainText.replace("!", "!\u2060");

        // Load resource with the safe format string
        String fullText = context.getString(stringResId, safeText);

        // Apply bold on the inserted argument
        SpannableString styledText = new SpannableString(fullText);
        // indexOf finds the first match, so if the template text already contains the argument
        // earlier, that earlier copy is the one bolded.
        int start = fullText.indexOf(safeText);
        int end = start + safeText.length();
        if (start != -1) {
            styledText.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return styledText;
    }


    /**
     * The request input is the user's login identifier, password, GUID and card type joined with
     * "|", sent under EnData with command 55, the same number given to CallWebServices.
     */
    private void reqGetReferralByCardType() {
        // The cast requires the application context to be ApplicationClass.
        UserProfile userProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();

        String inputString = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + userProfile.getGUID() + "|" + cardType;
        Bundle params = new Bundle();
        params.putString("EnData", inputString);
        params.putInt("command", 55);
        new CallWebServices(55, this, true).execute(params);
    }

    /**
     * Reads the DataResult stored under "dataResult". The first four values are the referral code,
     * start date, end date and current invited count. Every value, these included, is then split
     * on backticks and handled as a reward entry only if it yields three or four parts.
     */
    public void processWSData(Bundle data) {
        DataResult result = data.getParcelable("dataResult");
        if (result.values != null) {
            String code = result.values.get(0).trim();
            referralStartDate = result.values.get(1).trim().isEmpty() ? "" : result.values.get(1).trim();
            referralEndDate = result.values.get(2).trim().isEmpty() ? "" : result.values.get(2).trim();
            // An empty count becomes 0; non-numeric text makes Integer.parseInt throw
            // NumberFormatException.
            int currentInvitedNumber = result.values.get(3).trim().isEmpty() ? 0 : Integer.parseInt(result.values.get(3).trim());

            ArrayList<String> referrerRewardVoucher, refereeRewardVoucher, referrerBonusTierVoucher;
            refereeRewardVoucher = new ArrayList<>();
            referrerRewardVoucher = new ArrayList<>();
            referrerBonusTierVoucher = new ArrayList<>();

            // Each call with values builds a new Referral, replacing any earlier one.
            referral = new Referral();
            referral.setReferralCode(code);
            referral.setReferrerCurrentInvitedNumber(currentInvitedNumber);

            if (!referralStartDate.isEmpty() && referralEndDate.isEmpty()) {

            }

            for (int i = 0; i < result.values.size(); i++) {
                String rewardValue = result.values.get(i);
                if (rewardValue != null && !rewardValue.trim().isEmpty()) {
                    ArrayList<String> rewardList = CommonUtil.tokenize(rewardValue, "`");

                    // Three parts are type, point value and redemption slot. Type "1" with slot 0
                    // is the referee point, type "2" with slot 1 is the referrer point, and type
                    // "2" with a higher slot is a bonus tier point; for example, "2`500`5" sets
                    // referrerLastPoint to "500" and a total number of 5. Other combinations are
                    // ignored.
                    if (rewardList.size() == 3) {//Normal Point
                        String rewardType = rewardList.get(0);
                        String value = rewardList.get(1);
                        int redemptionSlot = Integer.parseInt( rewardList.get(2));
                        if (rewardType.equals("1") && redemptionSlot ==0) {//Referee Point
                            referral.setRefereePoint(value);
                        } else if (rewardType.equals("2") && redemptionSlot ==1) {//Referrer Point
                            referral.setReferrerPoint(value);
                            referrerNormalPoint = value;
                        }else if (rewardType.equals("2") && redemptionSlot >1) {//Referrer bonus tier Point
                            referrerLastPoint = value;
                            // Parsing and converting back to a string normalises the number, so
                            // "0500" becomes "500"; text that is not an integer throws.
                            int bonusN = Integer.parseInt(referrerLastPoint);
                            handleBonusTier(referral, String.valueOf(bonusN), redemptionSlot);
                        }
                    }

                    // Four parts are type, name, quantity and redemption slot. Type "1" vouchers
                    // go to the referee list whatever the slot, and type "2" vouchers split by
                    // slot the same way as points; for example, "2`Coffee`2`5" adds "Coffee x2" to
                    // the bonus tier list.
                    if (rewardList.size() == 4) {//Voucher
                        String rewardType = rewardList.get(0);
                        String name = rewardList.get(1);
                        String quantity = rewardList.get(2);
                        int redemptionSlot = Integer.parseInt(rewardList.get(3));
                        if (rewardType.equals("1")) {//Referee Voucher
                            refereeRewardVoucher.add(name + " x" + quantity);
                        } else if (rewardType.equals("2") && redemptionSlot == 1) {//Referrer Voucher
                            referrerRewardVoucher.add(name + " x" + quantity);
                        } else if (rewardType.equals("2") && redemptionSlot > 1) {//Referrer Bonus Tier Voucher
                            referrerBonusTierVoucher.add(name + " x" + quantity);
                            // A voucher-only tier still needs the bonus flag and total number, so
                            // they are set here with a point of "0" unless a bonus tier was
                            // already recorded.
                            if(!bonusTierExist && referrerLastPoint.equals("0")){
                                handleBonusTier(referral, referrerLastPoint, redemptionSlot);
                            }
                        }
                    }
                }
            }

            referral.setRefereeRewardVoucher(refereeRewardVoucher);
            referral.setReferrerRewardVoucher(referrerRewardVoucher);
            referral.setReferrerBonusTierVoucher(referrerBonusTierVoucher);
        }

        // referral stays null when values is null and no earlier call built one; in that case an
        // alert is shown in place of the screen setup.
        if (referral != null) {
            setupViews();
        } else {
            showAlertDialogFinish(this, getString(R.string.something_went_wrong));
        }
    }

    /**
     * Stores the point value and uses the redemption slot as the total number of invitations; each
     * call overwrites the last, so the final bonus tier entry parsed wins.
     */
    private void handleBonusTier(Referral referral, String referrerLastPoint, int redemptionSlot) {
        bonusTierExist = true;
        referral.setReferrerLastPoint(referrerLastPoint);
        referral.setReferralTotalNumber(redemptionSlot);
    }
}
