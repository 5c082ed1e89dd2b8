/*
 * Shows one voucher fetched from the server and drives its redemption through a chain of
 * web-service calls that all return to processWSData, keyed by command number. onCreate shows a
 * progress dialog and requests the voucher (27). The reply builds a Voucher, and setupViews binds
 * it to the screen. The redeem button leads to a biometric prompt or a PIN dialog, and a swipe
 * voucher shows a slide dialog first. A passing PIN check (57) either requests an OTP (28), shown
 * as an encrypted QR code with a ten-minute countdown, or redeems a swipe voucher (53) and reloads
 * it. Static fields for the activity, voucher, dialog, timer and progress let static methods and
 * the nested ImageDialog reach the current screen, so the voucher must be loaded before any
 * redemption path runs.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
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
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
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
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.model.Voucher;
import com.ixbevan.lms.mobile.model.VoucherOTP;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.MobileAppEncryption;
import com.google.zxing.WriterException;
import com.mukesh.OnOtpCompletionListener;
import com.mukesh.OtpView;
import com.ncorti.slidetoact.SlideToActView;
import com.ortiz.touchview.TouchImageView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/**
 * Implements BiometricCallback so the BiometricManager built in displayBiometricPrompt reports its
 * outcome to the callbacks at the end of the class. Most failure callbacks fall back to the PIN
 * dialog opened by verifyPIN.
 */
public class VoucherDetailsActivity extends BaseActivity implements BiometricCallback {

    private ImageView mBackWhite, mBackBlue, mImage, mEndVoucher;
    private Button mRedeem, btnSubmitPIN;
    private TextView mTitle, mDate, mOngoingCode, mVoucherName, mDescription, mTnC, mQuantity, mInstruction,
            mCountdown, mCountdownPin, mTimeLeft;
    private ScrollView mScrollView;
    private FrameLayout mTopBanner;
    private LinearLayout mCardView, mOngoingCodeLayout, mRedeemCodeLayout, mQuantityLayout;
    private RelativeLayout mDurationLayout;
    private SharedPreferences sharedPreferences;
    /**
     * Both start at zero and get their real values only inside the runnable posted to mTopBanner
     * in setupViews, after the image and card view have been laid out.
     */
    private int imageHeight = 0, height = 0;
    /**
     * Static so that closeVoucherQRDialog, which has no instance, can dismiss the QR popup created
     * in showPopUpVoucherOTP. imageDialog is assigned by ImageDialog.onCreateView.
     */
    private static Dialog dialog, imageDialog;
    /**
     * Set in onCreate to the newest instance. Static methods, ImageDialog and the PIN dialogs use
     * it as their context, and onDestroy compares against it before cancelling the shared timer.
     */
    private static Activity activity;
    /**
     * Shared by startTimer (QR countdown) and startCountdownTimer (voucher duration). Whichever
     * starts last replaces the reference, so only that one can be cancelled through this field.
     */
    private static CountDownTimer timer;
    private Toolbar toolbar;
    /**
     * redeemCode is what the ongoing-code tap copies to the clipboard, and it is set to the
     * voucher member ID when an active voucher is shown. cardNo comes from the intent and may be
     * null until reqGenerateVoucherOTP fills it from card.
     */
    private String redeemCode = "", cardNo = "", voucherMemberID;
    private VoucherOTP voucherOTP;
    /**
     * Static and null until a command 27 reply tokenizes into exactly 11 fields. setupViews and
     * every redemption request dereference it.
     */
    private static Voucher voucher;
    private Card card;
    private static ProgressDialog progress;
    /**
     * Static like the other QR dialog views. The QR countdown's onFinish hides it when the ten
     * minutes run out.
     */
    private static LinearLayout mQRExpiryLayout;
    private OtpView pin_view;
    /**
     * Replaced with a new Dialog on every verifyPIN call. The PIN-check success path cancels it.
     */
    private Dialog pinDialog = null;
    /**
     * redemption_pin holds either the completed PIN typed in pin_view or the value decrypted after
     * biometric success, and it is cleared on every PIN-check reply. The other two hold the first
     * two reply tokens, and an empty attempts-left value means the PIN was accepted.
     */
    private String redemption_pin = "", pinAttemptLeft = "", pinAttemptCountDownSec = "";
    private CountDownTimer pinTimer;
    private static final String TAG = "VoucherCountdown";
    /**
     * pinTimerIsRunning keeps startPinTimer from starting a second lockout countdown. isUsePIN is
     * true after verifyPIN and false after displayBiometricPrompt, and it decides how a rejected
     * PIN with one or two attempts left is reported.
     */
    private boolean pinTimerIsRunning = false, isUsePIN = false;
    private BiometricManager mBiometricManager;
    private static int statuesBarHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_details);
        // Below API 30 the content is laid out under the status bar with the legacy full-screen
        // flag. From API 30 setDarkTextStatusBar is used instead. The scroll listener repeats the
        // same split when the page scrolls back up.
        if (Build.VERSION.SDK_INT < 30) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            setDarkTextStatusBar();
        }
        setupBackToolBar(this);

        // The extra keys are string resources, so the caller must put the voucher member ID and
        // card number under the same resource strings.
        voucherMemberID = getIntent().getStringExtra(getString(R.string.voucher_member_id));
        card = getIntent().getParcelableExtra(Card.class.getName());
        cardNo = getIntent().getStringExtra(getString(R.string.CARD_NO));

        // When no Card parcel was passed but a card number was, the first stored Card whose
        // CARD_NO matches is used. If the query returns an empty list, get(0) throws.
        if (card == null && cardNo != null) {
            card = Card.find(Card.class, "CARD_NO = ?", cardNo).get(0);
        }

        // The progress dialog stays up until processWSData handles the command 27 reply, which
        // dismisses it before binding the views.
        showProgress();
        reqGetSingleVoucher();
        // Read later for "is_redemption_bio_enable" in the redeem click and "encrypted_pin" after
        // a successful biometric prompt.
        sharedPreferences = getSharedPreferences("my_prefs", MODE_PRIVATE);
        activity = this;

        // getStatusBarHeight is stored in a static field so it is available beyond this method.
        statuesBarHeight = getStatusBarHeight();
    }

    /**
     * Sends command 27 with a pipe-joined payload. For email e, password p, member ID m and GUID
     * g, EnData is "e|p|m|g". The same command number goes to the CallWebServices constructor and
     * into the bundle, and processWSData uses the bundle copy to route the reply.
     */
    private void reqGetSingleVoucher() {
        UserProfile mp = ((ApplicationClass) getApplicationContext()).getUserProfile();
        final String en = mp.getEmailMobileSocialId() + "|" +
                mp.getPassword() + "|" +
                voucherMemberID + "|" +
                mp.getGUID();
        final Bundle param = new Bundle();
        param.putString("EnData", en);
        param.putInt("command", 27);
        new CallWebServices(27, this, false)
                .execute(param);
    }

    /**
     * The PIN check payload puts the current redemption_pin between the password and GUID and
     * appends the card number. card must be non-null by now, which onCreate only guarantees when a
     * Card parcel or a matching card number was supplied.
     */
    private void reqRedemptionPINCheck() {
        UserProfile up = ((ApplicationClass) getApplicationContext()).getUserProfile();
        final String en = up.getEmailMobileSocialId() + "|" +
                up.getPassword() + "|" +
                redemption_pin + "|" +
                up.getGUID() + "|" +
                card.getCardNo();
        final Bundle param = new Bundle();
        param.putString("EnData", en);
        param.putInt("command", 57);
        new CallWebServices(57, this, false).execute(param);
    }

    private void reqGenerateVoucherOTP() {
        UserProfile up = ((ApplicationClass) getApplicationContext()).getUserProfile();
        // The final token from the application object is appended as the seventh and last
        // pipe-separated field.
        String sc = ((ApplicationClass) activity.getApplicationContext()).getFinalToken();

        // Fills cardNo from the card once, so later OTP requests reuse the same number.
        if (cardNo == null) {
            cardNo = card.getCardNo();
        }

        final String en = up.getEmailMobileSocialId() + "|" +
                up.getPassword() + "|" +
                cardNo + "|" +
                voucher.getVoucherID() + "|" +
                voucher.getVoucherMemberID() + "|" +
                up.getGUID() + "|" +
                sc;
        final Bundle param = new Bundle();
        param.putString("EnData", en);
        param.putInt("command", 28);
        new CallWebServices(28, this, false).execute(param);
    }

    /**
     * Command 53 and reqEndSwipeVoucher's command 54 send identical payloads (credentials, member
     * ID, voucher ID, the card's client code, GUID). They differ only in the command number and
     * the boolean given to CallWebServices.
     */
    private void reqSwipeRedeemVoucher() {
        UserProfile mp = ((ApplicationClass) getApplicationContext()).getUserProfile();
        final String en = mp.getEmailMobileSocialId() + "|" +
                mp.getPassword() + "|" +
                voucher.getVoucherMemberID() + "|" +
                voucher.getVoucherID() + "|" +
                card.getClientCode() + "|" +
                mp.getGUID();
        final Bundle param = new Bundle();
        param.putString("EnData", en);
        param.putInt("command", 53);
        new CallWebServices(53, this, false)
                .execute(param);
    }

    /**
     * Called only from the "yes" button of endVoucherConfirmationDialog. The reply is handled in
     * the command 54 branch, which shows a success dialog.
     */
    private void reqEndSwipeVoucher() {
        UserProfile mp = ((ApplicationClass) getApplicationContext()).getUserProfile();
        final String en = mp.getEmailMobileSocialId() + "|" +
                mp.getPassword() + "|" +
                voucher.getVoucherMemberID() + "|" +
                voucher.getVoucherID() + "|" +
                card.getClientCode() + "|" +
                mp.getGUID();
        final Bundle param = new Bundle();
        param.putString("EnData", en);
        param.putInt("command", 54);
        new CallWebServices(54, this, true)
                .execute(param);
    }

    /**
     * Every web-service reply arrives here, and the command number in the bundle selects the
     * branch. Commands with no matching branch are ignored. Only the first string in
     * dataResult.values is read, and it is split on backticks.
     */
    public void processWSData(Bundle output) {
        DataResult dataResult = (DataResult) output
                .getParcelable("dataResult");
        int command = output.getInt("command");
        if (command == 27) {
            if (dataResult.values != null) {
                final ArrayList<String> token = CommonUtil.tokenize(dataResult.values
                        .get(0), "`");
                // The voucher is replaced only when the reply has exactly 11 backtick-separated
                // tokens. Otherwise it keeps its earlier value, which is null on the first load,
                // and setupViews still runs below.
                if (token.size() == 11) {
                    voucher = new Voucher(token.get(0), token.get(1), token.get(2), token.get(3),
                            token.get(4), token.get(5), token.get(6), token.get(7), token.get(8),
                            token.get(9), token.get(10));
                }
            }
            // The progress dialog is dismissed and the views are bound even when values is null or
            // the token count differs.
            cancelProgress();
            setupViews();
        } else if (command == 57) {
            if (dataResult.values != null) {
                // Reset redemption PIN
                final ArrayList<String> token = CommonUtil.tokenize(dataResult.values.get(0), "`");
                redemption_pin = "";
                pinAttemptLeft = token.get(0);
                pinAttemptCountDownSec = token.get(1);

                // An empty attempts-left token means the PIN matched. A number means it was
                // rejected and gives the count of tries remaining.
                if (!pinAttemptLeft.equals("")) {
                    int attemptLeft = Integer.parseInt(pinAttemptLeft);

                    // No attempts left with a lockout time means the PIN is locked. For example,
                    // "125" seconds gives minutes 2 and seconds 5, which go into the lockout
                    // message while startPinTimer counts down the full 125 seconds.
                    if (attemptLeft == 0 && !pinAttemptCountDownSec.equals("")) {
                        int time = Integer.parseInt(pinAttemptCountDownSec);
                        int seconds = time % 60;
                        int minutes = time / 60;
                        if (pin_view != null) {
                            pin_view.setText("");
                        }
                        // Repeated locked replies do not restart a countdown that is already
                        // running.
                        if (!pinTimerIsRunning) {
                            startPinTimer(time);
                        }
                        displayPINFailLimit(getString(R.string.pin_attempt_countdown_standard, String.valueOf(minutes), String.valueOf(seconds)));
                    } else if (attemptLeft == 2) {
                        if (!isUsePIN) {
                            disableBiometricPIN();
                            displayTitleAlertDialog(getString(R.string.pin_changed), "");
                        } else {
                            mCountdownPin.setVisibility(View.VISIBLE);
                            pin_view.setText("");
                            mCountdownPin.setText(getString(R.string.total_attempt, pinAttemptLeft));
                            displayTitleAlertDialog(getString(R.string.invalid_pin_attempt_left, pinAttemptLeft), "");
                        }
                    } else if (attemptLeft == 1) {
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
                    // PIN accepted: the attempt counter is hidden, the PIN dialog closed, and
                    // redemption continues by swipe indicator. "FALSE" requests an OTP QR code and
                    // "TRUE" redeems by swipe, compared case-insensitively. Any other value stops
                    // here.
                    if (mCountdownPin != null) {
                        mCountdownPin.setVisibility(View.GONE);
                    }
                    if (pinDialog != null) {
                        pinDialog.cancel();
                    }
                    if (voucher.getSwipeIndicator().equalsIgnoreCase("FALSE")) {
                        reqGenerateVoucherOTP();
                    } else if (voucher.getSwipeIndicator().equalsIgnoreCase("TRUE")) {
                        reqSwipeRedeemVoucher();
                    }

                }
            }
        } else if (command == 28) {
            // The OTP reply must have exactly 8 tokens. Indices 0 to 3 and 7 build the VoucherOTP.
            // The progress dialog is cancelled only when values is non-null.
            if (dataResult.values != null) {
                final ArrayList<String> token = CommonUtil.tokenize(dataResult.values.get(0), "`");
                cancelProgress();
                if (token.size() == 8) {
                    voucherOTP = new VoucherOTP(token.get(0), token.get(1), token.get(2),
                            token.get(3), token.get(7));

                    // The five OTP fields are joined back with backticks, and that string is what
                    // showPopUpVoucherOTP encrypts into the QR code.
                    showPopUpVoucherOTP(
                            voucherOTP.getVoucherOTPID() + "`" +
                                    voucherOTP.getVoucherMemberID() + "`" +
                                    voucherOTP.getToken() + "`" +
                                    voucherOTP.getCardNo() + "`" +
                                    voucherOTP.getTransDate());
                }
            }
        } else if (command == 53) {
            // After a swipe redemption the voucher is fetched again, so the next command 27 reply
            // runs setupViews and shows the ongoing code and countdown.
            reqGetSingleVoucher();
        } else if (command == 54) {
            // The voucher name comes from the static voucher, which is set whenever the end button
            // is reachable.
            displayTitleAlertCloseDialog(getString(R.string.success_end_voucher, voucher.getVoucherName()),
                    getString(R.string.Success));
        } else if (command == 41) {
            displayTitleAlertDialog(getString(R.string.reset_get_new_pin), getString(R.string.Success));
            if (pinTimer != null) {
                pinTimer.cancel();
            }
            pinTimerIsRunning = false;
            if (mCountdownPin != null) {
                mCountdownPin.setText("");
                mCountdownPin.setTextColor(getResources().getColor(R.color.cs_dark_grey));
                mCountdownPin.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after every command 27 reply, so views are looked up and listeners attached again on
     * each reload. It dereferences voucher throughout and needs it to be non-null.
     */
    private void setupViews() {
        toolbar = findViewById(R.id.toolbar);
        mTitle = findViewById(R.id.mTitle);
        mBackWhite = findViewById(R.id.mBackWhite);
        mBackBlue = findViewById(R.id.mBackBlue);
        mScrollView = findViewById(R.id.mScrollView);
        mImage = findViewById(R.id.mImage);
        mDate = findViewById(R.id.mDate);
        mOngoingCode = findViewById(R.id.mOngoingCode);
        mVoucherName = findViewById(R.id.mVoucherName);
        mTnC = findViewById(R.id.mTnC);
        mRedeem = findViewById(R.id.mShare);
        mQuantity = findViewById(R.id.mQuantity);
        mQuantityLayout = findViewById(R.id.mQuantityLayout);
        mDescription = findViewById(R.id.mDescription);
        mTopBanner = findViewById(R.id.mTopBanner);
        mCardView = findViewById(R.id.mCardView);
        mRedeemCodeLayout = findViewById(R.id.mRedeemCodeLayout);
        mOngoingCodeLayout = findViewById(R.id.mOngoingCodeLayout);
        mDurationLayout = findViewById(R.id.mDurationLayout);
        mTimeLeft = findViewById(R.id.mTimeLeft);
        mEndVoucher = findViewById(R.id.mEndVoucher);

        // On every scroll, the scroll offset is compared with the voucher name's on-screen Y. For
        // example, with the name at y 600 and scrollY 650, the toolbar turns white with the blue
        // back arrow and title. At scrollY 500 it turns transparent with the white arrow. Equal
        // values leave the bars as they were.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int[] location = new int[2];
                mVoucherName.getLocationOnScreen(location);
                int scrollY = location[1];

                // The light status bar flag is set on every scroll event before the comparison.
                // The transparent branch then replaces it below API 30 or calls
                // setDarkTextStatusBar from API 30.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                Window window = getWindow();
                if (mScrollView.getScrollY() > scrollY) {
                    window.setStatusBarColor(getResources().getColor(R.color.cs_white));
                } else if (mScrollView.getScrollY() < scrollY) {
                    window.setStatusBarColor(Color.TRANSPARENT);
                    if (Build.VERSION.SDK_INT < 30) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        setDarkTextStatusBar();
                    }
                }

                if (mScrollView.getScrollY() > scrollY) {
                    toolbar.setBackgroundColor(getResources().getColor(R.color.cs_white));
                    mBackBlue.setVisibility(View.VISIBLE);
                    mBackWhite.setVisibility(View.GONE);
                    mTitle.setVisibility(View.VISIBLE);
                    mTitle.setText(voucher.getVoucherName());
                } else if (mScrollView.getScrollY() < scrollY) {
                    toolbar.setBackgroundColor(Color.TRANSPARENT);
                    mBackBlue.setVisibility(View.GONE);
                    mBackWhite.setVisibility(View.VISIBLE);
                    mTitle.setVisibility(View.GONE);
                }
            }
        });

        // Only the blue back arrow, visible once scrolled past the name, gets its click listener
        // here.
        mBackBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Disk caching is off, so the picture is loaded again on each bind. The default voucher
        // drawable covers both loading and failure.
        Glide.with(getApplicationContext())
                .load(voucher.getPicture())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.default_voucher)
                        .dontAnimate()
                        .error(R.drawable.default_voucher).fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(mImage);

        // An empty validity string means no expiry. Otherwise the date is reformatted as "dd MMM
        // yyyy" inside the valid-until text.
        if (voucher.getValidity().length() == 0) {
            mDate.setText(getString(R.string.valid_all_the_time));
        } else {
            mDate.setText(getString(R.string.valid_until, CommonUtil.formatDate(voucher.getValidity(), "dd MMM yyyy")));
        }


        // Posted so the heights are read after layout. The banner height is the image height plus
        // half the card view height plus the margin dimension. For example, 600 + 400/2 + 24 gives
        // 824 px. The width is the display width in pixels.
        mTopBanner.post(new Runnable() {
            @Override
            public void run() {
                imageHeight = mImage.getHeight();
                height = mCardView.getHeight();

                android.view.WindowManager wm = (android.view.WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics outMetrics = new DisplayMetrics();
                Display display = wm.getDefaultDisplay();
                display.getMetrics(outMetrics);
                float dpWidth = outMetrics.widthPixels;
                int newDimension = (int) (imageHeight + (height / 2) + getResources().getDimension(R.dimen.gift_cardview_margin));

                ViewGroup.LayoutParams params = mTopBanner.getLayoutParams();
                params.width = (int) dpWidth;
                params.height = (int) newDimension;
                mTopBanner.setLayoutParams(params);
            }
        });

        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        // Copies the ongoing redemption code, which is the voucher member ID set below, and
        // confirms it with a long toast sized 16 dip.
        mOngoingCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("redeemCode", redeemCode);
                clipboard.setPrimaryClip(clip);

                AbsoluteSizeSpan ass = new AbsoluteSizeSpan(16, true);
                SpannableString copied = new SpannableString(getString(R.string.copied_to_clipboard));
                copied.setSpan(ass, 0, copied.length(), 0);
                Toast.makeText(getApplicationContext(), copied, Toast.LENGTH_LONG).show();
            }
        });
        mEndVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);
                endVoucherConfirmationDialog();
            }
        });

        // Linkify.ALL marks web, email, phone and map links. A second pass adds tel: links for
        // phone patterns, and LinkMovementMethod makes the links tappable. The terms text below
        // gets the same treatment.
        SpannableString descSpan = new SpannableString(voucher.getDescr());
        Linkify.addLinks(descSpan, Linkify.ALL);
        Linkify.addLinks(descSpan, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
        mDescription.setText(descSpan);
        mDescription.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString tcSpan = new SpannableString(voucher.getTnc());
        Linkify.addLinks(tcSpan, Linkify.ALL);
        Linkify.addLinks(tcSpan, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
        mTnC.setText(tcSpan);
        mTnC.setMovementMethod(LinkMovementMethod.getInstance());

        mVoucherName.setText(voucher.getVoucherName());

        // The quantity must be a numeric string, because Integer.parseInt throws on anything else.
        // The quantity row appears only for values above 1.
        if (Integer.parseInt(voucher.getQuantity()) > 1) {
            mQuantityLayout.setVisibility(View.VISIBLE);
            mQuantity.setText(voucher.getQuantity());
        } else {
            mQuantityLayout.setVisibility(View.GONE);
        }

        // A blank remaining-seconds value skips this block. A positive value with a member ID
        // switches the page to its ongoing state: redeem hidden, code and countdown shown. For
        // example, "90" starts a 90000 ms countdown that closes the activity when it ends.
        if (voucher.getRemainSecond().trim().length() > 0) {
            int getRemainSec = Integer.parseInt(voucher.getRemainSecond());

            if (getRemainSec > 0 && voucher.getVoucherMemberID().length() > 0) {
                mRedeemCodeLayout.setVisibility(View.VISIBLE);
                mRedeem.setVisibility(View.GONE);
                mOngoingCodeLayout.setVisibility(View.VISIBLE);
                mOngoingCode.setText(voucher.getVoucherMemberID());
                redeemCode = voucher.getVoucherMemberID();
                mDurationLayout.setVisibility(View.VISIBLE);
                if (getRemainSec > 0) {
                    startCountdownTimer(getRemainSec * 1000);
                }
            }
        }

        // Biometric redemption is used when the preference flag is on. Otherwise a "FALSE" swipe
        // indicator goes straight to the PIN dialog, and a "TRUE" one shows the slide-to-use
        // dialog, which then opens the PIN dialog.
        mRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventMultiClick(v);
                boolean isRedemptionBioEnable = sharedPreferences.getBoolean("is_redemption_bio_enable", false);
                if (isRedemptionBioEnable) {
                    displayBiometricPrompt();
                } else {
                    if (voucher.getSwipeIndicator().equalsIgnoreCase("FALSE")) {
                        verifyPIN();
                    } else if (voucher.getSwipeIndicator().equalsIgnoreCase("TRUE")) {
                        showUseVoucher();
                    }
                }
            }
        });
    }

    /**
     * Opens a fresh PIN dialog each time and marks the flow as typed-PIN. Submit stays disabled
     * until the OTP view reports completion. The completed value is stored in redemption_pin and
     * sent by reqRedemptionPINCheck.
     */
    public void verifyPIN() {
        isUsePIN = true;
        pinDialog = new Dialog(activity);
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pinDialog.setContentView(R.layout.dialog_redemption_pin);
        // A new dialog is never showing yet, so any running PIN timer is reset here
        if (!pinDialog.isShowing()) {
            if (pinTimer != null) {
                pinTimer.cancel();
                pinTimerIsRunning = false;
            }
        }

        pin_view = pinDialog.findViewById(R.id.pin_view);
        // Posted so the width is measured first. Each digit box becomes one seventh of the view
        // width, so 700 px gives 100 px boxes.
        pin_view.post(() -> {
            int desiredWidth = (int) (pin_view.getWidth() / 7f);
            pin_view.setItemWidth(desiredWidth);
        });
        float sp = convertDpToPx(this, 8f);
        pin_view.setTextSize(sp);
        mCountdownPin = pinDialog.findViewById(R.id.mCountdownPin);
        btnSubmitPIN = pinDialog.findViewById(R.id.btnSubmitPIN);
        Button btnCancel = pinDialog.findViewById(R.id.btnCancel);
        pin_view.requestFocus();

        // The completion listener enables submit and stores the PIN. The watcher below disables it
        // again whenever the text drops under six characters, so submit only works with a full
        // entry.
        btnSubmitPIN.setEnabled(false);
        pin_view.setOtpCompletionListener(new OnOtpCompletionListener() {
            @Override
            public void onOtpCompleted(String otp) {
                btnSubmitPIN.setEnabled(true);
                redemption_pin = otp;
            }
        });

        pin_view.addTextChangedListener(new TextWatcher() {
            int keyDel;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pin_view.getText().toString().length() < 6) {
                    btnSubmitPIN.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        btnSubmitPIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // preventMultiClick is given the submit button itself so a fast double tap does
                // not send two checks.
                preventMultiClick(btnSubmitPIN);
                reqRedemptionPINCheck();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinDialog.cancel();
            }
        });

        // If show throws, the error is only logged, and the window setup below still runs on the
        // unshown dialog.
        try {
            pinDialog.show();
            pinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e) {
            Log.e("displayPINInputPopup", e.getMessage());
        }
        pinDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Multiplying by 1.0 leaves the width equal to getDialogWidth. The height wraps the
        // content so the keyboard, forced visible above, fits below.
        int width = (int) (getDialogWidth() * 1.0);
        pinDialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The positive button carries the "no" label and only closes the dialog. The negative button
     * carries "yes" and sends the end-voucher request. The dialog cannot be cancelled by tapping
     * outside or pressing back.
     */
    public void endVoucherConfirmationDialog() {
        try {
            Typeface bold = ResourcesCompat.getFont(this, R.font.baloo2_bold);
            SpannableString spannablestring = new SpannableString(getString(R.string.end_voucher));
            StyleSpan bss = new StyleSpan(Typeface.BOLD);
            spannablestring.setSpan(bss, 0, spannablestring.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannablestring.setSpan(new CustomTypefaceSpan("", bold), 0, spannablestring.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            alertDialogBuilder
                    .setTitle(spannablestring)
                    .setMessage(getString(R.string.end_voucher_confirmation))
                    .setCancelable(false)
                    .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // if this button is clicked, just close
                            // the dialog box and do nothing
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // if this button is clicked, end the voucher on the server
                            reqEndSwipeVoucher();
                        }
                    });
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
            // The width is applied after show, once the dialog window exists. The message text is
            // then set to 16 dip when the standard message view is found.
            Utilities.applyDialogWidth(alertDialog, this);

            TextView alertMessage = alertDialog.findViewById(android.R.id.message);
            if (alertMessage != null) {
                alertMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
        } catch (Exception e) {
            Log.e("displayAlertDialog", e.getMessage());
        }
    }

    /**
     * The tag lookup keeps repeated taps on the picture from stacking several image popups.
     */
    private void showDialog() {
        if (getSupportFragmentManager().findFragmentByTag("dialogFragment") == null) {
            ImageDialog imageDialog = new ImageDialog();
            Bundle args = new Bundle();
            args.putString("imageUrl", voucher.getPicture());
            imageDialog.setArguments(args);
            imageDialog.show(getSupportFragmentManager(), "dialogFragment");
        }
    }

    /**
     * Finds the popup by the same tag used in showDialog and dismisses it if it is still attached.
     */
    private void dismissDialog() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag("dialogFragment");
        if (frag != null) {
            ((DialogFragment) frag).dismiss();
        }
    }

    /**
     * Static nested DialogFragment, so the framework can recreate it without an outer instance. It
     * reads the picture URL from the "imageUrl" argument and shows it full screen in a zoomable
     * view. Its close button, swipe, and back key or gesture all dismiss it.
     */
    public static class ImageDialog extends DialogFragment {
        private TouchImageView mBigImage;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A title-less dialog with a transparent background, sized to fill the screen.
            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_promotion_details_popup, container, false);
            mBigImage = view.findViewById(R.id.mBigImage);
            ImageView mClose = view.findViewById(R.id.mClose);
            ProgressBar mProgress = view.findViewById(R.id.mProgress);

            // The close button gets a fixed square size, top and end margins from dimension
            // resources, and is aligned to the parent's end edge.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.close_button_width_height), (int) getResources().getDimension(R.dimen.close_button_width_height));
            layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.close_button_margin), (int) getResources().getDimension(R.dimen.close_button_margin), 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            mClose.setLayoutParams(layoutParams);

            // The progress spinner is hidden whether the load succeeds or fails. Returning false
            // lets Glide still put the loaded image or the error drawable into the view.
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
                    .placeholder(R.drawable.default_voucher)
                    .dontAnimate()
                    .error(R.drawable.default_voucher)
                    .into(mBigImage);

            mClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After dismissing, the full-screen flag is cleared on the host window through
                    // the static activity reference.
                    dismiss();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        Window window = activity.getWindow();
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
            });

            // The dialog is also stored in the outer static imageDialog. Cancelling is turned off,
            // including touches outside, so only the close button, swipe or back dismisses it.
            imageDialog = getDialog();
            imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setCancelable(false);
            imageDialog.setCanceledOnTouchOutside(false);

            return view;
        }

        /**
         * Overridden to commit with state loss allowed, so showing after the activity saved its
         * state does not throw. Any IllegalStateException that still occurs is logged, and no
         * popup appears.
         */
        @Override
        public void show(FragmentManager fragmentManager, String tag) {
            try {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(this, tag);
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException exception) {
                Log.d("IMAGEDIALOGFRAG", "Exception", exception);
            }
        }

        /**
         * Sets the window to match the parent again each time the fragment starts.
         */
        @Override
        public void onStart() {
            super.onStart();
            Dialog dialog = getDialog();
            if (dialog != null) {
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setLayout(width, height);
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
            // Each resume sets full-size window attributes and attaches swipe-to-dismiss listeners
            // to the decor view and the image. setOnTouchListener replaces any listener from an
            // earlier resume.
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);

            Window window = getDialog().getWindow();
            View decorViewParent = window.getDecorView();
            decorViewParent.setOnTouchListener(new SwipeDismissTouchListener(
                    decorViewParent,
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
            mBigImage.setOnTouchListener(new SwipeDismissTouchListener(decorViewParent, null, new SwipeDismissTouchListener.DismissCallbacks() {
                @Override
                public boolean canDismiss(Object token) {
                    return true;
                }

                @Override
                public void onDismiss(View view, Object token) {
                    dismiss();
                }
            }));
            // From API 36 a back-invoked callback dismisses the popup. Older versions use a key
            // listener that consumes KEYCODE_BACK and returns false for every other key.
            if (Build.VERSION.SDK_INT >= 36) {
                getDialog().getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        () -> {
                            dismiss();
                        });
            } else {
                getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                        if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)) {
                            dismiss();
                            return true;
                        } else
                            return false;
                    }
                });
            }
        }
    }

    /**
     * qrCodeContent is the backtick-joined OTP string from the command 28 reply. It is encrypted,
     * turned into a QR bitmap, and shown in a dialog that cannot be cancelled, with a ten-minute
     * countdown.
     */
    public void showPopUpVoucherOTP(String qrCodeContent) {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.redemption_qr);
        dialog.setCancelable(false);

        final WindowManager.LayoutParams layoutpars = activity.getWindow().getAttributes();
        // A screenBrightness of 1 is full window brightness while the QR code is on screen.
        // Closing the dialog hands brightness back to the system setting.
        layoutpars.screenBrightness = 1;
        // The brightness change is applied to the activity window, not the dialog, so the close
        // handlers must restore it on that window.
        activity.getWindow().setAttributes(layoutpars);

        ImageView mQrCode = dialog.findViewById(R.id.mQrCode);
        ImageView mIconImage = dialog.findViewById(R.id.mIconImage);
        TextView mTitle = dialog.findViewById(R.id.mTitle);
        mInstruction = dialog.findViewById(R.id.mInstruction);
        mCountdown = dialog.findViewById(R.id.mCountdown);
        mQRExpiryLayout = dialog.findViewById(R.id.mQRExpiryLayout);
        LinearLayout mClose = dialog.findViewById(R.id.mClose);

        mTitle.setText(voucher.getVoucherName());
        mInstruction.setText(getString(R.string.show_voucher_qr));
        mIconImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.voucher_yellow));

        // If encryption throws, the stack trace is printed and the QR code is still generated from
        // whatever en holds.
        String en = "";
        try {
            en = MobileAppEncryption.EncryptQR(qrCodeContent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If encoding throws, the bitmap stays null and the QR image view shows nothing.
        Bitmap bitmap = null;
        try {
            bitmap = ((ApplicationClass) getApplicationContext()).TextToImageEncode(en, this);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        mQrCode.setImageBitmap(bitmap);
        // Close stops the countdown, dismisses the dialog and returns brightness to the system
        // setting. It does not show the success dialog, unlike closeVoucherQRDialog.
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timer.cancel();
                dialog.dismiss();
                layoutpars.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                activity.getWindow().setAttributes(layoutpars);
            }
        });

        // The countdown starts before show, so it runs even if show throws and only the error is
        // logged.
        startTimer();
        try {
            dialog.show();
        } catch (Exception e) {
            Log.e("displayTimerDialog", e.getMessage());
        }
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        int width = (int) (getDialogWidth() * 1.0);
        // Unlike the PIN and slide dialogs, this one matches the parent height.
        window.setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Static so it can be called without an instance, and it relies on the static dialog,
     * activity, timer and voucher. It acts only after a QR dialog has been created. It stops the
     * countdown, restores brightness, and shows the success dialog whose OK button finishes the
     * activity.
     */
    public static void closeVoucherQRDialog() {
        if (dialog != null) {
            WindowManager.LayoutParams layoutpars = activity.getWindow().getAttributes();
            timer.cancel();
            dialog.dismiss();
            layoutpars.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            activity.getWindow().setAttributes(layoutpars);

            displaySuccessRedemptionDialog(activity.getString(R.string.redemption_succ_message, voucher.getVoucherName()),
                    activity.getString(R.string.voucher_redemption_succ));
        }

    }

    /**
     * Static and built on the static activity. The title is bold in the custom font. The only
     * button dismisses the dialog and finishes the activity, so the page closes after a successful
     * redemption.
     */
    public static void displaySuccessRedemptionDialog(String message, String title) {
        try {
            Typeface bold = ResourcesCompat.getFont(activity, R.font.baloo2_bold);
            SpannableString spannablestring = new SpannableString(title);
            StyleSpan bss = new StyleSpan(Typeface.BOLD);
            spannablestring.setSpan(bss, 0, spannablestring.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannablestring.setSpan(new CustomTypefaceSpan("", bold), 0, spannablestring.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
            alertDialogBuilder
                    .setTitle(spannablestring)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    });
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            Utilities.applyDialogWidth(alertDialog, activity);

            TextView alertMessage = alertDialog.findViewById(android.R.id.message);
            if (alertMessage != null) {
                alertMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }

        } catch (Exception e) {
            Log.e("displayAlertDialog", e.getMessage());
        }
    }

    /**
     * Ten minutes is 600000 ms with one tick per second. For 125000 ms left, Mins is 2 and Seconds
     * is 125 % 60 = 5. The text turns red in the final minute. When the timer ends, the expired
     * message shows and the expiry row hides, but the dialog stays open until the user closes it.
     */
    public void startTimer() {
        timer = new CountDownTimer(10 * 60 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                long Mins = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                long Seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                        % TimeUnit.MINUTES.toSeconds(1);

                if (Mins < 1) {
                    mCountdown.setTextColor(getResources().getColor(R.color.cs_transparent_red));
                }

                mCountdown.setText(getString(R.string.time_left, String.valueOf(Mins), String.valueOf(Seconds)));
            }

            public void onFinish() {
                mInstruction.setText(getString(R.string.voucher_qr_expired));
                mInstruction.setTextColor(getResources().getColor(R.color.cs_transparent_red));
                mCountdown.setTextColor(getResources().getColor(R.color.cs_dark_grey));
                mQRExpiryLayout.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Counts down the voucher's remaining validity in the ongoing state. The duration row turns
     * red in the last minute, and the activity finishes when the time runs out.
     */
    public void startCountdownTimer(long durationInMillis) {
        timer = new CountDownTimer(durationInMillis, 1000) {

            public void onTick(long millisUntilFinished) {
                long Mins = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                long Seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                        % TimeUnit.MINUTES.toSeconds(1);

                if (Mins < 1) {
                    mDurationLayout.setBackgroundColor(getResources().getColor(R.color.cs_red));
                }

                mTimeLeft.setText(getString(R.string.time_left, String.valueOf(Mins), String.valueOf(Seconds)));
            }

            public void onFinish() {
                finish();
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled only when the static activity still points to this instance. An
        // older instance being destroyed therefore does not stop a newer instance's countdown.
        if (activity == this && timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Slide-to-use confirmation for swipe vouchers. Completing the slide opens the PIN dialog and
     * then dismisses this one. Closing it ends the flow with no request sent.
     */
    private void showUseVoucher() {
        final Dialog useVoucherDialog = new Dialog(this);
        useVoucherDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        useVoucherDialog.setContentView(R.layout.dialog_swiping_button);

        TextView mTitle = useVoucherDialog.findViewById(R.id.mTitle);
        ImageView mClose = useVoucherDialog.findViewById(R.id.mClose);
        SlideToActView slidingButton = useVoucherDialog.findViewById(R.id.slidingButton);
        mTitle.setText(voucher.getVoucherName());

        slidingButton.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(@NonNull SlideToActView slideToActView) {
                verifyPIN();
                useVoucherDialog.dismiss();
            }
        });

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useVoucherDialog.dismiss();
            }
        });

        try {
            useVoucherDialog.show();
        } catch (Exception e) {
            Log.e("displayUseVoucherDialog", e.getMessage());
        }

        useVoucherDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        int width = (int) (getDialogWidth() * 1.0);
        useVoucherDialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds a bold title sized from 20 and a normal message sized from 16. Both are converted
     * with convertDpToPx because AbsoluteSizeSpan without the dip flag takes pixels. The dialog
     * cannot be cancelled and stays until cancelProgress.
     */
    private void showProgress() {
        Typeface bold = ResourcesCompat.getFont(this, R.font.baloo2_bold);
        float sp = convertDpToPx(this, 20f);
        SpannableString loading = new SpannableString(getString(R.string.loading));
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        loading.setSpan(bss, 0, loading.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        loading.setSpan(new CustomTypefaceSpan("", bold), 0, loading.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        loading.setSpan(new AbsoluteSizeSpan((int) sp), 0, loading.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        float textp = convertDpToPx(this, 16f);
        SpannableString wait = new SpannableString(getString(R.string.wait_loading));
        StyleSpan normal = new StyleSpan(Typeface.NORMAL);
        wait.setSpan(normal, 0, wait.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        wait.setSpan(new AbsoluteSizeSpan((int) textp), 0, wait.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        progress = new ProgressDialog(this, R.style.AlertDialogCustom);
        progress.setTitle(loading);
        progress.setMessage(wait);
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();
        Utilities.applyDialogWidth(progress, this);
    }

    /**
     * Dismisses only when the dialog exists and is showing, and any exception from dismiss is
     * printed rather than thrown.
     */
    public void cancelProgress() {
        if (progress != null && progress.isShowing()) {
            try {
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shown when the PIN is locked. The reset button opens a send-option dialog for "PIN", and
     * choosing the SMS option or the other option calls reqForgotPin with "1" or "2". Cancel just
     * closes the alert.
     */
    public void displayPINFailLimit(String message) {
        Typeface bold = ResourcesCompat.getFont(this, R.font.baloo2_bold);
        SpannableString spannablestring = new SpannableString(getString(R.string.pin_exceed));
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        spannablestring.setSpan(bss, 0, spannablestring.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannablestring.setSpan(new CustomTypefaceSpan("", bold), 0, spannablestring.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
        builder.setTitle(spannablestring);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.reset_pin), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SendOtpOptionDialog optionDialog = new SendOtpOptionDialog(VoucherDetailsActivity.this, "PIN");
                optionDialog.setOnDialogActionListener(option -> {
                    if (option == SendOtpOptionDialog.Option.SMS) {
                        ((BaseActivity) activity).reqForgotPin("1");
                    } else if (option == SendOtpOptionDialog.Option.WHATSAPP) {
                        ((BaseActivity) activity).reqForgotPin("2");
                    }

                });
                optionDialog.show();
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Utilities.applyDialogWidth(alertDialog, activity);

        TextView alertMessage = alertDialog.findViewById(android.R.id.message);
        if (alertMessage != null) {
            alertMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }
    }

    public void startPinTimer(int duration) {
        // A new timer object is built on every call, but it starts only when none is running. A
        // call during a lockout therefore leaves the running countdown in place.
        pinTimer = new CountDownTimer(duration * 1000, 1000) {

            // Each tick shows the retry time in the primary colour. For example, 61000 ms left
            // shows 1 minute 1 second.
            public void onTick(long millisUntilFinished) {
                long mins = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                long secs = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                        % TimeUnit.MINUTES.toSeconds(1);
                if (mCountdownPin != null) {
                    mCountdownPin.setText(getString(R.string.retry_time_left, String.valueOf(mins), String.valueOf(secs)));
                    mCountdownPin.setTextColor(getResources().getColor(R.color.colorPrimary));
                    mCountdownPin.setVisibility(View.VISIBLE);
                }
            }

            // When the lockout ends, the counter goes back to grey and is hidden, and the running
            // flag is cleared so the next lockout can start a timer.
            public void onFinish() {
                if (mCountdownPin != null) {
                    mCountdownPin.setTextColor(getResources().getColor(R.color.cs_dark_grey));
                    mCountdownPin.setVisibility(View.GONE);
                }
                pinTimerIsRunning = false;
            }
        };
        if (!pinTimerIsRunning) {
            pinTimer.start();
            pinTimerIsRunning = true;
        }
    }

    /**
     * Marks the flow as biometric, so a rejected PIN-check reply is read as a stale stored PIN
     * rather than a typing error. The negative button is labelled with the use-PIN text and is
     * handled as ERROR_NEGATIVE_BUTTON in onAuthenticationError.
     */
    private void displayBiometricPrompt() {
        isUsePIN = false;
        mBiometricManager = new BiometricManager.BiometricBuilder(VoucherDetailsActivity.this)
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle("")
                .setDescription("")
                .setNegativeButtonText(getString(R.string.use_redemption_pin))
                .setNeedCredential(false)
                .setBiometricOption(1)
                .build();

        // Start authentication
        mBiometricManager.authenticate(VoucherDetailsActivity.this);
    }

    /**
     * This and the next three callbacks handle an unavailable biometric the same way: open the PIN
     * dialog, call disableBiometric, and show a titled error message for the cause.
     */
    @Override
    public void onSdkVersionNotSupported() {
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
        displayTitleAlertDialog(getString(R.string.biometric_error_fingerprint_not_available) + "\n" + getString(R.string.pin_changed),
                "Biometric Error");
    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted() {
        verifyPIN();
        disableBiometric();
        displayTitleAlertDialog(getString(R.string.biometric_error_permission_not_granted),
                "Biometric Error");
    }

    @Override
    public void onBiometricAuthenticationInternalError(String error) {
        // Only the exact message "Invalid key" is handled. Any other internal error opens no
        // dialog, leaving the user on the voucher page.
        if (error.equals("Invalid key")) {
            verifyPIN();
            disableBiometric();
            displayTitleAlertDialog("Invalid key.\n" + getString(R.string.pin_changed),
                    "Biometric Error");
        }
    }

    /**
     * A single unrecognised attempt does nothing here. The PIN fallback is reached through
     * onAuthenticationError or onAuthenticationCancelled instead.
     */
    @Override
    public void onAuthenticationFailed() {

    }

    @Override
    public void onAuthenticationCancelled() {
        // Cancel biometric prompt
        mBiometricManager.cancelAuthentication();
        // Fallback to PIN input method
        verifyPIN();
    }

    @Override
    public void onAuthenticationSuccessful(BiometricManager.AuthenticationResultWrapper result) {
        // The key alias is checked before the cipher from the prompt result is used for
        // decryption.
        mBiometricManager.checkKeyInfo("rsa_pin_key");
        Cipher cipher = null;
        Object res = result.getResult();
        // The cipher is taken only on API 28 and above, when the wrapped result is an androidx
        // BiometricPrompt result carrying a crypto object. Otherwise performDecryption receives
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && res instanceof BiometricPrompt.AuthenticationResult) {
            // If the user has authenticated with a crypto object, the object's cipher is now unlocked
            BiometricPrompt.AuthenticationResult authenticationResult = (BiometricPrompt.AuthenticationResult) result.getResult();
            if (authenticationResult.getCryptoObject() != null) {
                cipher = authenticationResult.getCryptoObject().getCipher();
            }
        }
        try {
            // The stored PIN is Base64 text under "encrypted_pin". If decoding or decryption
            // throws, the error is printed and the PIN dialog opens instead.
            byte[] decodedData = Base64.decode(sharedPreferences.getString("encrypted_pin", null), Base64.DEFAULT);
            redemption_pin = mBiometricManager.performDecryption(cipher, decodedData);
            // The decrypted PIN goes through the same server check as a typed one. Because
            // isUsePIN is false, a mismatch disables biometric PIN instead of counting down
            // attempts.
            reqRedemptionPINCheck();
        } catch (Exception e) {
            e.printStackTrace();
            verifyPIN();
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // A press on the use-PIN button, a user cancel and a lockout each open the PIN dialog.
        // Every other error code is ignored.
        switch (errorCode) {
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
            case BiometricPrompt.ERROR_USER_CANCELED:
                verifyPIN();
                break;
            case BiometricPrompt.ERROR_LOCKOUT:
                verifyPIN();
                break;
        }
    }

    /**
     * Help messages from the prompt are not shown.
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

    }

    /**
     * Has no body. The PIN reset in this class goes through the button in displayPINFailLimit.
     */
    public void displayForgotPinDialog() {

    }
}
