/*
 * getItemOffsets reserves the divider's intrinsic height below every row but the last, and onDraw
 * paints the drawable into that gap across the list's width inside its padding. Both skip rows
 * that have no adapter position.
 */
package com.ixbevan.lms.mobile.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/** Draws a drawable between the rows of a vertical list, none after the last row. */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Null when the resource gives no drawable; then neither space nor lines are added.
     */
    private final Drawable divider;

    public DividerItemDecoration(Context context, int drawableRes) {
        divider = ContextCompat.getDrawable(context, drawableRes);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With 5 items, positions 0 to 3 get the gap and position 4 gets none.
        if (divider != null && position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.bottom = divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null) return;
        int left = parent.getPaddingLeft(), right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) continue;
            // Starts below the child's bottom margin, so the line fills the space getItemOffsets
            // added instead of covering the margin.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
