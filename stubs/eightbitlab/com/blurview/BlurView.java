// Stand-in for the eightbitlab BlurView: a FrameLayout drawn over a blurred copy of the root view behind it.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Before each frame the root's area under this view is drawn into a bitmap an eighth of the size
 * and blurred; the view draws it scaled up, then its own background and children.
 */
public class BlurView extends FrameLayout {
    private static final int DOWNSCALE = 8;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int[] rootLocation = new int[2];
    private final int[] location = new int[2];
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
        updateBlur();
        return true;
    };
    private ViewGroup root;
    private RenderScriptBlur algorithm;
    private float radius = 16f;
    private boolean capturing;
    private Bitmap blurred;

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Called before the view is attached, which starts the blurring. */
    public BlurView setupWith(ViewGroup rootView) {
        root = rootView;
        return this;
    }

    public BlurView setBlurAlgorithm(RenderScriptBlur algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        this.radius = radius;
        return this;
    }

    public BlurView setHasFixedTransformationMatrix(boolean fixed) {
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (root != null) {
            root.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (root != null) {
            root.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        super.onDetachedFromWindow();
    }

    private void updateBlur() {
        if (root == null || capturing || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int w = Math.max(1, getWidth() / DOWNSCALE);
        int h = Math.max(1, getHeight() / DOWNSCALE);
        if (blurred == null || blurred.getWidth() != w || blurred.getHeight() != h) {
            blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            invalidate();
        }
        root.getLocationOnScreen(rootLocation);
        getLocationOnScreen(location);
        blurred.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(blurred);
        canvas.scale(w / (float) getWidth(), h / (float) getHeight());
        canvas.translate(rootLocation[0] - location[0], rootLocation[1] - location[1]);
        capturing = true;
        try {
            root.draw(canvas);
        } finally {
            capturing = false;
        }
        if (algorithm != null) {
            algorithm.blur(blurred, radius / DOWNSCALE);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (capturing) {
            // The root is being drawn into the snapshot: leave this view out of it.
            return;
        }
        if (blurred != null) {
            canvas.save();
            canvas.scale(getWidth() / (float) blurred.getWidth(), getHeight() / (float) blurred.getHeight());
            canvas.drawBitmap(blurred, 0, 0, paint);
            canvas.restore();
        }
        super.draw(canvas);
    }
}
