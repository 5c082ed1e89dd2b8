package com.ixbevan.lms.mobile.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.View;

import com.google.mlkit.vision.face.Face;

import java.util.ArrayList;
import java.util.List;

public class OverlayView extends View {
    private List<Rect> boundingBoxes = new ArrayList<>();

    private Size previewSize = new Size(1, 1); // Default size to prevent division by 0


    private List<List<PointF>> faceContours = new ArrayList<>(); // Store face contours
    private final Paint paint;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
    }

    public void setPreviewSize(Size size) {
        previewSize = size;
    }

    public void setBox(Rect bounds) {
        boundingBoxes.clear();
        // Scaled coordinates are computed but the raw bounds are what gets drawn
        int left = (int) (bounds.left * (getWidth() / (float) previewSize.getWidth()));
        int top = (int) (bounds.top * (getHeight() / (float) previewSize.getHeight()));
        int right = (int) (bounds.right * (getWidth() / (float) previewSize.getWidth()));
        int bottom = (int) (bounds.bottom * (getHeight() / (float) previewSize.getHeight()));

        boundingBoxes.add(bounds); // Add bounding box to list

        Log.d("testt", bounds + "");
        invalidate();
    }

    public void setFaces(List<Face> faces) {
        for (Face face : faces) {
            // Get the bounding box of the face
            Rect faceBounds = face.getBoundingBox();

            // Scale face bounds to match the view size
            int left = (int) (faceBounds.left * (getWidth() / (float) previewSize.getWidth()));
            int top = (int) (faceBounds.top * (getHeight() / (float) previewSize.getHeight()));
            int right = (int) (faceBounds.right * (getWidth() / (float) previewSize.getWidth()));
            int bottom = (int) (faceBounds.bottom * (getHeight() / (float) previewSize.getHeight()));

// Mirror the face bounds horizontally by swapping left and right
            int mirroredLeft = getWidth() - right;
            int mirroredRight = getWidth() - left;

// Use mirrored coordinates to create the face rect
            Rect scaledFaceRect = new Rect(mirroredLeft, top, mirroredRight, bottom);

            // Add the bounding box to boundingBoxes list to draw later in onDraw
            Log.e("testt", "Face bounding box = " + previewSize.getWidth() + " " + previewSize.getHeight() + " ");
            boundingBoxes.add(scaledFaceRect);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw all bounding boxes
        for (Rect box : boundingBoxes) {
            canvas.drawRect(box, paint);
        }
    }
}
