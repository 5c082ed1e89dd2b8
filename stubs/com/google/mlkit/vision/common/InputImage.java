// Stand-in for ML Kit's InputImage: the luminance of a camera frame, averaged into a grid and turned upright.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * fromMediaImage reads the Y (luminance) plane of a YUV frame into GRID x GRID cell averages,
 * rotated by rotationDegrees so that row 0 is the top of the upright picture. Width and height
 * are those of the upright picture, as face boxes are given in its coordinates.
 */
public class InputImage {
    private static final int GRID = 16;
    private static final int SAMPLE_STEP = 2;

    private final float[][] lumaGrid;
    private final int width;
    private final int height;

    private InputImage(float[][] lumaGrid, int width, int height) {
        this.lumaGrid = lumaGrid;
        this.width = width;
        this.height = height;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (image == null) {
            return new InputImage(null, 0, 0);
        }
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int w = image.getWidth();
        int h = image.getHeight();
        float[][] sensor = new float[GRID][GRID];
        for (int r = 0; r < GRID; r++) {
            for (int c = 0; c < GRID; c++) {
                long sum = 0;
                int count = 0;
                for (int y = r * h / GRID; y < (r + 1) * h / GRID; y += SAMPLE_STEP) {
                    for (int x = c * w / GRID; x < (c + 1) * w / GRID; x += SAMPLE_STEP) {
                        sum += buffer.get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xFF;
                        count++;
                    }
                }
                sensor[r][c] = count == 0 ? 0f : sum / (float) count;
            }
        }
        float[][] upright = new float[GRID][GRID];
        int last = GRID - 1;
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                switch (((rotationDegrees % 360) + 360) % 360) {
                    case 90:
                        upright[i][j] = sensor[last - j][i];
                        break;
                    case 180:
                        upright[i][j] = sensor[last - i][last - j];
                        break;
                    case 270:
                        upright[i][j] = sensor[j][last - i];
                        break;
                    default:
                        upright[i][j] = sensor[i][j];
                }
            }
        }
        boolean sideways = rotationDegrees % 180 != 0;
        return new InputImage(upright, sideways ? h : w, sideways ? w : h);
    }

    /** Stand-in only: the upright luminance grid (0..255 per cell), null when there was no frame. */
    public float[][] getLumaGrid() {
        return lumaGrid;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
