// Stand-in for ML Kit's FaceDetector: finds at most one face from the frame's brightness, answered through a Task.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

/**
 * On the upright luminance grid of the frame: the border is the mean of the outer ring of cells,
 * a face is found when the centre cell differs from it by more than DIFF, and its box covers the
 * inner cells that differ by more than DIFF. Inside the box: yaw (Y) = 90 x (right - left) /
 * (right + left) mean brightness of its halves, pitch (X) likewise from top and bottom, both
 * clamped to +-60; roll (Z) is 0. With classification on, each eye-open probability is the
 * brightness range of the box's upper half over 64, at most 1 (-1 when classification is off).
 */
public class FaceDetector {
    private static final float DIFF = 20f;

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        float[][] g = image.getLumaGrid();
        if (g == null) {
            return Tasks.forException(new IllegalArgumentException("No image data"));
        }
        int n = g.length;
        float border = 0f;
        for (int i = 0; i < n; i++) {
            border += g[0][i] + g[n - 1][i] + (i > 0 && i < n - 1 ? g[i][0] + g[i][n - 1] : 0f);
        }
        border /= 4 * n - 4;
        List<Face> faces = new ArrayList<>();
        if (Math.abs(g[n / 2][n / 2] - border) <= DIFF) {
            return Tasks.forResult(faces);
        }
        int top = n, bottom = -1, left = n, right = -1;
        for (int r = 1; r < n - 1; r++) {
            for (int c = 1; c < n - 1; c++) {
                if (Math.abs(g[r][c] - border) > DIFF) {
                    top = Math.min(top, r);
                    bottom = Math.max(bottom, r);
                    left = Math.min(left, c);
                    right = Math.max(right, c);
                }
            }
        }
        int midR = (top + bottom) / 2;
        int midC = (left + right) / 2;
        float yaw = angle(mean(g, top, bottom, midC + 1, right), mean(g, top, bottom, left, midC));
        float pitch = angle(mean(g, top, midR, left, right), mean(g, midR + 1, bottom, left, right));
        float eyes = -1f;
        if (options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL) {
            float min = 255f, max = 0f;
            for (int r = top; r <= midR; r++) {
                for (int c = left; c <= right; c++) {
                    min = Math.min(min, g[r][c]);
                    max = Math.max(max, g[r][c]);
                }
            }
            eyes = Math.min(1f, (max - min) / 64f);
        }
        Rect box = new Rect(left * image.getWidth() / n, top * image.getHeight() / n,
                (right + 1) * image.getWidth() / n, (bottom + 1) * image.getHeight() / n);
        faces.add(new Face(box, pitch, yaw, 0f, eyes, eyes));
        return Tasks.forResult(faces);
    }

    private static float mean(float[][] g, int r0, int r1, int c0, int c1) {
        float sum = 0f;
        int count = 0;
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                sum += g[r][c];
                count++;
            }
        }
        return count == 0 ? 0f : sum / count;
    }

    private static float angle(float positive, float negative) {
        float a = 90f * (positive - negative) / Math.max(1f, positive + negative);
        return Math.max(-60f, Math.min(60f, a));
    }

    public void close() {
    }
}
