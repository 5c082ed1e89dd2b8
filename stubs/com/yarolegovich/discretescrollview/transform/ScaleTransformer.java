// Stand-in for the discretescrollview ScaleTransformer: scales each item by its distance from the centre.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class ScaleTransformer {
    private float minScale = 0.8f;
    private float maxScale = 1f;

    /**
     * position is the item's offset from the centre in item widths: 0 is centred, 1 or more is a
     * full item away. The centred item gets maxScale, items a full width away get minScale.
     */
    public void transformItem(View item, float position) {
        float distance = Math.min(1f, Math.abs(position));
        float scale = maxScale - (maxScale - minScale) * distance;
        item.setPivotX(item.getWidth() / 2f);
        item.setPivotY(item.getHeight() / 2f);
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {
        private final ScaleTransformer transformer = new ScaleTransformer();

        public Builder setMinScale(float scale) {
            transformer.minScale = scale;
            return this;
        }

        public Builder setMaxScale(float scale) {
            transformer.maxScale = scale;
            return this;
        }

        public ScaleTransformer build() {
            return transformer;
        }
    }
}
