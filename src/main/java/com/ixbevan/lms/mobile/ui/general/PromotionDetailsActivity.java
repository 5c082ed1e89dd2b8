/*
 * Loads one promotion by id from a web service and fills a detail screen with its image, validity
 * dates, outlet link and clickable description. onCreate reads the id from the launching intent
 * and sends request 14. The reply reaches processWSData, which parses a backtick-separated record
 * into a PromotionDetails plus an outlet list, then either binds the views or closes with an
 * error. Tapping the outlet line opens one outlet or a list of outlets, and tapping the image
 * opens ImageDialog, a full-screen zoomable view. ImageDialog reaches the activity and its own
 * dialog through static fields set here and in its onCreateView.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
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
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.SwipeDismissTouchListener;
import com.ixbevan.lms.mobile.model.Outlet;
import com.ixbevan.lms.mobile.model.Promotion;
import com.ixbevan.lms.mobile.model.PromotionDetails;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ortiz.touchview.TouchImageView;

import java.util.ArrayList;

/**
 * To show details of particular selected promotion from the list.
 */

public class PromotionDetailsActivity extends BaseActivity {

    private ImageView mImage;
    private TextView mDate, mOutletName, mDescription, mPromoTitle, mTitle;
    private ConstraintLayout mRoot;
    /**
     * Filled only while parsing the reply; entries are appended, and the outlet click handler
     * reads its size to choose between one outlet's details and the list screen.
     */
    private ArrayList<Outlet> outletList = new ArrayList<>();
    private Toolbar toolbar;
    private ScrollView mScrollView;
    /**
     * Static so the nested static ImageDialog can reach the activity window without holding a
     * reference to its outer instance.
     */
    private static PromotionDetails promotionDetails;
    /**
     * Set in onCreate; ImageDialog's close button uses it to clear the fullscreen flag on this
     * activity's window.
     */
    private static Activity activity;
    /**
     * Read from the intent extra whose key is the Promotion class name, the same key
     * PromotionListFragment's card click uses for the promotion id.
     */
    private String promotionId;
    /**
     * Assigned in ImageDialog.onCreateView to that fragment's own dialog.
     */
    private static Dialog imageDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_details);
        setDarkTextStatusBar();
        setupBackToolBar(this);
        // Stored before the request is sent, so the static field is set before any ImageDialog can
        // exist.
        activity = this;

        // If the extra is missing this is null, and string concatenation in reqGetSinglePromo then
        // writes the text "null" into the request.
        promotionId = getIntent().getStringExtra(Promotion.class.getName());
        reqGetSinglePromo();
    }

    private void reqGetSinglePromo() {
        UserProfile userProfile = ((ApplicationClass) this.getApplicationContext()).getUserProfile();
        String enData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + promotionId + "|" + userProfile.getGUID();
        Bundle params = new Bundle();
        params.putString("EnData", enData);
        // The command number is put both in the bundle and in the CallWebServices constructor;
        // processWSData acts only when the returned command is 14.
        params.putInt("command", 14);

        CallWebServices callWebServices = new CallWebServices(14, this, true);
        callWebServices.execute(params);

    }

    public void processWSData(Bundle data) {

        // Only the first entry of dataResult.values is read; a null values list leaves
        // promotionDetails null and leads to the error dialog.
        DataResult dataResult = data.getParcelable("dataResult");
        int command = data.getInt("command");

        if (command == 14) {

            // Cleared first so that any parse that does not reach the constructor shows the error
            // and closes, instead of showing details left in the static field earlier.
            promotionDetails = null;
            if (dataResult.values != null) {
                ArrayList<String> tmpList = CommonUtil.tokenize(dataResult.values.get(0), "`");
                // The record is split on '`'. Indexes 0 to 12 are read, so fewer than 13 fields
                // leave no details, and the screen closes with an error. Fields 0 to 11 build the
                // details, with 6 and 7 trimmed, and field 12 holds the outlets.
                if (tmpList.size() >= 13) {

                    promotionDetails = new PromotionDetails(tmpList.get(0), tmpList.get(1), tmpList.get(2), tmpList.get(3), tmpList.get(4), tmpList.get(5), tmpList.get(6).trim(), tmpList.get(7).trim(), tmpList.get(8), tmpList.get(9), tmpList.get(10), tmpList.get(11));

                    // Outlets are '%'-separated, each entry holding two '^'-separated fields
                    ArrayList<String> outletTmpList = CommonUtil.tokenize(tmpList.get(12), "%");

                    for (String outletDetails : outletTmpList) {
                        // An entry becomes an Outlet only when it splits into exactly two parts;
                        // an entry with one or three parts adds nothing.
                        ArrayList<String> newOutletTmpList = CommonUtil.tokenize(outletDetails, "\\^");
                        if (newOutletTmpList.size() == 2) {
                            Outlet outlet = new Outlet(newOutletTmpList.get(0), newOutletTmpList.get(1));
                            outletList.add(outlet);
                        } else {
                            if (outletDetails.length() > 0) {

                            }
                        }
                    }
                }
            }
            // setupViews reads promotionDetails throughout, so it runs only after a successful
            // parse.
            if (promotionDetails != null) {
                setupViews();
            } else {
                showAlertDialogFinish(this, getString(R.string.something_went_wrong));
            }
        }
    }

    /**
     * Looks up the views and fills them from promotionDetails; it must run after parsing, and it
     * also wires the scroll, outlet and image click handlers.
     */
    private void setupViews() {

        toolbar = findViewById(R.id.toolbar);
        mTitle = findViewById(R.id.mTitle);
        mScrollView = findViewById(R.id.mScrollView);
        mImage = findViewById(R.id.mImage);
        mDate = findViewById(R.id.mDate);
        mOutletName = findViewById(R.id.mOutletName);
        mDescription = findViewById(R.id.mDescription);
        mPromoTitle = findViewById(R.id.mPromoTitle);
        mRoot = findViewById(R.id.mRoot);

        /*
         * Show and hide title in toolbar depends on scrolling view.
         */
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Compares the scroll offset with the title's current y position on screen. When
                // the offset passes it, the toolbar shows the title and gains elevation, and when
                // it is below, the title is hidden and elevation removed. For example, with the
                // title at y 400 a scroll of 450 shows it, while an exact match leaves the toolbar
                // unchanged.
                int[] location = new int[2];
                mPromoTitle.getLocationOnScreen(location);
                int final_y = location[1];
                if (mScrollView.getScrollY() > final_y) {
                    mTitle.setVisibility(View.VISIBLE);
                    mTitle.setText(promotionDetails.getTitle());
                    toolbar.setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
                } else if (mScrollView.getScrollY() < final_y) {
                    mTitle.setVisibility(View.INVISIBLE);
                    toolbar.setElevation(0);
                }
            }
        });

        // Uses the application context, so the load is not tied to this activity's lifecycle; the
        // loading drawable is shown both while loading and on failure.
        Glide.with(getApplicationContext())
                .load(promotionDetails.getImageUrl())
                .apply(new RequestOptions().placeholder(R.drawable.loading_white)
                        .dontAnimate()
                        .error(R.drawable.loading_white)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                .into(mImage);

        // An empty end date means the promotion has no end; otherwise both the start and end dates
        // are formatted as "dd MMM yyyy" into the valid_from string.
        if (promotionDetails.getTo().length() == 0) {
            mDate.setText(getString(R.string.valid_all_the_time));
        } else {
            mDate.setText(getString(R.string.valid_from,
                    CommonUtil.formatDate(promotionDetails.getFrom(), "dd MMM yyyy"),
                    CommonUtil.formatDate(promotionDetails.getTo(), "dd MMM yyyy")));
        }

        // With outlet name "Cafe" and participating_outlets "Outlets", the text is "Cafe
        // (Outlets)". indexOf finds the first "(" at index 5, so the underline spans 6 to 12, only
        // the word inside the brackets, and the colour spans 5 to 14, including both brackets. If
        // the outlet name itself contains "(", both spans start there.
        SpannableString ss = new SpannableString(promotionDetails.getOutletName() + " (" + getString(R.string.participating_outlets) + ")");
        int index = String.valueOf(ss).indexOf("(");
        ss.setSpan(new UnderlineSpan(), index + 1, ss.length() - 1, 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), index, ss.length(), 0);
        mOutletName.setText(ss);
        SpannableString linkableDesc = new SpannableString(promotionDetails.getDescription());
        // First marks every link type Linkify knows, then adds phone numbers matched by the
        // Patterns.PHONE expression as "tel:" links; the movement method set below is what makes
        // these spans respond to taps.
        Linkify.addLinks(linkableDesc, Linkify.ALL);
        Linkify.addLinks(linkableDesc, Patterns.PHONE, "tel:",
                Linkify.sPhoneNumberMatchFilter,
                Linkify.sPhoneNumberTransformFilter);
        mDescription.setText(linkableDesc);
        mDescription.setMovementMethod(LinkMovementMethod.getInstance());
        mPromoTitle.setText(promotionDetails.getTitle());

        mOutletName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exactly one outlet opens its details directly with its code and the company
                // code. Zero or several outlets open OutletListActivity, with the whole list, a
                // context string and the company code packed in a bundle under the "bundle" extra.
                if (outletList.size() == 1) {
                    Intent outletintent = new Intent(PromotionDetailsActivity.this, OutletDetailsActivity.class);
                    outletintent.putExtra("branchCode", outletList.get(0).getOutletCode());
                    outletintent.putExtra("companyCode", promotionDetails.getCompanyCode());
                    startActivity(outletintent);

                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(getString(R.string.context), getString(R.string.Promotion));
                    bundle.putParcelableArrayList(Outlet.class.getName(), outletList);
                    bundle.putString("companyCode", promotionDetails.getCompanyCode());
                    Intent intent = new Intent(PromotionDetailsActivity.this, OutletListActivity.class);
                    intent.putExtra(getString(R.string.bundle), bundle);
                    PromotionDetailsActivity.this.startActivity(intent);
                }
            }
        });

        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    /**
     * The tag lookup keeps repeated taps from stacking a second dialog, and the image URL travels
     * in the arguments so a recreated fragment still has it.
     */
    private void showDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialogFragment");

        if (fragment == null) {
            DialogFragment dialogFragment = new ImageDialog();
            Bundle args = new Bundle();
            args.putString("imageUrl", promotionDetails.getImageUrl());
            dialogFragment.setArguments(args);
            dialogFragment.show(getSupportFragmentManager(), "dialogFragment");
        }
    }

    /**
     * Finds the image dialog by the same tag as showDialog and dismisses it; when none is
     * attached, nothing happens.
     */
    private void dismissDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialogFragment");

        if (fragment != null) {
            DialogFragment dialogFragment = (DialogFragment) fragment;
            dialogFragment.dismiss();
        }
    }

    /**
     * Full-screen zoomable view of the promotion image. It is a static nested class, as fragments
     * the framework recreates must be. The image URL comes in its arguments, which outlive the
     * process; the activity is reached through the static field.
     */
    public static class ImageDialog extends DialogFragment {

        private RelativeLayout rootLayout;
        private TouchImageView mBigImage;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A plain dialog without a title bar, with a transparent background and a window that
            // fills the parent in both directions.
            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setLayout(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_promotion_details_popup, container, false);
            rootLayout = view.findViewById(R.id.mPopUpLayout);
            mBigImage = view.findViewById(R.id.mBigImage);
            ImageView mClose = view.findViewById(R.id.mClose);
            ProgressBar mProgress = view.findViewById(R.id.mProgress);

            // The close button is sized as a square from close_button_width_height and given top
            // and end margins, replacing the layout's own parameters while keeping it at the
            // parent's end.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.close_button_width_height), (int) getResources().getDimension(R.dimen.close_button_width_height));
            params.setMargins(0, (int) getResources().getDimension(R.dimen.close_button_margin), (int) getResources().getDimension(R.dimen.close_button_margin), 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            mClose.setLayoutParams(params);

            // Both listener callbacks hide the progress bar; returning false lets Glide go on to
            // set the image or the error drawable on the target itself.
            Glide.with(this)
                    .load(getArguments().getString("imageUrl"))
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
                    .apply(new RequestOptions().placeholder(R.drawable.loading_white).dontAnimate().error(R.drawable.loading_white).fitCenter())
                    .into(mBigImage);

            mClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageDialog.this.dismiss();
                    // The dialog is dismissed first, then the fullscreen flag is cleared on the
                    // activity window reached through the static field.
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            });

            // setCancelable(false) and setCanceledOnTouchOutside(false) stop the default back and
            // outside-touch cancelling, so the dialog closes only through the close button, a
            // swipe or the back handling set in onResume.
            imageDialog = getDialog();
            imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setCancelable(false);
            imageDialog.setCanceledOnTouchOutside(false);
            return view;
        }

        /**
         * Replaces the standard show with a transaction committed with state loss allowed, so
         * showing after the activity has saved its state does not throw; any IllegalStateException
         * that still occurs is logged and no dialog is shown.
         */
        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(this, tag);
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                Log.d("IMAGEDIALOGFRAG", "Exception", e);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            Dialog dialog = getDialog();

            if (dialog != null) {
                // Applies the full-screen size again each time the fragment starts; getDialog
                // returns null when this fragment is not showing as a dialog, hence the check.
                dialog.getWindow().setLayout(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);

            }
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

        }

        @Override
        public void onResume() {
            super.onResume();
            // Sets the window to full width and height through its attributes on every resume,
            // before the touch and back handlers are attached.
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
            Window dialogWindow = getDialog().getWindow();

            View decorView = dialogWindow.getDecorView();
            // Any swipe on the dialog's decor view dismisses it, since canDismiss always returns
            // true.
            decorView.setOnTouchListener(new SwipeDismissTouchListener(
                    decorView,
                    null,
                    new SwipeDismissTouchListener.DismissCallbacks() {
                        @Override
                        public boolean canDismiss(Object token) {
                            return true;
                        }

                        @Override
                        public void onDismiss(View view, Object token) {
                            ImageDialog.this.dismiss();
                        }
                    }));

            // The zoomable image gets its own swipe listener, which also animates the decor view,
            // so a swipe on the image moves and dismisses the whole dialog.
            mBigImage.setOnTouchListener(new SwipeDismissTouchListener(
                    decorView,
                    null,
                    new SwipeDismissTouchListener.DismissCallbacks() {
                        @Override
                        public boolean canDismiss(Object token) {
                            return true;
                        }

                        @Override
                        public void onDismiss(View view, Object token) {
                            ImageDialog.this.dismiss();
                        }
                    }));

            // From the BAKLAVA API level the back gesture is taken through the
            // OnBackInvokedDispatcher with priority 0. Below it, a key listener dismisses on the
            // back key and returns true to consume it, while other keys return false and pass on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
                getDialog().getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, () -> {

                        dismiss();

                });
            }else{

                getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            ImageDialog.this.dismiss();
                            return true;
                        }
                        return false;
                    }
                });

            }
        }
    }
}
