/*
 * Language picker screen. The radio group is preselected from the language name stored in
 * ApplicationClass. A change then calls BaseActivity's setLanguage with a locale code and stores
 * the matching name back. Of the locale hooks, the one run before the change opens
 * TranslateSuccessActivity, and the one run after it shows a toast.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ixbevan.lms.mobile.R;

public class SettingsActivity extends BaseActivity {
    private RadioGroup mLanguage;
    /**
     * Radio button IDs, compared against the ID passed to the checked-change listener.
     */
    private int english, malay, chinese;
    /**
     * Application context, cast to ApplicationClass in the listener to store the chosen language
     * name.
     */
    private Context context ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fading_in, R.anim.fading_out);
        setContentView(R.layout.activity_settings);
        setupBackTitleToolBar(this, getString(R.string.Language));
        context = getApplicationContext();
        
        setupViews();
    }

    private void setupViews() {
        mLanguage = findViewById(R.id.mLanguage);

        english = R.id.mEnglish;
        malay = R.id.mMalay;
        chinese = R.id.mChinese;

        // Update based on current language
        String currentLanguage = ((ApplicationClass) getApplicationContext()).getCurrentLanguage();
        // The cases must match the names the listener stores; any other value leaves no button
        // checked.
        switch (currentLanguage) {
            case "Chinese":
            {
                mLanguage.check(chinese);
                break;
            }
            case "Bahasa Malaysia":
            {
                mLanguage.check(malay);
                break;
            }
            case "English":
            {
                mLanguage.check(english);
                break;
            }
        }

        // Attached after the preselection above, so that check() does not start a language change
        // on opening.
        mLanguage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == english) {
                    // English uses language "en" with country "SG"; the other two pass only a
                    // language code.
                    setLanguage("en", "SG");
                    ((ApplicationClass) context).setLanguage("English");
                    
                } else if (i == malay) {
                    setLanguage("ms");
                    ((ApplicationClass) context).setLanguage("Bahasa Malaysia");
                    
                } else if (i == chinese) {
                    setLanguage("zh");
                    ((ApplicationClass) context).setLanguage("Chinese");
                }
            }
        });
    }

    @Override
    public void onBeforeLocaleChanged() {
        super.onBeforeLocaleChanged();
        // Opens TranslateSuccessActivity before the new locale is applied.
        Intent intent = new Intent(this, TranslateSuccessActivity.class);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to the superclass.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAfterLocaleChanged() {
        super.onAfterLocaleChanged();
        // With dip set to true the size is 16dp; the span covers the whole message.
        AbsoluteSizeSpan spanSize = new AbsoluteSizeSpan(16, true);
        SpannableString spannable = new SpannableString(getString(R.string.change_language_success));
        spannable.setSpan(spanSize, 0, spannable.length(), 0);
        Toast.makeText(getApplicationContext(), spannable, Toast.LENGTH_SHORT).show();
    }
}
