// Stand-in for ML Kit's Face: the box, head angles and eye-open estimates FaceDetector computed.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect boundingBox;
    private final float eulerX;
    private final float eulerY;
    private final float eulerZ;
    private final float leftEyeOpen;
    private final float rightEyeOpen;

    Face(Rect boundingBox, float eulerX, float eulerY, float eulerZ, float leftEyeOpen, float rightEyeOpen) {
        this.boundingBox = boundingBox;
        this.eulerX = eulerX;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
        this.leftEyeOpen = leftEyeOpen;
        this.rightEyeOpen = rightEyeOpen;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleX() {
        return eulerX;
    }

    public float getHeadEulerAngleY() {
        return eulerY;
    }

    public float getHeadEulerAngleZ() {
        return eulerZ;
    }

    /**
     * Returns a plain float here, -1 when classification is off; ML Kit returns a nullable Float,
     * null in that case.
     */
    public float getLeftEyeOpenProbability() {
        return leftEyeOpen;
    }

    public float getRightEyeOpenProbability() {
        return rightEyeOpen;
    }
}
