package com.ixbevan.lms.mobile.helper;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Groups a typed card number in fours with dashes, e.g. "1234-5678-9012-3456". Callers strip the
 * dashes before sending the number.
 */
public class FourDigitCardFormatWatcher implements TextWatcher {
    private static final char DASH = '-';
    private boolean formatting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) return;
        formatting = true;
        // Drop every dash, then put one before each fourth character after the first group.
        for (int i = s.length() - 1; i >= 0; i--) {
            if (s.charAt(i) == DASH) s.delete(i, i + 1);
        }
        for (int i = 4; i < s.length(); i += 5) {
            s.insert(i, String.valueOf(DASH));
        }
        formatting = false;
    }
}
