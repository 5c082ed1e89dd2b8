/*
 * Shows one voucher or gift from a card's loyalty catalogue (picture, point price, redeem-by date,
 * validity, description and terms) and runs its redemption. The voucher and card come in as intent
 * extras, and the point balance comes from the application object. Pressing redeem compares the
 * balance with the effective price. It then opens either a biometric prompt, which decrypts a
 * stored PIN, or a six-digit PIN dialog. Both paths send a PIN check (command 57); processWSData
 * redeems with command 52 only when that reply carries an empty attempts-left field, and otherwise
 * shows attempts left or a lockout countdown. The static activity and voucher fields let the
 * static nested ImageDialog, which shows the picture full screen, reach this screen.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.res.ResourcesCompat;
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
import com.ixbevan.lms.mobile.helper.BiometricCallback;
import com.ixbevan.lms.mobile.helper.BiometricManager;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.SwipeDismissTouchListener;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.CardBalance;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.model.Voucher;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.mukesh.OnOtpCompletionListener;
import com.mukesh.OtpView;
import com.ortiz.touchview.TouchImageView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

public class RedeemVoucherDetailActivity extends BaseActivity implements BiometricCallback {
    /**
     * Static so that ImageDialog and the alert callbacks can reach the live screen. Set in
     * onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed.
     */
    private static Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Static because the static nested ImageDialog has no outer instance and loads the picture
     * through this field. Each onCreate overwrites it with the voucher from the newest intent.
     */
    private static Voucher voucher;
    private Card card;
    private CardBalance point;
    private Toolbar toolbar;
    private TextView mTitle;
    private ImageView mBackWhite;
    private ImageView mBackBlue;
    private ScrollView mScrollView;
    private TextView mDate;
    private ImageView mImage;
    private TextView mVoucherName;
    private TextView mBeforeDiscountPoint;
    private TextView mPointValue;
    private TextView mValidity;
    private LinearLayout mValidityLayout;
    private TextView mDescription;
    private TextView mTnC;
    private Button mRedeem;
    private FrameLayout mTopBanner;
    private LinearLayout mCardView;
    /**
     * Bold HTML form of the price actually charged (the discount price when one exists), inserted
     * into the PIN dialog message and rendered with Html.fromHtml.
     */
    private String pointRequired = "";
    private static Dialog imageDialog;
    /**
     * Both heights are measured in the post-layout runnable in setupViews; they stay 0 until the
     * first layout pass has run.
     */
    private int imageHeight = 0;
    private int height = 0;
    private static int statusBarHeight;
    /**
     * Rebuilt on every verifyPIN call; processWSData cancels it once the PIN check reports
     * success.
     */
    private Dialog pinDialog = null;
    private OtpView pin_view;
    private Button btnSubmitPIN;
    private TextView mCountdownPin;
    /**
     * Filled either by the OTP completion listener or by decrypting the stored PIN after
     * biometrics, and cleared again as soon as any command 57 reply arrives.
     */
    private String redemption_pin = "";
    /**
     * Raw tokens from the command 57 reply; an empty attempts-left token means the PIN was
     * accepted.
     */
    private String pinAttemptLeft = "";
    private String pinAttemptCountDownSec = "";
    private CountDownTimer pinTimer;
    /**
     * Guards startPinTimer so a second lockout reply does not start another countdown while one is
     * still ticking.
     */
    private boolean pinTimerIsRunning = false;
    private BiometricManager mBiometricManager;
    /**
     * True when the user typed the PIN and false on the biometric path. processWSData uses it to
     * choose between the attempts-left message and turning biometric PIN off.
     */
    private boolean isUsePIN = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before the toolbar setup and before setupViews looks up
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_voucher_detail);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // API < 30 → use deprecated flags
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            // API >= 30 → use modern API
            setDarkTextStatusBar();
        }
        setupBackToolBar(RedeemVoucherDetailActivity.this);
        // The balance object is read once here; checkBalance later parses its point string.
        this.point = ((ApplicationClass) getApplicationContext()).getPoint();
        // Extras are keyed by the model class names. setupViews dereferences voucher right away,
        // so a voucher extra must be present.
        voucher = getIntent().getParcelableExtra(Voucher.class.getName());
        this.card = getIntent().getParcelableExtra(Card.class.getName());
        // This preferences file holds the is_redemption_bio_enable flag read by checkBalance and
        // the encrypted_pin string read after a successful biometric prompt.
        sharedPreferences = getSharedPreferences("my_prefs", MODE_PRIVATE);
        // Assigned before setupViews so that every dialog built later uses this instance as its
        // context.
        activity = this;
        statusBarHeight = getStatusBarHeight();
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Another instance created before this one is destroyed will already have overwritten the
        // field, and this check keeps that newer reference.
        if (activity == this)
            activity = null;
    }

    private void setupViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) findViewById(R.id.mTitle);
        mBackWhite = (ImageView) findViewById(R.id.mBackWhite);
        mBackBlue = (ImageView) findViewById(R.id.mBackBlue);
        mScrollView = (ScrollView) findViewById(R.id.mScrollView);
        mImage = (ImageView) findViewById(R.id.mImage);
        mDate = (TextView) findViewById(R.id.mDate);
        mVoucherName = (TextView) findViewById(R.id.mVoucherName);
        mBeforeDiscountPoint = (TextView) findViewById(R.id.mBeforeDiscountPoint);
        mPointValue = (TextView) findViewById(R.id.mPointValue);
        mValidity = (TextView) findViewById(R.id.mValidity);
        mValidityLayout = (LinearLayout) findViewById(R.id.mValidityLayout);
        mDescription = (TextView) findViewById(R.id.mDescription);
        mTnC = (TextView) findViewById(R.id.mTnC);
        mRedeem = (Button) findViewById(R.id.mShare);
        mTopBanner = (FrameLayout) findViewById(R.id.mTopBanner);
        mCardView = (LinearLayout) findViewById(R.id.mCardView);

        // On every scroll, the scroll offset is compared with the voucher name's on-screen Y
        // position. Example: with the name at y=600 and scrollY=650, the status bar and toolbar
        // turn white, the blue back arrow and title appear, and the title shows the voucher name.
        // When scrollY equals y exactly, the status bar becomes white but the toolbar keeps its
        // previous state, because the second test uses a strict comparison.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                final int[] position = new int[2];
                mVoucherName.getLocationOnScreen(position);
                final int y = position[1];

                // The light-status-bar flag is set before branching. The lower branch then
                // replaces it, so dark icons remain only over the white bar.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                Window window = getWindow();
                if (mScrollView.getScrollY() >= y) {
                    window.setStatusBarColor(getResources().getColor(R.color.cs_white));
                } else if (mScrollView.getScrollY() < y) {
                    window.setStatusBarColor(Color.TRANSPARENT);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // API < 30 → use deprecated flags
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        // API >= 30 → use modern API
                        setDarkTextStatusBar();
                    }
                }

                if (mScrollView.getScrollY() > y) {
                    toolbar.setBackgroundColor(getResources().getColor(R.color.cs_white));
                    mBackBlue.setVisibility(View.VISIBLE);
                    mBackWhite.setVisibility(View.GONE);
                    mTitle.setVisibility(View.VISIBLE);
                    mTitle.setText(voucher.getVoucherName());
                } else if (mScrollView.getScrollY() < y) {
                    toolbar.setBackgroundColor(Color.TRANSPARENT);
                    mBackBlue.setVisibility(View.GONE);
                    mBackWhite.setVisibility(View.VISIBLE);
                    mTitle.setVisibility(View.GONE);
                }
            }
        });

        mBackBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A blank discount means a single price. Otherwise the original price is struck through
        // and the discount price is shown as the value. Example: required "500" and discount "400"
        // give a struck 500, a shown 400 and pointRequired "<b>400 PTS</b>".
        if (voucher.getDiscountPoint().trim().length() == 0) {
            mBeforeDiscountPoint.setVisibility(View.GONE);
            mPointValue.setText(getString(R.string._pts, voucher.getPointRequired()));
            pointRequired = "<b>" + voucher.getPointRequired() + " PTS" + "</b>";
        } else {
            mBeforeDiscountPoint.setText(getString(R.string._pts, voucher.getPointRequired()));
            mBeforeDiscountPoint.setPaintFlags(mBeforeDiscountPoint.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mPointValue.setText(getString(R.string._pts, voucher.getDiscountPoint()));
            pointRequired = "<b>" + voucher.getDiscountPoint() + " PTS" + "</b>";
        }

        // Loading uses the application context, so the request is not bound to this activity's
        // lifecycle. The default voucher drawable covers both the wait and a failed load.
        Glide.with(getApplicationContext())
                .load(voucher.getPicture())
                .apply(
                        new RequestOptions()
                                .placeholder(R.drawable.default_voucher)
                                .dontAnimate()
                                .error(R.drawable.default_voucher)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                )
                .into(mImage);

        // Posted so that it runs after layout, when the image and card heights are real. The
        // banner height is the image height plus half the card height plus the margin. Example: a
        // 600px image, a 300px card and a 40px margin give 790px, with the banner width forced to
        // the screen width.
        mImage.post(new Runnable() {
            @Override
            public void run() {
                height = mCardView.getHeight();
                imageHeight = mImage.getHeight();
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                int topBannerHeight = (int) (imageHeight + (height / 2) +
                        getResources().getDimension(R.dimen.gift_cardview_margin));
                ViewGroup.LayoutParams params = mTopBanner.getLayoutParams();
                params.width = width;
                params.height = topBannerHeight;
                mTopBanner.setLayoutParams(params);
            }
        });

        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });

        // An empty last-redeem date means no end date. Any other value is reformatted to the dd
        // MMM yyyy pattern.
        if (voucher.getRedeemLastDate().length() == 0) {
            mDate.setText(getString(R.string.valid_all_the_time));
        } else {
            mDate.setText(getString(R.string.redeem_by_, CommonUtil.formatDate(voucher.getRedeemLastDate(), "dd MMM yyyy")));
        }

        // Linkify.ALL is run first, then a second pass adds phone numbers with an explicit tel:
        // scheme. LinkMovementMethod is what makes the spans respond to taps.
        Spannable spannable = new SpannableString(voucher.getTnc());
        Linkify.addLinks(spannable, Linkify.ALL);
        Linkify.addLinks(spannable, Patterns.PHONE, "tel:",
                Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
        mTnC.setText(spannable);
        mTnC.setMovementMethod(LinkMovementMethod.getInstance());

        mVoucherName.setText(voucher.getVoucherName());

        // Type "1" (gift) hides the validity row and type "2" (voucher) shows it. Any other or
        // empty type leaves the row as the layout defines it. The same two codes choose the texts
        // in verifyPIN and in the command 52 reply.
        if(voucher.getVoucherType() != null && !voucher.getVoucherType().isEmpty()) {
            if (voucher.getVoucherType().equalsIgnoreCase("1")) {
                mValidityLayout.setVisibility(View.GONE);
            } else if (voucher.getVoucherType().equalsIgnoreCase("2")) {
                mValidityLayout.setVisibility(View.VISIBLE);
                mValidity.setText(getString(R.string.validity_desc, voucher.getValidity()));
            }
        }

        Spannable spannable2 = new SpannableString(voucher.getDescr());
        Linkify.addLinks(spannable2, Linkify.ALL);
        Linkify.addLinks(spannable2, Patterns.PHONE, "tel:",
                Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
        mDescription.setText(spannable2);
        mDescription.setMovementMethod(LinkMovementMethod.getInstance());

        // preventMultiClick comes first so a double tap cannot open two authentication flows.
        mRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);
                checkBalance();
            }
        });
    }

    private void reqRedemptionPINCheck() {
        // The profile is read through the static activity field rather than this, so it depends on
        // onCreate having set that field.
        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        // Pipe-joined in a fixed order: login id, profile password, entered PIN, GUID, card
        // number. The field order must match what the command 57 service splits on.
        String EnData = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" + redemption_pin + "|" + userProfile.getGUID() + "|" + card.getCardNo();
        final Bundle bdl = new Bundle();
        bdl.putString("EnData", EnData);
        // 57: redemption PIN check
        bdl.putInt("command", 57);
        // The command number is given both to the web-service object and inside the bundle;
        // processWSData branches on the bundle value.
        CallWebServices wsRedemptionPinCheck = new CallWebServices(57, this, true);
        wsRedemptionPinCheck.execute(bdl);
    }

    private void reqRedeemGift() {
        // Reached only from processWSData, after a PIN check reply with an empty attempts-left
        // token.
        UserProfile userProfile = ((ApplicationClass) getApplicationContext()).getUserProfile();
        // Order is login id, password, card number, card client code, voucher ID, GUID, matching
        // the command 52 service.
        String EnData = userProfile.getEmailMobileSocialId() + "|"
                + userProfile.getPassword() + "|"
                + card.getCardNo() + "|"
                + card.getClientCode() + "|"
                + voucher.getVoucherID() + "|"
                + userProfile.getGUID();
        final Bundle bdl = new Bundle();
        bdl.putString("EnData", EnData);
        // 52: redeem gift / voucher
        bdl.putInt("command", 52);
        CallWebServices wsRedeemGift = new CallWebServices(52, this, true);
        wsRedeemGift.execute(bdl);
    }

    public void processWSData(Bundle bdl) {
        // Each reply carries its own command number, so this one method handles the PIN check, the
        // redemption and the forgot-PIN replies. A reply whose values list is null produces no
        // dialog at all.
        DataResult dataResult = bdl.getParcelable("dataResult");
        int command = bdl.getInt("command");

        if (command == 57) {
            if (dataResult.values != null) {
                // The first value is split on backticks into attempts-left and lockout seconds. At
                // least two tokens are expected, because both are read unconditionally.
                ArrayList<String> array = CommonUtil.tokenize(dataResult.values.get(0), "`");
                // Cleared on every reply, so a retry needs a new completed PIN entry or a new
                // biometric decryption.
                redemption_pin = "";
                pinAttemptLeft = array.get(0);
                pinAttemptCountDownSec = array.get(1);
                if (!pinAttemptLeft.equals("")) {
                    int intAttemptLeft = Integer.parseInt(pinAttemptLeft);
                    // Zero attempts with a countdown means a lockout. Example: 125 seconds gives
                    // min=2 and sec=5 for the message, and the same 125 is passed to the timer.
                    if (intAttemptLeft == 0 && !pinAttemptCountDownSec.equals("")) {
                        int intAttemptCountDownSec = Integer.parseInt(pinAttemptCountDownSec);
                        final int sec = intAttemptCountDownSec % 60;
                        final int min = intAttemptCountDownSec / 60;
                        if (pin_view != null)
                            pin_view.setText("");
                        // The timer needs the countdown label from the PIN dialog. On a
                        // biometric-only attempt that label can still be null, and then only the
                        // lockout alert is shown.
                        if (!pinTimerIsRunning && mCountdownPin != null)
                            startPinTimer(intAttemptCountDownSec);
                        displayPINFailLimit(getString(R.string.pin_attempt_countdown_standard, String.valueOf(min), String.valueOf(sec)));
                    } else if (intAttemptLeft == 2) {
                        if (!isUsePIN) {
                            disableBiometricPIN();
                            displayTitleAlertDialog(getString(R.string.pin_changed), "");
                        } else {
                            mCountdownPin.setVisibility(View.VISIBLE);
                            pin_view.setText("");
                            mCountdownPin.setText(getString(R.string.total_attempt, pinAttemptLeft));
                            displayTitleAlertDialog(getString(R.string.invalid_pin_attempt_left, pinAttemptLeft), "");
                        }
                    } else if (intAttemptLeft == 1) {
                        if (!isUsePIN) {
                            disableBiometricPIN();
                            displayTitleAlertDialog(getString(R.string.pin_changed), "");
                        } else {
                            mCountdownPin.setVisibility(View.VISIBLE);
                            pin_view.setText("");
                            mCountdownPin.setText(getString(R.string.total_attempt, pinAttemptLeft));
                            displayTitleAlertDialog(getString(R.string.invalid_pin_last_attempt_left), "");
                        }
                    }
                } else {
                    // An empty attempts-left token is the success case: the countdown is hidden
                    // and the PIN dialog is closed before the redemption request goes out.
                    if (mCountdownPin != null)
                        mCountdownPin.setVisibility(View.GONE);
                    if (pinDialog != null)
                        pinDialog.cancel();
                    reqRedeemGift();
                }
            }
        } else if (command == 52) {
            if (dataResult.values != null) {
                // For a voucher, the first token of the reply is a date and is shown in dd MMM
                // yyyy form in the success text. A gift's text does not use the reply.
                ArrayList<String> array = CommonUtil.tokenize(dataResult.values.get(0), "`");
                Log.d("REDEEM VOUCHER DETAIL", "" + voucher.getVoucherType());
                if (voucher.getVoucherType().equalsIgnoreCase("1")) {
                    displayTitleAlertCloseDialog(getString(R.string.success_redeem_gift, voucher.getVoucherName()),
                            getString(R.string.Success));
                } else if (voucher.getVoucherType().equalsIgnoreCase("2")) {
                    displayTitleAlertCloseDialog(getString(R.string.success_redeem_voucher, voucher.getVoucherName(), CommonUtil.formatDate(array.get(0), "dd MMM yyyy")),
                            getString(R.string.Success));
                }
            }
        } else if (command == 41) {
            // 41: forgot PIN
            displayTitleAlertDialog(getString(R.string.reset_get_new_pin), getString(R.string.Success));
            // After a forgot-PIN reply, any lockout countdown is stopped, and the label is reset
            // to its idle colour and hidden.
            if (pinTimer != null) pinTimer.cancel();
            if (mCountdownPin != null) {
                mCountdownPin.setText("");
                mCountdownPin.setTextColor(getResources().getColor(R.color.cs_dark_grey));
                mCountdownPin.setVisibility(View.GONE);
            }
        }
    }

    private void checkBalance() {
        // Balance and prices must parse as plain integers. The price is the required points when
        // the discount is blank, otherwise the discount points. Example: balance "450", required
        // "500" and discount "400" compare 450 >= 400 and pass.
        if (Integer.parseInt(point.getPoint()) >= (voucher.getDiscountPoint().trim().length() == 0 ? Integer.parseInt(voucher.getPointRequired()) : Integer.parseInt(voucher.getDiscountPoint()))) {
            //if user have set biometric enable
            if (sharedPreferences.getBoolean("is_redemption_bio_enable", false)) {
                // The biometric path opens the prompt; its callbacks decide whether the PIN dialog
                // is opened after all.
                displayBiometricPrompt();
            } else verifyPIN();
        } else {
            displayTitleAlertDialog(getString(R.string.err_insufficient_point), "");
        }
    }

    public void verifyPIN() {
        // Marks the typed-PIN path, so processWSData shows attempts left instead of disabling
        // biometrics.
        isUsePIN = true;
        pinDialog = new Dialog(activity);
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pinDialog.setContentView(R.layout.dialog_online_catalogue_redemption);

        // The dialog was just built and is not yet showing, so this test holds on every call. Any
        // earlier countdown is stopped and its flag cleared, letting a later lockout reply start a
        // fresh timer.
        if (!pinDialog.isShowing()) {
            if (pinTimer != null) {
                pinTimer.cancel();
                pinTimerIsRunning = false;
            }
        }

        pin_view = (OtpView) pinDialog.findViewById(R.id.pin_view);
        // Posted so that the OTP view has a measured width. Each box gets one seventh of it; for
        // example 700px gives 100px boxes.
        pin_view.post(()->{
            int textViewWidth = (int) (pin_view.getWidth()/7f);
            pin_view.setItemWidth(textViewWidth);
        });
        btnSubmitPIN = (Button) pinDialog.findViewById(R.id.btnSubmitPIN);
        TextView mTitle = (TextView) pinDialog.findViewById(R.id.mTitle);
        TextView mMessage = (TextView) pinDialog.findViewById(R.id.mMessage);
        Button Cancel = (Button) pinDialog.findViewById(R.id.btnCancel);
        mCountdownPin = (TextView) pinDialog.findViewById(R.id.mCountdownPin);

        String message = "";
        Log.d("REDEEM VOUCHER DETAIL", "" + voucher.getVoucherType());
        // Gift and voucher types get different confirmation texts; any other type leaves the
        // message empty.
        if (voucher.getVoucherType().equalsIgnoreCase("1")) {
            message = getString(R.string.redeem_gift_confirmation_msg, pointRequired);
        } else if (voucher.getVoucherType().equalsIgnoreCase("2")) {
            message = getString(R.string.redeem_voucher_confirmation_msg, pointRequired);
        }
        mTitle.setText(getString(R.string.redeem_gift_confirmation_title, voucher.getVoucherName()));
        mMessage.setText(Html.fromHtml(message));

        pin_view.requestFocus();
        // Submit stays disabled until the completion listener fires on the sixth digit.
        btnSubmitPIN.setEnabled(false);

        pin_view.setOtpCompletionListener(new OnOtpCompletionListener() {
            @Override
            public void onOtpCompleted(String otp) {
                // The completed entry is kept as the PIN that reqRedemptionPINCheck will send.
                btnSubmitPIN.setEnabled(true);
                redemption_pin = otp;
            }
        });

        pin_view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            int keyDel;

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // PIN is 6 digits long
                if (pin_view.getText().toString().length() < 6) {
                    // Any edit that drops below six characters disables submit again, so it is
                    // re-enabled only by a fresh completion.
                    btnSubmitPIN.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        btnSubmitPIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventMultiClick(view);

                // The PIN check result comes back through processWSData, which closes this dialog
                // only on success.
                reqRedemptionPINCheck();
            }
        });

        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinDialog.cancel();
            }
        });

        // A failure to show is only logged. The transparent background and width below are still
        // applied to the window afterwards.
        try {
            pinDialog.show();
            pinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e) {
            Log.e("displayPINInputPopup", e.getMessage());
        }
        pinDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pinDialog.getWindow().setLayout(getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void showDialog() {
        // The tag lookup stops repeated taps on the picture from stacking several full-screen
        // dialogs.
        if (getSupportFragmentManager().findFragmentByTag("dialogFragment") == null) {
            ImageDialog imageDialog = new ImageDialog();
            imageDialog.show(getSupportFragmentManager(), "dialogFragment");
        }
    }

    private void dismissDialog() {
        // Looks the dialog up by the same tag that showDialog uses and dismisses it if it is still
        // attached.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialogFragment");
        if (fragment != null) {
            DialogFragment dialogFragment = (DialogFragment) fragment;
            dialogFragment.dismiss();
        }
    }

    /**
     * Full-screen, pinch-zoomable view of the voucher picture. It reads the outer static voucher
     * and activity because a static nested fragment has no outer instance.
     */
    public static class ImageDialog extends DialogFragment {
        private TouchImageView mBigImage;

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // A plain dialog with no title bar and a transparent, full-size window, so only the
            // inflated layout is visible.
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_promotion_details_popup, container, false);
            mBigImage = (TouchImageView) view.findViewById(R.id.mBigImage);
            ImageView mClose = (ImageView) view.findViewById(R.id.mClose);
            ProgressBar mProgress = (ProgressBar) view.findViewById(R.id.mProgress);

            // The close button's size and top and end margins come from dimension resources, and
            // it is pinned to the end edge of the parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.close_button_width_height), (int) getResources().getDimension(R.dimen.close_button_width_height));
            params.setMargins(0, (int) getResources().getDimension(R.dimen.close_button_margin), (int) getResources().getDimension(R.dimen.close_button_margin), 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            mClose.setLayoutParams(params);

            // The spinner is hidden on both success and failure. Returning false lets Glide still
            // place the loaded image or the error drawable.
            Glide.with(this)
                    .load(voucher.getPicture()).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable dr, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .apply(
                            new RequestOptions()
                                    .placeholder(R.drawable.default_voucher)
                                    .dontAnimate()
                                    .error(R.drawable.default_voucher)
                    )
                    .into(mBigImage);

            mClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Also clears the fullscreen flag on the host activity's window, reached
                    // through the static field.
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            });

            // The dialog cannot be cancelled by touch or by the framework back handling. It closes
            // only through the close button, a swipe, or the back handlers set in onResume.
            imageDialog = getDialog();
            imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setCancelable(false);
            imageDialog.setCanceledOnTouchOutside(false);

            return view;
        }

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
            // safety check
            Dialog dialog = getDialog();
            if (dialog != null) {
                // Reapplies the full-screen window size on each start; the null check covers a
                // fragment that has no dialog.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }

        }

        @Override
        public void dismiss() {
            super.dismiss();
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Get existing layout params for the window
            final ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            // Assign window properties to fill the parent
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);

            final Window dialogWindow = getDialog().getWindow();

            // A swipe on the dialog's root view dismisses it; canDismiss returns true, so any
            // swipe that completes closes it.
            dialogWindow.getDecorView().setOnTouchListener(new SwipeDismissTouchListener(
                    dialogWindow.getDecorView(),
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

            // The same swipe handling is attached to the zoomable image so that a swipe starting
            // on the picture also closes the dialog.
            mBigImage.setOnTouchListener(new SwipeDismissTouchListener(
                    dialogWindow.getDecorView(),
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

            // From API 36 back is received through OnBackInvokedDispatcher. Older versions use a
            // key listener that consumes KEYCODE_BACK and lets every other key pass.
            if (Build.VERSION.SDK_INT >= 36) {// Android 16 (API 36) and above
                getDialog().getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        () -> {
                            dismiss();
                        }
                );
            } else {
                getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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

    public void displayPINFailLimit(String message) {
        // The title is the pin_exceed text, set in bold and in the Baloo 2 font. The message is
        // the countdown text built by processWSData.
        Typeface fontBalloo2 = ResourcesCompat.getFont(RedeemVoucherDetailActivity.activity, R.font.baloo2_bold);
        SpannableString headerSpannableString = new SpannableString(getString(R.string.pin_exceed));
        headerSpannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, headerSpannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        headerSpannableString.setSpan(new CustomTypefaceSpan("", fontBalloo2), 0, headerSpannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                        .setTitle(headerSpannableString)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.reset_pin),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Reset PIN offers a choice of delivery channel. SMS sends
                                        // code "1" and WhatsApp sends "2" to reqForgotPin, whose
                                        // reply the command 41 branch of processWSData handles.
                                        SendOtpOptionDialog dialog1 = new SendOtpOptionDialog(RedeemVoucherDetailActivity.this, "PIN");
                                        dialog1.setOnDialogActionListener(new SendOtpOptionDialog.OnDialogActionListener() {
                                            @Override
                                            public void onSendClicked(SendOtpOptionDialog.Option option) {
                                                if (option == SendOtpOptionDialog.Option.SMS) {
                                                    //mobile or email
                                                    ((BaseActivity)activity).reqForgotPin("1");
                                                } else if (option == SendOtpOptionDialog.Option.WHATSAPP) {
                                                    //via whatsapp
                                                    ((BaseActivity)activity).reqForgotPin("2");
                                                }
                                            }
                                        });
                                        dialog1.show();
                                    }
                                }).setNegativeButton(getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
        Utilities.applyDialogWidth(alert, this);
        // The message view is looked up only after show, since AlertDialog creates its views when
        // it is shown; before that the lookup would return null.
        TextView messageText = alert.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }
    }

    public void startPinTimer(final int seconds) {
        // Converts to milliseconds and ticks once a second. Any value above 2147483 seconds
        // overflows the int product.
        int millisInFuture = seconds * 1000;
        pinTimer = new CountDownTimer(millisInFuture, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // Minutes and leftover seconds are split from the remaining time. Example:
                        // 125000 ms gives mins=2 and secs=5.
                        long mins = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                        long secs = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                        mCountdownPin.setText(getString(R.string.retry_time_left, String.valueOf(mins), String.valueOf(secs)));
                        mCountdownPin.setTextColor(getResources().getColor(R.color.colorPrimary));
                        mCountdownPin.setVisibility(View.VISIBLE);
                    }

                    public void onFinish() {
                        // Returns the label to its idle colour, hides it, and clears the flag so a
                        // later lockout can start a new timer.
                        mCountdownPin.setTextColor(getResources().getColor(R.color.cs_dark_grey));
                        mCountdownPin.setVisibility(View.GONE);
                        pinTimerIsRunning = false;
                    }
                };

        // The timer is replaced either way, but it is started only when no countdown is marked as
        // running.
        if (!pinTimerIsRunning) {
            pinTimer.start();
            pinTimerIsRunning = true;
        }
    }

    private void displayBiometricPrompt() {
        // Marks the biometric path, so a PIN rejected by the server disables biometric PIN instead
        // of counting down typed attempts.
        isUsePIN = false;
        // The negative button invites the user to type the PIN instead; pressing it arrives in
        // onAuthenticationError as ERROR_NEGATIVE_BUTTON.
        mBiometricManager = new BiometricManager.BiometricBuilder(RedeemVoucherDetailActivity.this)
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle("")
                .setDescription("")
                .setNegativeButtonText(getString(R.string.use_redemption_pin))
                .setNeedCredential(false)
                .setBiometricOption(1)
                .build();

        //start authentication
        mBiometricManager.authenticate(RedeemVoucherDetailActivity.this);
    }

    @Override
    public void onSdkVersionNotSupported() {
        // Each unsupported or unavailable case below follows the same sequence: open the PIN
        // dialog, turn biometric redemption off, then explain why.
        verifyPIN();
        disableBiometric();
        displayTitleAlertDialog(getString(R.string.biometric_error_sdk_not_supported), "Biometric Error");
    }

    @Override
    public void onBiometricAuthenticationNotSupported() {
        verifyPIN();
        disableBiometric();
        displayTitleAlertDialog(getString(R.string.biometric_error_hardware_not_supported), "Biometric Error");
    }

    @Override
    public void onBiometricAuthenticationNotAvailable() {
        verifyPIN();
        disableBiometric();
        String error = getString(R.string.biometric_error_fingerprint_not_available) + "\n" + getString(R.string.pin_changed);
        displayTitleAlertDialog(error, "Biometric Error");
    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted() {
        verifyPIN();
        disableBiometric();
        displayTitleAlertDialog(getString(R.string.biometric_error_permission_not_granted), "Biometric Error");
    }

    @Override
    public void onBiometricAuthenticationInternalError(String error) {
        // Only the "Invalid key" error falls back to the PIN dialog; any other internal error
        // leaves the screen with no dialog.
        if (error.equals("Invalid key")) {
            verifyPIN();
            disableBiometric();
            displayTitleAlertDialog("Invalid key.\n" + getString(R.string.pin_changed), "Biometric Error");
        }
    }

    @Override
    public void onAuthenticationFailed() {

    }

    @Override
    public void onAuthenticationCancelled() {
        // The manager's authentication is cancelled before the typed PIN dialog opens.
        mBiometricManager.cancelAuthentication();
        verifyPIN();
    }

    @Override
    public void onAuthenticationSuccessful(BiometricManager.AuthenticationResultWrapper result) {
        mBiometricManager.checkKeyInfo("rsa_pin_key");

        Object authenticationResult = result.getResult();
        Cipher cipher = null;
        // Below API 28, or when the result carries no crypto object, the cipher stays null and is
        // passed on as null.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (authenticationResult instanceof BiometricPrompt.AuthenticationResult) {
                final BiometricPrompt.CryptoObject cryptoObject = ((BiometricPrompt.AuthenticationResult) authenticationResult).getCryptoObject();
                if (cryptoObject != null) {
                    cipher = cryptoObject.getCipher();
                }
            }
        }

        // The PIN saved under "encrypted_pin" is decrypted with the cipher unlocked by the prompt
        // and then checked through command 57 like a typed PIN. Any exception here is logged and
        // the typed PIN dialog is opened instead.
        try {
            final String encodedData = sharedPreferences.getString("encrypted_pin", null);
            byte[] encryptedData = Base64.decode(encodedData, Base64.DEFAULT);
            redemption_pin = mBiometricManager.performDecryption(cipher, encryptedData);
            reqRedemptionPINCheck();
        } catch (Exception e) {
            e.printStackTrace();
            verifyPIN();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Pressing the PIN button, a user cancel and a lockout each open the typed PIN dialog; any
        // other error code shows nothing.
        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            verifyPIN();
        } else if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
            verifyPIN();
        } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
            verifyPIN();
        }
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public void displayForgotPinDialog() {

    }
}
