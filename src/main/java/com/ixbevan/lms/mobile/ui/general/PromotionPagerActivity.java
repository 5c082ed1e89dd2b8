/*
 * Shows a card's promotions as swipeable pages with one tab for each non-empty category. onCreate
 * reads the card from the launching intent and sends a command-25 request built from the stored
 * user profile and card fields. processWSData parses each returned record into a Promotion and
 * files it into one category list and into promoListAll. setupViews then either shows the
 * empty-state layout or builds the pager. manageViewPager and manageTabLayout walk the same lists
 * with the same non-empty checks in the same order, and that is what keeps each tab's label lined
 * up with its page; the search bar hands promoListAll to PromotionSearchListActivity.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Promotion;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class PromotionPagerActivity extends BaseActivity{

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FragmentAdapter pagerAdapter;
    private LinearLayout mSearch;

    /**
     * Every promotion whose category code was recognised, in response order. It backs the optional
     * All page and is the list the search screen receives.
     */
    private ArrayList<Promotion> promoListAll = new ArrayList<>();

    /**
     * One list per category code, filled by the switch in processWSData: codes 01 to 09 map to
     * these lists in declared order and 99 maps to promoListOthers. Each non-empty list becomes
     * one page and one tab.
     */
    private ArrayList<Promotion> promoListFood = new ArrayList<>();
    private ArrayList<Promotion> promoListFashion = new ArrayList<>();
    private ArrayList<Promotion> promoListHealth = new ArrayList<>();
    private ArrayList<Promotion> promoListService = new ArrayList<>();
    private ArrayList<Promotion> promoListElectronic = new ArrayList<>();
    private ArrayList<Promotion> promoListRetail = new ArrayList<>();
    private ArrayList<Promotion> promoListTravel = new ArrayList<>();
    private ArrayList<Promotion> promoListPerfume = new ArrayList<>();
    private ArrayList<Promotion> promoListWellness = new ArrayList<>();
    private ArrayList<Promotion> promoListOthers = new ArrayList<>();

    /**
     * Read from the intent in onCreate and used only to build the request string in
     * reqPromoListGet.
     */
    private Card card;
    /**
     * True once at least two category lists are non-empty. Only then is an All page and tab placed
     * in front; with a single category there is no All page.
     */
    private boolean hasMoreThan1Category = false;

    private View line;
    private LinearLayout mNoPromoLayout;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_promotion_pager);
        setupBackTitleToolBar(this, getString(R.string.Promotion));

        // The launching intent must carry a bundle under the R.string.bundle key holding a Card
        // parcelled under its class name. A missing bundle fails here, and card must be set before
        // reqPromoListGet reads it.
        Bundle bundle = getIntent().getBundleExtra(getString(R.string.bundle));

        card = bundle.getParcelable(Card.class.getName());

        // Views are not looked up here. setupViews runs only after the response is processed, so
        // fields such as viewPager stay null until then.
        reqPromoListGet();
    }

    //region Api Calls*
    private void reqPromoListGet() {

        UserProfile userProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();

        // The six fields are joined with a pipe in this fixed order: login id, password, client
        // code, card type id, card number, GUID.
        String enData = userProfile.getEmailMobileSocialId()+ "|" + userProfile.getPassword()
                + "|" + card.getClientCode() + "|" + card.getCardTypeId()
                + "|" + card.getCardNo() + "|" + userProfile.getGUID();

        Bundle extras = new Bundle();
        extras.putString("EnData", enData);
        // The number 25 is both passed to CallWebServices and stored in the extras, and
        // processWSData acts only on results whose command is 25.
        extras.putInt("command", 25);

        new CallWebServices(25, this, true).execute(extras);
    }
    //endregion

    public void processWSData(Bundle bundle) {
        // Only command 25 is handled. For it, setupViews runs even when values is null, and in
        // that case the lists stay empty and the empty-state layout is shown.
        DataResult dataResult = (DataResult) bundle.getParcelable("dataResult");

        int intCommand = bundle.getInt("command");

        if (intCommand == 25) {

            if (dataResult.values != null ) {
                for (String record : dataResult.values) {
                    // Each record is backtick-separated. Only records with exactly seven fields
                    // are used; any other record is dropped without notice, and field 6 carries
                    // the category code.
                    ArrayList<String> fields = CommonUtil.tokenize(record, "`");
                    if (fields.size() == 7) {

                        Promotion promotion = new Promotion();

                        // The code picks the category list; for example, a record ending in 03
                        // goes into promoListHealth and then into promoListAll. An unknown code
                        // reaches default, whose continue moves on to the next record of the
                        // enclosing loop, so that record lands in no list, not even promoListAll.
                        switch (fields.get(6)) {
                            case "01":
                                promotion = new Promotion(fields.get(0), fields.get(1), fields.get(2), fields.get(3), fields.get(4), fields.get(5), fields.get(6));
                                promoListFood.add(promotion);
                                break;
                            case "02":
                                promotion = new Promotion(fields.get(0), fields.get(1), fields.get(2), fields.get(3), fields.get(4), fields.get(5), fields.get(6));
                                promoListFashion.add(promotion);
                                break;
                            case "03":
                                promotion = new Promotion(fields.get(0), fields.get(1), fields.get(2), fields.get(3), fields.get(4), fields.get(5), fields.get(6));
                                promoListHealth.add(promotion);
                                break;
                            case "04":
                                promotion = new Promotion(fields.get(0), fields.get(1), fields.get(2), fields.get(3), fields.get(4), fields.get(5), fields.get(6));
                                promoListService.add(promotion);
                                break;
                            case "05":
                                promotion = new Promotion(fields.get(0), fields.get(1), fields.get(2), fields.get(3), fields.get(4), fields.get(5), fields.get(6));
                                promoListElectronic.add(promotion);
                                break;
                            case "06":
                                promotion = new Promotion(fields.get(0), fields.get(1), fields.get(2), fields.get(3), fields.get(4), fields.get(5), fields.get(6));
                                promoListRetail.add(promotion);
                                break;
                            case "07":
                                promotion = new Promotion(fields.get(0), fields.get(1), fields.get(2), fields.get(3), fields.get(4), fields.get(5), fields.get(6));
                                promoListTravel.add(promotion);
                                break;
                            case "08":
                                promotion = new Promotion(fields.get(0), fields.get(1), fields.get(2), fields.get(3), fields.get(4), fields.get(5), fields.get(6));
                                promoListPerfume.add(promotion);
                                break;
                            case "09":
                                promotion = new Promotion(fields.get(0), fields.get(1), fields.get(2), fields.get(3), fields.get(4), fields.get(5), fields.get(6));
                                promoListWellness.add(promotion);
                                break;
                            case "99":
                                promotion = new Promotion(fields.get(0), fields.get(1), fields.get(2), fields.get(3), fields.get(4), fields.get(5), fields.get(6));
                                promoListOthers.add(promotion);
                                break;
                            default:
                                continue;
                        }

                        promoListAll.add(promotion);
                    }
                }

                // Computed once, after all records are filed. Both manageViewPager and
                // manageTabLayout read it.
                hasMoreThan1Category = calculateCategoryCount();
            }
            setupViews();
        }
    }

    /**
     * Binds the views and chooses between the pager and the empty state by looking only at
     * promoListAll. A response with records but none in a known category therefore also shows the
     * empty layout.
     */
    private void setupViews() {
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        mSearch = findViewById(R.id.mSearch);
        line = findViewById(R.id.line);
        mNoPromoLayout = findViewById(R.id.mNoPromoLayout);

        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                Intent mIntent = new Intent(PromotionPagerActivity.this, PromotionSearchListActivity.class);
                // The list goes under the Promotion class name inside a bundle stored under
                // R.string.bundle, the same keys PromotionSearchListActivity reads.
                b.putParcelableArrayList(Promotion.class.getName(), promoListAll);
                mIntent.putExtra(getString(R.string.bundle),b);
                startActivity(mIntent);
            }
        });

        // The pager adapter is created only in this branch; with no promotions the pager is left
        // without one.
        if (promoListAll.size() > 0) {
            line.setVisibility(View.GONE);
            mSearch.setVisibility(View.VISIBLE);
            mNoPromoLayout.setVisibility(View.GONE);

            setupPagerAdapter();
        } else {
            line.setVisibility(View.VISIBLE);
            mSearch.setVisibility(View.GONE);
            mNoPromoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * viewPager is assigned in setupViews, so this works only after the response has been handled.
     * cur_index counts pages including the All page when that page is present.
     */
    public void changePage(int cur_index) {
        viewPager.setCurrentItem(cur_index);
    }

    public void setupPagerAdapter() {
        // The adapter is filled with every page before it is attached, so the pager sees the
        // complete page list on setAdapter.
        pagerAdapter = new FragmentAdapter(getSupportFragmentManager());
        manageViewPager();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // setupWithViewPager builds tabs from the adapter, which supplies no page titles.
        // manageTabLayout must therefore run after it to replace those tabs with labelled ones in
        // the same order.
        tabLayout.setupWithViewPager(viewPager);
        manageTabLayout();
        // Keeps up to nine pages on each side of the current one alive instead of destroying their
        // fragments. There are at most eleven pages: All plus ten categories.
        viewPager.setOffscreenPageLimit(9);
        viewPager.setCurrentItem(0);
    }

    /**
     * Serves fragments that manageViewPager creates up front. getItem returns the stored instance
     * for a position rather than building one, so page positions follow the order of the
     * addFragment calls.
     */
    private class FragmentAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes it possible to reload the PagerAdapter
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }
    }

    /**
     * Adds one PromotionListFragment per page, each given its list under the Promotion class name
     * key. Example: two food and one health promotion give a category count of 2, so the pages are
     * All (3 items), Food (2) and Health (1). With only the two food ones, hasMoreThan1Category is
     * false and Food is the single page.
     */
    private void manageViewPager() {
        Bundle b;
        Fragment p;

        if (promoListAll.size() > 0 && hasMoreThan1Category) {

            b = new Bundle();
            b.putParcelableArrayList(Promotion.class.getName(), promoListAll);
            p = new PromotionListFragment();
            p.setArguments(b);
            pagerAdapter.addFragment(p);
            pagerAdapter.notifyDataSetChanged();
        }

        if(promoListFood.size() > 0) {
            b = new Bundle();
            b.putParcelableArrayList(Promotion.class.getName(), promoListFood);
            p = new PromotionListFragment();
            p.setArguments(b);
            pagerAdapter.addFragment(p);
            pagerAdapter.notifyDataSetChanged();
        }

        if(promoListFashion.size() > 0) {
            b = new Bundle();
            b.putParcelableArrayList(Promotion.class.getName(), promoListFashion);
            p = new PromotionListFragment();
            p.setArguments(b);
            pagerAdapter.addFragment(p);
            pagerAdapter.notifyDataSetChanged();
        }

        if(promoListHealth.size() > 0) {
            b = new Bundle();
            b.putParcelableArrayList(Promotion.class.getName(), promoListHealth);
            p = new PromotionListFragment();
            p.setArguments(b);
            pagerAdapter.addFragment(p);
            pagerAdapter.notifyDataSetChanged();
        }

        if(promoListService.size() > 0) {
            b = new Bundle();
            b.putParcelableArrayList(Promotion.class.getName(), promoListService);
            p = new PromotionListFragment();
            p.setArguments(b);
            pagerAdapter.addFragment(p);
            pagerAdapter.notifyDataSetChanged();
        }

        if(promoListElectronic.size() > 0) {
            b = new Bundle();
            b.putParcelableArrayList(Promotion.class.getName(), promoListElectronic);
            p = new PromotionListFragment();
            p.setArguments(b);
            pagerAdapter.addFragment(p);
            pagerAdapter.notifyDataSetChanged();
        }

        if(promoListRetail.size() > 0) {
            b = new Bundle();
            b.putParcelableArrayList(Promotion.class.getName(), promoListRetail);
            p = new PromotionListFragment();
            p.setArguments(b);
            pagerAdapter.addFragment(p);
            pagerAdapter.notifyDataSetChanged();
        }

        if(promoListTravel.size() > 0) {
            b = new Bundle();
            b.putParcelableArrayList(Promotion.class.getName(), promoListTravel);
            p = new PromotionListFragment();
            p.setArguments(b);
            pagerAdapter.addFragment(p);
            pagerAdapter.notifyDataSetChanged();
        }

        if(promoListPerfume.size() > 0) {
            b = new Bundle();
            b.putParcelableArrayList(Promotion.class.getName(), promoListPerfume);
            p = new PromotionListFragment();
            p.setArguments(b);
            pagerAdapter.addFragment(p);
            pagerAdapter.notifyDataSetChanged();
        }

        if(promoListWellness.size() > 0) {
            b = new Bundle();
            b.putParcelableArrayList(Promotion.class.getName(), promoListWellness);
            p = new PromotionListFragment();
            p.setArguments(b);
            pagerAdapter.addFragment(p);
            pagerAdapter.notifyDataSetChanged();
        }

        if(promoListOthers.size() > 0) {
            b = new Bundle();
            b.putParcelableArrayList(Promotion.class.getName(), promoListOthers);
            p = new PromotionListFragment();
            p.setArguments(b);
            pagerAdapter.addFragment(p);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the tabs using exactly the conditions and order of manageViewPager. Changing a
     * category's check or position in one method but not the other puts labels on the wrong pages.
     * removeAllTabs drops the untitled tabs created by setupWithViewPager.
     */
    private void manageTabLayout() {

        tabLayout.removeAllTabs();

        if (promoListAll.size() > 0 && hasMoreThan1Category) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.promo_all));
        }

        if(promoListFood.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.promo_f_and_b));
        }

        if(promoListFashion.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.promo_fashion));
        }

        if(promoListHealth.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.promo_health));
        }

        if(promoListService.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.promo_service));
        }

        if(promoListElectronic.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.promo_electronic));
        }

        if(promoListRetail.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.promo_retail));
        }

        if(promoListTravel.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.promo_travel));
        }

        if(promoListPerfume.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.promo_perfume));
        }

        if(promoListWellness.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.promo_wellness));
        }

        if(promoListOthers.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.promo_others));
        }
    }

    /**
     * Counts the non-empty category lists, ignoring promoListAll, and reports whether there are
     * two or more. With no promotions, or with only one category, it returns false.
     */
    private boolean calculateCategoryCount() {
        int count = 0;

        if (promoListFood.size() > 0){
            count++;
        }

        if (promoListFashion.size() > 0) {
            count++;
        }

        if (promoListHealth.size() > 0) {
            count++;
        }

        if (promoListService.size() > 0) {
            count++;
        }

        if (promoListElectronic.size() > 0) {
            count++;
        }

        if (promoListRetail.size() > 0) {
            count++;
        }

        if (promoListTravel.size() > 0) {
            count++;
        }

        if (promoListPerfume.size() > 0) {
            count++;
        }

        if (promoListWellness.size() > 0) {
            count++;
        }

        if (promoListOthers.size() > 0) {
            count++;
        }

        return count > 1;
    }
}
