/*
 * Shows the vouchers for the card passed in the launching intent. Each onResume and each
 * pull-to-refresh sends command 26 through CallWebServices with the user's credentials and the
 * card's fields. processWSData turns the backtick-separated rows in the response into Voucher
 * objects and rebuilds the list. A new adapter is built on every response, and the scroll position
 * saved in onPause is restored once after the reload. Tapping a row opens VoucherDetailsActivity
 * for that voucher.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class VoucherListActivity extends BaseActivity {
    /**
     * Replaced by a new empty list before each request and filled by processWSData. Each adapter
     * holds whichever list was current when it was built.
     */
    private ArrayList<Voucher> voucherList = new ArrayList<>();

    private LinearLayout mNoVoucherLayout;
    private TextView mNoVoucherText;
    private RecyclerView mVoucherList;
    private RecyclerView.LayoutManager mLayoutManager;
    private CardViewAdapter mAdapter;

    private CustomSwipeToRefresh mSwipeContainer;
    private SwipeRefreshLayout.OnRefreshListener swipeRefreshListener;
    /**
     * First fully visible row, captured in onPause and applied once after the next response. It is
     * then reset to 0, so a later pull-to-refresh scrolls back to the top.
     */
    private int lastFirstVisiblePosition;
    /**
     * Card read from the launching intent. Its number and client code go into every request, and
     * it is forwarded to the details screen.
     */
    private Card card;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_list);
        setupBackTitleToolBar(this, getString(R.string.my_vouchers));
        // The intent must carry a bundle under the key from R.string.bundle that holds a Card
        // parcelable; without that bundle, getParcelable is called on null and onCreate throws. No
        // request is made here; the first load comes from onResume.
        Bundle bundle = getIntent().getBundleExtra(getString(R.string.bundle));
        card = bundle.getParcelable(Card.class.getName());
    }

    //do webservice call...
    private void reqGetVoucherListByCard() {
        // A new list is created rather than the old one cleared, so the adapter on screen keeps
        // its rows until setupViews installs an adapter for the new list.
        voucherList = new ArrayList<>();
        UserProfile user = ((ApplicationClass) getApplicationContext()).getUserProfile();
        // Request fields are joined with "|" in this order: login id, password, card number,
        // client code, GUID. For card 1234 under client C1 this gives "id|pw|1234|C1|g".
        String paramValue = user.getEmailMobileSocialId() + "|" + user.getPassword() + "|" + card.getCardNo() + "|" + card.getClientCode() + "|" + user.getGUID();
        Bundle params = new Bundle();
        params.putString("EnData", paramValue);
        params.putInt("command", 26);
        // The id 26 is passed both to the constructor and in the bundle, and processWSData acts
        // only on responses whose command is 26.
        new CallWebServices(26, this, true).execute(params);
    }

    public void processWSData(Bundle data) {
        DataResult dataResult = data.getParcelable("dataResult");
        int commandId = data.getInt("command");
        if (commandId == 26) {
            if (dataResult.values != null) {
                for (String value : dataResult.values) {
                    ArrayList<String> result = CommonUtil.tokenize(value, "`");
                    // Rows that do not split into exactly ten fields are dropped silently; "A`B`C"
                    // gives three tokens and adds nothing. Only the first field is trimmed.
                    if (result.size() == 10) {
                        Voucher voucher = new Voucher(result.get(0).trim(), result.get(1), result.get(2),
                                result.get(3), result.get(4), result.get(5),
                                result.get(6), result.get(7), result.get(8), result.get(9));
                        voucherList.add(voucher);
                    }
                }
            }
            // Views are looked up only in setupViews, so mSwipeContainer is assigned there before
            // the next line stops the spinner.
            setupViews();
            mSwipeContainer.setRefreshing(false);
            // mLayoutManager exists only after a non-empty list has been shown, so until then no
            // saved position is applied.
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(lastFirstVisiblePosition);
                lastFirstVisiblePosition = 0;
            }
        }
    }

    private void setupViews() {
        mVoucherList = findViewById(R.id.mVoucherList);
        mNoVoucherLayout = findViewById(R.id.mNoVoucherLayout);
        mNoVoucherText = findViewById(R.id.mNoVoucherText);
        mSwipeContainer = findViewById(R.id.mSwipeContainer);

        manageAdapter(voucherList);

        swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reqGetVoucherListByCard();
            }
        };
        mSwipeContainer.setOnRefreshListener(swipeRefreshListener);
    }

    private void manageAdapter(ArrayList<Voucher> voucherList) {
        // An empty list shows the empty-state layout and leaves the earlier adapter and layout
        // manager in place.
        if (voucherList.size() == 0) {
            mNoVoucherLayout.setVisibility(View.VISIBLE);
            mVoucherList.setVisibility(View.GONE);
        } else {
            mNoVoucherLayout.setVisibility(View.GONE);
            mVoucherList.setVisibility(View.VISIBLE);
            // A new layout manager and adapter replace the old ones on every non-empty response,
            // which is why the caller has to restore the scroll position.
            mVoucherList.setHasFixedSize(true);

            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(this);
            mVoucherList.setLayoutManager(mLayoutManager);

            // specify an adapter
            mAdapter = new CardViewAdapter(voucherList);
            mVoucherList.setAdapter(mAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reqGetVoucherListByCard();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mLayoutManager != null) {
            // Saved before the activity leaves the foreground, because onResume reloads and
            // rebuilds the list.
            lastFirstVisiblePosition = ((LinearLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition();
        }
    }

    //adapter
    public class CardViewAdapter extends RecyclerView.Adapter<CardViewAdapter.ViewHolder> {
        /**
         * Raw list taken from the activity at construction; onBindViewHolder casts each element to
         * Voucher.
         */
        private ArrayList mDataset;

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView mImage;
            private TextView mVoucherName;
            private TextView mDate;
            private TextView mQuantity;
            private LinearLayout mQuantityLayout;
            private TextView mOngoing;
            private View mGreyLine;

            public ViewHolder(View v) {
                super(v);
                mImage = v.findViewById(R.id.mImage);
                mVoucherName = v.findViewById(R.id.mVoucherName);
                mDate = v.findViewById(R.id.mDate);
                mQuantity = v.findViewById(R.id.mQuantity);
                mQuantityLayout = v.findViewById(R.id.mQuantityLayout);
                mOngoing = v.findViewById(R.id.mOngoing);
                mGreyLine = v.findViewById(R.id.mGreyLine);
            }
        }

        // Provide a suitable constructor
        public CardViewAdapter(ArrayList myDataset) {
            mDataset = myDataset;
        }

        // Create new views
        @Override
        public CardViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_voucher_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Voucher voucher = (Voucher) mDataset.get(position);
            // Glide loads the picture into the row and shows default_voucher both while loading
            // and when loading fails.
            Glide.with(getApplicationContext())
                    .load(voucher.getPicture())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.default_voucher)
                            .dontAnimate()
                            .error(R.drawable.default_voucher)
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                    .into(holder.mImage);
            // Any non-empty status shows the ongoing label; only an empty string hides it.
            if (!voucher.getVoucherStatus().equalsIgnoreCase("")) {
                holder.mOngoing.setVisibility(View.VISIBLE);
            } else {
                holder.mOngoing.setVisibility(View.GONE);
            }
            // The grey divider is hidden on the first row only, so lines appear between rows but
            // not above the list.
            if (position == 0) {
                holder.mGreyLine.setVisibility(View.GONE);
            } else {
                holder.mGreyLine.setVisibility(View.VISIBLE);
            }
            holder.mVoucherName.setText(voucher.getVoucherName());
            // The quantity must parse as an integer. The badge shows only above 1, so "2" shows it
            // while "1" or "0" hide it.
            if (Integer.parseInt(voucher.getQuantity()) > 1) {
                holder.mQuantityLayout.setVisibility(View.VISIBLE);
                holder.mQuantity.setText(voucher.getQuantity());
            } else {
                holder.mQuantityLayout.setVisibility(View.GONE);
            }
            // An empty validity shows the "valid all the time" text. Otherwise the date is
            // reformatted to dd MMM yyyy and inserted into valid_until.
            if (voucher.getValidity().length() == 0) {
                holder.mDate.setText(getString(R.string.valid_all_the_time));
            } else {
                holder.mDate.setText(getString(R.string.valid_until, CommonUtil.formatDate(voucher.getValidity(), "dd MMM yyyy")));
            }
            // The listener captures this row's voucher, so a recycled view gets a new listener on
            // every bind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the voucher's member id under the key from
                    // R.string.voucher_member_id, plus the card as a direct extra rather than
                    // inside a bundle.
                    Intent intent = new Intent(VoucherListActivity.this, VoucherDetailsActivity.class);
                    intent.putExtra(getString(R.string.voucher_member_id), voucher.getVoucherMemberID());
                    intent.putExtra(Card.class.getName(), card);
                    startActivity(intent);
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }

}
