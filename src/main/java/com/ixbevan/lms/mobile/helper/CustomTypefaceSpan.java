package com.ixbevan.lms.mobile.helper;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/** A TypefaceSpan that draws with a given Typeface, e.g. a font from resources. */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    /** Keeps bold or italic asked for by the paint's current face, faking what the font lacks. */
    private void apply(Paint paint) {
        if (typeface == null) return;
        Typeface old = paint.getTypeface();
        int missing = (old == null ? 0 : old.getStyle()) & ~typeface.getStyle();
        if ((missing & Typeface.BOLD) != 0) paint.setFakeBoldText(true);
        if ((missing & Typeface.ITALIC) != 0) paint.setTextSkewX(-0.25f);
        paint.setTypeface(typeface);
    }
}
