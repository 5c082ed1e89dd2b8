/*
 * Shared base for the app's screens, built on a localization activity: it handles edge-to-edge
 * window insets, keyboard and status-bar helpers, dialogs sized by a cached width, input filtering
 * and session teardown. Both setContentView overrides attach an inset listener to the first child
 * of the content frame once the layout is inflated, so subclasses get padding without an extra
 * call. Logout first clears stored rows, app-level profile state and biometric preferences, and
 * then deletes push tokens. Only after Firebase token deletion completes does it sign out of
 * Facebook and Google and close the screen. Subclasses override the empty processWSData and error
 * hooks at the end.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.Notification;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;

public class BaseActivity extends LocalizationActivity {

    /**
     * Read by setCardSize; nothing in this class assigns them, so setCardSize copies whatever
     * values a subclass has set, including the default 0.
     */
    public int cardWidth, cardHeight;
    /**
     * Static, so one value is shared by every activity instance; this class never reads or writes
     * it.
     */
    public static int imgHolderWidth;
    public static int imgHolderHeight;
    /**
     * Cache for getDialogWidth; a value of 0 or less means the display has not been measured yet.
     */
    private int dialogWidth = 0;

    /**
     * Ascending density tables scanned by findDensityDpCanFitScreen; the tables for later API
     * levels add intermediate steps such as 260, 340 and 440.
     */
    private static final int[] ORDERED_DENSITY_DP_N = {120, 160, 213, 240, 280, 320, 360, 400,
            420, 480, 560, 640};
    private static final int[] ORDERED_DENSITY_DP_N_MR1 = {120, 160, 213, 240, 260, 280, 320, 340,
            360, 400, 420, 480, 560, 640};
    private static final int[] ORDERED_DENSITY_DP_P = {120, 160, 213, 240, 260, 280, 320, 340,
            360, 400, 420, 440, 480, 560, 640};
    /**
     * How long preventMultiClick keeps a view unclickable: one second.
     */
    private static final long DELAY_IN_MS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 30 the content is drawn behind the system bars; the inset listeners set up in
        // setContentView then add the side and bottom padding back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
    }


    @Override
    public void setContentView(int layoutResID) {
        // The inset listener can only be attached after super inflates the layout, because the
        // root view is the first child of android.R.id.content. MainActivity gets the variant
        // without bottom padding; every other screen is padded at the bottom too.
        super.setContentView(layoutResID);
        if (!(this instanceof MainActivity)) {
            applyInsetsToRoot();
        } else {
            applyInsetsToBottomRoot();
        }
    }

    @Override
    public void setContentView(View view) {
        // Same routing as the layout-resource overload, for a view passed in directly.
        super.setContentView(view);
        if (!(this instanceof MainActivity)) {
            applyInsetsToRoot();
        } else {
            applyInsetsToBottomRoot();
        }
    }


    public void applyInsetsToRoot() {
        // Takes the first child of the content frame; if nothing has been set yet, no listener is
        // installed.
        View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (rootView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Top padding stays 0 so content can sit under the status bar. For example, a 48
                // px navigation bar at the bottom gives 48 px of bottom padding. setPadding
                // replaces any padding the layout declared on this view.
                v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            });
        }
    }

    public void applyInsetsToBottomRoot() {
        View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (rootView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Same as applyInsetsToRoot, but the bottom also stays 0, so the layout extends to
                // the bottom edge of the screen.
                v.setPadding(systemBars.left, 0, systemBars.right,
                        0
                );
                return insets;
            });
        }
    }


    /**
     * For a fragment's root view, which is not the content frame's child; it gets the same left,
     * right and bottom padding as applyInsetsToRoot. A null view is ignored.
     */
    public void applyInsetsToFragment(View rootView){
        if (rootView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
                return insets;
            });
        }
    }




    public int getDialogWidth() {
        // Measured once; later calls return the cached value even if the display width has since
        // changed.
        if (dialogWidth <= 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;

            // Tablets, as flagged by the isTablet resource, get 80% of the width. Phones get 90%
            // up to 720 px, 85% up to 1080 px and 75% above that. For example, a 1080 px phone
            // gives 918 px and a 1440 px phone gives 1080 px.
            if (getResources().getBoolean(R.bool.isTablet)) {
                dialogWidth = (int) (screenWidth * 0.80);
            } else {
                if (screenWidth <= 720)
                    dialogWidth = (int) (screenWidth * 0.90);
                else if (screenWidth <= 1080)
                    dialogWidth = (int) (screenWidth * 0.85);
                else
                    dialogWidth = (int) (screenWidth * 0.75);
            }
        }
        return dialogWidth;
    }

    public void closeKeyboard(Activity activity) {
        // Hides the keyboard using the window token of the focused view in the given activity.
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // When nothing has focus, a freshly created view is used, so the call is never made on a
        // null view.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }

    public void hideKeyboard() {
        // This sets the window's soft-input mode instead of hiding the keyboard now; the mode
        // takes effect when the window receives focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling this while the keyboard is already
        // showing hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void setCardSize(CardView cardView) {
        // Writes into the card's existing layout params, so the card must already have params, as
        // it does once it sits in a layout.
        cardView.getLayoutParams().width = cardWidth;
        cardView.getLayoutParams().height = cardHeight;
    }

    public void setDarkTextStatusBar() {
        // Replaces all system UI flags at once. Light-status-bar makes the status icons dark, and
        // flags set earlier, such as LAYOUT_STABLE from setTransparentStatusBar, are cleared.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public void setTransparentStatusBar() {
        // Also replaces every flag; without the light-status-bar flag the status icons return to
        // their light form.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public void setStatusBarColour(Context context, int color) {
        // color is a colour resource id, resolved through the given context.
        getWindow().setStatusBarColor(ContextCompat.getColor(context, color));
    }

    public void setupBackTitleToolBar(Activity activity, String title) {
        // The given activity's layout must contain both mBackWhite and mTitle, or the calls below
        // fail on a null view.
        setDarkTextStatusBar();

        ImageView mBackWhite = (ImageView) activity.findViewById(R.id.mBackWhite);
        TextView mTitle = (TextView) activity.findViewById(R.id.mTitle);
        mTitle.setTypeface(ResourcesCompat.getFont(activity.getApplicationContext(), R.font.baloo2_bold));
        mTitle.setText(title);

        mBackWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() runs on this instance, not on the activity argument; the two differ
                // only if a caller passes another activity.
                finish();
            }
        });
    }

    public void setupBackToolBar(Activity activity) {
        // Only wires the back button; the status bar and title are left as they are.
        ImageView mBackWhite = (ImageView) activity.findViewById(R.id.mBackWhite);

        mBackWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    public void setupBackCloseKeyboardToolBar(Activity activity, String title) {
        setDarkTextStatusBar();

        ImageView mBackWhite = (ImageView) activity.findViewById(R.id.mBackWhite);
        TextView mTitle = (TextView) activity.findViewById(R.id.mTitle);
        mTitle.setTypeface(ResourcesCompat.getFont(activity.getApplicationContext(), R.font.baloo2_bold));
        mTitle.setText(title);

        mBackWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard of the passed activity is closed first, then this instance
                // finishes.
                closeKeyboard(activity);
                finish();
            }
        });
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; returns 0 if the resource
        // is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * An InputFilter for text fields. Each character found in the blocked_characters string is
     * dropped and every other character is kept. Because it is an instance field, getString
     * resolves against this activity's resources.
     */
    public InputFilter filter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            boolean keepOriginal = true;
            StringBuilder sb = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                // The resource is read again for every character of the inserted text.
                String blockedChar = getString(R.string.blocked_characters);
                if (blockedChar.contains(c + ""))
                    keepOriginal = false;
                else
                    sb.append(c);
            }
            // Returning null tells the framework to accept the inserted text unchanged. This
            // happens only when no blocked character was found, which includes empty input.
            if (keepOriginal)
                return null;
            else {
                // Styled input keeps its spans on the filtered text; plain input gets a plain
                // String.
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(sb);
                    TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                    return sp;
                } else {
                    return sb.toString();
                }
            }
        }
    };

    /**
     * The signature permission the manifest declares for runtime receivers before Android 13,
     * when they cannot be registered as not exported: only this app can send to them.
     */
    public static String receiverPermission(Context context) {
        // Built at runtime from getPackageName(), so the name always matches the package the app
        // runs as.
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }

    public static void preventMultiClick(final View view) {
        // A view that is already unclickable, whether from an earlier call still pending or set
        // elsewhere, is left alone and no re-enable is posted.
        if (!view.isClickable()) {
            return;
        }
        view.setClickable(false);
        // The re-enable is posted on the view itself and runs after DELAY_IN_MS.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
            }
        }, DELAY_IN_MS);
    }


    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Returns false when there is no active network, and true while a connection is still
        // being set up as well as once it is connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public void openUrlInBrowser(Activity activity, Uri url) {
        Intent intent_website = new Intent(Intent.ACTION_VIEW, url);
        // Starts the view intent from the given activity. If no installed app handles the URI,
        // startActivity throws ActivityNotFoundException.
        activity.startActivity(intent_website);
    }

    public int calcPx(float dp) {
        // Converts dp to pixels and truncates. For example, 16 dp at density 2.0 gives 32, and
        // 10.5 dp at density 1.5 gives 15.75, which becomes 15.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    public void displayErrorAlertDialog(String msg) {
        try {
            // Not cancelable, so only the OK button dismisses the dialog. Any exception while
            // building or showing it is logged instead of thrown.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            // Width and message size are set after show(), once the dialog's views exist; the null
            // check covers a dialog without a standard message view.
            Utilities.applyDialogWidth(alert, this);

            TextView msgTxt = (TextView) alert.findViewById(android.R.id.message);
            if (msgTxt != null)
                msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        } catch (Exception ex) {
            Log.e("displayAlertDialog", ex.getMessage());
        }
    }

    public void displayTitleAlertDialog(String msg, String title) {

        // Uses the dialog_title_msg_ok layout instead of AlertDialog. title must not be null,
        // because its length is read.
        final Dialog dialog = new Dialog(this, R.style.AlertDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_title_msg_ok);

        TextView mTitle = (TextView) dialog.findViewById(R.id.mTitle);
        TextView mMessage = (TextView) dialog.findViewById(R.id.mMessage);
        TextView mOK = (TextView) dialog.findViewById(R.id.mOK);

        // An empty title hides the title view, so only the message and the button are shown.
        if (title.length() == 0)
            mTitle.setVisibility(View.GONE);
        else
            mTitle.setText(title);

        mMessage.setText(msg);

        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // If show() throws, the error is only logged and the window is still sized below.
        try {
            dialog.show();
        } catch (Exception ex) {
            Log.e("displayUseVoucherDialog", ex.getMessage());
        }
        // The transparent background leaves only the layout's own drawing visible. The width comes
        // from the cached getDialogWidth.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void displayCustomAlertDialog(String msg, String title) {

        final Dialog dialog = new Dialog(this, R.style.AlertDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_title_msg_ok);

        TextView mTitle = (TextView) dialog.findViewById(R.id.mTitle);
        TextView mMessage = (TextView) dialog.findViewById(R.id.mMessage);
        TextView mOK = (TextView) dialog.findViewById(R.id.mOK);

        // Unlike displayTitleAlertDialog, the title is always shown, even when empty, and the
        // button reads "dismiss".
        mOK.setText(R.string.dismiss);
        mTitle.setText(title);

        SpannableString s = new SpannableString(msg);
        // Adds links for every kind Linkify.ALL covers, then for phone numbers matched by
        // Patterns.PHONE with a tel: scheme. LinkMovementMethod makes those links tappable.
        Linkify.addLinks(s, Linkify.ALL);
        Linkify.addLinks(s, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
        mMessage.setText(s);
        mMessage.setMovementMethod(LinkMovementMethod.getInstance());

        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        try {
            dialog.show();
        } catch (Exception ex) {
            Log.e("displayUseVoucherDialog", ex.getMessage());
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void displayTitleAlertCloseDialog(String msg, String title) {

        final Dialog dialog = new Dialog(this, R.style.AlertDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_title_msg_ok);

        TextView mTitle = (TextView) dialog.findViewById(R.id.mTitle);
        TextView mMessage = (TextView) dialog.findViewById(R.id.mMessage);
        TextView mOK = (TextView) dialog.findViewById(R.id.mOK);

        if (title.length() == 0)
            mTitle.setVisibility(View.GONE);
        else
            mTitle.setText(title);

        mMessage.setText(msg);

        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Any dismissal of the dialog, including through OK, finishes this activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        try {
            dialog.show();
        } catch (Exception ex) {
            Log.e("displayUseVoucherDialog", ex.getMessage());
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void displayEmailSupportDialog(Context context, String title, String msg) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);

        // Uses a custom view inside an AlertDialog, so the width is applied through Utilities
        // after show().
        View layoutView = getLayoutInflater().inflate(R.layout.dialog_email_support_, null);

        TextView mTitle = (TextView) layoutView.findViewById(R.id.mTitle);
        TextView mMessage = (TextView) layoutView.findViewById(R.id.mMessage);
        TextView mOK = (TextView) layoutView.findViewById(R.id.mOK);


        if (title.length() == 0)
            mTitle.setVisibility(View.GONE);
        else
            mTitle.setText(title);

        dialogBuilder.setView(layoutView);
        final AlertDialog dia = dialogBuilder.create();

        mMessage.setText(msg);
        // Only email addresses in the message become links.
        Linkify.addLinks(mMessage, Linkify.EMAIL_ADDRESSES);
        mMessage.setLinksClickable(true);
        // Tapping the message opens a chooser for a new email addressed to the contact_support
        // string. The mailto: ACTION_SENDTO selector limits the choices to apps that handle email.
        mMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                selectorIntent.setData(Uri.parse("mailto:"));
                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_support)});
                emailIntent.setSelector(selectorIntent);
                startActivity(Intent.createChooser(emailIntent, "Send email..."));

            }
        });

        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When shown from ForgotPasswordActivity, OK also finishes that screen before
                // dismissing.
                if (context instanceof ForgotPasswordActivity) {
                    ForgotPasswordActivity activity = (ForgotPasswordActivity) context;
                    activity.finish();
                }
                dia.dismiss();
            }
        });
        // Not cancelable, so OK is the only way out.
        dia.setCancelable(false);
        dia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dia.show();
        Utilities.applyDialogWidth(dia, context);

        TextView msgTxt = (TextView) dia.findViewById(android.R.id.message);
        if (msgTxt != null)
            msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    public void logout(Context context) {

        // A stored Huawei token is deleted before setHuaweiToken("") clears it below; with no
        // token, no deletion is attempted.
        if (((ApplicationClass) context.getApplicationContext()).getHuaweiToken().length() > 0) {
            deleteHuaweiToken(context);
        }
        // Removes every stored Card and Notification row.
        Card.deleteAll(Card.class);
        Notification.deleteAll(Notification.class);
        ((ApplicationClass) context.getApplicationContext()).setImei("");
        ((ApplicationClass) context.getApplicationContext()).setFirebaseToken("");
        ((ApplicationClass) context.getApplicationContext()).setHuaweiToken("");
        ((ApplicationClass) context.getApplicationContext()).setLoginStatus(false);
        // An empty profile replaces the signed-in user's profile; the other app-level values are
        // reset to their logged-out defaults.
        UserProfile userProfile = new UserProfile();
        ((ApplicationClass) context.getApplicationContext()).setUserProfile(userProfile);
        ((ApplicationClass) context.getApplicationContext()).setEditProfileDialogStatus(false);
        ((ApplicationClass) context.getApplicationContext()).setShowReceiptTips(true);
        ((ApplicationClass) context.getApplicationContext()).setLastSelectedCard(0);
        ((ApplicationClass) context.getApplicationContext()).setLastUpdateDate("");
        ((ApplicationClass) context.getApplicationContext()).setEmail("");
        ((ApplicationClass) context.getApplicationContext()).setLoginRegisterSource(1);
        ((ApplicationClass) context.getApplicationContext()).setIsNew("false");
        ((ApplicationClass) context.getApplicationContext()).setGPin("false");
        ((ApplicationClass) context.getApplicationContext()).setShownReferral(null);
        ((ApplicationClass) context.getApplicationContext()).setBirthDate("");
        // Static flags on the fragments are reset to true, which affects every later instance of
        // those fragments.
        HomeFragment.firstItemReferral = true;
        MerchantCardFragment.firstLoad = true;
        ((ApplicationClass) context.getApplicationContext()).setIsLoggingOut(true);

        // Removes both encrypted values and both biometric flags in one edit. Unlike
        // disableBiometric, the flags are removed rather than set to false, so later reads fall
        // back to their defaults.
        SharedPreferences sharedPreferences = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();;
        editor.remove("encrypted_data");
        editor.remove("encrypted_pin");
        editor.remove("is_login_bio_enable");
        editor.remove("is_redemption_bio_enable");
        editor.apply();

        // The rest of the logout waits for Firebase token deletion. addOnCompleteListener runs
        // whether deletion succeeded or failed, so the UI always proceeds and the log line prints
        // either way.
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
            Log.e("FCM", "Token deleted");
            proceedLogoutUI(context);
        });

    }

    private void proceedLogoutUI(Context context) {

        // Signs out of Facebook and Google; neither sign-out is awaited before the screen closes.
        LoginManager.getInstance().logOut();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build());
        mGoogleSignInClient.signOut();



        // When the logout comes from account deletion, that screen returns RESULT_OK and finishes.
        // Otherwise MainActivity's static finishActivity is called.
        if (context instanceof AccountDeletionActivity) {
            AccountDeletionActivity deletionActivity = (AccountDeletionActivity) context;
            deletionActivity.setResult(Activity.RESULT_OK);
            deletionActivity.finish();
        } else
            MainActivity.finishActivity();

    }

    private static void deleteHuaweiToken(Context context) {
        Log.e("test_notifcation", "deleteHuaweiToken access");
        // Runs on a new thread so the token deletion stays off the caller's thread. logout
        // continues without waiting for it.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The app id is read from the AppGallery Connect configuration under
                    // client/app_id, and the token is deleted for the HCM scope.
                    String appID = AGConnectServicesConfig.fromContext(context).getString("client/app_id");
                    String scope = "HCM";
                    HmsInstanceId.getInstance(context).deleteToken(appID, scope);
                    Log.e("test_notifcation", "token deleted successfully");
                } catch (ApiException e) {
                    Log.e("test_notifcation", "deleteToken failed." + e);
                }
            }
        };
        thread.start();
    }

    public static String getVersion(Context context) {
        // Returns the installed versionName, or "" if the package lookup throws; it can also be
        // null if no versionName is set.
        String result = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            result = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public String getMobileNo() {
        // Above API 28 the method always returns this fixed default. On older versions it returns
        // the subscriber ID when one is available. getSubscriberId requires the phone-state
        // permission and throws SecurityException without it.
        String mobileNo = "221199221199221";
        TelephonyManager tManger = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            mobileNo = "221199221199221";
        else {
            String subscriberId = tManger.getSubscriberId();
            if (subscriberId != null)
                mobileNo = subscriberId;
        }
        return mobileNo;
    }

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE; // e.g. 5.1.1
    }

    public static String getPhoneManufacturer() {
        return Build.MANUFACTURER; // e.g. samsung
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Only forwards to the superclass.
        super.attachBaseContext(newBase);
    }

    /**
     * Find the target density that can fit the devices {@code smallestScreenWidthDp} value.
     */
    private static int findDensityDpCanFitScreen(int smallestScreenWidthDp) {
        // Picks the table that matches the running API level, so newer devices see more density
        // steps.
        final int[] densities;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            densities = ORDERED_DENSITY_DP_P;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            densities = ORDERED_DENSITY_DP_N_MR1;
        } else {
            densities = ORDERED_DENSITY_DP_N;
        }
        // Find a density that the screen can fit with the
        // smallestScreenWidthDp value of the configuration.
        int index = 0;
        while (true) {
            int density = densities[index];
            // The first density strictly greater than the width is returned. For example, 360 on
            // API 28 gives 400, because 360 is not less than 360. A width of 640 or more runs past
            // the end of the table and throws ArrayIndexOutOfBoundsException.
            if (smallestScreenWidthDp < density) {
                return density;
            }
            index++;
        }
    }


    public void reqForgotPin(String pin) {
        UserProfile userProfile = ((ApplicationClass)getApplicationContext()).getUserProfile();
        // Joins the login id, password, GUID and new PIN with "|". For example, "a", "b", "c" and
        // "1234" give "a|b|c|1234".
        String enc_data = userProfile.getEmailMobileSocialId() + "|" + userProfile.getPassword() + "|" +
                userProfile.getGUID() + "|" + pin;

        Bundle bundle = new Bundle();
        bundle.putString("EnData", enc_data);
        // The command number 41 is sent both in the bundle and to the CallWebServices constructor.
        bundle.putInt("command", 41);
        new CallWebServices(41, this, true).execute(bundle);
    }

    public void showAlertDialogFinish(final Context context, String message) {
        // The title is the Error string, set bold and drawn with the bundled baloo2_bold font
        // through CustomTypefaceSpan.
        Typeface plain = ResourcesCompat.getFont(context, R.font.baloo2_bold);
        SpannableString s = new SpannableString(context.getString(R.string.Error));
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        s.setSpan(new CustomTypefaceSpan("", plain), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle(s);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // context must be a BaseActivity, because it is cast here and below; OK dismisses
                // the dialog and then finishes that activity.
                dialog.dismiss();
                ((BaseActivity) context).finish();
            }
        });
        AlertDialog alert = builder.create();
        // The dialog is not shown while the activity is already finishing.
        if (!((BaseActivity) context).isFinishing()) {
            alert.show();
            Utilities.applyDialogWidth(alert, this);
        }
        TextView msgTxt = (TextView) alert.findViewById(android.R.id.message);
        if (msgTxt != null)
            msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }


    public static float convertDpToPx(Context context, float dp) {
        // Float version of calcPx with no truncation, usable without an activity; for example,
        // 10.5 dp at density 1.5 gives 15.75.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public void disableBiometricPIN() {
        // Clears only the redemption PIN: the encrypted PIN is removed and its flag is set to
        // false, in two separate edits applied in order.
        SharedPreferences sharedPreferences = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("encrypted_pin");
        editor.apply();
        sharedPreferences.edit().putBoolean("is_redemption_bio_enable", false).apply();
    }

    public void disableBiometric() {
        // Clears both biometric logins. Both encrypted values are removed and both flags are
        // explicitly set to false, unlike logout, which removes the flag keys.
        SharedPreferences sharedPreferences = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();;
        editor.remove("encrypted_data");
        editor.apply();

        editor = sharedPreferences.edit();
        editor.remove("encrypted_pin");
        editor.apply();

        sharedPreferences.edit().putBoolean("is_redemption_bio_enable", false).apply();
        sharedPreferences.edit().putBoolean("is_login_bio_enable", false).apply();
    }

    /**
     * Service replies, cooldowns (62) and limits (63); screens that get them override these. Here
     * they do nothing.
     */
    public void processWSData(Bundle bundle) {
    }

    public void processError62(Bundle bundle) {
    }

    public void processError63() {
    }

}
