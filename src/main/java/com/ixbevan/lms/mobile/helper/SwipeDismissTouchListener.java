/*
 * Tracks one gesture at a time. ACTION_DOWN records the start point and opens a VelocityTracker.
 * ACTION_MOVE decides, at most once per gesture, whether it becomes a sideways swipe. ACTION_UP or
 * ACTION_CANCEL then animates the view out or back, and reset clears the state. A null
 * velocityTracker means no gesture is running, so stray events fall through and return false. The
 * touched view gets the forwarded events until the swipe starts, and then one ACTION_CANCEL.
 */
package com.ixbevan.lms.mobile.helper;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the user fling a view sideways to dismiss it. Set it as the touch listener of the view, or
 * of a child that takes the touches, and pass the view that moves. Until a sideways drag starts,
 * the touched view handles the events itself (taps, zoom); from then on the moving view follows
 * the finger and fades. Released past half its width, or flung, it slides out and
 * callbacks.onDismiss runs; otherwise it springs back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private final int slop, minFlingVelocity, maxFlingVelocity;
    private final long animationTime;
    private float downX, downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration config = ViewConfiguration.get(view.getContext());
        slop = config.getScaledTouchSlop();
        // The fling threshold is sixteen times the platform minimum, so speed alone dismisses only
        // on a quick flick; slower releases must pass half the width.
        minFlingVelocity = config.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        animationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View touched, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                swiping = false;
                // A new tracker for each gesture; reset recycles it when the gesture ends.
                velocityTracker = VelocityTracker.obtain();
                track(event);
                // Forwarded so the touched view still sees the press, for example to start a
                // click, and returning true keeps the rest of the gesture coming here.
                touched.onTouchEvent(event);
                return true;

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) break;
                track(event);
                float dx = event.getRawX() - downX;
                // For the swipe to start, the sideways travel must pass the slop and exceed the
                // vertical travel, and canDismiss must allow it. For example, with a slop of 24,
                // dx 30 and dy 10 starts a swipe, while dx 30 and dy 40 does not.
                if (!swiping && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(event.getRawY() - downY)
                        && callbacks.canDismiss(token)) {
                    swiping = true;
                    // A cancel copy makes the touched view drop its pending press before the
                    // moving view takes over; the copy is recycled because obtain allocates it.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    touched.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (!swiping) {
                    touched.onTouchEvent(event);
                    return true;
                }
                view.setTranslationX(dx);
                // Alpha falls twice as fast as the travel and reaches 0 at half the width; for
                // example, width 400 and dx 100 give 0.5.
                view.setAlpha(Math.max(0f, 1f - 2f * Math.abs(dx) / width()));
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) break;
                if (!swiping) {
                    touched.onTouchEvent(event);
                    reset();
                    return true;
                }
                track(event);
                // Velocity in pixels per second, capped at the platform maximum.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float dx = event.getRawX() - downX;
                float vx = velocityTracker.getXVelocity();
                // Dismisses when released past half the width, or on a flick that is fast enough,
                // more sideways than vertical and in the direction of the drag, so flinging back
                // toward the start does not dismiss.
                boolean dismiss = Math.abs(dx) > width() / 2f
                        || (Math.abs(vx) >= minFlingVelocity && Math.abs(vx) > Math.abs(velocityTracker.getYVelocity())
                        && Math.signum(vx) == Math.signum(dx));
                if (dismiss) {
                    // Slides a full width out on the side of the drag, and onDismiss runs only
                    // after the animation ends.
                    view.animate().translationX(Math.signum(dx) * width()).alpha(0).setDuration(animationTime)
                            .withEndAction(() -> callbacks.onDismiss(view, token));
                } else {
                    springBack();
                }
                reset();
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) break;
                // A cancelled swipe springs back instead of dismissing; otherwise the cancel is
                // passed on to the touched view.
                if (swiping) springBack();
                else touched.onTouchEvent(event);
                reset();
                return true;
        }
        return false;
    }

    private int width() {
        // At least 1, so the alpha and threshold sums never divide by a zero width before layout.
        return Math.max(view.getWidth(), 1);
    }

    private void track(MotionEvent event) {
        MotionEvent copy = MotionEvent.obtain(event);
        // Uses screen coordinates because the moving view is shifted during the drag, which would
        // move its local coordinates and skew the velocity.
        copy.setLocation(event.getRawX(), event.getRawY());
        velocityTracker.addMovement(copy);
        copy.recycle();
    }

    private void springBack() {
        view.animate().translationX(0).alpha(1).setDuration(animationTime);
    }

    private void reset() {
        // Null marks that no gesture is active, which the MOVE, UP and CANCEL cases check first.
        if (velocityTracker != null) velocityTracker.recycle();
        velocityTracker = null;
        swiping = false;
    }
}
