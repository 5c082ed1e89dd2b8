// Stand-in for the eightbitlab RenderScriptBlur: blurs a bitmap in place (a CPU box blur; RenderScript is not used).
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;

/** Two horizontal and vertical box-blur passes of the given radius over each colour channel. */
public class RenderScriptBlur {

    public RenderScriptBlur(Context context) {
    }

    public void blur(Bitmap bitmap, float blurRadius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int radius = Math.max(1, Math.round(blurRadius));
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, temp, w, h, radius, 1, w);
            boxBlur(temp, pixels, h, w, radius, w, 1);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** Blurs each of the lines of src along one axis into dst (step: distance between samples). */
    private static void boxBlur(int[] src, int[] dst, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                for (int k = from; k <= to; k++) {
                    int c = src[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                }
                int n = to - from + 1;
                dst[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
