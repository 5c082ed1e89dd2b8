/*
 * Remembers where each gesture starts. Once a drag has moved sideways past the touch slop and
 * farther sideways than vertically, it stops intercepting for the rest of that gesture, so the
 * child keeps it. Other events go to SwipeRefreshLayout as usual.
 */
package com.ixbevan.lms.mobile.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout that leaves sideways drags to its content (card carousels, pagers) and
 * only starts a refresh on a mostly vertical pull.
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {
    private final int touchSlop;
    private float startX, startY;
    /**
     * Sticky until the next ACTION_DOWN, so a drag that turns vertical later still cannot start a
     * refresh.
     */
    private boolean horizontal;

    public CustomSwipeToRefresh(Context context) {
        this(context, null);
    }

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                horizontal = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - startX);
                // With a touchSlop of 16, a move 20 px across and 8 px down marks the gesture
                // horizontal; 20 across and 30 down does not.
                if (horizontal || (dx > touchSlop && dx > Math.abs(event.getY() - startY))) {
                    horizontal = true;
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
