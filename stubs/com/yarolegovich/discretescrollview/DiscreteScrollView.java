// Stand-in for the discretescrollview DiscreteScrollView: a RecyclerView carousel that centres one item and reports it.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal LinearLayoutManager whose side padding lets the first and last items reach the
 * centre, and a snap helper that snaps to the centre (a PagerSnapHelper, or a LinearSnapHelper when
 * sliding on fling; none when the caller attached its own). The current item is the one a scroll
 * targets or comes to rest on; listeners hear each change, including the first item after layout.
 */
public class DiscreteScrollView extends RecyclerView {
    private final LinearLayoutManager layoutManager;
    private final List<OnItemChangedListener<ViewHolder>> listeners = new ArrayList<>();
    private ScaleTransformer transformer;
    private SnapHelper ownSnapHelper;
    private boolean slideOnFling;
    private int transitionMillis = 150;
    private int current = 0;
    private int reported = NO_POSITION;

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, HORIZONTAL, false);
        setLayoutManager(layoutManager);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                transformItems();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                View centred = newState == SCROLL_STATE_IDLE ? centredChild() : null;
                if (centred != null && getChildAdapterPosition(centred) != NO_POSITION) {
                    current = getChildAdapterPosition(centred);
                    notifyIfChanged();
                }
            }
        });
    }

    public void setOrientation(DSVOrientation orientation) {
        // The argument is ignored and the list always stays horizontal, unlike the library, where
        // DSVOrientation also offers a vertical orientation that this call applies.
        layoutManager.setOrientation(HORIZONTAL);
    }

    public void setSlideOnFling(boolean slideOnFling) {
        this.slideOnFling = slideOnFling;
        if (ownSnapHelper != null) {
            ownSnapHelper.attachToRecyclerView(null);
            ownSnapHelper = null;
            attachOwnSnapHelper();
        }
    }

    public void setItemTransitionTimeMillis(int millis) {
        transitionMillis = millis;
    }

    public void setItemTransformer(ScaleTransformer transformer) {
        this.transformer = transformer;
        transformItems();
    }

    public void addOnItemChangedListener(OnItemChangedListener<ViewHolder> listener) {
        listeners.add(listener);
    }

    public void removeItemChangedListener(OnItemChangedListener<ViewHolder> listener) {
        listeners.remove(listener);
    }

    public int getCurrentItem() {
        return current;
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        super.setAdapter(adapter);
        current = 0;
        reported = NO_POSITION;
    }

    @Override
    public void scrollToPosition(int position) {
        if (isValid(position)) {
            layoutManager.scrollToPositionWithOffset(position, 0);
            current = position;
            notifyIfChanged();
        }
    }

    @Override
    public void smoothScrollToPosition(int position) {
        if (!isValid(position)) {
            return;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snap) {
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                View child = getChildAt(0);
                int itemWidth = child != null ? child.getWidth() : getWidth();
                return transitionMillis / (float) Math.max(1, itemWidth);
            }
        };
        scroller.setTargetPosition(position);
        current = position;
        notifyIfChanged();
        layoutManager.startSmoothScroll(scroller);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachOwnSnapHelper();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View first = getChildAt(0);
        if (first != null) {
            // Padding of half the free width puts an item aligned to the padded start in the centre.
            int side = Math.max(0, (getWidth() - first.getWidth()) / 2);
            if (side != getPaddingLeft() || side != getPaddingRight()) {
                setClipToPadding(false);
                setPadding(side, getPaddingTop(), side, getPaddingBottom());
                layoutManager.scrollToPositionWithOffset(current, 0);
            }
        }
        transformItems();
        notifyIfChanged();
    }

    private void attachOwnSnapHelper() {
        if (ownSnapHelper == null && getOnFlingListener() == null) {
            ownSnapHelper = slideOnFling ? new LinearSnapHelper() : new PagerSnapHelper();
            ownSnapHelper.attachToRecyclerView(this);
        }
    }

    private boolean isValid(int position) {
        return getAdapter() != null && position >= 0 && position < getAdapter().getItemCount();
    }

    private View centredChild() {
        View best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs((child.getLeft() + child.getRight()) / 2 - getWidth() / 2);
            if (distance < bestDistance) {
                best = child;
                bestDistance = distance;
            }
        }
        return best;
    }

    private void transformItems() {
        if (transformer == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float offset = (child.getLeft() + child.getRight()) / 2f - getWidth() / 2f;
            transformer.transformItem(child, offset / Math.max(1, child.getWidth()));
        }
    }

    private void notifyIfChanged() {
        if (current == reported || !isValid(current)) {
            return;
        }
        reported = current;
        ViewHolder holder = findViewHolderForAdapterPosition(current);
        for (OnItemChangedListener<ViewHolder> listener : new ArrayList<>(listeners)) {
            listener.onCurrentItemChanged(holder, current);
        }
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }
}
