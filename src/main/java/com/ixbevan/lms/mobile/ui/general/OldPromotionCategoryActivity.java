/*
 * Lists the promotion categories passed in the launching intent and opens OldPromotionListActivity
 * for the tapped one. onCreate reads a card and the category list from the bundle stored under the
 * R.string.bundle extra. setupViews then finds the RecyclerView, and manageAdapter binds the list
 * to it with a vertical linear layout. Each row click builds a new bundle holding that card and
 * the chosen category, and starts the next screen.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.PromotionCategory;

import java.util.ArrayList;

public class OldPromotionCategoryActivity extends BaseActivity {

    private Card card;
    private ArrayList<PromotionCategory> promoCatList=new ArrayList<>();

    private RecyclerView mPromoCatList;

    private CardViewAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_promo_category_list);

        // The bundle extra must be present; if it is missing, bundle is null and the next line
        // throws.
        Bundle bundle = getIntent().getBundleExtra(getString(R.string.bundle));
        card = bundle.getParcelable(Card.class.getName());
        // This replaces the empty list created at the field. If the bundle holds no such list,
        // promoCatList becomes null.
        promoCatList = bundle.getParcelableArrayList(PromotionCategory.class.getName());
        setupBackTitleToolBar(this,getString(R.string.Select_Category));
        setupViews();
        manageAdapter();
    }

    private void setupViews(){
        mPromoCatList=findViewById(R.id.mPromoCatList);

    }

    private void manageAdapter() {

        // Declares that adapter changes never alter the RecyclerView's own size.
        mPromoCatList.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mPromoCatList.setLayoutManager(mLayoutManager);
        // specify an adapter
        mAdapter = new CardViewAdapter(promoCatList);
        mPromoCatList.setAdapter(mAdapter);
    }

    public class CardViewAdapter extends RecyclerView.Adapter<CardViewAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mPromoCategory;
            private ImageView mImage;

            public ViewHolder(View itemView) {
                super(itemView);
                mPromoCategory = itemView.findViewById(R.id.mPromoCategory);
                mImage = itemView.findViewById(R.id.mImage);
            }
        }

        /**
         * A raw list of PromotionCategory items; onBindViewHolder casts each element, so an
         * element of any other type fails there.
         */
        private ArrayList mDataset;

        public CardViewAdapter(ArrayList myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public CardViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_old_promo_category_list_item, parent, false);
            CardViewAdapter.ViewHolder vh = new CardViewAdapter.ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(CardViewAdapter.ViewHolder holder, int position) {
            // The listener captures this row's category. Each bind sets a new listener, so a
            // recycled row opens the category it now shows.
            PromotionCategory promotionCategory = (PromotionCategory) mDataset.get(position);
            holder.mPromoCategory.setText(promotionCategory.getName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(Card.class.getName(),card);
                    // The card is keyed by its class name, while the category is keyed by the
                    // R.string.category string.
                    bundle.putParcelable(getString(R.string.category),promotionCategory);
                    Intent intent = new Intent(OldPromotionCategoryActivity.this,OldPromotionListActivity.class);
                    intent.putExtra(getString(R.string.bundle),bundle);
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
