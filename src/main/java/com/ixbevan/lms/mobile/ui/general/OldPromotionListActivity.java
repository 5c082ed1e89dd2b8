/*
 * Shows a searchable list of promotion cards and opens a promotion's details when one is tapped.
 * onCreate reads a Card and an optional PromotionCategory from the intent's nested bundle. Without
 * a category, it wires up the views and hands promoList to manageAdapter. Each change to the
 * search text runs filter, which rebuilds tempPromoList from promoList and either shows the
 * no-promotion panel or passes the filtered list to manageAdapter, which installs a new
 * CardViewAdapter. The inner adapter binds a title, a description and a Glide-loaded image, and
 * starts PromotionDetailsActivity with the promotion's id.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Promotion;
import com.ixbevan.lms.mobile.model.PromotionCategory;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.DataResult;

import java.util.ArrayList;
import java.util.Locale;

public class OldPromotionListActivity extends BaseActivity {

    private LinearLayout mNoPromoLayout;
    private TextView mNoPromoText;
    /**
     * Full set of promotions that filter searches; filtering only reads it and never changes it.
     */
    private ArrayList<Promotion> promoList = new ArrayList<>();
    /**
     * Filtered copy of promoList, cleared and refilled on every query. The same list object is
     * handed to each new adapter that filter creates, so clearing it also empties what the current
     * adapter holds.
     */
    private ArrayList<Promotion> tempPromoList = new ArrayList<>();
    private Card card;
    private PromotionCategory promotionCategory;
    private RecyclerView mPromoList;
    private RecyclerView.LayoutManager mLayoutManager;
    private CardViewAdapter mAdapter;
    private SearchView mSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_promotion_list);
        setupBackTitleToolBar(this, getString(R.string.Promotion));
        // The extras arrive as a nested Bundle under the key named by R.string.bundle. The Card is
        // stored under its class name and the category under R.string.category.
        Bundle bundle = getIntent().getBundleExtra(getString(R.string.bundle));
        card = bundle.getParcelable(Card.class.getName());
        promotionCategory = bundle.getParcelable(getString(R.string.category));
        if (promotionCategory != null) {
            reqPromotionCategoryList();
        } else {
            // Views must be looked up before manageAdapter, because it toggles their visibility.
            // At this point promoList is still the empty list created with the field, so the
            // no-promotion panel is what appears.
            setupViews();
            manageAdapter(promoList);
        }
    }
    
    private void reqPromotionCategoryList() {
        UserProfile userProfile = ((ApplicationClass)getApplicationContext()).getUserProfile();
        String str = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + card.getClientCode() + "|" + promotionCategory.getId() + "|" + "3.155771"
                + "|" + "101.714516" + "||" + "0" + "|" + card.getCardTypeId() + "|" + card.getCardNo();
        Bundle bundle = new Bundle();
        bundle.putString("EnData", str);
    }

    public void processWSData(Bundle bundle) {
        DataResult dataResult = bundle.getParcelable("dataResult");
        int commandId = bundle.getInt("command");
    }

    private void setupViews(){
        mPromoList = findViewById(R.id.mPromoList);
        mNoPromoLayout = findViewById(R.id.mNoPromoLayout);
        mSearch = findViewById(R.id.mSearch);
        mNoPromoText = findViewById(R.id.mNoPromoText);

        // apply the app font to the search field's text
        Typeface font = ResourcesCompat.getFont(getApplicationContext(), R.font.nunito_regular);
        // The SearchView's inner text field has no public id, so its framework id is resolved by
        // name at runtime and the app font is applied to that view.
        int smdId = mSearch
                .getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = mSearch.findViewById(smdId);
        searchText.setTypeface(font);

        mSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling; the list
                // is already filtered as each character is typed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Filters on every change, including when the query is cleared back to empty,
                // which restores the full list.
                filter(query);
                return false;
            }
        });

        // Touching the list or the empty panel drops search focus so the keyboard goes away.
        // Returning false lets the touch carry on, so scrolling still works.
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
        // SearchView dismisses the soft keyboard when it loses focus, so clearing focus is enough
        // here.
        mSearch.clearFocus();
    }

    private void filter(String text) {
        // Matching is a case-insensitive substring test in the default locale: typing "Sale"
        // becomes "sale" and matches a title such as "Summer SALE".
        String charText = text.toLowerCase(Locale.getDefault());
        tempPromoList.clear();
        // An empty query copies every promotion back, so the full list returns.
        if (charText.length() == 0) {
            tempPromoList.addAll(promoList);
        } else {
            for (Promotion promo: promoList) {
                if (promo.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
                    tempPromoList.add(promo);
                }
            }
        }
        // With no matches, a non-empty query shows the not-found message with the lowercased query
        // inserted. An empty query can only end here when promoList itself is empty, and it shows
        // the generic no-promotion text.
        if (tempPromoList.size() == 0){
            if (charText.length() != 0) {
                mNoPromoLayout.setVisibility(View.VISIBLE);
                mPromoList.setVisibility(View.GONE);
                mNoPromoText.setText(getString(R.string.promo_not_found, charText));
            } else {
                mNoPromoLayout.setVisibility(View.VISIBLE);
                mPromoList.setVisibility(View.GONE);
                mNoPromoText.setText(getString(R.string.no_promotion));
            }
        } else {
            mPromoList.setVisibility(View.VISIBLE);
            mNoPromoLayout.setVisibility(View.GONE);
            // The message text is reset while its panel is hidden, then a new adapter is built
            // over tempPromoList.
            mNoPromoText.setText(getString(R.string.no_promotion));
            manageAdapter(tempPromoList);
        }
    }
    
    /**
     * Each call creates a fresh LinearLayoutManager and adapter rather than updating the old ones.
     * setHasFixedSize tells the RecyclerView that item changes will not change its own size.
     */
    private void manageAdapter(ArrayList<Promotion> list){
        if (list.size() == 0){
            mNoPromoLayout.setVisibility(View.VISIBLE);
            mPromoList.setVisibility(View.GONE);
        } else {
            mNoPromoLayout.setVisibility(View.GONE);
            mPromoList.setVisibility(View.VISIBLE);
            mPromoList.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(this);
            mPromoList.setLayoutManager(mLayoutManager);
            mAdapter = new CardViewAdapter(list);
            mPromoList.setAdapter(mAdapter);
        }
    }

    public class CardViewAdapter extends RecyclerView.Adapter<CardViewAdapter.ViewHolder> {
        /**
         * Raw list, so each item is cast to Promotion when bound. The adapter keeps the caller's
         * list rather than a copy.
         */
        private ArrayList mDataset;

        public CardViewAdapter(ArrayList dataSet) {
            mDataset = dataSet;
        }

        @NonNull
        @Override
        public CardViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_promo_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull CardViewAdapter.ViewHolder holder, int position) {
            final Promotion promo  = (Promotion) mDataset.get(position);

            // Glide is bound to the application context, so the load is not tied to this
            // activity's lifecycle. The white loading drawable is shown both while loading and on
            // failure, and the image is fitted inside the view with no fade.
            Glide.with(getApplicationContext()).load(promo.getImageURL()).apply(new RequestOptions()
                    .placeholder(R.drawable.loading_white)
                    .dontAnimate()
                    .error(R.drawable.loading_white)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                    .into(holder.mImage);

            holder.mTitle.setText(promo.getTitle());
            holder.mDesc.setText(promo.getDescription());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OldPromotionListActivity.this, PromotionDetailsActivity.class);
                    // Only the promotion id travels to the details screen, under the Promotion
                    // class name as the key.
                    intent.putExtra(Promotion.class.getName(), promo.getId());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        /**
         * Holds the three child views found once per inflated row, so binding does not search the
         * layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView mImage;
            private TextView mTitle;
            private TextView mDesc;

            public ViewHolder(View view){
                super(view);

                mImage = view.findViewById(R.id.mImage);
                mTitle = view.findViewById(R.id.mTitle);
                mDesc = view.findViewById(R.id.mDesc);
            }
        }
    }
}
