// Stand-in for com.mukesh OtpView: an EditText for an n-digit code, drawn as one cell per digit.
package com.mukesh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The digit count is the android:maxLength of the layout. Typing the last
 * digit calls the completion listener with the whole code. The text is drawn one character per
 * cell, masked when the input type is a password one; the caret always stays at the end.
 */
public class OtpView extends AppCompatEditText {
    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint();
    private final int count;
    private OnOtpCompletionListener completionListener;
    private int itemWidth;

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The digit count comes from android:maxLength here, 6 when it is unset; the library reads
        // its own itemCount attribute instead.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLength});
        count = a.getInt(0, 6);
        a.recycle();
        setCursorVisible(false);
        cellPaint.setStyle(Paint.Style.STROKE);
        cellPaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        completionListener = listener;
    }

    public void setItemWidth(int width) {
        itemWidth = width;
        invalidate();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (completionListener != null && text.length() == count && lengthAfter > lengthBefore) {
            completionListener.onOtpCompleted(text.toString());
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();
        if (text != null && (selStart != text.length() || selEnd != text.length())) {
            setSelection(text.length());
        } else {
            super.onSelectionChanged(selStart, selEnd);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int cell = itemWidth > 0 ? Math.min(itemWidth, width / count) : width / (count + 1);
        float gap = (width - cell * count) / (float) (count - 1);
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        CharSequence shown = getText() == null ? "" : getText();
        if (getTransformationMethod() != null) {
            shown = getTransformationMethod().getTransformation(shown, this);
        }
        textPaint.set(getPaint());
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        cellPaint.setColor(getCurrentTextColor());
        float baseline = (top + bottom) / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        for (int i = 0; i < count; i++) {
            float left = getPaddingLeft() + i * (cell + gap);
            // Every cell is a stroked rectangle in the text colour, whatever style the layout asks
            // for; the library can also draw line cells or no border.
            canvas.drawRect(left, top, left + cell, bottom, cellPaint);
            if (i < shown.length()) {
                canvas.drawText(shown, i, i + 1, left + cell / 2f, baseline, textPaint);
            }
        }
    }
}
