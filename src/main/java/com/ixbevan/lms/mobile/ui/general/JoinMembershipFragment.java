/*
 * Shows a join-membership view for one card, with an optional referral code field and a link to
 * the card's referral benefits. Card details come from static fields filled by setAddCardDetails,
 * which must be called before the view is created, because setupViews uses card with no null
 * check. The referral EditText is also kept in a static field, so getReferrralCode can read it
 * without a fragment instance, and onDestroyView clears it again. A referral code from a deep
 * link, passed to the constructor, prefills the field.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;

public class JoinMembershipFragment extends Fragment {

    private LinearLayout mParentLayout;
    private TextView txtAddCard;
    private TextView txtCardNo;
    private ImageView imgAddCard;
    /**
     * Static, so every instance shares it, and it points at the field of whichever view was built
     * last.
     */
    private static EditText mReferral;
    private LinearLayout mReferralBenefitLayout;
    private LinearLayout mReferralLayout;

    private Activity activity;

    /**
     * setupViews compares this with the literal strings "true" and "false"; any other value leaves
     * the card-number text as the layout defines it.
     */
    private static String authorize = "";
    private static boolean physical;
    private static Card card;
    private static String cardNumber = "";
    private static int cardPosition;

    private String deeplinkReferralCode;

    /**
     * A null or empty code leaves the referral field unfilled; a non-empty code is trimmed before
     * it is used.
     */
    public JoinMembershipFragment(String deeplinkReferralCode) {
        this.deeplinkReferralCode = deeplinkReferralCode;
    }

    /**
     * Leaves deeplinkReferralCode null, so the referral field is not prefilled.
     */
    public JoinMembershipFragment() {

    }

    /**
     * Overwrites all five shared values at once; they stay in force for every later instance until
     * the next call.
     */
    public static void setAddCardDetails(int position, String _authorize, boolean _physical, Card _card, String cardNo){
        cardPosition = position;
        authorize = _authorize;
        physical = _physical;
        card = _card;
        cardNumber = cardNo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.dialog_scan_add_card, container, false);
        setupViews(mView);
        return mView;
    }

    private void setupViews(View mView) {

        mParentLayout = mView.findViewById(R.id.mParentLayout);
        txtAddCard = mView.findViewById(R.id.txtAddCard);
        txtCardNo = mView.findViewById(R.id.txtCardNo);
        imgAddCard = mView.findViewById(R.id.imgAddCard);
        mReferral = mView.findViewById(R.id.mReferral);
        mReferralBenefitLayout = mView.findViewById(R.id.mReferralBenefitLayout);
        mReferralLayout = mView.findViewById(R.id.mReferralLayout);

        txtAddCard.setText(activity.getString(R.string.join_card, card.getCardName()));

        // When authorize is "true", a notice replaces the card number. When it is "false", a
        // physical card shows its number formatted by CommonUtil and a non-physical card hides the
        // line.
        if (authorize.equals("true")){
            txtCardNo.setText(activity.getString(R.string.notify_request));
        }
        else if (authorize.equals("false")){
            if (physical){
                txtCardNo.setText(activity.getString(R.string.card_number, CommonUtil.getFormattedCardNo(cardNumber)));
            }else{
                txtCardNo.setVisibility(View.GONE);
            }
        }

        // Only the value "false", in any case, hides the referral section; the tap on the parent
        // that dismisses the keyboard is installed only when the section is shown.
        if (card.getReferral().equalsIgnoreCase("false")) {
            mReferralLayout.setVisibility(View.GONE);
        } else {

            mReferralLayout.setVisibility(View.VISIBLE);

            mParentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager input;
                    View v;
                    v = getActivity().getCurrentFocus();
                    if (v == null)
                        v = new View(activity);
                    // When nothing has focus, the throwaway View created above still supplies a
                    // Context for looking up the input method service; the window token comes from
                    // the tapped view.
                    input = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden only while the input method is active.
                    if (input.isActive())
                        input.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            });
        }

        //Add referral automatically from deeplink if exists
        if (!TextUtils.isEmpty(deeplinkReferralCode))
            mReferral.setText(deeplinkReferralCode.trim());

        //all caps and max length
        InputFilter[] fArray = new InputFilter[2];
        // Typed code is forced to upper case and limited to six characters; the deep-link text
        // above is set before these filters are installed.
        fArray[0] = new InputFilter.AllCaps();
        fArray[1] = new InputFilter.LengthFilter(6);
        mReferral.setFilters(fArray);

        //add card Image
        imgAddCard.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout so the width is known. The height keeps a 1.6 width-to-height
                // ratio: width 800 gives 500, and width 801 gives 500.625, truncated to 500.
                int width = imgAddCard.getWidth();
                imgAddCard.getLayoutParams().width = width;
                imgAddCard.getLayoutParams().height = (int) (width / 1.6);

                // The dummy card drawable shows until the image loads, and card_error shows if
                // loading fails; the RESOURCE strategy caches the transformed image on disk.
                Glide.with((Activity)activity)
                        .load(card.getImageUrl())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.dummy_card)
                                .dontAnimate()
                                .error(R.drawable.card_error)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                        .into(imgAddCard);
            }
        });

        mReferralBenefitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.preventMultiClick(v);
                Bundle cardBundle = new Bundle();
                cardBundle.putParcelable(Card.class.getName(), card);
                // physical travels as the string "true" or "false", and the whole bundle is nested
                // inside the intent under the bundle resource key.
                cardBundle.putString(JoinMembershipFragment.this.getString(R.string.card_indicator), String.valueOf(physical));
                cardBundle.putInt(getString(R.string.position), cardPosition);
                cardBundle.putBoolean(getString(R.string.referral_benefit_bundle), true);//to view benefit for referral

                Intent intent = new Intent(activity, BenefitsActivity.class);
                intent.putExtra(activity.getString(R.string.bundle), cardBundle);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Reads the field of the most recently built view, and throws if no such view currently exists.
     */
    public static String getReferrralCode(){
        return mReferral.getText().toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field is static, and this check covers the time after onDestroyView has cleared it.
        if (mReferral != null)
            mReferral.requestFocus();
    }

    @Override
    public void onDestroyView() {
        // Drops the shared reference when it points into this fragment's view.
        if (getView() != null && getView().findViewById(R.id.mReferral) == mReferral)
            mReferral = null;
        super.onDestroyView();
    }
}
