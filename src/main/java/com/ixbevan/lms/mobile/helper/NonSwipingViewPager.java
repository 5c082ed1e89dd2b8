/*
 * Blocks all touch handling by the pager itself, so pages change only when code calls
 * setCurrentItem.
 */
package com.ixbevan.lms.mobile.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** A ViewPager that pages only through setCurrentItem, never by a swipe. */
public class NonSwipingViewPager extends ViewPager {

    public NonSwipingViewPager(Context context) {
        super(context);
    }

    public NonSwipingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false lets child pages still get their taps, and returning false below keeps
        // the pager from taking a drag.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
