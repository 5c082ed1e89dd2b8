/*
 * Shows one card's benefits in a pager with one or two tabs. onCreate reads the card and its flags
 * from the intent bundle and copies the card's name, benefits text and image into fields.
 * setupViews then builds the pager, whose adapter reads those fields and the referral flag each
 * time it creates a page, so they must be set before setAdapter. The toolbar and title are exposed
 * through static fields, which onDestroy clears.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.Card;
import com.google.android.material.tabs.TabLayout;

public class BenefitsActivity extends BaseActivity implements
        BenefitsFragment.OnFragmentInteractionListener,
        BenefitsReferralFragment.OnFragmentInteractionListener {

    /**
     * Filled from the card in onCreate so that the adapter can build page arguments from plain
     * strings.
     */
    private String benefits = "", cardName = "", image = "", physical = "";
    private int cardPosition = 0;
    private Card card;
    private boolean referral = true;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private boolean swipeToReferral = false;
    public static TextView mTitle;
    public static Toolbar toolbar;
    private TextView mBottomTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benefits);
        setDarkTextStatusBar();
        setupBackToolBar(this);
        // The intent must carry a bundle under the R.string.bundle key holding the Card as a
        // parcelable; position defaults to 0 and swipeToReferral to false when their keys are
        // absent.
        Bundle bundle = getIntent().getBundleExtra(getString(R.string.bundle));
        card = bundle.getParcelable(Card.class.getName());
        cardPosition = bundle.getInt(getString(R.string.position), 0);
        physical = bundle.getString(getString(R.string.card_indicator));
        swipeToReferral = bundle.getBoolean(getString(R.string.referral_benefit_bundle), false);
        cardName = card.getCardName();
        benefits = card.getBenefitsDesc();
        image = card.getBenefitsImg();
        setupViews();
    }

    private void setupViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        mTitle = (TextView) findViewById(R.id.mTitle);
        mBottomTitle = (TextView) findViewById(R.id.mBottomTitle);
        // The card's referral value is a string, and any casing of "true" enables the second page;
        // anything else leaves a single page and blanks the shared title.
        if (card.getReferral().equalsIgnoreCase("true")) {
            referral = true;
            mBottomTitle.setVisibility(View.VISIBLE);
        } else {
            referral = false;
            mTitle.setText("");
            mBottomTitle.setVisibility(View.GONE);
        }
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT means only the visible page is resumed; the others
        // stay created but paused.
        FragmentPagerAdapter fragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

            @Override
            public int getCount() {
                // The count follows referral: 1 without it and 2 with it, so position 1 is only
                // requested when referral is true.
                if (!referral) {
                    return 1;
                } else {
                    return 2;
                }
            }

            @Override
            public Fragment getItem(int position) {
                // Both fragments are created on every call, but only the one matching the position
                // is returned.
                BenefitsFragment benefitsFragment = new BenefitsFragment();
                BenefitsReferralFragment referralFragment = new BenefitsReferralFragment();
                Bundle bundle = new Bundle();

                switch (position) {
                    // Page 0 gets the name, description, image and referral flag, while page 1
                    // gets the position, the whole card and the physical indicator, which are the
                    // same values onCreate read.
                    case 0:
                        bundle.putString(getString(R.string.CardName), cardName);
                        bundle.putString(getString(R.string.BTCDescription), benefits);
                        bundle.putString(getString(R.string.BenefitsImage), image);
                        bundle.putBoolean(getString(R.string.referral_indicator), referral);
                        benefitsFragment.setArguments(bundle);
                        return benefitsFragment;
                    case 1:
                        bundle.putInt(getString(R.string.position), cardPosition);
                        bundle.putParcelable(Card.class.getName(), card);
                        bundle.putString(getString(R.string.card_indicator), physical);
                        referralFragment.setArguments(bundle);
                        return referralFragment;
                    default:
                        bundle.putString(getString(R.string.CardName), cardName);
                        bundle.putString(getString(R.string.BTCDescription), benefits);
                        bundle.putString(getString(R.string.BenefitsImage), image);
                        benefitsFragment.setArguments(bundle);
                        return benefitsFragment;
                }
            }
        };
        viewPager.setAdapter(fragmentPagerAdapter);
        // A limit of 1 keeps the neighbouring page alive, so with two pages both stay created.
        viewPager.setOffscreenPageLimit(1);
        // setupWithViewPager makes one tab per adapter page, which is why tab 1 is only labelled
        // when referral is true.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText(getString(R.string.membership));
        tabLayout.setVisibility(View.GONE);
        if (referral) {
            tabLayout.getTabAt(1).setText(getString(R.string.referral_program));
            tabLayout.setVisibility(View.VISIBLE);
        }
        if (swipeToReferral){
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static fields are shared across instances, so they are cleared only while they still
        // point at this activity's own views; a newer instance that has already replaced them
        // keeps its references.
        if (mTitle == findViewById(R.id.mTitle)) {
            mTitle = null;
        }
        if (toolbar == findViewById(R.id.toolbar)) {
            toolbar = null;
        }
    }

    /**
     * Both fragment listener interfaces require this method; their callbacks cause no action here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
