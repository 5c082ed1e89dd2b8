/*
 * Shows what each side of a referral earns for a card: points for referrer and referee, plus lists
 * of voucher rewards. onCreate reads the card from the arguments and sends a web-service request;
 * the static processWSData parses the response into static fields and then calls setupViews on the
 * static view saved by onCreateView. All display state lives in static fields, so processWSData
 * needs no instance, but onCreateView must have run before the response is handled. The button
 * finishes the activity and, when the physical string is empty, passes the stored card position to
 * AddCardAdapter.cardOnClick.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Referral;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.ui.card.AddCardAdapter;

import java.util.ArrayList;

public class BenefitsReferralFragment extends Fragment {

    /**
     * Static so the static processWSData can fill them; they are rebound from the saved view each
     * time a response is handled.
     */
    private static TextView mRefereePoint, mReferrerPoint, mReferralMsg;
    private static Button mInputReferral;
    private static LinearLayout mRefereeRewardLayout, mReferrerRewardLayout, mRefereePointLayout, mReferrerPointLayout;
    private static RecyclerView mRefereeRewardRecyclerView, mReferrerRewardRecyclerView;
    private static RecyclerView.LayoutManager mLayoutManager;
    private static ReferralRewardAdapter mReferrerAdapter, mRefereeAdapter;

    /**
     * Replaced before each request, so point values from an earlier card are not shown for the
     * next one.
     */
    private static Referral referralPoint = new Referral(), referralReward;
    /**
     * Both lists are replaced with empty ones in reqGetReferralByCardType and filled by
     * processWSData.
     */
    private static ArrayList<Referral> referrerRewardList = new ArrayList<>(),
            refereeRewardList = new ArrayList<>();
    private Card card;

    /**
     * cardName is wrapped in b tags so Html.fromHtml shows it in bold inside the referral message.
     */
    private static String cardName = "", physical = "";
    private static int cardPosition;

    private OnFragmentInteractionListener mListener;
    private static Activity activity;
    /**
     * Root view saved by onCreateView and passed into setupViews by processWSData.
     */
    private static View view;

    public BenefitsReferralFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        card = getArguments().getParcelable(Card.class.getName());
        cardPosition = getArguments().getInt(getString(R.string.position));
        cardName = "<b>" + card.getCardName() + "</b>";
        physical = getArguments().getString(getString(R.string.card_indicator));
        // The request starts before any view exists; the views are filled only once the response
        // reaches processWSData.
        reqGetReferralByCardType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_benefits_referral, container, false);
        return view;
    }

    /**
     * Binds views from the given root and fills them from referralPoint and the two reward lists;
     * the static activity must be set.
     */
    private static void setupViews(View view) {
        mReferralMsg = (TextView) view.findViewById(R.id.mReferralMsg);
        mRefereePoint = (TextView) view.findViewById(R.id.mRefereePoint);
        mReferrerPoint = (TextView) view.findViewById(R.id.mReferrerPoint);
        mInputReferral = (Button) view.findViewById(R.id.mInputReferral);
        mRefereeRewardRecyclerView = (RecyclerView) view.findViewById(R.id.mRefereeRewardRecyclerView);
        mReferrerRewardRecyclerView = (RecyclerView) view.findViewById(R.id.mReferrerRewardRecyclerView);
        mReferrerRewardLayout = (LinearLayout) view.findViewById(R.id.mReferrerRewardLayout);
        mRefereeRewardLayout = (LinearLayout) view.findViewById(R.id.mRefereeRewardLayout);
        mRefereePointLayout = (LinearLayout) view.findViewById(R.id.mRefereePointLayout);
        mReferrerPointLayout = (LinearLayout) view.findViewById(R.id.mReferrerPointLayout);

        mReferralMsg.setText(Html.fromHtml(activity.getString(R.string.when_your_friend, cardName)));

        mRefereePoint.setText(activity.getString(R.string._pts, referralPoint.getRefereePoint()));
        mReferrerPoint.setText(activity.getString(R.string._pts, referralPoint.getReferrerPoint()));

        // A side's points row hides when its point is "0" or null, and its whole reward section
        // hides only if its reward list is also empty; e.g. a referee point of "0" with one
        // voucher still shows the section with just the voucher list.
        if ("0".equalsIgnoreCase(referralPoint.getRefereePoint())
                || referralPoint.getRefereePoint() == null) {
            mRefereePointLayout.setVisibility(View.GONE);
            if (refereeRewardList.size() == 0) {
                mRefereeRewardLayout.setVisibility(View.GONE);
            }
        } else {
            mRefereePoint.setText(activity.getString(R.string._pts, referralPoint.getRefereePoint()));
        }

        if ("0".equalsIgnoreCase(referralPoint.getReferrerPoint())
                || referralPoint.getReferrerPoint() == null) {
            mReferrerPointLayout.setVisibility(View.GONE);
            if (referrerRewardList.size() == 0) {
                mReferrerRewardLayout.setVisibility(View.GONE);
            }
        } else {
            mReferrerPoint.setText(activity.getString(R.string._pts, referralPoint.getReferrerPoint()));
        }

        mInputReferral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes the host first; the call that follows uses only static state, so it
                // does not depend on this activity.
                activity.finish();
                if (physical.length() == 0) {
                    AddCardAdapter.cardOnClick(cardPosition);
                }
            }
        });
        manageAdapter(refereeRewardList, referrerRewardList);
    }

    /**
     * Each list either hides its RecyclerView or gets a new LinearLayoutManager and adapter; each
     * list needs its own manager because one layout manager cannot serve two RecyclerViews.
     */
    private static void manageAdapter(ArrayList<Referral> refereeRewardList, ArrayList<Referral> referrerRewardList) {
        if (referrerRewardList.size() == 0) {
            /*Referrer */
            mReferrerRewardRecyclerView.setVisibility(View.GONE);
        } else {
            mReferrerRewardRecyclerView.setVisibility(View.VISIBLE);
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mReferrerRewardRecyclerView.setHasFixedSize(true);

            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(activity);
            mReferrerRewardRecyclerView.setLayoutManager(mLayoutManager);

            // specify an adapter
            mReferrerAdapter = new ReferralRewardAdapter(referrerRewardList);
            mReferrerRewardRecyclerView.setAdapter(mReferrerAdapter);
        }

        if (refereeRewardList.size() == 0) {
            /*Referee */
            mRefereeRewardRecyclerView.setVisibility(View.GONE);
        } else {
            mRefereeRewardRecyclerView.setVisibility(View.VISIBLE);
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mRefereeRewardRecyclerView.setHasFixedSize(true);

            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(activity);
            mRefereeRewardRecyclerView.setLayoutManager(mLayoutManager);

            // specify an adapter
            mRefereeAdapter = new ReferralRewardAdapter(refereeRewardList);
            mRefereeRewardRecyclerView.setAdapter(mRefereeAdapter);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Both reward lists are replaced along with the points so rows from an earlier card are not
     * added to; the request sends command 55 with a '|'-joined string of profile fields and the
     * card type id under the key EnData.
     */
    private void reqGetReferralByCardType() {
        referrerRewardList = new ArrayList<>();
        refereeRewardList = new ArrayList<>();
        referralPoint = new Referral();
        UserProfile up = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        String dataToEncrypt = up.getEmailMobileSocialId()
                + "|" + up.getPassword()
                + "|" + up.getGUID()
                + "|" + card.getCardTypeId();

        Bundle b = new Bundle();
        b.putString("EnData", dataToEncrypt);
        b.putInt("command", 55);

        new CallWebServices(55, activity, true).execute(b);
    }

    /**
     * Handles the referral-by-card-type response and fills the referral points and rewards.
     *
     * @param result
     */
    public static void processWSData(Bundle result) {
        // Each non-blank value is split on backticks: three tokens are name, point and type; four
        // tokens are name, voucher, quantity and type. Other token counts are ignored, and a
        // non-numeric type throws NumberFormatException. E.g. "2`Voucher`3`1" adds "Voucher x3" to
        // the referrer list, and "1`50`0" sets the referee point to "50".
        DataResult dataResult = result.getParcelable("dataResult");
        if (dataResult.values != null) {
            String sValue;
            ArrayList<String> sTokens;
            for (int ictr = 0; ictr < dataResult.values.size(); ictr++) {
                sValue = dataResult.values.get(ictr);
                if (sValue != null && !sValue.trim().isEmpty()) {
                    sTokens = CommonUtil.tokenize(sValue, "`");
                    if (sTokens.size() == 3) {
                        String name = sTokens.get(0);
                        String point = sTokens.get(1);
                        int referralType = Integer.parseInt(sTokens.get(2));
                        // The referee point needs type 0 and the referrer point type 1; any other
                        // pairing leaves the point unchanged.
                        if (name.equals("1") && referralType == 0) { // If referee & not rule based reward
                            referralPoint.setRefereePoint(point);
                        } else if (name.equals("2") && referralType == 1) { // If referrer & not rule based reward
                            referralPoint.setReferrerPoint(point);
                        }
                    }
                    if (sTokens.size() == 4) {
                        String name = sTokens.get(0);
                        String voucher = sTokens.get(1);
                        String quantity = sTokens.get(2);
                        int referralType = Integer.parseInt(sTokens.get(3));
                        // Referrer rewards are kept only for type 0 or 1, while referee rewards
                        // are added whatever their type.
                        if (name.equals("2")) {
                            if (referralType <= 1) {
                                referralReward = new Referral();
                                referralReward.setReferralVoucherAndQuantity(voucher + " " + "x" + quantity);
                                referrerRewardList.add(referralReward);
                            }
                        } else if (name.equals("1")) {
                            referralReward = new Referral();
                            referralReward.setReferralVoucherAndQuantity(voucher + " " + "x" + quantity);
                            refereeRewardList.add(referralReward);
                        }
                    }
                }
            }
        }
        // Runs even when values is null, so the views then show the reset defaults; view must
        // already be set by onCreateView.
        setupViews(view);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Shows each Referral's voucher-and-quantity text in a referral_reward_item row, reading from
     * the list it was given.
     */
    public static class ReferralRewardAdapter extends RecyclerView.Adapter<ReferralRewardAdapter.ViewHolder> {

        private ArrayList mDataset;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            // each data item is just a REFERRAL MODEL
            private TextView mReferralReward;

            public ViewHolder(View v) {
                super(v);
                mReferralReward = (TextView) v.findViewById(R.id.mReferralReward);
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public ReferralRewardAdapter(ArrayList myDataset) {
            mDataset = myDataset;
        }

        @Override
        public ReferralRewardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                   int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.referral_reward_item, parent, false);

            ReferralRewardAdapter.ViewHolder vh = new ReferralRewardAdapter.ViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(ReferralRewardAdapter.ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            Referral referralReward = (Referral) mDataset.get(position);
            holder.mReferralReward.setText(referralReward.getReferralVoucherAndQuantity());
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }
}
