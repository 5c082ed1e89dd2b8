/*
 * Shows a card's benefits: it reads the card name, description text and image URL from the
 * fragment arguments, turns links and phone numbers in the text into tappable spans, and loads the
 * image with Glide. When both text and image are empty it shows a no-benefits placeholder instead.
 * Outside referral mode, a scroll listener moves the title into the toolbar of the hosting
 * BenefitsActivity once the in-page title scrolls past. Tapping the image opens ImageDialog, a
 * full-screen TouchImageView that reads the same URL from the static benefitsImage field, so
 * setupViews must run before the dialog is shown. The dialog closes by its close button, a swipe
 * or back.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.SwipeDismissTouchListener;
import com.ortiz.touchview.TouchImageView;

public class BenefitsFragment extends Fragment {

    private ScrollView mScrollView;
    /**
     * Static so the nested ImageDialog, which holds no reference to this fragment, can load the
     * same URL; each run of setupViews overwrites it.
     */
    private static String benefitsImage = "";
    /**
     * Set by ImageDialog.onCreateView to its own dialog.
     */
    private static Dialog imageDialog;
    private String cardName = "", desc = "";
    private TextView mBenefitsDesc, mBTitle;
    private ImageView mBenefitImg, mNoFoundImage;
    private RelativeLayout mRoot;
    private PopupWindow popupWindow;
    /**
     * Host activity shared with ImageDialog; showDialog casts it to BenefitsActivity and the
     * dialog's close button uses its window.
     */
    private static Activity activity;
    /**
     * When true the in-page title is hidden and no scroll listener is added.
     */
    private Boolean referral = false;
    private LinearLayout mBenefits, mNotAvailable;
    private OnFragmentInteractionListener mListener;

    public BenefitsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points at this fragment's activity, so a newer instance that
        // has already stored its own activity keeps it.
        if (activity == getActivity()) {
            activity = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_benefits, container, false);
        setupViews(v);
        return v;
    }

    /**
     * Binds the views, then fills them from the arguments; getArguments must be non-null and the
     * description and image entries must be present, because equals is called on both below.
     */
    private void setupViews(View v) {
        mRoot = (RelativeLayout) v.findViewById(R.id.mRoot);
        mScrollView = (ScrollView) v.findViewById(R.id.mScrollView);
        mBTitle = (TextView) v.findViewById(R.id.mBTitle);
        mBenefitsDesc = (TextView) v.findViewById(R.id.mBenefitsDesc);
        mBenefitImg = (ImageView) v.findViewById(R.id.mBenefitImg);
        mBenefits = (LinearLayout) v.findViewById(R.id.mBenefits);
        mNotAvailable = (LinearLayout) v.findViewById(R.id.mNotAvailable);
        mNoFoundImage = (ImageView) v.findViewById(R.id.mNoFoundImage);

        // The argument keys are string resources, so the caller must build the Bundle with the
        // same resource strings.
        cardName = getArguments().getString(getString(R.string.CardName));
        desc = getArguments().getString(getString(R.string.BTCDescription));
        benefitsImage = getArguments().getString(getString(R.string.BenefitsImage));
        referral = getArguments().getBoolean(getString(R.string.referral_indicator), false);
        if (referral) {
            mBTitle.setVisibility(View.GONE);
        } else {
            mBTitle.setVisibility(View.VISIBLE);
            mBTitle.setText(getString(R.string.benefits_of_, cardName));
            mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int[] location = new int[2];
                    mBTitle.getLocationOnScreen(location);

                    // location[1] is the title's y position on screen, compared with the scroll
                    // offset; e.g. with the title at y=300, scrollY 350 shows the toolbar title
                    // and elevation, 200 hides them, and exactly 300 leaves the toolbar unchanged.
                    int mIntTitlePosition = location[1];
                    // Show the toolbar title once the in-page title has scrolled away
                    if (mScrollView.getScrollY() > mIntTitlePosition) {
                        // Writes to static mTitle and toolbar fields of BenefitsActivity, so this
                        // fragment only works inside that activity.
                        BenefitsActivity.mTitle.setVisibility(View.VISIBLE);
                        BenefitsActivity.mTitle.setText(getString(R.string.benefits_of, cardName));
                        BenefitsActivity.toolbar.setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
                    } else if (mScrollView.getScrollY() < mIntTitlePosition) {
                        BenefitsActivity.mTitle.setVisibility(View.INVISIBLE);
                        BenefitsActivity.toolbar.setElevation(0);
                    }
                }
            });
        }

        // The empty state is used only when both are empty; if either one is present, the other's
        // view is hidden on its own below.
        if (desc.equals("") && benefitsImage.equals("")) {
            mBenefits.setVisibility(View.GONE);
            mNotAvailable.setVisibility(View.VISIBLE);

            // Uses the static activity, so onCreate must have run first.
            mNoFoundImage.setImageDrawable(activity.getDrawable(R.drawable.no_benefits));
        } else {
            if (!desc.equals("")) {
                SpannableString ss = new SpannableString(desc);
                // Linkify.ALL marks web, email and phone links; the second pass adds phone numbers
                // matched by Patterns.PHONE under the tel: scheme, using the platform's phone
                // match and transform filters.
                Linkify.addLinks(ss, Linkify.ALL);

                Linkify.addLinks(ss, Patterns.PHONE,
                        "tel:",
                        Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);

                mBenefitsDesc.setText(ss);
                // Without this movement method the link spans would not react to taps.
                mBenefitsDesc.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                mBenefitsDesc.setVisibility(View.GONE);
            }

            if (!benefitsImage.equals("")) {
                // Loading through the application context ties the Glide request to the
                // application's lifecycle rather than the activity's.
                Glide.with(activity.getApplicationContext())
                        .load(benefitsImage)
                        .apply(new RequestOptions()
                                .dontAnimate()
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).into(mBenefitImg);
            } else {
                mBenefitImg.setVisibility(View.GONE);
            }
        }

        mBenefitImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    /**
     * Looks up the tag first so repeated taps do not stack a second dialog.
     */
    private void showDialog() {
        Fragment dialog = ((BenefitsActivity)activity).getSupportFragmentManager().findFragmentByTag("dialogFragment");
        if (dialog == null) {
            ImageDialog mDialog = new ImageDialog();
            mDialog.show(((BenefitsActivity)activity).getSupportFragmentManager(), "dialogFragment");
        }
    }
    private void dismissDialog(){
        Fragment fragment = ((BenefitsActivity)activity).getSupportFragmentManager().findFragmentByTag("dialogFragment");
        if(fragment != null){
            DialogFragment df = (DialogFragment) fragment;
            df.dismiss();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching throws unless the host implements the listener interface, so every host
        // activity must implement it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Static nested class, so it reaches the image URL and the host activity only through the
     * outer class's static fields.
     */
    public static class ImageDialog extends DialogFragment {

        private TouchImageView mBigImage;
        private RelativeLayout rootLayout;

        public ImageDialog() {
            // Required empty public constructor
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // No title, a transparent background and match-parent size make the dialog window
            // cover the whole screen.
            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return dialog;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.activity_promotion_details_popup, container, false);
            rootLayout = (RelativeLayout) v.findViewById(R.id.mPopUpLayout);
            mBigImage = (TouchImageView) v.findViewById(R.id.mBigImage);
            ImageView iv = (ImageView) v.findViewById(R.id.mClose);
            final ProgressBar mProgress = (ProgressBar) v.findViewById(R.id.mProgress);

            /** Close button size and margins are set in code **/
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.close_button_width_height),
                    (int) getResources().getDimension(R.dimen.close_button_width_height));
            // Only top and end margins are set; ALIGN_PARENT_END pins the button to the end edge.
            params.setMargins(0, (int) getResources().getDimension(R.dimen.close_button_margin),
                    (int) getResources().getDimension(R.dimen.close_button_margin), 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            iv.setLayoutParams(params);

            // The listener hides the progress bar on both success and failure; returning false
            // lets Glide still place the loaded image or the no_benefits error drawable into the
            // view.
            Glide.with(this)
                    .load(benefitsImage)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .placeholder(R.drawable.no_benefits)
                    .error(R.drawable.no_benefits)
                    .dontAnimate()
                    .fitCenter()
                    .into(mBigImage);

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Only this close path clears the full-screen flag on the host activity's
                    // window; the swipe and back paths only dismiss.
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                }
            });

            // The dialog already exists here because DialogFragment calls onCreateDialog before
            // onCreateView.
            imageDialog = getDialog();
            imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // With cancelling off, back and outside taps do nothing by default; closing goes
            // through the button, the swipe listeners and the back handling set up in onResume.
            setCancelable(false);
            imageDialog.setCanceledOnTouchOutside(false);
            return v;
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(this, tag);
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ex) {
                Log.d("IMAGEDIALOGFRAG", "Exception", ex);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Applies the match-parent size again each time the dialog starts.
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }


        @Override
        public void onResume() {
            super.onResume();
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
            Window mWindow = getDialog().getWindow();
            // Each of the two swipe listeners receives the decor view as its first argument and
            // dismisses the dialog from its callback; canDismiss always allows it.
            mWindow.getDecorView().setOnTouchListener(new SwipeDismissTouchListener(mWindow.getDecorView(),
                    null,
                    new SwipeDismissTouchListener.DismissCallbacks() {
                        @Override
                        public boolean canDismiss(Object token) {
                            return true;
                        }

                        @Override
                        public void onDismiss(View view, Object token) {
                            dismiss();
                        }
                    }));

            mBigImage.setOnTouchListener(new SwipeDismissTouchListener(mWindow.getDecorView(),
                    null,
                    new SwipeDismissTouchListener.DismissCallbacks() {
                        @Override
                        public boolean canDismiss(Object token) {
                            return true;
                        }

                        @Override
                        public void onDismiss(View view, Object token) {
                            dismiss();
                        }
                    }));

            // From API level 36 up, a callback on the dialog's back dispatcher handles back at
            // priority 0; below that, the key listener handles KEYCODE_BACK.
            if (Build.VERSION.SDK_INT >= 36) {
                getDialog().getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, () -> {
                    dismiss();
                });
            } else {
                getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returns true only for back, so other keys keep their default handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dismiss();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
    }
}
