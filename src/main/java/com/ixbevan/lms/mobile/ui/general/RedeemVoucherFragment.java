/*
 * Shows the vouchers that can be redeemed with one card, and fetches and parses that list from a
 * web service. Views, the host activity, the card and the voucher list are all held in static
 * fields, so static methods called from outside the fragment (RedeemActivity and the web-service
 * result path) can update the screen. setupViews reads the card and shows the current list.
 * reqGetGiftListByCardNo sends command 51, and processWSData parses its reply into Voucher objects
 * before rebuilding the list. onCreate and onCreateView must run before any static method, because
 * those methods read the activity, card and views they set.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomSwipeToRefresh;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.model.Voucher;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;

import java.util.ArrayList;

public class RedeemVoucherFragment extends Fragment {

    /**
     * Static fields are shared by every instance, so each newly created fragment overwrites the
     * previous instance's activity and views.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity activity;
    @SuppressLint("StaticFieldLeak")
    private static LinearLayout mNoVoucherLayout;
    @SuppressLint("StaticFieldLeak")
    private static RecyclerView mVoucherList;
    private static RecyclerView.LayoutManager mLayoutManager;
    private static CardViewAdapter mAdapter;

    @SuppressLint("StaticFieldLeak")
    private static CustomSwipeToRefresh mSwipeContainer;
    private SwipeRefreshLayout.OnRefreshListener swipeRefreshListener;

    /**
     * Survives fragment recreation, so a new view first shows whatever the last successful parse
     * left here.
     */
    private static ArrayList<Voucher> voucherList = new ArrayList<>();
    private static Card card;

    private OnFragmentInteractionListener mListener;

    public RedeemVoucherFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept statically because the static request, result and offline methods and the static
        // adapter need a Context for application state, strings and launching activities.
        activity = getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_redeem_voucher, container, false);
        setupViews(view);
        return view;
    }

    private void setupViews(View view) {
        mVoucherList = view.findViewById(R.id.mVoucherList);
        mNoVoucherLayout = view.findViewById(R.id.mNoVoucherLayout);
        mSwipeContainer = view.findViewById(R.id.mSwipeContainer);

        // Precondition: the arguments Bundle must hold a Card parcelled under the key
        // Card.class.getName(), the same key used when opening the detail screen.
        card = getArguments().getParcelable(Card.class.getName());

        // Runs before any reply has arrived, so on first display an empty list gives the "no
        // voucher" layout.
        manageAdapter();

        swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull only delegates to RedeemActivity; the spinner is stopped later in
                // processWSData when a command 51 reply is handled.
                RedeemActivity.reqCardPointInquiry();
            }
        };
        mSwipeContainer.setOnRefreshListener(swipeRefreshListener);
    }

    /**
     * Builds a pipe-joined payload in a fixed field order: login id, password, card number, client
     * code, GUID. It reads the static activity and card, so setupViews must already have run.
     */
    public static void reqGetGiftListByCardNo() {
        UserProfile userProfile = ((ApplicationClass)activity.getApplicationContext()).getUserProfile();
        String encData;
        encData = userProfile.getEmailMobileSocialId() + "|" +
                userProfile.getPassword() + "|" +
                card.getCardNo() + "|" +
                card.getClientCode() + "|" +
                userProfile.getGUID();

        Bundle data = new Bundle();
        data.putString("EnData", encData);
        // The command number 51 is passed both in the Bundle and to CallWebServices, and
        // processWSData only acts on results carrying this same number.
        data.putInt("command", 51);

        // start a web service process
        new CallWebServices(51, activity, false).execute(data);
    }

    /**
     * With zero vouchers it shows the empty layout and hides the list. Otherwise it creates a new
     * layout manager and a new adapter over the shared static list on every call, rather than
     * notifying an existing adapter.
     */
    private static void manageAdapter() {
        if (voucherList.size() == 0) {
            mNoVoucherLayout.setVisibility(View.VISIBLE);
            mVoucherList.setVisibility(View.GONE);
        } else {
            mNoVoucherLayout.setVisibility(View.GONE);
            mVoucherList.setVisibility(View.VISIBLE);
            mVoucherList.setHasFixedSize(true);

            mLayoutManager = new LinearLayoutManager(activity);
            mVoucherList.setLayoutManager(mLayoutManager);

            mAdapter = new CardViewAdapter(voucherList);
            mVoucherList.setAdapter(mAdapter);
        }
    }

    /**
     * Results for any command other than 51 are ignored. When values is null, the old list is
     * kept, but the screen is still rebuilt, the spinner stopped and the dialog dismissed.
     */
    public static void processWSData(Bundle result) {
        DataResult dataResult = result.getParcelable("dataResult");
        int command = result.getInt("command");

        if (command == 51) {
            if (dataResult.values != null) {
                // Cleared before refilling so that repeated refreshes replace the vouchers instead
                // of appending duplicates.
                voucherList.clear();
                for (String val:dataResult.values) {
                    // Each row is split on backticks into positional fields.
                    ArrayList<String> list = CommonUtil.tokenize(val, "`");
                    // Rows with fewer than ten fields are skipped without notice. A row with ten
                    // or more maps tokens 0 to 9 to id, name, description, validity, points
                    // required, discount points, picture, last redeem date, terms and type, and
                    // any further tokens are ignored.
                    if (list.size() > 9) {
                        Voucher v = new Voucher();
                        v.setVoucherID(list.get(0).trim());
                        v.setVoucherName(list.get(1).trim());
                        v.setDescr(list.get(2).trim());
                        v.setValidity(list.get(3).trim());
                        v.setPointRequired(list.get(4).trim());
                        v.setDiscountPoint(list.get(5).trim());
                        v.setPicture(list.get(6).trim());
                        v.setRedeemLastDate(list.get(7).trim());
                        v.setTnc(list.get(8).trim());
                        v.setVoucherType(list.get(9).trim());
                        voucherList.add(v);
                    }
                }
            }
            manageAdapter();
            mSwipeContainer.setRefreshing(false);
            RedeemActivity.dismissProgressDialog();
        }
    }

    /**
     * Only switches to the empty layout and leaves voucherList as it was, so a later manageAdapter
     * call can show the old vouchers again.
     */
    public static void handleOffline() {
        mNoVoucherLayout.setVisibility(View.VISIBLE);
        mVoucherList.setVisibility(View.GONE);
        RedeemActivity.dismissProgressDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host Context must implement OnFragmentInteractionListener, otherwise attaching fails
        // with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Binds Voucher items and reads the outer class's static activity and card for strings, image
     * loading and click handling.
     */
    public static class CardViewAdapter extends RecyclerView.Adapter<CardViewAdapter.ViewHolder> {

        /**
         * Raw list holding the same object as voucherList; each element is cast to Voucher when a
         * row is bound.
         */
        private ArrayList mDataset;

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView mImage;
            private TextView mVoucherName;
            private TextView mDate;
            private TextView mDiscountedPoint;
            private TextView mOriginalValue;
            private TextView mQuantity;
            private LinearLayout mQuantityLayout;
            private View mGreyLine;

            public ViewHolder( View itemView) {
                super(itemView);
                mImage = itemView.findViewById(R.id.mImage);
                mVoucherName = itemView.findViewById(R.id.mVoucherName);
                mDate = itemView.findViewById(R.id.mDate);
                mDiscountedPoint = itemView.findViewById(R.id.mDiscountedPoint);
                mOriginalValue = itemView.findViewById(R.id.mOriginalValue);
                mQuantity = itemView.findViewById(R.id.mQuantity);
                mQuantityLayout = itemView.findViewById(R.id.mQuantityLayout);
                mGreyLine = itemView.findViewById(R.id.mGreyLine);
            }
        }

        public CardViewAdapter(ArrayList myDataset) {
            mDataset = myDataset;
        }

        @NonNull
        @Override
        public CardViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.redeem_voucher_item, parent, false);
            return new ViewHolder(cardView);
        }

        @Override
        public void onBindViewHolder(@NonNull CardViewAdapter.ViewHolder holder, int position) {
            final Voucher voucher = (Voucher) mDataset.get(position);

            // Glide loads the picture URL and shows default_voucher both while loading and if the
            // load fails.
            Glide.with(activity.getApplicationContext())
                    .load(voucher.getPicture())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.default_voucher)
                            .dontAnimate()
                            .error(R.drawable.default_voucher)
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                    .into(holder.mImage);

            holder.mVoucherName.setText(voucher.getVoucherName());
            // The separator line is hidden on the first row so the list does not start with a
            // divider; it is set explicitly in both branches because row views are recycled.
            if (position == 0) {
                holder.mGreyLine.setVisibility(View.GONE);
            } else {
                holder.mGreyLine.setVisibility(View.VISIBLE);
            }

            // The last redeem date is formatted as "dd MMM yyyy" by CommonUtil and inserted into
            // the redeem_by_ string.
            holder.mDate.setText(activity.getString(R.string.redeem_by_, CommonUtil.formatDate(voucher.getRedeemLastDate(), "dd MMM yyyy")));


            // A blank discount shows only the required points. Otherwise, with points required
            // "500" and discount "400", the main text shows 400 via _pts and the original value
            // shows 500 struck through.
            if (voucher.getDiscountPoint().trim().length() == 0) {
                holder.mDiscountedPoint.setText(activity.getString(R.string._pts, voucher.getPointRequired()));
                holder.mOriginalValue.setVisibility(View.GONE);
            } else {
                holder.mDiscountedPoint.setText(activity.getString(R.string._pts, voucher.getDiscountPoint()));
                holder.mOriginalValue.setText(activity.getString(R.string._pts, voucher.getPointRequired()));
                // The strike-through flag is OR-ed into the existing paint flags so other flags on
                // the view are kept.
                holder.mOriginalValue.setPaintFlags(holder.mOriginalValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.mOriginalValue.setVisibility(View.VISIBLE);
            }

            // Opens the detail screen with the tapped Voucher and the current static card as
            // extras, each keyed by its class name.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, RedeemVoucherDetailActivity.class);
                    intent.putExtra(Voucher.class.getName(), voucher);
                    intent.putExtra(Card.class.getName(), card);
                    activity.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Follows the shared static list, so the count changes as soon as processWSData clears
            // or refills it.
            return mDataset.size();
        }
    }
}
