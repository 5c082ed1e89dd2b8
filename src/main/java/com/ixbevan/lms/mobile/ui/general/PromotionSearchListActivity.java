/*
 * Lets the user search, by title, the promotions passed in from the pager screen. onCreate takes
 * the list from the intent bundle and shows all of it. Each text change in the SearchView runs
 * filter, which rebuilds tempPromoList from promoList and either hands the matches to
 * manageAdapter or shows the empty-state message. Tapping a row opens PromotionDetailsActivity
 * with that promotion's id.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Promotion;
import com.ixbevan.lms.mobile.model.PromotionCategory;

import java.util.ArrayList;
import java.util.Locale;

public class PromotionSearchListActivity extends BaseActivity {

    /**
     * Full list from the intent, assigned only in onCreate and only read afterwards. tempPromoList
     * is cleared and refilled on each query.
     */
    private ArrayList<Promotion> promoList = new ArrayList();
    private ArrayList<Promotion> tempPromoList = new ArrayList();

    private SearchView mSearch;
    private RecyclerView mPromoList;
    private RecyclerView.LayoutManager mLayoutManager;
    private CardViewAdapter mAdapter;

    private PromotionCategory promotionCategory;

    private LinearLayout mNoPromoLayout;
    private TextView mNoPromoText;

    private Card card;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_promotion_search_list);
        setDarkTextStatusBar();

        Bundle bundle = getIntent().getBundleExtra(getString(R.string.bundle));

        // Read under the same keys PromotionPagerActivity writes; a missing bundle fails here.
        promoList = bundle.getParcelableArrayList(Promotion.class.getName());

        setupViews();
        manageAdapter(promoList);
    }

    private void setupViews() {

        setupBackToolBar(this);

        mPromoList = findViewById(R.id.mPromoList);
        mNoPromoLayout = findViewById(R.id.mNoPromoLayout);
        mSearch = findViewById(R.id.mSearch);
        mNoPromoText = findViewById(R.id.mNoPromoText);

        //region SearchView*
        Typeface font = ResourcesCompat.getFont(getApplicationContext(), R.font.nunito_regular);
        // Finds the SearchView's inner text field by its framework resource name so the font can
        // be set on it. This depends on that id existing in the platform layout.
        int id = mSearch.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = mSearch.findViewById(id);
        textView.setTypeface(font);
        //endregion

        mSearch.setIconified(false);
        // Filtering runs on every text change; submitting the query does nothing extra.
        mSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filter(newText);
                return false;
            }
        });

        // Touching the list or the empty layout clears the search focus, which hides the keyboard.
        // Returning false leaves the touch free to scroll or click as normal.
        mPromoList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSearchViewKeyboard();
                return false;
            }
        });
        mNoPromoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSearchViewKeyboard();
                return false;
            }
        });
    }

    private void hideSearchViewKeyboard() {
        mSearch.clearFocus();
    }

    private void filter(String queryText) {
        // Matching is a case-insensitive substring test on the title using the default locale. For
        // example, the query Sale becomes sale and matches a title Big SALE. An empty query
        // restores the whole list.
        queryText = queryText.toLowerCase(Locale.getDefault());
        tempPromoList.clear();
        if (queryText.length() == 0) {
            tempPromoList.addAll(promoList);
        } else {
            for (Promotion mPromotion : promoList) {
                if (mPromotion.getTitle().toLowerCase(Locale.getDefault()).contains(queryText)) {
                    tempPromoList.add(mPromotion);
                }
            }
        }
        // With no matches for a non-empty query, the message names the query. The plain
        // no-promotion text appears only when the query is empty and the source list itself is
        // empty.
        if (tempPromoList.size() == 0) {
            if (queryText.length() != 0) {
                mNoPromoLayout.setVisibility(View.VISIBLE);
                mPromoList.setVisibility(View.GONE);
                mNoPromoText.setText(getString(R.string.promo_not_found, queryText));
            } else {
                mNoPromoLayout.setVisibility(View.VISIBLE);
                mPromoList.setVisibility(View.GONE);
                mNoPromoText.setText(getString(R.string.no_promotion));
            }
        } else {
            mPromoList.setVisibility(View.VISIBLE);
            mNoPromoLayout.setVisibility(View.GONE);
            mNoPromoText.setText(getString(R.string.no_promotion));
            // A new adapter over tempPromoList is set on each query that has matches. The no-match
            // branches leave the previous adapter in place behind the hidden list.
            manageAdapter(tempPromoList);
        }
    }

    /**
     * Creates a fresh layout manager and adapter on each call. The adapter keeps the passed list
     * itself, not a copy.
     */
    private void manageAdapter(ArrayList<Promotion> promotionList) {
        if (promotionList.size() == 0) {
            mNoPromoLayout.setVisibility(View.VISIBLE);
            mPromoList.setVisibility(View.GONE);
        } else {
            mNoPromoLayout.setVisibility(View.GONE);
            mPromoList.setVisibility(View.VISIBLE);
            mPromoList.setHasFixedSize(true);

            mLayoutManager = new LinearLayoutManager(this);
            mPromoList.setLayoutManager(mLayoutManager);
            mAdapter = new CardViewAdapter(promotionList);
            mPromoList.setAdapter(mAdapter);
        }
    }

    //region CardViewAdapter*
    public class CardViewAdapter extends RecyclerView.Adapter<CardViewAdapter.ViewHolder> {

        private ArrayList mDataset;

        public CardViewAdapter(ArrayList mDataset) {
            this.mDataset = mDataset;
        }

        @Override
        public CardViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_promotion_search_list_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            final int localPosition = position;
            // Rows are read from the untyped dataset by a cast, so the dataset must hold only
            // Promotion objects.
            final Promotion promotion = (Promotion) mDataset.get(localPosition);

            holder.mTitle.setText(promotion.getTitle());
            holder.mDesc.setText(promotion.getDescription());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mIntent = new Intent(PromotionSearchListActivity.this, PromotionDetailsActivity.class);
                    // Only the id is passed, under the Promotion class name key; no other
                    // promotion fields go to the details screen.
                    mIntent.putExtra(Promotion.class.getName(), promotion.getId());
                    startActivity(mIntent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView mTitle;
            private TextView mDesc;

            public ViewHolder(View itemView) {
                super(itemView);
                mTitle = itemView.findViewById(R.id.mTitle);
                mDesc = itemView.findViewById(R.id.mDesc);
            }
        }
    }
    //endregion
}
