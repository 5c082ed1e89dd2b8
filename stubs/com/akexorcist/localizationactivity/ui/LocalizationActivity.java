// Stand-in for the akexorcist LocalizationActivity: keeps the chosen language, applies it to every screen, recreates the screen.
package com.akexorcist.localizationactivity.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * The language set through {@link #setLanguage} is stored in SharedPreferences as a language tag.
 * Every screen wraps its base context with that locale, so its resources use it. A screen whose
 * locale is older than the stored one is recreated when it resumes.
 */
public class LocalizationActivity extends AppCompatActivity {
    private static final String PREFS = "localization_activity";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_CHANGED = "localization_changed";

    private String appliedTag;
    private boolean localeChanged;

    @Override
    protected void attachBaseContext(Context newBase) {
        appliedTag = storedTag(newBase);
        if (appliedTag != null) {
            Locale locale = Locale.forLanguageTag(appliedTag);
            Locale.setDefault(locale);
            Configuration config = new Configuration(newBase.getResources().getConfiguration());
            config.setLocale(locale);
            newBase = newBase.createConfigurationContext(config);
        }
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localeChanged = savedInstanceState != null && savedInstanceState.getBoolean(KEY_CHANGED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String stored = storedTag(this);
        if (stored != null && !stored.equals(appliedTag)) {
            recreate();
        } else if (localeChanged) {
            localeChanged = false;
            onAfterLocaleChanged();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_CHANGED, localeChanged);
    }

    public void setLanguage(String language) {
        setLanguage(new Locale(language));
    }

    public void setLanguage(String language, String country) {
        setLanguage(new Locale(language, country));
    }

    private void setLanguage(Locale locale) {
        String tag = locale.toLanguageTag();
        if (tag.equals(appliedTag)) {
            return;
        }
        onBeforeLocaleChanged();
        prefs(this).edit().putString(KEY_LANGUAGE, tag).apply();
        // onAfterLocaleChanged runs in the recreated screen, whose resources use the new locale.
        localeChanged = true;
        recreate();
    }

    public void onBeforeLocaleChanged() {
    }

    public void onAfterLocaleChanged() {
    }

    private static String storedTag(Context context) {
        return prefs(context).getString(KEY_LANGUAGE, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
