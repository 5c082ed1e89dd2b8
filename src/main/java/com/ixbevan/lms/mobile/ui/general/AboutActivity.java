/*
 * Shows the app's About screen with a back-titled toolbar, the app version and a terms link that
 * opens in the browser. onCreate sets the content view before setupViews, because setupViews finds
 * its views in that layout and would get nulls otherwise.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbevan.lms.mobile.R;

public class AboutActivity extends BaseActivity{
    private ImageView mLogo;
    private TextView mVersion, mTnC;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setupBackTitleToolBar(AboutActivity.this, getString(R.string.About_App));
        setupViews();
    }

    private void setupViews(){
        mLogo = findViewById(R.id.mLogo);
        mVersion = findViewById(R.id.mVersion);
        mTnC = findViewById(R.id.mTnC);

        // The version string comes from BaseActivity's getVersion and is placed into the version_
        // format string.
        mVersion.setText(getString(R.string.version_, getVersion(AboutActivity.this)));

        mTnC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrlInBrowser(AboutActivity.this, Uri.parse("https://loyalty-app.example/terms-and-conditions/?user"));
            }
        });

    }
}
