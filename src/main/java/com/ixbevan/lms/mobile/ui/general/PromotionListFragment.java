/*
 * Shows the promotions passed in the fragment arguments as a vertical card list, or a "no
 * promotions" layout when that list is empty. onCreate takes the list, onCreateView inflates the
 * layout and calls setupViews, and manageAdapter picks which layout is visible and attaches the
 * adapter. Each card shows the promotion's image, title and description, and a tap opens
 * PromotionDetailsActivity with that promotion's id.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Promotion;
import com.ixbevan.lms.mobile.model.PromotionCategory;

import java.util.ArrayList;

/**
 * To show list of promotions under particular category
 */
public class PromotionListFragment extends Fragment {

    private RecyclerView mPromoList;
    private RecyclerView.LayoutManager mLayoutManager;
    private CardViewAdapter mAdapter;
    private LinearLayout mNoPromoLayout;
    private Card card;
    private PromotionCategory promotionCategory;
    private TextView mNoPromoText;
    private ArrayList<Promotion> promoList = new ArrayList<>(), tempPromoList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold the list under the Promotion class name key, because
        // manageAdapter calls size() on it without a null check.
        promoList = getArguments().getParcelableArrayList(Promotion.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promo_list, container, false);
        setupViews(view);

        return view;
    }

    private void setupViews(View view) {
        mPromoList = view.findViewById(R.id.mPromoList);
        mNoPromoLayout = view.findViewById(R.id.mNoPromoLayout);
        mNoPromoText = view.findViewById(R.id.mNoPromoText);
        manageAdapter(promoList);
    }

    private void manageAdapter(ArrayList<Promotion> promoList) {
        // With an empty list only the placeholder layout is shown, and no layout manager or
        // adapter is attached.
        if (promoList.size() == 0) {
            mNoPromoLayout.setVisibility(View.VISIBLE);
            mPromoList.setVisibility(View.GONE);
        } else {
            mNoPromoLayout.setVisibility(View.GONE);
            mPromoList.setVisibility(View.VISIBLE);
            // Tells the RecyclerView that adapter content changes will not change its own size.
            mPromoList.setHasFixedSize(true);

            mLayoutManager = new LinearLayoutManager(getActivity());
            mPromoList.setLayoutManager(mLayoutManager);

            mAdapter = new CardViewAdapter(promoList);
            mPromoList.setAdapter(mAdapter);
        }
    }

    public class CardViewAdapter extends RecyclerView.Adapter<CardViewAdapter.ViewHolder> {

        /**
         * A raw list holding the same list object that was passed in; onBindViewHolder casts each
         * item to Promotion.
         */
        private ArrayList mDataset;

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView mImage;
            private TextView mTitle, mDesc;
            private LinearLayout mImageHolder;

            public ViewHolder(View v) {
                super(v);
                mImage = v.findViewById(R.id.mImage);
                mTitle = v.findViewById(R.id.mTitle);
                mDesc = v.findViewById(R.id.mDesc);
                mImageHolder = v.findViewById(R.id.mImageHolder);
            }
        }

        public CardViewAdapter(ArrayList myDataset) {
            mDataset = myDataset;
        }

        @Override
        public CardViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_promo_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Promotion promotion = (Promotion) mDataset.get(position);

            // Every card's image holder takes the size stored in BaseActivity's static fields, set
            // before the image loads so all cards match.
            holder.mImageHolder.getLayoutParams().height = BaseActivity.imgHolderHeight;
            holder.mImageHolder.getLayoutParams().width = BaseActivity.imgHolderWidth;

            // Loads with the application context, so requests are not bound to this fragment's
            // lifecycle; the loading drawable stands in while loading and on failure.
            Glide.with(getActivity().getApplicationContext())
                    .load(promotion.getImageURL())
                    .apply(new RequestOptions().placeholder(R.drawable.loading_white)
                            .dontAnimate()
                            .error(R.drawable.loading_white)
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                    .into(holder.mImage);

            holder.mTitle.setText(promotion.getTitle());
            holder.mDesc.setText(promotion.getDescription());

            // A new listener is set on each bind and captures that position's promotion. Its id
            // goes under the Promotion class name key, the key PromotionDetailsActivity reads.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PromotionDetailsActivity.class);
                    intent.putExtra(Promotion.class.getName(), promotion.getId());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }
}
