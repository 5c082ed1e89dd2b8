/*
 * Shows loyalty cards in a RecyclerView as images with mirrored reflections. Tapping the card
 * HomeFragment reports as centred opens a full-screen PopupWindow with the card number, status, a
 * QR code and a grid of actions built by getCardQR. Each action starts an activity, runs the
 * camera permission chain, or sends web-service command 8, whose result comes back through
 * processWSData and goToOutlet. Several static fields (card, activity, outletList, currentBitmap,
 * originalBrightness) carry the state of the last opened popup to the static helpers and to
 * ImageDialog. That dialog shows the QR full screen at maximum brightness. For this reason
 * showPopUpMenu must run before any of those readers.
 */
package com.ixbevan.lms.mobile.ui.card;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.SwipeDismissTouchListener;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Outlet;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.ui.general.AdditionalInfoActivity;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.BaseActivity;
import com.ixbevan.lms.mobile.ui.general.CameraActivity;
import com.ixbevan.lms.mobile.ui.general.HistoryActivity;
import com.ixbevan.lms.mobile.ui.general.HomeFragment;
import com.ixbevan.lms.mobile.ui.general.MainActivity;
import com.ixbevan.lms.mobile.ui.general.OutletDetailsActivity;
import com.ixbevan.lms.mobile.ui.general.OutletListActivity;
import com.ixbevan.lms.mobile.ui.general.PromotionPagerActivity;
import com.ixbevan.lms.mobile.ui.general.RedeemActivity;
import com.ixbevan.lms.mobile.ui.general.ReferralActivity;
import com.ixbevan.lms.mobile.ui.general.VoucherListActivity;
import com.google.zxing.WriterException;
import com.ortiz.touchview.TouchImageView;

import java.util.ArrayList;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; getItemCount and showPopUpMenu read it directly.
     */
    private ArrayList<Card> cardList;
    /**
     * The card of the most recently opened popup; menu clicks, checkCardStatus, goToOutlet, the
     * delete dialogs and ImageDialog all read it. Because it is static, it is shared across every
     * adapter instance.
     */
    private static Card card;
    /**
     * Cleared and refilled by processWSData for command 8, then handed whole to OutletListActivity
     * when there is not exactly one outlet.
     */
    private static ArrayList<Outlet> outletList = new ArrayList<>();
    /**
     * Set by each constructor call, so the last adapter built wins. It is cast to BaseActivity and
     * MainActivity throughout, so it must be a MainActivity for the popup paths to work.
     */
    private static Activity activity;
    /**
     * Rebuilt by getCardQR on every popup and passed to CardQRAdapter by reference, so the adapter
     * and this list are the same object.
     */
    private ArrayList<CardQR> cardQRList = new ArrayList<>();

    /**
     * Passed to requestPermissions; the grant result reaches the activity's
     * onRequestPermissionsResult with this code.
     */
    public static final int MY_CAMERA_REQUEST_CODE = 101;
    public static final int MY_STORAGE_REQUEST_CODE = 200;

    //card qr popup view
    public static PopupWindow popupWindow;
    /**
     * QR image of the current card number, or null when encoding threw; ImageDialog loads it full
     * screen.
     */
    public static Bitmap currentBitmap;
    private static ImageView mQrCode;
    private TextView mCardNo, mCardStatus;
    private FrameLayout background;
    private TextView mAdditionalText, mReferralText;
    private RecyclerView mCardQRList;
    private ImageView mSeparator, mUnderline;
    private LinearLayout mReferralLayout, mAdditional, mFrontLayout;
    /**
     * Localized status text, assigned only for Expired or Blocked. It is shown in the popup and
     * inserted into checkCardStatus's error message.
     */
    private String cardStatus = "";


    private Bitmap loading;

    /**
     * When true, each reflection's height is forced to calcPx(140).
     */
    private boolean tabletSize;

    /**
     * Captured once at construction; reqDeleteCard uses this copy, while reqOutletList reads the
     * GUID fresh from the profile.
     */
    private String guid;

    /**
     * Holds a card's image and CardView. The constructor sizes the card through
     * BaseActivity.setCardSize, so the static activity must be set before any holder is created.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private ImageView image, reflection;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            cardView = view.findViewById(R.id.cardView);

            ((BaseActivity) activity).setCardSize(cardView);
        }
    }

    /**
     * Requires an ApplicationClass context with a loaded user profile, because the GUID is read
     * here at once.
     */
    public CardAdapter(ArrayList<Card> cardList, Activity activity) {
        this.cardList = cardList;
        this.activity = activity;
        tabletSize = activity.getResources().getBoolean(R.bool.isTablet);
        guid = ((ApplicationClass) activity.getApplicationContext()).getUserProfile().getGUID();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the item itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_item, parent, false);

        // Builds the placeholder in the same rounded (radius 13) and mirrored form that real card
        // images get in onBindViewHolder.
        Bitmap dummy = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.dummy_card);
        loading = CommonUtil.createReflectedImage(CommonUtil.getRoundedCornerBitmap(dummy, 13));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Each bind sends two Glide requests for the same URL: one into the card image view, and
        // one as a raw Bitmap for the reflection.
        String imageUrl = cardList.get(position).getImageUrl();

        // RESOURCE disk caching stores the decoded, transformed result; the placeholder and error
        // drawables cover the loading and failure states.
        Glide.with(activity)
                .load(imageUrl)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.dummy_card)
                        .dontAnimate()
                        .error(R.drawable.card_error)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(holder.image);

        // Uses the application context and submit() with no view target, so only the listener
        // below puts the result on screen.
        Glide.with(activity.getApplicationContext())
                .asBitmap()
                .load(imageUrl)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false lets Glide's normal failure handling continue after the
                        // reflection is cleared.
                        holder.reflection.setImageBitmap(null);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Rounds the corners first (radius 13) and then mirrors, so the reflection
                        // matches the rounded card.
                        final Bitmap reflect = CommonUtil.createReflectedImage(
                                CommonUtil.getRoundedCornerBitmap(bitmap, 13));

                        if (tabletSize) {

                            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) holder.reflection.getLayoutParams();

                            mlp.height = ((BaseActivity) activity).calcPx(140);
                            holder.reflection.setLayoutParams(mlp);
                        }

                        // The reflection view is only updated through runOnUiThread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.reflection.setImageBitmap(reflect);
                            }
                        });
                        // Returning true tells Glide this listener consumed the bitmap.
                        return true;
                    }
                }).submit();

        // position is captured at bind time. The popup opens only when it equals HomeFragment's
        // real current position, so taps on side cards do nothing.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.preventMultiClick(view);
                if (HomeFragment.getRealCurrentPosition() == position) {
                    HomeFragment.hideSearchViewKeyboard();
                    showPopUpMenu(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return cardList.size();
    }

    /**
     * Inflates card_qr fresh on each call and rebinds every popup view field, then fills them from
     * cardList at the given position. It also sets the static card, which all later menu callbacks
     * and static helpers use.
     */
    public void showPopUpMenu(final int position) {

        View layout = ((MainActivity) activity).getLayoutInflater().inflate(R.layout.card_qr, null);

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        popupWindow = new PopupWindow(layout, width, height);

        background = layout.findViewById(R.id.background);
        mQrCode = layout.findViewById(R.id.mQrCode);
        mCardNo = layout.findViewById(R.id.mCardNo);
        mCardStatus = layout.findViewById(R.id.mCardStatus);
        mAdditionalText = layout.findViewById(R.id.mAdditionalText);
        mReferralText = layout.findViewById(R.id.mReferralText);
        mCardQRList = layout.findViewById(R.id.mCardQRList);
        mSeparator = layout.findViewById(R.id.mSeparator);
        mUnderline = layout.findViewById(R.id.mUnderline);
        mReferralLayout = layout.findViewById(R.id.mReferralLayout);
        mAdditional = layout.findViewById(R.id.mAdditional);
        mFrontLayout = layout.findViewById(R.id.mFrontLayout);

        // From here until another popup opens, every action and the QR dialog act on this card.
        card = cardList.get(position);

        mCardNo.setText(CommonUtil.getFormattedCardNo(card.getCardNo()));
        // Active hides the status label; Expired and Blocked set its localized text; a null status
        // hides it.
        if (card.getCardStatus() != null) {
            if (card.getCardStatus().equalsIgnoreCase("Active")) {
                mCardStatus.setVisibility(View.GONE);
            }

            if (card.getCardStatus().equalsIgnoreCase("Expired")) {
                cardStatus = activity.getString(R.string.Expired);
            }else if (card.getCardStatus().equalsIgnoreCase("Blocked")) {
                cardStatus = activity.getString(R.string.Blocked);
            }
            mCardStatus.setText(cardStatus);
        }else{
            mCardStatus.setVisibility(View.GONE);
        }

        // Reset first, so that a failed encoding leaves null rather than the previous card's QR;
        // the WriterException is only printed.
        currentBitmap = null;
        try {
            currentBitmap = ((ApplicationClass) activity.getApplicationContext()).TextToImageEncode(card.getCardNo(), activity);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        mQrCode.setImageBitmap(currentBitmap);
        // Tapping the QR opens the full-screen ImageDialog at maximum brightness.
        mQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQRPopUp();
            }
        });

        // Additional info stays visible unless the indicator is null or equals "false" in any
        // letter case; the referral block below follows the same rule.
        if (card.getAdditionalInfoIndicator() != null) {
            if (card.getAdditionalInfoIndicator().equalsIgnoreCase("false")) {
                hideAdditionalInfoLayout();
            }
        }else{
            hideAdditionalInfoLayout();
        }

        if (card.getReferral() != null) {
            if (card.getReferral().equalsIgnoreCase("false")) {
                hideReferralLayout();
            }
        } else {
            hideReferralLayout();
        }

        // a missing indicator counts as "false", as above
        if ((card.getAdditionalInfoIndicator() == null || card.getAdditionalInfoIndicator().equalsIgnoreCase("false"))
                && (card.getReferral() == null || card.getReferral().equalsIgnoreCase("false"))) {
            mUnderline.setVisibility(View.GONE);
        }

        // Checks the network first; the extras are keyed by string resources, so ReferralActivity
        // must read them with the same keys.
        mReferralLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((BaseActivity) activity).isNetworkAvailable()) {
                    Intent intent = new Intent(activity, ReferralActivity.class);
                    intent.putExtra(activity.getString(R.string.card_type), card.getCardTypeId());
                    intent.putExtra(activity.getString(R.string.card_name), card.getCardName());
                    intent.putExtra(activity.getString(R.string.merchant_name), card.getCompanyName());
                    activity.startActivity(intent);
                } else {
                    ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
                }
            }
        });

        // Passes the card number and card type; without a network connection it shows the error
        // dialog instead.
        mAdditional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((BaseActivity) activity).isNetworkAvailable()) {
                    Intent intent = new Intent(activity, AdditionalInfoActivity.class);
                    intent.putExtra(activity.getString(R.string.card_no), card.getCardNo());
                    intent.putExtra(activity.getString(R.string.card_type), card.getCardTypeId());
                    activity.startActivity(intent);
                } else {
                    ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
                }
            }
        });

        // Refills cardQRList in place; the return value is not needed because the field itself is
        // handed to the adapter.
        getCardQR();

        // More than four actions give three columns, otherwise two. Example: receipts enabled,
        // base not "2", owner not "0" gives Receipts, Redeem, My vouchers, Promotion, Outlet
        // locator and History, six items in three columns. Base "2" without receipts gives four
        // items in two columns.
        if (cardQRList.size() > 4) {
            mCardQRList.setLayoutManager(new GridLayoutManager(activity, 3));
        } else if (cardQRList.size() <= 4) {
            mCardQRList.setLayoutManager(new GridLayoutManager(activity, 2));
        }

        CardQRAdapter cardQRAdapter = new CardQRAdapter(cardQRList);
        mCardQRList.setAdapter(cardQRAdapter);

        // Focusable lets the popup take touches and the back key; the transparent background
        // drawable keeps the layout's own background visible.
        popupWindow.setAnimationStyle(R.style.Animation);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Centred on the activity's content view; any failure is logged with its message.
        try {
            popupWindow.showAtLocation((View) ((MainActivity) activity).getWindow().findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            Log.e("displayPopupMenu", e.getMessage());
        }

        // The empty listener makes the front layout clickable, so taps on the card content are
        // consumed there and do not reach the background's dismiss handler.
        mFrontLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A tap on the dimmed area around the content closes the popup.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Hides the additional-info item and the separator. The referral text then takes wrap_content
     * width, weight 0 and 40-pixel side margins (raw pixels, not dp).
     */
    private void hideAdditionalInfoLayout(){
        mAdditional.setVisibility(View.GONE);
        mSeparator.setVisibility(View.GONE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.weight = 0;
        params.setMargins(40, 0, 40, 0);
        mReferralText.setLayoutParams(params);
    }

    /**
     * Mirror of hideAdditionalInfoLayout: the referral item and separator are hidden, and the
     * additional-info text gets the wrap_content, weight 0, 40-pixel layout.
     */
    private void hideReferralLayout(){
        mReferralLayout.setVisibility(View.GONE);
        mSeparator.setVisibility(View.GONE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.weight = 0;
        params.setMargins(40, 0, 40, 0);
        mAdditionalText.setLayoutParams(params);
    }

    /**
     * Renders the action grid; each cell's label is also the key that chooses the action when it
     * is clicked.
     */
    public class CardQRAdapter extends RecyclerView.Adapter<CardQRAdapter.ViewHolder> {
        private ArrayList mDataset;

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView mIcon;
            private TextView mIconText;
            private LinearLayout mCardQRLayout;

            public ViewHolder(View view) {
                super(view);
                mIcon = view.findViewById(R.id.mIcon);
                mIconText = view.findViewById(R.id.mIconText);
                mCardQRLayout = view.findViewById(R.id.mCardQRLayout);
            }
        }


        public CardQRAdapter(ArrayList myDataset) {
            mDataset = myDataset;
        }

        @Override
        public CardAdapter.CardQRAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_qr_item, parent, false);

            return new CardAdapter.CardQRAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final CardQRAdapter.ViewHolder holder, int position) {

            // The dataset is a raw ArrayList, so each item is cast to CardQR here.
            final CardQR cardQR = (CardQR) mDataset.get(position);
            holder.mIcon.setImageDrawable(cardQR.getIcon());
            holder.mIconText.setText(cardQR.getIconText());

            holder.mCardQRLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Actions are chosen by comparing the label to localized string resources, so
                    // getCardQR must build labels from the same resources. A label matching no
                    // branch does nothing.
                    if (cardQR.getIconText().equals(activity.getString(R.string.outlet_locator))) {
                        if (((BaseActivity) activity).isNetworkAvailable()) {
                            // Sends command 8; the outlet list returns through processWSData and
                            // then goToOutlet.
                            reqOutletList();
                        } else {
                            ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
                        }
                    } else if (cardQR.getIconText().equals(activity.getString(R.string.Redeem))) {
                        if(((BaseActivity) activity).isNetworkAvailable()) {
                            // Redeem, Receipts and My vouchers require an Active card through
                            // checkCardStatus; Promotion and History do not.
                            if (checkCardStatus()) {
                                Bundle bundle = new Bundle();
                                // The card is parcelled under its class name inside a Bundle,
                                // which is stored under the R.string.bundle key.
                                bundle.putParcelable(Card.class.getName(), card);

                                Intent intent = new Intent(activity, RedeemActivity.class);
                                intent.putExtra(activity.getString(R.string.bundle), bundle);
                                activity.startActivity(intent);
                            }
                        }else{
                            ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
                        }
                    } else if (cardQR.getIconText().equals(activity.getString(R.string.Promotion))) {

                        if (((BaseActivity) activity).isNetworkAvailable()) {

                            Bundle bundle = new Bundle();
                            bundle.putParcelable(Card.class.getName(), card);

                            Intent intent = new Intent(activity, PromotionPagerActivity.class);
                            intent.putExtra(activity.getString(R.string.bundle), bundle);
                            activity.startActivity(intent);
                        } else {
                            ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
                        }
                    } else if (cardQR.getIconText().equals(activity.getString(R.string.history))) {

                        if (((BaseActivity) activity).isNetworkAvailable()) {

                            Bundle bundle = new Bundle();
                            bundle.putParcelable(Card.class.getName(), card);

                            Intent intent = new Intent(activity, HistoryActivity.class);
                            intent.putExtra(activity.getString(R.string.bundle), bundle);
                            activity.startActivity(intent);
                        } else {
                            ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
                        }
                    } else if (cardQR.getIconText().equals(activity.getString(R.string.Receipts))) {
                        if (((BaseActivity) activity).isNetworkAvailable()) {
                            if(checkCardStatus()) {
                                // Stored application-wide because invokeCamera starts
                                // CameraActivity without any card extras.
                                ApplicationClass.currentCard = card;

                                checkCameraPermission();
                            }
                        } else {
                            ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
                        }
                    } else if (cardQR.getIconText().equals(activity.getString(R.string.my_vouchers))) {
                        if (((BaseActivity) activity).isNetworkAvailable()) {
                            if(checkCardStatus()) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable(Card.class.getName(), card);

                                Intent intent = new Intent(activity, VoucherListActivity.class);
                                intent.putExtra(activity.getString(R.string.bundle), bundle);
                                activity.startActivity(intent);
                            }
                        } else {
                            ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.Connection_to_server_is_unavailable));
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }

    /**
     * Pairs an icon with the label that CardQRAdapter both displays and dispatches on.
     */
    private class CardQR {
        Drawable icon;
        String iconText;

        public CardQR() {
        }

        public CardQR(Drawable icon, String iconText) {
            this.icon = icon;
            this.iconText = iconText;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public String getIconText() {
            return iconText;
        }

        public void setIconText(String iconText) {
            this.iconText = iconText;
        }
    }

    /**
     * True only for a case-insensitive "Active". Otherwise it shows an error with the lower-cased
     * cardStatus inserted into the message and returns false.
     */
    private boolean checkCardStatus(){
        if (card.getCardStatus().equalsIgnoreCase("Active")) {
            return true;
        } else {
            ((BaseActivity) activity).displayErrorAlertDialog(activity.getString(R.string.card_status_message, cardStatus.toLowerCase()));
            return false;
        }
    }

    /**
     * First link of the camera, storage, CameraActivity chain. When a prompt is shown, the method
     * returns without going further, and the grant result goes to the activity's
     * onRequestPermissionsResult with MY_CAMERA_REQUEST_CODE.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
            } else {
                // CAMERA permission are granted so we can take the picture
                checkStoragePermission();
            }
        } else {
            // CAMERA permission has already been granted. take the picture
            checkStoragePermission();
        }
    }

    /**
     * Static, so it works from the static activity without an adapter instance. On API 33 and
     * later it skips the storage check and goes straight to the camera; on M to 32 it prompts when
     * write storage is not granted.
     */
    public static void checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            invokeCamera();
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_STORAGE_REQUEST_CODE);
            } else {
                // STORAGE permissions are granted so we can take the picture
                invokeCamera();
            }
        } else {
            // CAMERA permission has already been granted. take the picture
            invokeCamera();
        }
    }

    /**
     * Opens CameraActivity with the pref_add_image extra set to false; the card itself travels
     * through ApplicationClass.currentCard.
     */
    public static void invokeCamera() {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(activity.getString(R.string.pref_add_image), false);
        activity.startActivity(intent);
    }

    /**
     * First delete confirmation. The title gets bold style and the bold font span across its whole
     * length, and the dialog cannot be cancelled. Yes opens displayAlertDialog2 with the formatted
     * card number and a reminder; any exception is logged.
     */
    public void displayAlertDialog1(String message, String title) {
        try {
            Typeface typefaceBold = ResourcesCompat.getFont(activity, R.font.baloo2_bold);
            SpannableString spanString = new SpannableString(title);
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spanString.setSpan(new CustomTypefaceSpan("", typefaceBold), 0, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);

            alertDialog.setTitle(spanString)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //positive button logic
                            dialog.dismiss();
                            displayAlertDialog2(activity.getString(R.string.are_you_sure_delete, CommonUtil.getFormattedCardNo(card.getCardNo())) + "\n\n" + activity.getString(R.string.delete_reminder), activity.getString(R.string.Delete_Card));
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //negative button logic
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = alertDialog.create();
            alert.show();

            // Applied after show(), and the message view is looked up only then and null-checked
            // before its size is set to 16dp.
            Utilities.applyDialogWidth(alert, activity);

            //message text size
            TextView messageText = alert.findViewById(android.R.id.message);
            if (messageText != null) {
                messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
        } catch (Exception e) {
            Log.e("displayAlertDialog", e.getMessage());
        }
    }

    /**
     * Second and final delete confirmation: the confirm button calls reqDeleteCard and then
     * dismisses; Cancel only dismisses.
     */
    public void displayAlertDialog2(String message, String title) {
        try {
            Typeface typefaceBold = ResourcesCompat.getFont(activity, R.font.baloo2_bold);
            SpannableString spanString = new SpannableString(title);
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spanString.setSpan(new CustomTypefaceSpan("", typefaceBold), 0, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);

            alertDialog.setTitle(spanString)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.delete_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //positive button logic
                            reqDeleteCard();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //negative button logic
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = alertDialog.create();
            alert.show();

            Utilities.applyDialogWidth(alert, activity);

            //message text size
            TextView messageText = alert.findViewById(android.R.id.message);
            if (messageText != null) {
                messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
        } catch (Exception e) {
            Log.e("displayAlertDialog", e.getMessage());
        }
    }

    /**
     * Builds the pipe-joined request string in the order id, password, client code, GUID, for
     * example "a|b|C01|g". Command 8 is sent both in the Bundle and to the CallWebServices
     * constructor.
     */
    private void reqOutletList() {
        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();

        String emailMobileSocialID = userProfile.getEmailMobileSocialId();
        String userPsw = userProfile.getPassword();
        String clientCode = card.getClientCode();
        String GUID = userProfile.getGUID();

        String enData = emailMobileSocialID + "|" + userPsw + "|" + clientCode + "|" + GUID;

        Bundle data = new Bundle();
        data.putString("EnData", enData);
        data.putInt("command", 8);

        new CallWebServices(8, activity, true).execute(data);
    }

    /**
     * Gathers the credentials, the current card's number and type, and the GUID captured at
     * construction into a Bundle keyed by field name.
     */
    private void reqDeleteCard() {
        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();

        String mobileNoOrEmail = userProfile.getEmailMobileSocialId();
        String Pw = userProfile.getPassword();
        String cardNo = card.getCardNo();
        String cardType = card.getCardTypeId();
        String GUID = guid;

        Bundle data = new Bundle();
        data.putString("EmailMobileSocialID", mobileNoOrEmail);
        data.putString("userPsw", Pw);
        data.putString("cardNo", cardNo);
        data.putString("cardType", cardType);
        data.putString("GUID", GUID);
    }

    /**
     * Static entry for web-service results. Only command 8 is handled; any other command is
     * ignored.
     */
    public static void processWSData(Bundle results) {
        DataResult dataResult = results.getParcelable("dataResult");
        int command = results.getInt("command");

        // 8: outlet list
        if (command == 8) {
            // Cleared first, so outlets from an earlier request never mix with this response.
            outletList.clear();

            if (dataResult.values != null) {
                for (String data : dataResult.values) {
                    // Each value is split on backticks, and only entries with exactly two tokens
                    // become outlets. Example: "B01`Main" gives Outlet("B01", "Main"), while
                    // "B01`X`Y" is skipped.
                    ArrayList<String> arrayTokens = CommonUtil.tokenize(data, "`");

                    // each entry holds outlet code and outlet name
                    if (arrayTokens.size() == 2) {
                        Outlet outlet = new Outlet(arrayTokens.get(0),
                                arrayTokens.get(1));

                        outletList.add(outlet);
                    }
                }
            }

            // Runs even when no entries parsed, in which case the empty list goes to
            // OutletListActivity.
            goToOutlet();
        }
    }

    /**
     * Exactly one outlet goes straight to its details, using the branch code and the card's client
     * code. Zero or several open the list with the card, the Menu context and all outlets.
     */
    private static void goToOutlet() {
        if (outletList.size() == 1) {
            Intent intent = new Intent(activity, OutletDetailsActivity.class);
            intent.putExtra("branchCode", outletList.get(0).getOutletCode());
            intent.putExtra("companyCode", card.getClientCode());
            activity.startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putParcelable(Card.class.getName(), card);
            bundle.putString(activity.getString(R.string.context), activity.getString(R.string.Menu));
            bundle.putParcelableArrayList(Outlet.class.getName(), outletList);

            Intent intent = new Intent(activity, OutletListActivity.class);
            intent.putExtra(activity.getString(R.string.bundle), bundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Order is fixed: Receipts if enabled, then the voucher or redeem items, then Promotion,
     * Outlet locator and History every time. Card base "2" or owner "0" adds My vouchers alone;
     * any other owner adds Redeem followed by My vouchers.
     */
    private ArrayList<CardQR> getCardQR() {
        cardQRList.clear();

        if (card.getEnableReceipt().equalsIgnoreCase(activity.getString(R.string.receipt_true))) {
            Drawable drawable = activity.getDrawable(R.drawable.card_menu_receipt);
            String iconText = activity.getString(R.string.Receipts);

            CardQR cardQR = new CardQR(drawable, iconText);
            cardQRList.add(cardQR);
        }

        if (card.getCardBase().equalsIgnoreCase("2")) {
            Drawable drawable = activity.getDrawable(R.drawable.card_menu_voucher);
            String iconText = activity.getString(R.string.my_vouchers);

            CardQR cardQR = new CardQR(drawable, iconText);
            cardQRList.add(cardQR);
        } else {
            if (card.getOwner().equalsIgnoreCase("0")) {
                Drawable drawable = activity.getDrawable(R.drawable.card_menu_voucher);
                String iconText = activity.getString(R.string.my_vouchers);

                CardQR cardQR = new CardQR(drawable, iconText);
                cardQRList.add(cardQR);
            }else{
                Drawable drawable = activity.getDrawable(R.drawable.card_menu_redeem);
                String iconText = activity.getString(R.string.Redeem);

                CardQR cardQR = new CardQR(drawable, iconText);
                cardQRList.add(cardQR);

                drawable = activity.getDrawable(R.drawable.card_menu_voucher);
                iconText = activity.getString(R.string.my_vouchers);

                cardQR = new CardQR(drawable, iconText);
                cardQRList.add(cardQR);
            }
        }

        Drawable drawable = activity.getDrawable(R.drawable.card_menu_promo);
        String iconText = activity.getString(R.string.Promotion);

        CardQR cardQR = new CardQR(drawable, iconText);
        cardQRList.add(cardQR);

        drawable = activity.getDrawable(R.drawable.card_menu_outlet);
        iconText = activity.getString(R.string.outlet_locator);

        cardQR = new CardQR(drawable, iconText);
        cardQRList.add(cardQR);

        drawable = activity.getDrawable(R.drawable.card_menu_history);
        iconText = activity.getString(R.string.history);

        cardQR = new CardQR(drawable, iconText);
        cardQRList.add(cardQR);

        return cardQRList;
    }

    /**
     * System brightness on its 0–255 scale, read just before the QR dialog opens;
     * ImageDialog.dismiss converts it back, for example 128 / 255 ≈ 0.50.
     */
    public static float originalBrightness;

    /**
     * A missing brightness setting is rethrown as a RuntimeException. The tag lookup keeps one
     * dialog at a time, so a second tap while it is showing does nothing.
     */
    private void showQRPopUp() {
        try {
            originalBrightness = Settings.System.getFloat(activity.getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            throw new RuntimeException(e);
        }

        Fragment prev = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag("dialogFragment");
        if (prev == null) {

            ImageDialog newFragment = new ImageDialog();

            newFragment.show(((MainActivity) activity).getSupportFragmentManager(), "dialogFragment");

        }
    }

    /**
     * Dismisses the QR dialog if one is attached under the shared tag; otherwise does nothing.
     */
    private void dismissDialog() {

        Fragment prev = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag("dialogFragment");
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
        }
    }

    /**
     * The Dialog of the ImageDialog whose view was created most recently.
     */
    private static Dialog imageDialog;

    /**
     * Full-screen QR view that reads the outer class's static card, currentBitmap, activity and
     * originalBrightness. It raises the activity window to full brightness while visible and
     * restores it on dismiss.
     */
    public static class ImageDialog extends DialogFragment {

        private TextView mCardName, mCardNumber;
        private ImageView mClose;
        private TouchImageView mBigImage;
        private ProgressBar mProgress;
        private RelativeLayout rootLayout;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A plain untitled Dialog with a transparent, full-size window; onStart and onResume
            // enforce the size again.
            Dialog dialog = new Dialog(getActivity());

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.activity_show_qr_fullscreen, container, false);

            rootLayout = root.findViewById(R.id.mPopUpLayout);
            mBigImage = root.findViewById(R.id.mBigImage);
            mCardName = root.findViewById(R.id.mCardName);
            mCardNumber = root.findViewById(R.id.mCardNumber);
            mClose = root.findViewById(R.id.mClose);
            mProgress = root.findViewById(R.id.mProgress);

            mCardName.setText(card.getCardName());
            mCardNumber.setText(CommonUtil.getFormattedCardNo(card.getCardNo()));

            // The close button's size, top and end margins come from dimension resources, and it
            // is pinned to the parent's end edge.
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.close_button_width_height),
                    (int) getResources().getDimension(R.dimen.close_button_width_height)
            );

            int marginCard = (int) getResources().getDimension(R.dimen.close_button_margin);

            closeParams.setMargins(0, marginCard, marginCard, 0);

            closeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            mClose.setLayoutParams(closeParams);

            // Loads the in-memory QR bitmap. The progress bar hides on success or failure, and
            // returning false lets Glide still set the image or the error drawable.
            Glide.with(this)
                    .load(currentBitmap)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .placeholder(R.drawable.loading_big)
                    .dontAnimate()
                    .error(R.drawable.loading_big)
                    .apply(new RequestOptions().fitCenter())
                    .into(mBigImage);

            // Besides dismissing, clears FLAG_FULLSCREEN from the activity's window.
            mClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            });

            imageDialog = getDialog();

            imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // cancelable should be false
            setCancelable(false);
            // Back-key and outside-touch cancelling are off, so the dialog closes only through the
            // close button, the swipe listeners or the back handlers set in onResume.
            imageDialog.setCanceledOnTouchOutside(false);

            return root;
        }

        /**
         * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
         * state; an IllegalStateException is only logged.
         */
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

        /**
         * Forces the window to full size and sets the activity window's brightness to 1, the
         * maximum, so the QR is easier to scan.
         */
        @Override
        public void onStart() {
            super.onStart();

            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
                layoutParams.screenBrightness = 1f;
                activity.getWindow().setAttributes(layoutParams);

            }
        }

        /**
         * Restores the brightness saved in showQRPopUp, scaled from 0–255 to the 0–1 range the
         * window expects.
         */
        @Override
        public void dismiss() {
            super.dismiss();

            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            layoutParams.screenBrightness = originalBrightness / 255f; // restore original screen brightness level (0-255 to 0-1)
            activity.getWindow().setAttributes(layoutParams);

        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }


        /**
         * Reapplies full-size window attributes, then installs swipe-to-dismiss handling and a
         * back handler every time the dialog resumes.
         */
        @Override
        public void onResume() {
            super.onResume();

            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

            getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);

            final Window window1 = getDialog().getWindow();
            View decorView = window1.getDecorView();
            // canDismiss always returns true, so any completed swipe on the decor view closes the
            // dialog.
            decorView.setOnTouchListener(new SwipeDismissTouchListener(
                    decorView, // View to detect a swipe
                    null, // optional token to pass through
                    new SwipeDismissTouchListener.DismissCallbacks() // callback
                    {
                        @Override
                        public boolean canDismiss(Object token) {
                            return true;
                        }

                        @Override
                        public void onDismiss(View view, Object token) {
                            // discard the view
                            dismiss();
                        }
                    }));

            // The image gets its own listener because TouchImageView handles its own touches, but
            // the swipe is still tracked against the decor view.
            mBigImage.setOnTouchListener(new SwipeDismissTouchListener(
                    decorView, // View to detect a swipe
                    null, // optional token to pass through
                    new SwipeDismissTouchListener.DismissCallbacks() // callback
                    {
                        @Override
                        public boolean canDismiss(Object token) {
                            return true;
                        }

                        @Override
                        public void onDismiss(View view, Object token) {
                            // discard the view
                            dismiss();
                        }
                    }));

            // BAKLAVA and later use the back-invoked dispatcher; older versions consume only
            // KEYCODE_BACK through a key listener and pass every other key on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
                getDialog().getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        () -> dismiss()
                );
            } else {
                getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {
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
