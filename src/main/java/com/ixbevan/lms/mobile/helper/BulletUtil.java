package com.ixbevan.lms.mobile.helper;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;

/** Bulleted paragraphs for a TextView. */
public final class BulletUtil {

    public enum BulletStyle {
        /** The bullet in the given colour, wrapped lines indented under the text. */
        Style1
    }

    private BulletUtil() {
    }

    /**
     * Puts bullet before each non-empty line of text. Lines that wrap continue at indent pixels
     * from the left, e.g. under the text after "• ".
     */
    public static CharSequence addLeadingBullets(String text, String bullet, int indent, int bulletColor, BulletStyle style) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) continue;
            if (out.length() > 0) out.append('\n');
            int start = out.length();
            out.append(bullet);
            out.setSpan(new ForegroundColorSpan(bulletColor), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.append(line.trim());
            out.setSpan(new LeadingMarginSpan.Standard(0, indent), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }
}
