package com.ixbevan.lms.mobile.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;

import com.google.mlkit.vision.face.Face;

import java.util.ArrayList;
import java.util.List;

/**
 * The face-scan frame over the camera preview: the screen dimmed outside a centre circle, the
 * circle's ring in three parts (left side, right side, top and bottom for the front view) coloured
 * by scan step, and a box round each detected face, mirrored as the front camera shows it.
 */
public class FaceScanOverlayView extends View {
    private final Paint scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path scrim = new Path();
    private final RectF circle = new RectF();
    private final List<Rect> faceBoxes = new ArrayList<>();
    private Size previewSize = new Size(1, 1);
    private int leftColor = Color.RED, rightColor = Color.RED, frontColor = Color.RED;

    public FaceScanOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrimPaint.setColor(0x99000000);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(12);
        facePaint.setStyle(Paint.Style.STROKE);
        facePaint.setStrokeWidth(4);
        facePaint.setColor(Color.WHITE);
    }

    /** The camera frame size the face boxes are measured in. */
    public void setPreviewSize(Size size) {
        previewSize = size;
    }

    public void setFaces(List<Face> faces) {
        faceBoxes.clear();
        float sx = getWidth() / (float) Math.max(1, previewSize.getWidth());
        float sy = getHeight() / (float) Math.max(1, previewSize.getHeight());
        for (Face face : faces) {
            Rect b = face.getBoundingBox();
            faceBoxes.add(new Rect(getWidth() - (int) (b.right * sx), (int) (b.top * sy),
                    getWidth() - (int) (b.left * sx), (int) (b.bottom * sy)));
        }
        invalidate();
    }

    /** Colours the left, right and front parts of the ring, e.g. green for a step done. */
    public void updateColors(int left, int right, int front) {
        leftColor = left;
        rightColor = right;
        frontColor = front;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) * 0.38f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        circle.set(cx - radius, cy - radius, cx + radius, cy + radius);

        scrim.reset();
        scrim.setFillType(Path.FillType.EVEN_ODD);
        scrim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        scrim.addOval(circle, Path.Direction.CW);
        canvas.drawPath(scrim, scrimPaint);

        // Angles run clockwise from 3 o'clock: right side, bottom, left side, top.
        drawArc(canvas, -45, rightColor);
        drawArc(canvas, 45, frontColor);
        drawArc(canvas, 135, leftColor);
        drawArc(canvas, 225, frontColor);

        for (Rect box : faceBoxes) {
            canvas.drawRect(box, facePaint);
        }
    }

    private void drawArc(Canvas canvas, float start, int color) {
        ringPaint.setColor(color);
        canvas.drawArc(circle, start, 90, false, ringPaint);
    }
}
