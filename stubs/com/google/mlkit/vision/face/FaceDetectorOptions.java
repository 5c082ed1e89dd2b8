// Stand-in for ML Kit's FaceDetectorOptions: whether the detector also estimates the eyes (classification).
package com.google.mlkit.vision.face;

/** Performance and landmark modes are accepted as given; this detector has one speed, no landmarks. */
public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    final int classificationMode;

    private FaceDetectorOptions(int classificationMode) {
        this.classificationMode = classificationMode;
    }

    public static class Builder {
        private int classificationMode = 1;

        public Builder setPerformanceMode(int mode) {
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            return this;
        }

        public Builder setClassificationMode(int mode) {
            classificationMode = mode;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(classificationMode);
        }
    }
}
