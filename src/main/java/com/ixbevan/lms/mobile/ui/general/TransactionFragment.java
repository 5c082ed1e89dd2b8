/*
 * Shows a list of one kind of transaction for a card. onCreate takes the list, a type code and the
 * card from the fragment arguments and keeps the host activity. onCreateView then shows either an
 * empty-state layout or a RecyclerView; for type "4" the list is first sorted newest first. On
 * each bind the inner adapter reads the fragment's type code, card and activity. It picks a row
 * layout per type code, then icons and text from each transaction's own method, status and type
 * codes. Only type "4" rows respond to taps, which open a receipt screen.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class TransactionFragment extends Fragment {
    private RecyclerView.LayoutManager mLayoutManager;
    private CardViewAdapter mAdapter;

    /**
     * Holds the activity this instance attached to.
     */
    private Activity activity;

    /**
     * onCreate replaces this with the list from the arguments. setupViews reads its size, sorts it
     * in place and hands that same list to the adapter.
     */
    private ArrayList<Transaction> transactionList = new ArrayList<>();
    /**
     * Type code from the arguments. It chooses the branch in onBindViewHolder, the sort in
     * setupViews and the tap behaviour. It must be non-null before views are set up, because every
     * check calls equalsIgnoreCase on it.
     */
    private String trxType;
    /**
     * Only the type "2" branch reads it, where its redeem type decides whether the amount is
     * shown.
     */
    private Card card;

    private RecyclerView mTransactionList;
    private LinearLayout mNoTransactionLayout;

    /**
     * Non-static inner class, so each bind reads the fragment's current trxType, card and activity
     * instead of its own copies.
     */
    public class CardViewAdapter extends RecyclerView.Adapter<TransactionFragment.CardViewAdapter.ViewHolder> {
        /**
         * Raw list. onBindViewHolder casts each element to Transaction, so every element must be
         * one.
         */
        private ArrayList mDataset;

        //View Holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView mStatusImg;
            private TextView mDate, mOutlet, mStatus, mAmount, mPoint;
            private ImageView mNextImg;
            private TextView mVoucherName;
            private LinearLayout mPointBalLayout;

            private TextView mReceiptNo, mReceiptNoText;

            public ViewHolder(View itemView) {
                super(itemView);

                mStatusImg = itemView.findViewById(R.id.mStatusImg);
                mDate = itemView.findViewById(R.id.mDate);
                mOutlet = itemView.findViewById(R.id.mOutlet);
                mStatus = itemView.findViewById(R.id.mStatus);
                mAmount = itemView.findViewById(R.id.mAmount);
                mPoint = itemView.findViewById(R.id.mPoint);
                mNextImg = itemView.findViewById(R.id.mNextImg);
                mVoucherName = itemView.findViewById(R.id.mVoucherName);
                mPointBalLayout = itemView.findViewById(R.id.mPointBalLayout);

                mReceiptNo = itemView.findViewById(R.id.mReceiptNo);
                mReceiptNoText = itemView.findViewById(R.id.mReceiptNoText);
            }
        }

        public CardViewAdapter(ArrayList myDataset) {
            mDataset = myDataset;
        }

        @Override
        public TransactionFragment.CardViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            // attachToRoot is false because the RecyclerView attaches the row itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_transaction_log_item,parent,false);

            return new TransactionFragment.CardViewAdapter.ViewHolder(v);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(final TransactionFragment.CardViewAdapter.ViewHolder holder, int position) {
            final Transaction transaction = (Transaction) mDataset.get(position);

            // Holders are recycled, so both the hidden and the shown state are set explicitly. A
            // null or whitespace-only receipt id counts as missing.
            if(transaction.getReceiptId() == null || transaction.getReceiptId().trim().length() == 0){
                holder.mReceiptNo.setVisibility(View.GONE);
                holder.mReceiptNoText.setVisibility(View.GONE);
            }else{
                holder.mReceiptNo.setText(transaction.getReceiptId());
                holder.mReceiptNo.setVisibility(View.VISIBLE);
                holder.mReceiptNoText.setVisibility(View.VISIBLE);
            }

            holder.mDate.setText(transaction.getDate());

            String outlet = transaction.getOutlet();
            // A null outlet leaves the view's visibility as the previous binding set it; an empty
            // outlet hides it.
            if(transaction.getOutlet() != null){
                if(transaction.getOutlet().equals("")){
                    holder.mOutlet.setVisibility(View.GONE);
                }else{
                    holder.mOutlet.setVisibility(View.VISIBLE);
                    holder.mOutlet.setText(transaction.getOutlet());
                }
            }


            // Type "2": a transaction whose own type is "1" shows its points. If the card's redeem
            // type is also "1", the amount is blanked and made INVISIBLE, so it keeps its space.
            // Otherwise an amount of "12.50" shows as "$ 12.50".
            if(trxType.equalsIgnoreCase("2")){
                holder.mAmount.setVisibility(View.VISIBLE);
                if(transaction.getTrxType().equalsIgnoreCase("1")){
                    if(card.getRedeemType().equalsIgnoreCase("1")){
                        holder.mPoint.setText(getString(R.string._pts,transaction.getPoint()));
                        holder.mAmount.setText("");
                        holder.mAmount.setVisibility(View.INVISIBLE);
                    }else{
                        holder.mPoint.setText(getString(R.string._pts,transaction.getPoint()));
                        holder.mAmount.setText("$ "+transaction.getAmount());
                    }
                }else{
                    holder.mPoint.setText("");
                    holder.mAmount.setText("$ "+transaction.getAmount());
                }

                holder.mVoucherName.setVisibility(View.VISIBLE);
                holder.mVoucherName.setText(transaction.getTrxName());

                holder.mStatusImg.setVisibility(View.VISIBLE);

                // Method "1" loads the outlet icon. Method "2" loads the online icon and also
                // clears the amount set above, so online rows show no amount. Other method values
                // load no image here.
                switch (transaction.getMethod()){
                    case "1":
                        Glide.with(activity)
                                .load(R.drawable.outlet)
                                .apply(new RequestOptions().placeholder(R.drawable.loading_small).dontAnimate()
                                        .error(R.drawable.loading_small).fitCenter()
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                ).into(holder.mStatusImg);
                        break;
                    case "2":
                        Glide.with(activity)
                                .load(R.drawable.online_redemption)
                                .apply(new RequestOptions().placeholder(R.drawable.loading_small).dontAnimate()
                                        .error(R.drawable.loading_small).fitCenter()
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                ).into(holder.mStatusImg);

                        holder.mAmount.setText("");
                        break;
                }

            }else if(trxType.equalsIgnoreCase("3")){
                // Type "3": the receipt fields are hidden, the voucher-name view carries the point
                // value and the point balance layout is removed.
                holder.mReceiptNo.setVisibility(View.GONE);
                holder.mReceiptNoText.setVisibility(View.GONE);

                holder.mVoucherName.setVisibility(View.VISIBLE);
                holder.mVoucherName.setText(transaction.getPoint());

                holder.mStatusImg.setVisibility(View.VISIBLE);
                holder.mPointBalLayout.setVisibility(View.GONE);

                switch (transaction.getMethod()){
                    case "1":
                        Log.d("Transaction Fragment", ""+transaction.getStatus());
                        // Objects.equals lets a null status fall to the non-expired path. An
                        // expired entry replaces the date with the expiry date and shows a red
                        // "Expired" label with a warning icon.
                        if(Objects.equals(transaction.getStatus(), "Expired")){
                            holder.mDate.setText(transaction.getExpireDate());
                            holder.mStatus.setVisibility(View.VISIBLE);
                            holder.mStatus.setText("Expired");
                            holder.mStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorHCRed));
                            Glide.with(activity)
                                    .load(R.drawable.warning_24px)
                                    .apply(new RequestOptions().placeholder(R.drawable.loading_small).dontAnimate()
                                            .error(R.drawable.loading_small).fitCenter()
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    ).into(holder.mStatusImg);
                        }else{
                            holder.mStatus.setVisibility(View.GONE);
                            Glide.with(activity)
                                    .load(R.drawable.outlet)
                                    .apply(new RequestOptions().placeholder(R.drawable.loading_small).dontAnimate()
                                            .error(R.drawable.loading_small).fitCenter()
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    ).into(holder.mStatusImg);
                        }
                        break;
                    case "2":
                        // Same expiry handling as method "1"; only the icon for a non-expired
                        // entry differs.
                        if(Objects.equals(transaction.getStatus(), "Expired")){
                            holder.mDate.setText(transaction.getExpireDate());
                            holder.mStatus.setVisibility(View.VISIBLE);
                            holder.mStatus.setText("Expired");
                            holder.mStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorHCRed));
                            Glide.with(activity)
                                    .load(R.drawable.warning_24px)
                                    .apply(new RequestOptions().placeholder(R.drawable.loading_small).dontAnimate()
                                            .error(R.drawable.loading_small).fitCenter()
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    ).into(holder.mStatusImg);
                        }else{
                            holder.mStatus.setVisibility(View.GONE);
                            Glide.with(activity)
                                    .load(R.drawable.online_redemption)
                                    .apply(new RequestOptions().placeholder(R.drawable.loading_small).dontAnimate()
                                            .error(R.drawable.loading_small).fitCenter()
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    ).into(holder.mStatusImg);
                        }
                        break;
                }
            }else if(trxType.equalsIgnoreCase("4")){
                holder.mReceiptNo.setVisibility(View.GONE);
                holder.mReceiptNoText.setVisibility(View.GONE);

                // Type "4": the raw date is reformatted by CommonUtil.formatDate to day, short
                // month name, year and 12-hour time with AM/PM.
                holder.mDate.setText(CommonUtil.formatDate(transaction.getDate(),"dd MMM yyyy hh:mm a"));

                holder.mStatusImg.setVisibility(View.VISIBLE);
                holder.mStatus.setVisibility(View.VISIBLE);

                holder.mNextImg.setVisibility(View.VISIBLE);

                String points = transaction.getAmount();
                // The amount is wrapped in the amount string resource once, and every status case
                // below reuses it.
                String value = activity.getString(R.string.amount, points);

                if(transaction.getOutlet() != null){
                    // In this branch the outlet is hidden when it is the literal text "null", not
                    // when it is empty as in the earlier check.
                    if(transaction.getOutlet().equals("null")){
                        holder.mOutlet.setVisibility(View.GONE);
                    }else {
                        holder.mOutlet.setVisibility(View.VISIBLE);
                        holder.mOutlet.setText(transaction.getOutlet());
                    }
                }

                // The status is upper-cased, so "a" and "A" reach the same case. Only approved
                // rows show points; the other four keep the point view INVISIBLE so the row keeps
                // its shape. These icons use automatic disk caching instead of NONE.
                switch (transaction.getStatus().toUpperCase()){
                    case "A":
                        Glide.with(activity)
                                .load(R.drawable.approve)
                                .apply(new RequestOptions().placeholder(R.drawable.loading_small).dontAnimate()
                                        .error(R.drawable.loading_small).fitCenter()
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                ).into(holder.mStatusImg);

                        holder.mAmount.setText(value);
                        holder.mPoint.setVisibility(View.VISIBLE);
                        holder.mPoint.setText(TransactionFragment.this.getString(R.string._pts,transaction.getPoint()));
                        holder.mStatus.setText(activity.getString(R.string.approved));
                        break;
                    case "R":
                        Glide.with(activity)
                                .load(R.drawable.reject)
                                .apply(new RequestOptions().placeholder(R.drawable.loading_small).dontAnimate()
                                        .error(R.drawable.loading_small).fitCenter()
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                ).into(holder.mStatusImg);

                        holder.mAmount.setText(value);
                        holder.mPoint.setVisibility(View.INVISIBLE);
                        holder.mStatus.setText(activity.getString(R.string.rejected));
                        break;
                    case "F":
                        Glide.with(activity)
                                .load(R.drawable.exclamation_yellow)
                                .apply(new RequestOptions().placeholder(R.drawable.loading_small).dontAnimate()
                                        .error(R.drawable.loading_small).fitCenter()
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                ).into(holder.mStatusImg);

                        holder.mAmount.setText(value);
                        holder.mPoint.setVisibility(View.INVISIBLE);
                        holder.mStatus.setText(activity.getString(R.string.reward_failed));
                        break;
                    case "P":
                        Glide.with(activity)
                                .load(R.drawable.pending)
                                .apply(new RequestOptions().placeholder(R.drawable.loading_small).dontAnimate()
                                        .error(R.drawable.loading_small).fitCenter()
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                ).into(holder.mStatusImg);

                        holder.mAmount.setText(value);
                        holder.mPoint.setVisibility(View.INVISIBLE);
                        holder.mStatus.setText(activity.getString(R.string.pending));
                        break;
                    case "V":
                        Glide.with(activity)
                                .load(R.drawable.eye)
                                .apply(new RequestOptions().placeholder(R.drawable.loading_small).dontAnimate()
                                        .error(R.drawable.loading_small).fitCenter()
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                ).into(holder.mStatusImg);

                        holder.mAmount.setText(value);
                        holder.mPoint.setVisibility(View.INVISIBLE);
                        holder.mStatus.setText(activity.getString(R.string.review_in_process));
                        break;
                }
            }else{
                // Any other type code: the voucher name is hidden, and an amount of exactly "0.00"
                // is left blank instead of showing "$ 0.00".
                holder.mVoucherName.setVisibility(View.GONE);

                if(transaction.getAmount().equalsIgnoreCase("0.00")){
                    holder.mAmount.setText("");
                }else{
                    holder.mAmount.setText("$ "+transaction.getAmount());
                }

                // Points appear only for transactions of type "1". The switch below then shows a
                // coin icon for "1" and a cash icon for "2".
                if(transaction.getTrxType().equalsIgnoreCase("1")){
                    holder.mPoint.setText(getString(R.string._pts,transaction.getPoint()));
                }else{
                    holder.mPoint.setText("");
                }

                //Status Img
                holder.mStatusImg.setVisibility(View.VISIBLE);
                switch (transaction.getTrxType()){
                    case "1":
                        Glide.with(activity)
                                .load(R.drawable.ic_coin_icon)
                                .apply(new RequestOptions().placeholder(R.drawable.loading_small).dontAnimate()
                                        .error(R.drawable.loading_small).fitCenter()
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                ).into(holder.mStatusImg);
                        break;
                    case "2":
                        Glide.with(activity)
                                .load(R.drawable.cash)
                                .apply(new RequestOptions().placeholder(R.drawable.loading_small).dontAnimate()
                                        .error(R.drawable.loading_small).fitCenter()
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                ).into(holder.mStatusImg);
                        break;
                }
            }

            // Taps do anything only when the whole list is type "4". The tapped Transaction is
            // passed under the receipt string key, which works because it is Parcelable, as the
            // getParcelableArrayList call in onCreate already requires.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(trxType.equalsIgnoreCase("4")){
                        Intent intent = new Intent(activity, ReceiptDisplayActivity.class);
                        intent.putExtra(activity.getString(R.string.receipt),transaction);
                        activity.startActivity(intent);
                    }else{
                        return;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must be set and hold all three entries. The list and the card are keyed by
        // their class names, and the type by the trx_name string resource.
        transactionList = getArguments().getParcelableArrayList(Transaction.class.getName());
        trxType = getArguments().getString(getString(R.string.trx_name));
        card = getArguments().getParcelable(Card.class.getName());
        // Kept for the adapter, which uses it for Glide requests, string lookups and starting the
        // receipt screen.
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_transaction_log,container,false);

        setupViews(root);

        return root;
    }

    private void setupViews(View root) {
        mTransactionList = root.findViewById(R.id.mTransactionList);
        mNoTransactionLayout = root.findViewById(R.id.mNoTransactionLayout);

        // An empty list shows only the empty-state layout, and no layout manager or adapter is
        // attached.
        if(transactionList.size() == 0){
            mNoTransactionLayout.setVisibility(View.VISIBLE);
            mTransactionList.setVisibility(View.GONE);
        }else{
            mNoTransactionLayout.setVisibility(View.GONE);
            mTransactionList.setVisibility(View.VISIBLE);

            // Tells the RecyclerView that adapter changes do not change its own size, so it can
            // skip measuring itself again.
            mTransactionList.setHasFixedSize(true);

            mLayoutManager = new LinearLayoutManager(getActivity());

            mTransactionList.setLayoutManager(mLayoutManager);

            if(trxType.equalsIgnoreCase("4")){
                // Newest first
                Collections.sort(transactionList, new Comparator<Transaction>() {
                    @Override
                    public int compare(Transaction transaction, Transaction t1) {
                        if(transaction.getDate() == null || t1.getDate() == null)
                            return 0;
                        return t1.getDate().compareTo(transaction.getDate());
                    }
                });
            }

            // The adapter gets the same list object that was sorted above, so that order is the
            // display order.
            mAdapter = new TransactionFragment.CardViewAdapter(transactionList);

            mTransactionList.setAdapter(mAdapter);
        }
    }
}
