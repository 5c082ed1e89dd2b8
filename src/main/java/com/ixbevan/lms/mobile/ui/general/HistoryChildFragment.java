/*
 * Shows a card's transaction history as tabs over a view pager, each page being a
 * TransactionFragment. onCreate reads everything from the fragment arguments: a tab category, a
 * transaction type, the Card, and two transaction lists, one for each tab. manageTabLayout then
 * adds the tab titles and installs HistoryPagerAdapter, whose getCount has to agree with the
 * number of tabs added. Selecting a tab moves the pager to the same position.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.NonSwipingViewPager;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Transaction;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class HistoryChildFragment extends Fragment {
    private Activity activity;
    private Card card;
    private TabLayout mTabLayout;
    private NonSwipingViewPager mViewPager;
    private ArrayList<Transaction> trxTab1ArrayList = new ArrayList<>();
    private ArrayList<Transaction> trxTab2ArrayList = new ArrayList<>();
    private String cardBase;
    private String tabCategory = "";
    private String trxType = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must be set before the fragment is created. The category and type use
        // string-resource keys, while the two lists use literal keys.
        tabCategory = getArguments().getString(getString(R.string.tab_category));
        trxType = getArguments().getString(getString(R.string.trx_type));

        // The arguments must contain card, because getCardBase is called on it at once and later
        // code reads its receipt flag.
        card = getArguments().getParcelable(Card.class.getName());
        cardBase = card.getCardBase();
        // These replace the empty lists created with the fields, so a list missing from the
        // arguments leaves its field null.
        trxTab1ArrayList = getArguments().getParcelableArrayList("TRX_TAB_ONE");
        trxTab2ArrayList = getArguments().getParcelableArrayList("TRX_TAB_TWO");

        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_child, container, false);
        setupViews(view);
        return view;
    }

    private void setupViews(View view) {
        mTabLayout = view.findViewById(R.id.mTabLayout);
        mViewPager = view.findViewById(R.id.mViewPager);

        manageTabLayout();
    }

    private void manageTabLayout() {
        // Transaction types "1" and "0" give Credit and Debit tabs. Any other type gives a
        // Vouchers tab, plus a Receipts tab only when the card's enable-receipt value matches the
        // receipt_true resource, ignoring case.
        if (trxType.equalsIgnoreCase("1") || trxType.equalsIgnoreCase("0")) {
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.Credit)));
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.Debit)));
        } else {
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.vouchers)));

            if (card.getEnableReceipt().equalsIgnoreCase(getString(R.string.receipt_true)))
                mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.Receipts)));
        }

        // With this behavior only the page on screen is resumed; the offscreen limit of 1 keeps
        // one neighbouring page on each side alive without resuming it.
        mViewPager.setAdapter(new HistoryPagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT));
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setCurrentItem(0);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The page changes only from here; unselect and reselect need no action.
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    public class HistoryPagerAdapter extends FragmentStatePagerAdapter {
        public HistoryPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int i) {
            Bundle bundle = new Bundle();

            // Each page gets its own new bundle and fragment. trx_name depends on the category:
            // under POINT_CASH_TAB the pages get "1" and "2", and under any other category they
            // get "3" and "4".
            switch (i) {
                case 0:
                    TransactionFragment historyPoint;
                    historyPoint = new TransactionFragment();
                    bundle.putParcelableArrayList(Transaction.class.getName(), trxTab1ArrayList);

                    if (tabCategory.equalsIgnoreCase("POINT_CASH_TAB"))
                        bundle.putString(getString(R.string.trx_name), "1");
                    else
                        bundle.putString(getString(R.string.trx_name), "3");

                    historyPoint.setArguments(bundle);
                    return historyPoint;
                case 1:
                    TransactionFragment historyCash;
                    historyCash = new TransactionFragment();
                    // Only the second page receives the card, together with the second-tab list.
                    bundle.putParcelable(Card.class.getName(), card);
                    bundle.putParcelableArrayList(Transaction.class.getName(), trxTab2ArrayList);

                    if (tabCategory.equalsIgnoreCase("POINT_CASH_TAB"))
                        bundle.putString(getString(R.string.trx_name), "2");
                    else
                        bundle.putString(getString(R.string.trx_name), "4");

                    historyCash.setArguments(bundle);
                    return historyCash;
                // getCount returns only 1 or 2, so the pager asks only for positions 0 and 1; a
                // higher position would get the first-tab list with no trx_name.
                default:
                    TransactionFragment history;
                    history = new TransactionFragment();
                    bundle.putParcelableArrayList(Transaction.class.getName(), trxTab1ArrayList);
                    history.setArguments(bundle);
                    return history;
            }
        }

        @Override
        public int getCount() {
            // Returns 1 only for transaction type "2" with receipts disabled, which matches the
            // single Vouchers tab. For example, type "1" returns 2 for Credit and Debit.
            if (trxType.equalsIgnoreCase("2") && !card.getEnableReceipt().equalsIgnoreCase(getString(R.string.receipt_true)))
                return 1;
            else
                return 2;
        }
    }
}
