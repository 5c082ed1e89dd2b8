/*
 * Shows the terms and conditions text for one card, with the card name and the text both taken
 * from intent extras. setupViews finds the views, registers a scroll listener and then fills the
 * content. An empty description swaps the terms block for a not-available panel. Otherwise the
 * text is turned into clickable links. While scrolling, the toolbar title and elevation follow the
 * position of the in-page heading.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixbevan.lms.mobile.R;

public class TermsConditionActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView mTitle, mTnCTitle, mTermsDesc;
    private ScrollView mScrollView;
    private LinearLayout mTerms, mNotAvailable;
    private ImageView mNoFoundImage;

    private String cardName="", desc="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_condition);

        setDarkTextStatusBar();
        setupBackToolBar(TermsConditionActivity.this);

        setupViews();
    }

    private void setupViews() {
        toolbar = findViewById(R.id.toolbar);
        mTitle = findViewById(R.id.mTitle);
        mScrollView = findViewById(R.id.mScrollView);
        mTnCTitle = findViewById(R.id.mTnCTitle);
        mTermsDesc = findViewById(R.id.mTermsDesc);
        mTerms = findViewById(R.id.mTerms);
        mNotAvailable = findViewById(R.id.mNotAvailable);
        mNoFoundImage = findViewById(R.id.mNoFoundImage);

        // On each scroll the scroll offset is compared with the heading's on-screen y. With the
        // heading at y 300, a scroll of 350 shows the toolbar title and raises the toolbar, and a
        // scroll of 250 hides the title and drops the elevation. When the two are exactly equal,
        // nothing changes.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int[] location = new int[2];
                mTnCTitle.getLocationOnScreen(location);

                int titleYposition = location[1];

                if (mScrollView.getScrollY() > titleYposition) {
                    mTitle.setVisibility(View.VISIBLE);
                    // cardName is read when the listener fires, not when it is registered, so it
                    // already holds the extra assigned below.
                    mTitle.setText(getString(R.string.term_condition_of, cardName));
                    toolbar.setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
                }else if (mScrollView.getScrollY() < titleYposition){
                    mTitle.setVisibility(View.INVISIBLE);
                    toolbar.setElevation(0);
                }
            }
        });

        // Both extras are keyed by string resources, so the sending screen must use the same
        // resource values as keys.
        cardName = getIntent().getStringExtra(getString(R.string.CardName));
        desc = getIntent().getStringExtra(getString(R.string.terms_conditions));

        mTnCTitle.setText(getString(R.string.term_condition_of, cardName));

        // An empty description hides the terms block and shows the not-available panel with its
        // image instead.
        if(desc.equals("")){
            mTerms.setVisibility(View.GONE);
            mNotAvailable.setVisibility(View.VISIBLE);

            mNoFoundImage.setImageDrawable(getDrawable(R.drawable.no_writing));
        }else {
            SpannableString linkify = new SpannableString(desc);
            // The first pass adds the standard link kinds. The second adds phone links with the
            // tel: scheme, using the platform filters that drop matches with too few digits and
            // reduce each number to digits and plus signs.
            Linkify.addLinks(linkify, Linkify.ALL);
            Linkify.addLinks(linkify,Patterns.PHONE,"tel:",Linkify.sPhoneNumberMatchFilter,Linkify.sPhoneNumberTransformFilter);

            mTermsDesc.setText(linkify);
            // Without a movement method the link spans would be styled but taps on them would do
            // nothing.
            mTermsDesc.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
