/*
 * The URL travels in the fragment arguments from newInstance to onCreateView. onCreateView builds
 * a single ImageView in code, wires a tap and a swipe to dismiss, and starts the Glide load.
 * onStart then makes the dialog window black and full screen.
 */
package com.ixbevan.lms.mobile.helper;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixbevan.lms.mobile.R;

/** An image from a URL over the whole screen; a tap or a sideways swipe closes it. */
public class showImageDialog extends DialogFragment {
    private static final String ARG_URL = "url";

    /**
     * Arguments are kept when the fragment is recreated, unlike a plain field.
     */
    public static showImageDialog newInstance(String url) {
        showImageDialog dialog = new showImageDialog();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView image = new ImageView(requireContext());
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(v -> dismiss());
        // The swipe listener forwards presses to the image until a sideways drag starts, so a
        // plain tap still reaches the click listener above.
        image.setOnTouchListener(new SwipeDismissTouchListener(image, null, new SwipeDismissTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(Object token) {
                // Any swipe may dismiss; the null token is never read here.
                return true;
            }

            @Override
            public void onDismiss(View view, Object token) {
                // Runs after the slide-out animation ends.
                dismiss();
            }
        }));
        // Glide is bound to this fragment, so the load stops with it; the placeholder shows while
        // loading and the error image on failure.
        Glide.with(this).load(requireArguments().getString(ARG_URL))
                .apply(new RequestOptions().placeholder(R.drawable.loading_big).error(R.drawable.image_error).fitCenter())
                .into(image);
        return image;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            // Set in onStart, once the dialog exists, so the image fills the whole screen instead
            // of the default dialog size.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }
}
