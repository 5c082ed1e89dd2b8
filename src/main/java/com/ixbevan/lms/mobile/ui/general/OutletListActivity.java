/*
 * Lists the outlets handed over in the intent, lets the user narrow them by name, and opens
 * OutletDetailsActivity for a tapped outlet. onCreate sets up the views first, then picks where
 * the company code comes from based on the bundle's context string, and passes the received outlet
 * list to manageAdapter. Each search text change runs filter, which builds tempOutletList from
 * outletList and hands it to manageAdapter when there are matches. The inner adapter shows each
 * outlet's name and passes its outlet code and the card's client code to the details screen.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Outlet;

import java.util.ArrayList;
import java.util.Locale;

public class OutletListActivity extends BaseActivity {

    private LinearLayout mNoOutletLayout;
    private TextView mNoOutletText;
    /**
     * Filled from the intent's parcelable list in onCreate and only read afterwards; filter draws
     * its matches from it.
     */
    private ArrayList<Outlet> outletList = new ArrayList<>();
    /**
     * Reused on every query and given to each new adapter, so clearing it also empties the list
     * the shown adapter holds.
     */
    private ArrayList<Outlet> tempOutletList = new ArrayList<>();
    private Card card;
    private RecyclerView mOutletList;
    private RecyclerView.LayoutManager mLayoutManager;
    private CardViewAdapter mAdapter;
    private SearchView mSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet_list);
        // Views are found before the list arrives because manageAdapter toggles their visibility.
        setupViews();
        Bundle bundle = getIntent().getBundleExtra(getString(R.string.bundle));
        String context = bundle.getString(getString(R.string.context));
        // A promotion context carries only the company code, so a bare Card is built to hold it; a
        // menu context carries a whole Card. Either way, card is used only for its client code
        // when an outlet is tapped.
        if(context.equalsIgnoreCase(getString(R.string.Promotion))){
            card = new Card();
            card.setClientCode(bundle.getString("companyCode"));
        } else if(context.equalsIgnoreCase(getString(R.string.Menu))){
            card = bundle.getParcelable(Card.class.getName());
        }
        outletList = bundle.getParcelableArrayList(Outlet.class.getName());
        manageAdapter(outletList);
    }

    private void setupViews(){
        setupBackTitleToolBar(this, getString(R.string.outlets));
        mOutletList = findViewById(R.id.mOutletList);
        mSearch = findViewById(R.id.mSearch);
        mNoOutletLayout = findViewById(R.id.mNoOutletLayout);
        mNoOutletText = findViewById(R.id.mNoOutletText);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Caps the search view at the screen width less the icon_40_size dimension in pixels.
        int searchViewWidth = metrics.widthPixels - getResources().getDimensionPixelSize(R.dimen.icon_40_size);
        // For example, a 1080-pixel-wide screen and a 120-pixel icon_40_size let the search view
        // grow to at most 960 pixels.
        mSearch.setMaxWidth(searchViewWidth);

        // apply the app font to the search field's text
        Typeface font = ResourcesCompat.getFont(getApplicationContext(), R.font.nunito_regular);
        // The search field's inner text view is found by its framework id name, since SearchView
        // exposes no getter for it.
        int smdId = mSearch
                .getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = mSearch.findViewById(smdId);
        searchText.setTypeface(font);

        mSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Runs on every keystroke; an empty query restores the whole list.
                filter(query);
                return false;
            }
        });
        // Touches on the list or the empty panel drop search focus so the keyboard hides. They
        // return false so scrolling still happens.
        mOutletList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSearchViewKeyboard();
                return false;
            }
        });
        mNoOutletLayout.setOnTouchListener(new View.OnTouchListener() {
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

    private void filter(String text) {
        // Case-insensitive substring match on outlet names in the default locale: "Mall" becomes
        // "mall" and matches "Central MALL".
        String charText = text.toLowerCase(Locale.getDefault());
        tempOutletList.clear();
        if (charText.length() == 0) {
            tempOutletList.addAll(outletList);
        } else {
            for (Outlet outlet: outletList) {
                if (outlet.getOutletName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    tempOutletList.add(outlet);
                }
            }
        }
        // A query with no matches hides the list and shows the not-found text with the lowercased
        // query. An empty query with no outlets changes nothing here.
        if (tempOutletList.size() == 0){
            if (charText.length() != 0) {
                mNoOutletLayout.setVisibility(View.VISIBLE);
                mOutletList.setVisibility(View.GONE);
                mNoOutletText.setText(getString(R.string.outlet_not_found, charText));
            }
        } else {
            mOutletList.setVisibility(View.VISIBLE);
            mNoOutletLayout.setVisibility(View.GONE);
            mNoOutletText.setText(getString(R.string.No_outlet));
            // Unlike the no-match branch, this rebuilds the adapter, so the list shows only the
            // matches.
            manageAdapter(tempOutletList);
        }
    }

    /**
     * An empty list also hides the search field. Since filter only calls this with a non-empty
     * list, the search field is hidden only when the received outlet list is empty.
     */
    private void manageAdapter(ArrayList<Outlet> list){
        if (list.size() == 0){
            mNoOutletLayout.setVisibility(View.VISIBLE);
            mOutletList.setVisibility(View.GONE);
            mSearch.setVisibility(View.GONE);
        } else {
            mNoOutletLayout.setVisibility(View.GONE);
            mOutletList.setVisibility(View.VISIBLE);
            mSearch.setVisibility(View.VISIBLE);
            // A new layout manager and adapter are created on each call instead of updating the
            // existing ones.
            mOutletList.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(this);
            mOutletList.setLayoutManager(mLayoutManager);
            mAdapter = new CardViewAdapter(list);
            mOutletList.setAdapter(mAdapter);
        }
    }

    public class CardViewAdapter extends RecyclerView.Adapter<CardViewAdapter.ViewHolder> {
        /**
         * Raw list cast to Outlet for each row; it is the caller's list, not a copy.
         */
        private ArrayList mDataset;

        public CardViewAdapter(ArrayList dataSet) {
            mDataset = dataSet;
        }

        @NonNull
        @Override
        public CardViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_outlet_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull CardViewAdapter.ViewHolder holder, int position) {
            final Outlet outlet  = (Outlet) mDataset.get(position);
            holder.mOutletName.setText(outlet.getOutletName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The extra keys match the ones OutletDetailsActivity reads: the outlet code
                    // becomes branchCode and the card's client code becomes companyCode.
                    Intent intent = new Intent(OutletListActivity.this, OutletDetailsActivity.class);
                    intent.putExtra("branchCode", outlet.getOutletCode());
                    intent.putExtra("companyCode", card.getClientCode());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mOutletName;

            public ViewHolder(View view){
                super(view);
                mOutletName = view.findViewById(R.id.mOutletName);
            }
        }
    }
}
