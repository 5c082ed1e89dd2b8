/*
 * Shows the terms of service text from the layout, with web addresses and email addresses made
 * clickable. A custom click listener sends mailto links to an email chooser and leaves web links
 * to the default handling.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.ixbevan.lms.mobile.R;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class TermsOfUseActivity extends BaseActivity {

    private TextView mTermsText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);

        setupBackTitleToolBar(TermsOfUseActivity.this, getString(R.string.Terms_of_Service));

        setupViews();
    }

    private void setupViews() {
        mTermsText = findViewById(R.id.mTermsText);

        // linkify adds the spans to the TextView's current text and installs the movement method
        // on it. The text must already be in place, so this runs after the view is found.
        BetterLinkMovementMethod linkMovementMethod = BetterLinkMovementMethod.linkify(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES,mTermsText);
        linkMovementMethod.setOnLinkClickListener(new BetterLinkMovementMethod.OnLinkClickListener() {
            @Override
            public boolean onClick(TextView textView, String url) {
                // Only mailto links open an email chooser here. Returning false for a web link
                // lets it open as usual.
                if(url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse(url));
                    startActivity(Intent.createChooser(intent, "Send email..."));
                }

                return url.startsWith("mailto:");
            }
        });
    }
}
