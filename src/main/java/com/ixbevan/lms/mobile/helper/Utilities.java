/*
 * Static helpers that the screens call directly, holding no state of their own. They size dialog
 * windows, build query strings from a JSONObject, pass image decoding through, tie toolbar title
 * alpha and elevation to a scroll position, and show the receipt success dialog. Each method acts
 * at once on the views passed in.
 */
package com.ixbevan.lms.mobile.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.Receipt;
import com.ixbevan.lms.mobile.ui.general.BaseActivity;
import com.ixbevan.lms.mobile.ui.general.FaceDetectionActivity;

import org.json.JSONObject;

import java.util.Iterator;

public final class Utilities {

    /**
     * Private so the class is used only through its static methods.
     */
    private Utilities() {
    }

    /**
     * Sizes a shown dialog to the screen's dialog width: BaseActivity's own width inside a screen,
     * otherwise 85% of the display. The height that the window already has stays.
     */
    public static void applyDialogWidth(Dialog dialog, Context context) {
        Window window = dialog.getWindow();
        // A dialog with no window is left as it is.
        if (window == null) return;
        int width;
        if (context instanceof BaseActivity) {
            width = ((BaseActivity) context).getDialogWidth();
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            width = (int) (metrics.widthPixels * 0.85);
        }
        // Keeps the current height so only the width changes; for example, outside BaseActivity a
        // 1080-pixel display gives 918.
        window.setLayout(width, window.getAttributes().height);
    }

    /** Appends each key of queryParams as a URL-encoded query parameter; null adds nothing. */
    public static String appendQueryParamsToFinalUrl(String url, JSONObject queryParams) {
        // A null or empty object returns url unchanged, so no bare question mark is added.
        if (queryParams == null || queryParams.length() == 0) return url;
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Iterator<String> keys = queryParams.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString turns each value into text, so numbers and booleans are sent in their
            // string form; Uri.Builder encodes the key and the value.
            builder.appendQueryParameter(key, queryParams.optString(key));
        }
        return builder.build().toString();
    }

    public static byte[] decodeBase64Image(String base64Image) {
        // Delegates to FaceDetectionActivity so both callers decode the same way.
        return FaceDetectionActivity.decodeBase64Image(base64Image);
    }

    /**
     * Fades the toolbar title in while the page scrolls past the top banner, and lifts the toolbar
     * once the banner is gone.
     */
    public static void manageToolbarOnScroll(ScrollView scrollView, FrameLayout banner, Toolbar toolbar, TextView title) {
        // The listener stays on the view tree, so each call adds one more listener.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // The fade range is the banner height minus the toolbar height, at least 1 so an
            // unmeasured banner cannot divide by zero. For example, a banner of 300 and a toolbar
            // of 100 give 200, and scrollY 50 shows the title at 0.25.
            int range = Math.max(1, banner.getHeight() - toolbar.getHeight());
            float shown = Math.min(1f, Math.max(0f, scrollView.getScrollY() / (float) range));
            title.setAlpha(shown);
            // Elevation appears only once the title is fully shown, that is, past the whole range.
            toolbar.setElevation(shown >= 1f ? toolbar.getResources().getDimension(R.dimen.toolbar_elevation) : 0);
        });
    }

    /** The receipt-accepted popup: the sales id and the amount the upload earned. */
    public static void showSuccessPopup(Activity activity, Receipt receipt) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_upload_success_popup);
        // asBitmap draws a single still image of the checkmark.
        Glide.with(activity).asBitmap().load(R.drawable.checkmark)
                .into((ImageView) dialog.findViewById(R.id.gifImageView));
        ((TextView) dialog.findViewById(R.id.mRewardID)).setText(receipt.getSalesId());
        ((TextView) dialog.findViewById(R.id.mAmount)).setText(Html.fromHtml(activity.getString(R.string.thank_you_submit)
                + " <b>" + activity.getString(R.string.amount, receipt.getTotalFinalAmount()) + "</b> "
                + activity.getString(R.string.receipt)));
        dialog.findViewById(R.id.mClose).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        // The window is styled after show; the transparent background leaves only the layout's own
        // drawing visible, and the width fills the screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
