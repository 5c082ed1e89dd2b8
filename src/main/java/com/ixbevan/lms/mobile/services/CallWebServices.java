/*
 * Runs one web-service request off the main thread and routes its answer back to the screen that
 * started it. The constructor records the request's module number and the calling Context.
 * onPreExecute can show a styled, non-cancellable loading dialog, and doInBackground passes the
 * first Bundle to QueryService.processRequest. onPostExecute dismisses that dialog, parses the
 * "result" string into a DataResult and stores it in the bundle under "dataResult". A result code
 * of 0 goes by module number to the matching activity, fragment or adapter processWSData callback;
 * any other code is first offered to a few module-specific handlers and then to
 * processResultError, which picks an alert, logout prompt or offline handling and then cancels
 * leftover progress indicators.
 */
package com.ixbevan.lms.mobile.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.ui.card.AddCardAdapter;
import com.ixbevan.lms.mobile.ui.card.RequestAdapter;
import com.ixbevan.lms.mobile.ui.general.AccountDeletionActivity;
import com.ixbevan.lms.mobile.ui.general.AddCardActivity;
import com.ixbevan.lms.mobile.ui.general.AddCardRequestActivity;
import com.ixbevan.lms.mobile.ui.general.AdditionalFieldsFragment;
import com.ixbevan.lms.mobile.ui.general.AdditionalInfoActivity;
import com.ixbevan.lms.mobile.ui.general.BaseActivity;
import com.ixbevan.lms.mobile.ui.general.BenefitsActivity;
import com.ixbevan.lms.mobile.ui.general.BenefitsReferralFragment;
import com.ixbevan.lms.mobile.ui.general.BiometricActivity;
import com.ixbevan.lms.mobile.ui.general.EditProfileActivity;
import com.ixbevan.lms.mobile.ui.general.FeedbackActivity;
import com.ixbevan.lms.mobile.ui.general.ForgotPasswordActivity;
import com.ixbevan.lms.mobile.ui.general.HistoryActivity;
import com.ixbevan.lms.mobile.ui.general.HomeFragment;
import com.ixbevan.lms.mobile.ui.general.LoginActivity;
import com.ixbevan.lms.mobile.ui.general.LoginOTPActivity;
import com.ixbevan.lms.mobile.ui.general.MainActivity;
import com.ixbevan.lms.mobile.ui.general.MerchantCardFragment;
import com.ixbevan.lms.mobile.ui.general.NotificationActivity;
import com.ixbevan.lms.mobile.ui.general.OutletDetailsActivity;
import com.ixbevan.lms.mobile.ui.general.PromotionDetailsActivity;
import com.ixbevan.lms.mobile.ui.general.PromotionPagerActivity;
import com.ixbevan.lms.mobile.ui.general.RedeemActivity;
import com.ixbevan.lms.mobile.ui.general.RedeemPointFragment;
import com.ixbevan.lms.mobile.ui.general.RedeemVoucherDetailActivity;
import com.ixbevan.lms.mobile.ui.general.RedeemVoucherFragment;
import com.ixbevan.lms.mobile.ui.general.ReferralActivity;
import com.ixbevan.lms.mobile.ui.general.ReservationActivity;
import com.ixbevan.lms.mobile.ui.general.ReservationAddActivity;
import com.ixbevan.lms.mobile.ui.general.ReservationDetailsActivity;
import com.ixbevan.lms.mobile.ui.general.ReservationPage1Fragment;
import com.ixbevan.lms.mobile.ui.general.ReservationPage2Fragment;
import com.ixbevan.lms.mobile.ui.general.ReservationPage5Fragment;
import com.ixbevan.lms.mobile.ui.general.SetupPinFragment;
import com.ixbevan.lms.mobile.ui.general.SignUpActivity;
import com.ixbevan.lms.mobile.ui.general.UpdateCardFragment;
import com.ixbevan.lms.mobile.ui.general.UpdateProfileFragment;
import com.ixbevan.lms.mobile.ui.general.VoucherDetailsActivity;
import com.ixbevan.lms.mobile.ui.general.VoucherListActivity;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask that takes request Bundles, reports no progress values and produces a response Bundle.
 * Only the first Bundle passed to execute is ever read. All UI work happens in onPreExecute and
 * onPostExecute, which run on the main thread, while doInBackground runs on a worker thread.
 */
public class CallWebServices extends AsyncTask<Bundle, Void, Bundle> {

    /**
     * Module value checked in processResultError for result code 96, so LoginActivity.goRegister
     * is reached only by tasks built with module 1. It equals the module routed at case 1 of the
     * success switch.
     */
    static final int member_login = 1;
    /**
     * Static, so it is shared by every instance: each constructor overwrites it, and onPostExecute
     * sets it back to this task's own module before routing and processResultError read it.
     */
    public static int module = 0;

    // The module given to this task, kept per instance.
    private final int requestModule;

    //used for webservice response processing and to display alertdialog and update ui
    private Context context;

    /**
     * Built from the same Context as the strong field. onPostExecute reassigns context from this
     * reference before any routing, so everything after that point reads the Context returned by
     * get().
     */
    private WeakReference<Context> contextReference;
    /**
     * Assigned in onPreExecute only when showProgress is true and context is non-null; otherwise
     * it stays null. onPostExecute checks for null before dismissing it.
     */
    private ProgressDialog progress;
    private Bundle bundle;
    /**
     * When false, onPreExecute builds no dialog and onPostExecute skips the dismiss step; routing
     * and error handling run the same either way.
     */
    private boolean showProgress;

    /**
     * The static module and the per-instance requestModule both receive mod. A second task
     * constructed before this one finishes therefore changes what module reads until this task's
     * onPostExecute writes its own value back.
     */
    public CallWebServices(int mod, Context ctx, boolean showProgress) {
        context = ctx;
        module = mod;
        requestModule = mod;
        this.showProgress = showProgress;
        contextReference = new WeakReference<>(context);
    }

    /**
     * Scales a dp value by the screen's density through TypedValue.applyDimension. For example, 20
     * dp on a screen with density 2.0 gives 40 px. onPreExecute uses it for the absolute pixel
     * text sizes of the loading dialog's title and message.
     */
    public float convertDpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    /**
     * Builds the loading dialog on the main thread before the request starts. Title and message
     * are SpannableStrings so the style, font and size spans can cover their whole length without
     * changing the dialog's own defaults.
     */
    @Override
    protected void onPreExecute() {
        if (showProgress && context != null) {
            // The font from R.font.baloo2_bold goes into a CustomTypefaceSpan on the title only;
            // the message keeps the dialog's default font.
            Typeface typefaceRegular = (context != null) ? ResourcesCompat.getFont(context, R.font.baloo2_bold) : null;

            // The title uses 20 dp and the message 16 dp, both converted to pixels first because
            // AbsoluteSizeSpan's int constructor takes a size in pixels. The float result is
            // truncated by the int cast, so 52.5 px becomes 52.
            float titleTextSize = convertDpToPx(context, 20);
            SpannableString ss1 = new SpannableString(context.getString(R.string.loading));
            // Each span runs from 0 to length with SPAN_INCLUSIVE_INCLUSIVE, so the bold style,
            // the font and the size cover every character of the loading text.
            ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ss1.setSpan(new CustomTypefaceSpan("", typefaceRegular), 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ss1.setSpan(new AbsoluteSizeSpan((int) titleTextSize), 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            float messageTextSize = convertDpToPx(context, 16);
            SpannableString ss2 = new SpannableString(context.getString(R.string.wait_loading));
            ss2.setSpan(new StyleSpan(Typeface.NORMAL), 0, ss2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ss2.setSpan(new AbsoluteSizeSpan((int) messageTextSize), 0, ss2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            // The dialog is created even when it is not shown later. onPostExecute relies on
            // isShowing to tell the two cases apart.
            progress = new ProgressDialog(context);
            progress.setTitle(ss1);
            progress.setMessage(ss2);
            // Not cancellable, so the back button cannot close it. It stays up until onPostExecute
            // dismisses it after the response arrives.
            progress.setCancelable(false);

            // Adding a dialog window to an activity that is finishing or destroyed fails, so a
            // MainActivity context is checked first and only logs when it is no longer usable.
            // Other contexts are shown without this check.
            if (context instanceof MainActivity) {
                // The dialog is skipped when MainActivity is finishing or destroyed.
                if (((MainActivity) context).isFinishing() || ((MainActivity) context).isDestroyed()) {
                    Log.i("Callwebservice", "Unable to add window main activity....");
                } else {
                    progress.show();
                    // The width is applied after show(), once the dialog window exists, so
                    // Utilities.applyDialogWidth has a window to resize.
                    Utilities.applyDialogWidth(progress,context);
                }
            } else {
                progress.show();
                Utilities.applyDialogWidth(progress,context);
            }
        }
    }

    /**
     * Worker-thread step: only bundles[0] is processed, and the Context is handed to QueryService
     * along with it. The returned Bundle goes to onPostExecute, which reads its "result" string.
     */
    @Override
    protected Bundle doInBackground(Bundle... bundles) {
        Bundle result = QueryService.processRequest(bundles[0], context);
        return result;
    }

    @Override
    protected void onPostExecute(Bundle bundle) {
        super.onPostExecute(bundle);

        // Dismissal needs showProgress, a created dialog and a showing dialog. This covers the
        // case where MainActivity was finishing and show() was skipped. Any exception from dismiss
        // is printed and swallowed so routing below still runs.
        if (showProgress && progress != null && progress.isShowing()) {
            try {
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        //extract result code and handle situation
        DataResult dr = DataResult.create(bundle.getString("result"));
        // The parsed DataResult goes into the same bundle, so every processWSData callback
        // receives the raw response fields together with the parsed result under the "dataResult"
        // key.
        bundle.putParcelable("dataResult", dr);
        // context is refreshed from the weak reference here, and all the success routing and error
        // handling below uses this value.
        context = contextReference.get();
        // Writes this task's own module back into the shared static field just before it is read.
        // The success switch, the error branches and processResultError all read the static value,
        // so a task constructed meanwhile would otherwise change where this response goes.
        module = requestModule;
        // Result code 0 is success, and the module number alone picks the receiver. Module numbers
        // with no case fall to default and nothing is called. Several cases cast context without
        // checking, so those modules need a context of exactly that activity type.
        if (dr.resultCode == 0) {
            switch (module) {
                // Module 1 reaches LoginActivity or SignUpActivity only; a context of any other
                // type gets no callback.
                case 1: // call backs processWSData
                    if (context instanceof LoginActivity) ((LoginActivity) context).processWSData(bundle);
                    else if (context instanceof SignUpActivity) ((SignUpActivity) context).processWSData(bundle);
                    break;
                // Module 2 additionally accepts MainActivity and LoginOTPActivity contexts. The
                // instanceof checks run in order and the first match receives the bundle.
                case 2:
                    if (context instanceof LoginActivity) ((LoginActivity) context).processWSData(bundle);
                    else if (context instanceof SignUpActivity) ((SignUpActivity) context).processWSData(bundle);
                    else if (context instanceof MainActivity) ((MainActivity) context).processWSData(bundle);
                    else if (context instanceof LoginOTPActivity) ((LoginOTPActivity) context).processWSData(bundle);
                    break;
                // Unchecked cast: module 4 needs a ForgotPasswordActivity context.
                case 4:
                    ((ForgotPasswordActivity) context).processWSData(bundle);
                    break;
                case 5:
                    // HomeFragment is reached through a static method, so module 5 does no context
                    // check; module 8 below does the same call but only from a MainActivity
                    // context.
                    HomeFragment.processWSData(bundle);
                    break;
                case 6:
                    ((AddCardActivity) context).processWSData(bundle);
                    break;
                // this.context is the same field that was just reassigned from the weak reference.
                case 8: // call backs processWSData
                    if (this.context instanceof MainActivity) {
                        HomeFragment.processWSData(bundle);
                    }
                    break;
                case 9:
                    ((OutletDetailsActivity) context).processWSData(bundle);
                    break;
                // Module 10 serves three activities; a context of any other type is ignored.
                case 10:
                    if (context instanceof RedeemActivity) ((RedeemActivity) context).processWSData(bundle);
                    else if (context instanceof HistoryActivity) ((HistoryActivity) context).processWSData(bundle);
                    else if (context instanceof NotificationActivity) ((NotificationActivity) context).processWSData(bundle);
                    break;
                case 11:
                    RedeemPointFragment.processWSData(bundle);
                    break;
                case 14:
                    ((PromotionDetailsActivity)context).processWSData(bundle);
                    break;
                // Modules 15, 16 and 29 all go to HistoryActivity on success. On result code 26
                // each gets its own empty-state method in processResultError.
                case 15:
                    ((HistoryActivity) context).processWSData(bundle);
                    break;
                case 16:
                    ((HistoryActivity) context).processWSData(bundle);
                    break;
                // From EditProfileActivity the bundle goes to processWSData. From MainActivity,
                // SetupPinFragment is only told the PIN change succeeded, and the bundle is not
                // passed.
                case 17:
                    if (context instanceof EditProfileActivity) {
                        ((EditProfileActivity) context).processWSData(bundle);
                    } else if (context instanceof MainActivity) {
                        SetupPinFragment.successChangePIN();
                    }
                    break;
                case 20:
                    ((FeedbackActivity) context).processWSData(bundle);
                    break;
                case 21:
                    // Module 21 needs a MainActivity context before calling MerchantCardFragment;
                    // modules 35, 38 and 60 call the same static handler with no context check.
                    if (context instanceof MainActivity) {
                        MerchantCardFragment.processWSData(bundle);
                    }
                    break;
                case 23:
                    ((NotificationActivity) context).processWSData(bundle);
                    break;
                case 24:
                    ((EditProfileActivity) context).processWSData(bundle);
                    break;
                case 25:
                    ((PromotionPagerActivity) context).processWSData(bundle);
                    break;
                case 26:
                    // Modules 26 and 27 check the context type, while module 28 casts straight to
                    // VoucherDetailsActivity.
                    if (context instanceof VoucherListActivity) {
                        ((VoucherListActivity) context).processWSData(bundle);
                    }
                    break;
                case 27: // call backs processWSData
                    if (context instanceof VoucherDetailsActivity) {
                        ((VoucherDetailsActivity) context).processWSData(bundle);
                    }
                    break;
                case 28:
                    ((VoucherDetailsActivity) context).processWSData(bundle);
                    break;
                case 29:
                    ((HistoryActivity) context).processWSData(bundle);
                    break;
                case 32:
                    ((SignUpActivity) context).processWSData(bundle);
                    break;
                case 33:
                    ((SignUpActivity) context).processWSData(bundle);
                    break;
                case 34: // call backs processWSData
                    ((MainActivity) context).processWSData(bundle);
                    break;
                case 35:
                case 38:
                    MerchantCardFragment.processWSData(bundle);
                    break;
                // From MainActivity, the static UpdateProfileFragment.updateProfile flag decides
                // which fragment gets the response: true selects UpdateProfileFragment, false
                // selects UpdateCardFragment. The same choice is repeated for result codes 62 and
                // 63.
                case 36:
                    if (context instanceof EditProfileActivity) {
                        ((EditProfileActivity) context).processWSData(bundle);
                    } else if (context instanceof MainActivity) {
                        if (UpdateProfileFragment.updateProfile) {
                            UpdateProfileFragment.processWSData(bundle);
                        } else {
                            UpdateCardFragment.processWSData(bundle);
                        }
                    }
                    break;
                // Module 37 from MainActivity always goes to UpdateCardFragment, without
                // consulting the updateProfile flag.
                case 37:
                    if (context instanceof EditProfileActivity) {
                        ((EditProfileActivity) context).processWSData(bundle);
                    } else if (context instanceof MainActivity) {
                        UpdateCardFragment.processWSData(bundle);
                    }
                    break;
                case 39:
                    AddCardAdapter.processWSData(bundle);
                    break;
                case 40:
                    ((EditProfileActivity) context).processWSData(bundle);
                    break;
                // Module 41 is handled by five screens. A RedeemActivity context forwards to the
                // static RedeemPointFragment handler instead of the activity itself.
                case 41:
                    if (context instanceof EditProfileActivity) {
                        ((EditProfileActivity) context).processWSData(bundle);
                    } else if (context instanceof VoucherDetailsActivity) {
                        ((VoucherDetailsActivity) context).processWSData(bundle);
                    } else if (context instanceof RedeemActivity) {
                        RedeemPointFragment.processWSData(bundle);
                    } else if (context instanceof RedeemVoucherDetailActivity) {
                        ((RedeemVoucherDetailActivity) context).processWSData(bundle);
                    } else if (context instanceof BiometricActivity) {
                        ((BiometricActivity) context).processWSData(bundle);
                    }
                    break;
                case 42:
                    ((AddCardRequestActivity)context).processWSData(bundle);
                    break;
                // Module 43 picks the adapter by which card activity is the context; other
                // contexts are ignored.
                case 43:
                    if (context instanceof AddCardRequestActivity) {
                        RequestAdapter.processWSData(bundle);
                    } else if (context instanceof AddCardActivity) {
                        AddCardAdapter.processWSData(bundle);
                    }
                    break;
                case 44:
                    ((MainActivity)context).processWSData(bundle);
                    break;
                // Modules 45 and 46 share one unchecked cast to AdditionalInfoActivity.
                case 45:
                case 46:
                    ((AdditionalInfoActivity) context).processWSData(bundle);
                    break;
                // Modules 47 to 50 share one target choice. AddCardActivity and MainActivity
                // contexts both go to the static AdditionalFieldsFragment handler, and
                // AdditionalInfoActivity receives the bundle directly.
                case 47:
                case 48:
                case 49:
                case 50:
                    if (context instanceof AdditionalInfoActivity) {
                        ((AdditionalInfoActivity) context).processWSData(bundle);
                    } else if (context instanceof AddCardActivity) {
                        AdditionalFieldsFragment.processWSData(bundle);
                    } else if (context instanceof MainActivity) {
                        AdditionalFieldsFragment.processWSData(bundle);
                    }
                    break;
                case 51:
                    RedeemVoucherFragment.processWSData(bundle);
                    break;
                case 52:
                    ((RedeemVoucherDetailActivity) context).processWSData(bundle);
                    break;
                case 53:
                case 54:
                    ((VoucherDetailsActivity) context).processWSData(bundle);
                    break;
                // Module 55 from BenefitsActivity is passed to the static BenefitsReferralFragment
                // handler rather than the activity.
                case 55:
                    if (context instanceof ReferralActivity) {
                        ((ReferralActivity) context).processWSData(bundle);
                    } else if (context instanceof BenefitsActivity) {
                        BenefitsReferralFragment.processWSData(bundle);
                    }
                    break;
                case 56:
                    ((AccountDeletionActivity) context).processWSData(bundle);
                    break;
                // Module 57 tries the same three screens as part of module 41, and a
                // RedeemActivity context again goes to RedeemPointFragment.
                case 57:
                    if (context instanceof RedeemActivity) {
                        RedeemPointFragment.processWSData(bundle);
                    } else if (context instanceof RedeemVoucherDetailActivity) {
                        ((RedeemVoucherDetailActivity) context).processWSData(bundle);
                    } else if (context instanceof VoucherDetailsActivity) {
                        ((VoucherDetailsActivity) context).processWSData(bundle);
                    }
                    break;
                case 60:
                    MerchantCardFragment.processWSData(bundle);
                    break;
                case 61:
                    if (context instanceof LoginActivity) ((LoginActivity) context).processWSData(bundle);
                    else if (context instanceof LoginOTPActivity) ((LoginOTPActivity) context).processWSData(bundle);
                    break;
                case 62:
                    ((LoginOTPActivity) context).processWSData(bundle);
                    break;
                // Module 63 only signals success to SetupPinFragment; the bundle is not passed and
                // the context is not checked.
                case 63:
                    SetupPinFragment.successUpdatedBirthDate();
                    break;
                case 64:
                    if (context instanceof NotificationActivity) {
                        ((NotificationActivity) context).processWSData(bundle);
                    }
                    break;
                case 65:
                    HomeFragment.processWSData(bundle);
                    break;
                case 66:
                    if (context instanceof BiometricActivity) {
                        ((BiometricActivity)context).processWSData(bundle);
                    }
                    break;
                // Modules 67, 72 and 73 each need a ReservationAddActivity context and then call a
                // static page-fragment handler.
                case 67:
                    if (context instanceof ReservationAddActivity) {
                        ReservationPage5Fragment.processWSData(bundle);
                    }
                    break;
                // Modules 68 and 71 both update ReservationDetailsActivity, and only when that is
                // the context.
                case 68:
                case 71:
                    if(context instanceof ReservationDetailsActivity) {
                        ((ReservationDetailsActivity)context).processWSData(bundle);
                    }
                    break;
                case 69:
                    ((ReservationActivity)context).processWSData(bundle);
                    break;
                // Module 70 calls ReservationPage1Fragment without a context check, while module
                // 73 reaches the same handler only from ReservationAddActivity.
                case 70:
                    ReservationPage1Fragment.processWSData(bundle);
                    break;
                case 72:
                    if (context instanceof ReservationAddActivity) {
                        ReservationPage2Fragment.processWSData(bundle);
                    }
                    break;
                case 73:
                    if (context instanceof ReservationAddActivity) {
                        ReservationPage1Fragment.processWSData(bundle);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Non-zero codes 26, 62 and 63 first get module-specific handling here. Every non-zero
            // code then also goes through processResultError below. Example: code 62 with module
            // 61 from LoginActivity calls goVerifyOTP, and then processResultError's case 62
            // matches none of its branches, so no alert appears.
            if (dr.resultCode == 26) {
                // Code 26 with module 6 calls processNoCard. The later processResultError case 26
                // does nothing for module 6, so no End_of_List alert follows.
                if (module == 6) {
                    ((AddCardActivity) context).processNoCard(bundle);
                }
            } else if (dr.resultCode == 62) {
                if (module == 61) {
                    if (context instanceof LoginActivity) ((LoginActivity) context).goVerifyOTP(bundle);
                    else if (context instanceof LoginOTPActivity) ((LoginOTPActivity) context).goVerifyOTP(bundle);
                }
                else if (module == 36){
                    if (context instanceof EditProfileActivity) {
                        ((EditProfileActivity) context).processError62(bundle);
                    } else if (context instanceof MainActivity) {
                        if (UpdateProfileFragment.updateProfile) {
                            UpdateProfileFragment.processWSData(bundle);
                        } else {
                            UpdateCardFragment.processWSData(bundle);
                        }
                    }
                }
                else if (module == 32) {
                    if (context instanceof SignUpActivity) {
                        ((SignUpActivity) context).processWSData(bundle);
                    }
                }
            } else if (dr.resultCode == 63) {
                // Code 63 follows the same module split as 62, but the handlers take no bundle.
                // For module 61, processResultError then matches no branch of case 63.
                if (module == 61) {
                    if (context instanceof LoginActivity) ((LoginActivity) context).processError63();
                    else if (context instanceof LoginOTPActivity) ((LoginOTPActivity) context).processError63();
                }
                else if (module == 36){
                    if (context instanceof EditProfileActivity) {
                        ((EditProfileActivity) context).processError63();
                    } else if (context instanceof MainActivity) {
                        if (UpdateProfileFragment.updateProfile) {
                            UpdateProfileFragment.processError63();
                        } else {
                            UpdateCardFragment.processError63();
                        }
                    }
                }
                else if (module == 32) {
                    if (context instanceof SignUpActivity) {
                        ((SignUpActivity) context).processError63();
                    }
                }
            }
            // Runs for every non-zero code, after any module-specific handler above, using the
            // module value restored earlier.
            processResultError(dr.resultCode);
        }
    }

    /**
     * Turns a non-zero result code into user feedback, reading the static module and the context
     * field. Most codes show a simple alert, but several depend on the context type or module and
     * may show nothing. The progress cleanup after the switch runs whatever the code.
     */
    protected void processResultError(int rc) {
        // Logs every error code under the TESTING tag before handling it.
        Log.d("TESTING", "RESULT CODE: " + rc);
        switch (rc) {
            case 1:
                // "Username is taken";
                showAlertDialog(context.getString(R.string.Username_is_taken));
                break;
            case 2:
                // "Merchant is invalid or suspended";
                showAlertDialog(context.getString(R.string.Invalid_merchant));
                break;
            case 3:
                // "Card's PIN number is not valid";
                showAlertDialog(context.getString(R.string.Invalid_pin));
                break;
            // Code 4 from any context other than MainActivity uses
            // BaseActivity.showAlertDialogFinish, so that context must be a BaseActivity.
            case 4:
                // "Card no is invalid";
                if (context instanceof MainActivity) showAlertDialog(context.getString(R.string.Invalid_card));
                else ((BaseActivity) context).showAlertDialogFinish(context, context.getString(R.string.Invalid_card));
                break;
            case 5:
                // "Card Type no is invalid";
                showAlertDialog(context.getString(R.string.Invalid_card_type));
                break;
            case 6:
                // "Card is blocked";
                if (module == 10) {
                    if (context instanceof RedeemActivity) ((RedeemActivity) context).processExpiredCard(false);
                    else if(context instanceof HistoryActivity) ((HistoryActivity) context).processExpiredCard(false);
                    else showAlertDialog(context.getString(R.string.Blocked_card));
                } else {
                    showAlertDialog(context.getString(R.string.Blocked_card));
                }
                break;
            case 7:
                // "Card is expired";
                if (module == 10) {
                    if (context instanceof RedeemActivity) ((RedeemActivity) context).processExpiredCard(true);
                    else if(context instanceof HistoryActivity) ((HistoryActivity) context).processExpiredCard(true);
                    else showAlertDialog(context.getString(R.string.Card_is_expired));
                } else {
                    showAlertDialog(context.getString(R.string.Card_is_expired));
                }
                break;
            case 9:
                // "Invalid Card Holder Name";
                showAlertDialog(context.getString(R.string.Invalid_card_holder_name));
                break;
            case 10:
                // "Invalid NRIC / Passport";
                showAlertDialog(context.getString(R.string.Invalid_NRIC_Passport));
                break;
            case 11:
                // "Invalid Address 1";
                showAlertDialog(context.getString(R.string.Invalid_address_1));
                break;
            case 12:
                // "Invalid Address 2";
                showAlertDialog(context.getString(R.string.Invalid_address_2));
                break;
            case 13:
                // "Invalid Address 3";
                showAlertDialog(context.getString(R.string.Invalid_address_3));
                break;
            case 14:
                // "Invalid Postcode";
                showAlertDialog(context.getString(R.string.Invalid_postcode));
                break;
            case 15:
                // "Invalid State";
                showAlertDialog(context.getString(R.string.Invalid_state));
                break;
            case 16:
                // "Invalid city";
                showAlertDialog(context.getString(R.string.Invalid_city));
                break;
            case 17:
                // "Invalid country";
                showAlertDialog(context.getString(R.string.Invalid_country));
                break;
            case 18:
                // "Blocked Mobile no";
                showAlertDialog(context.getString(R.string.Blocked_mobile_number));
                break;
            case 19:
                // "Email is invalid";
                showAlertDialog(context.getString(R.string.Invalid_email));
                break;
            case 20:
                // "Invalid category";
                showAlertDialog(context.getString(R.string.Invalid_category));
                break;
            case 21:
                // "Invalid promotion code";
                showAlertDialog(context.getString(R.string.Invalid_promotion_code));
                break;
            case 22:
                // "Invalid start index";
                showAlertDialog(context.getString(R.string.Invalid_start_index));
                break;
            case 23:
                // "Invalid end index";
                showAlertDialog(context.getString(R.string.Invalid_end_index));
                break;
            case 24:
                // "Email has been registered.";
                showAlertDialog(context.getString(R.string.Email_already_registered));
                break;
            case 25:
                showAlertDialog(context.getString(R.string.add_card_err));
                break;
            case 26:
                // no record;
                if (module==15){
                    ((HistoryActivity) context).processEmptyTransactionLog();
                } else if (module==16){
                    ((HistoryActivity) context).processEmptyRedemptionLog();
                } else if (module==29){
                    ((HistoryActivity) context).processEmptyVoucherLog();
                } else if (module == 6) {
                    //do nothing
                } else {
                    showAlertDialog(context.getString(R.string.End_of_List));
                }
                break;
            case 27:
                // "Member's Mobile no has been registered";
                showAlertDialog(context.getString(R.string.Mobile_already_registered));
                break;
            case 28:
                // "Email/Mobile has been registered";
                showAlertDialog(context.getString(R.string.Email_mobile_already_registered));
                break;
            case 29:
                // email is needed to continue
                showAlertDialog(context.getString(R.string.Add_email_to_continue));
                break;
            case 30:
                // "Invalid Email + Password";
                if (context instanceof LoginActivity || context instanceof SignUpActivity) {
                    showAlertDialog(context.getString(R.string.Invalid_email_mobile_password));
                } else if (context instanceof MainActivity) {
                    showLogoutAlertDialog(context.getString(R.string.Invalid_member));
                } else {
                    showLogoutActivitiesAlertDialog(context.getString(R.string.Invalid_member));
                }
                break;
            case 31:
                showAlertDialog(context.getString(R.string.Invalid_old_password));
                break;
            case 32:
                // unverified mobile no
                if (context instanceof ForgotPasswordActivity) {
                    ((ForgotPasswordActivity) context).handleInvalidMobileEmail();
                } else if (context instanceof LoginActivity || context instanceof LoginOTPActivity) {
                    showAlertDialog(context.getString(R.string.unverified_mobile_no));
                }
                break;
            case 33:
                // invalid otp
                showAlertDialog(context.getString(R.string.Invalid_otp));
                break;
            case 34:
                // expired otp
                showAlertDialog(context.getString(R.string.Expired_otp));
                break;
            case 37:
                showAlertDialog(context.getString(R.string.no_more_card));
                break;
            case 39:
                // Codes 39 and 40 react only for module 27, closing the screen after the message;
                // other modules show nothing.
                if (module == 27) ((BaseActivity) context).showAlertDialogFinish(context, context.getString(R.string.err_voucher_redeemed));
                break;
            case 40:
                if (module == 27) ((BaseActivity) context).showAlertDialogFinish(context, context.getString(R.string.err_voucher_expired));
                break;
            case 41:
                // Codes 41 to 43 share one pattern: from ForgotPasswordActivity a screen-specific
                // handler runs in place of an alert, and elsewhere the matching social-login error
                // text is shown.
                if (context instanceof ForgotPasswordActivity) {
                    ((ForgotPasswordActivity) context).handleGoogleAccount();
                }else {
                    showAlertDialog(context.getString(R.string.err_Google_login));
                }
                break;
            case 42:
                if (context instanceof ForgotPasswordActivity) {
                    ((ForgotPasswordActivity) context).handleAppleAccount();
                }else {
                    showAlertDialog(context.getString(R.string.err_Apple_login));
                }
                break;
            case 43:
                if (context instanceof ForgotPasswordActivity) {
                    ((ForgotPasswordActivity) context).handleFacebookAccount();
                }else {
                    showAlertDialog(context.getString(R.string.err_Facebook_login));
                }
                break;
            case 45:
                showAlertDialog(context.getString(R.string.You_already_send_a_request));
                break;
            case 46:
                showAlertDialog(context.getString(R.string.merchant_contact_not_found));
                break;
            case 47:
                showAlertDialog(context.getString(R.string.Invalid_current_pin));
                break;
            case 48:
                // Code 48 shows the email-support dialog with an empty title, and only on
                // LoginActivity.
                if (context instanceof LoginActivity) {
                    ((BaseActivity) context).displayEmailSupportDialog(context, "",context.getString(R.string.Email_registered));
                }
                break;
            case 49:
                showAlertDialog(context.getString(R.string.err_card_owned_by_other_user));
                break;
            case 50:
                showAlertDialog(context.getString(R.string.err_login_with_social_account));
                break;
            case 51:
                showAlertDialog(context.getString(R.string.err_verify_profile));
                break;
            case 52:
                showAlertDialog(context.getString(R.string.err_invalid_nric));
                break;
            case 54:
                showAlertDialog(context.getString(R.string.err_insufficient_point));
                break;
            case 55:
                showAlertDialog(context.getString(R.string.err_voucher_not_available));
                break;
            case 56:
                showAlertDialog(context.getString(R.string.err_invalid_referral_code));
                break;
            case 57:
                showAlertDialog(context.getString(R.string.err_referral_limit));
                break;
            case 58:
                showAlertDialog(context.getString(R.string.err_catalogue_item_not_available));
                break;
            case 59:
                showAlertDialog(context.getString(R.string.err_not_receiving_otp));
                break;
            case 60:
                // Codes 60 and 61 are shown only on their matching screens and are silent
                // elsewhere.
                if (context instanceof NotificationActivity) {
                    showAlertDialog(context.getString(R.string.User_not_eligible));
                }
                break;
            case 61:
                if (context instanceof FeedbackActivity) {
                    showAlertDialog(context.getString(R.string.err_feedback_limit));
                }
                break;
            case 62:
                // The first matching branch wins, so ForgotPasswordActivity is checked before any
                // module. Example: module 36 from MainActivity skips the EditProfileActivity
                // branch and gets the request-OTP cooldown text; module 36 from
                // EditProfileActivity gets the mobile-change text.
                if (context instanceof ForgotPasswordActivity) {
                    showAlertDialog(context.getString(R.string.err_62_reset_password_cooldown));
                } else if (module == 41) {
                    showAlertDialog(context.getString(R.string.err_62_reset_pin_cooldown));
                } else if (module == 24) {
                    showAlertDialog(context.getString(R.string.err_62_change_password_cooldown));
                } else if (module == 36 && context instanceof EditProfileActivity) {
                    showAlertDialog(context.getString(R.string.err_62_change_mobile_cooldown));
                } else if (module == 32 || module == 36) {
                    showAlertDialog(context.getString(R.string.err_62_request_otp_cooldown));
                }
                break;
            case 63:
                // ForgotPasswordActivity and module 41 use an email-support dialog with an Error
                // title, while modules 24, 36 and 32 show plain alerts. Modules 36 and 32 share
                // one text.
                if (context instanceof ForgotPasswordActivity) {
                    ((BaseActivity) context).displayEmailSupportDialog(context, context.getString(R.string.Error), context.getString(R.string.err_63_reset_password_limit));
                } else if (module == 41) {
                    ((BaseActivity) context).displayEmailSupportDialog(context, context.getString(R.string.Error), context.getString(R.string.err_63_reset_pin_limit));
                } else if (module == 24) {
                    showAlertDialog(context.getString(R.string.err_63_change_password_limit));
                } else if (module == 36) {
                    showAlertDialog(context.getString(R.string.err_63_sign_up_mobile_number_limit));
                } else if (module == 32) {
                    showAlertDialog(context.getString(R.string.err_63_sign_up_mobile_number_limit));
                }
                break;
            case 64:
                showAlertDialog(context.getString(R.string.err_64_member_not_found));
                break;
            case 65:
                // falls through to the next cases when not adding a reservation
                if ( module == 67) {
                    ((ReservationAddActivity)context).displayBackErrorDialog(context.getString(R.string.timeslot_taken),false);
                    break;
                }
            case 66:
                if ( module == 67) {
                    ((ReservationAddActivity)context).displayBackErrorDialog(context.getString(R.string.reservation_creation_fail),false);
                    break;
                }
            case 67:
                //pop up message and back to page before
                showAlertDialog(context.getString(R.string.err_67_reservation_not_found),true);
                break;
            case 68:
                showAlertDialog(context.getString(R.string.err_68_reservation_update_failure));
                break;
            case 69:
                showAlertDialog(context.getString(R.string.err_69_unable_to_get_timeslot));
                break;
            case 70:
                // Code 70 reacts only for module 70, and it casts the context to
                // ReservationAddActivity.
                if ( module == 70) {
                    ((ReservationAddActivity)context).displayBackErrorDialog(context.getString(R.string.error_70_timeslot));
                }
                break;
            case 71:
                showAlertDialog(context.getString(R.string.err_71_reservation_package_error_issues));
                break;
            case 72:
                showAlertDialog(context.getString(R.string.err_72_biometric_login_status_error));
                break;
            case 73:
                showAlertDialog(context.getString(R.string.err_73_biometric_setting_error));
                break;
            case 74:
                showAlertDialog(context.getString(R.string.err_74_MID_is_not_supplied));
                break;
            case 75:
                showAlertDialog(context.getString(R.string.err_75_timeslot_not_found));
                break;
            case 76:
                showAlertDialog(context.getString(R.string.err_76_invalid_send_message_type));
                break;
            case 77:
                showAlertDialog(context.getString(R.string.err_77_whatsapp_api_error_response_is_null));
                break;
            case 78:
                showAlertDialog(context.getString(R.string.err_78_whatsapp_api_error_data_is_null));
                break;
            case 79:
                showAlertDialog(context.getString(R.string.err_79_whatsapp_api_error_data_is_not_approved));
                break;
            case 80:
                showAlertDialog(context.getString(R.string.err_80_event_dlr_data_is_null));
                break;
            case 81:
                showAlertDialog(context.getString(R.string.err_81_event_mo_data_is_null));
                break;
            case 82:
                showAlertDialog(context.getString(R.string.err_82_mocean_whatsapp_api_data_is_null));
                break;
            case 83:
                // Like code 67, the activity finishes once OK is tapped.
                showAlertDialog(context.getString(R.string.err_83_reservation_has_been_processed),true);
                break;
            case 93:
                showAlertDialog(context.getString(R.string.err_invalid_en_data));
                break;
            // Same three-way split as code 30, except that the non-MainActivity branch also
            // dismisses HomeFragment's static popupWindow when one exists.
            case 94:
                if (context instanceof LoginActivity || context instanceof SignUpActivity) {
                    showAlertDialog(context.getString(R.string.err_invalid_id));
                } else if (context instanceof MainActivity) {
                    showLogoutAlertDialog(context.getString(R.string.Invalid_member));
                } else {
                    showLogoutActivitiesAlertDialog(context.getString(R.string.Invalid_member));
                    if (HomeFragment.popupWindow!=null) HomeFragment.popupWindow.dismiss();
                }
                break;
            case 95:
                showAlertDialog(context.getString(R.string.err_verify_email));
                break;
            case 96:
                // Only for member_login; LoginActivity.goRegister is static and runs without using
                // context.
                if (module == member_login) {
                    LoginActivity.goRegister();
                }
                break;
            case 97:
                // Codes 97 and 98 continue the flow through byPassMethod instead of alerting: 97
                // only for module 2, and 98 for modules 2 and 34. Other modules show nothing.
                if (module == 2) {
                    byPassMethod(module);
                }
                break;
            case 98:
                if (module==34 || module==2) {
                    byPassMethod(module);
                }
                break;
            case 99:
                // Module 6 resets the card screen and then alerts. Modules 34 and 2 continue
                // through byPassMethod with no alert. Modules 10 and 51 dismiss RedeemActivity's
                // static progress dialog before alerting.
                if (module==6) {
                    ((AddCardActivity) context).processErrorGetCard();
                    showAlertDialog(context.getString(R.string.something_went_wrong));
                } else if(module==34 || module==2) {
                    byPassMethod(module);
                }else if(module==10 || module==51) {
                    RedeemActivity.dismissProgressDialog();
                    showAlertDialog(context.getString(R.string.something_went_wrong));
                } else{
                    showAlertDialog(context.getString(R.string.something_went_wrong));
                }
                break;
            case 101:
            case 103:
            case 104:
                // Codes 101, 103 and 104 share the offline handling, and its branches are tried in
                // order. Example: module 5 with a context other than MainActivity enters the first
                // branch, fails the inner check and shows nothing at all.
                if (module== 5 || module==34 || module==2){
                    if (context instanceof MainActivity) {
                        HomeFragment.goOffline();
                        ((BaseActivity) context).displayErrorAlertDialog(context.getString(R.string.Connection_to_server_is_unavailable));
                    }
                }
                else if (module == 23) {
                    ((NotificationActivity)context).manageNotification();
                    ((NotificationActivity)context).manageAdapter();
                    ((BaseActivity) context).displayErrorAlertDialog(context.getString(R.string.Connection_to_server_is_unavailable));
                }
                else if (module == 35) {
                    // Module 35 switches MerchantCardFragment to offline mode and keeps the screen
                    // open.
                    MerchantCardFragment.goOffline();
                    ((BaseActivity) context).displayErrorAlertDialog(context.getString(R.string.Connection_to_server_is_unavailable));
                }
                else if(module== 10 || module== 55 || module== 40 || module== 14 || module== 27 || context instanceof HistoryActivity){
                    if (context instanceof RedeemActivity) {
                        RedeemActivity.manageOfflinePoint();
                        ((BaseActivity) context).displayErrorAlertDialog(context.getString(R.string.Connection_to_server_is_unavailable));
                    }
                    else ((BaseActivity) context).showAlertDialogFinish(context,context.getString(R.string.Connection_to_server_is_unavailable));
                }
                else if (module == 51){
                    // Module 51 puts RedeemVoucherFragment into its offline state before the
                    // connection error.
                    RedeemVoucherFragment.handleOffline();
                    ((BaseActivity) context).displayErrorAlertDialog(context.getString(R.string.Connection_to_server_is_unavailable));
                }
                else if (context instanceof AdditionalInfoActivity) {
                    ((AdditionalInfoActivity) context).cancelProgress();
                    ((BaseActivity) context).showAlertDialogFinish(context,context.getString(R.string.Connection_to_server_is_unavailable));
                } else if (module==6) {
                    ((AddCardActivity) context).processErrorGetCard();
                    ((BaseActivity) context).displayErrorAlertDialog(context.getString(R.string.Connection_to_server_is_unavailable));
                } else if (module==42) {
                    ((AddCardRequestActivity)context).setupViews();
                    ((BaseActivity) context).displayErrorAlertDialog(context.getString(R.string.Connection_to_server_is_unavailable));
                } else {
                    ((BaseActivity) context).displayErrorAlertDialog(context.getString(R.string.Connection_to_server_is_unavailable));
                }
                break;
            case 102:
                // Code 102 is shown the same way on every screen.
                showAlertDialog(context.getString(R.string.Invalid_response_please_try_again));
                break;
            default:
                //- unknown webservice error
                showAlertDialog(context.getString(R.string.Unknown_Error) + " (" + rc + ")");
                break;
        }
        // Cleanup for every code. HistoryActivity's static progress dialog is checked first.
        // Otherwise modules 34, 44, 2 and 5 cancel MainActivity's progress only from a
        // MainActivity context, VoucherDetailsActivity cancels its own, and module 32 dismisses
        // SignUpActivity's. Because of the else-if chain, module 2 from a VoucherDetailsActivity
        // context cancels nothing.
        if (context instanceof HistoryActivity) {
            HistoryActivity.dismissProgressDialog();
        } else
            // cancel loading progress if error occur
            if (module == 34 ||
                    module == 44 ||
                    module == 2 ||
                    module == 5) {
                if (context instanceof MainActivity) MainActivity.cancelProgress();
            } else if (context instanceof VoucherDetailsActivity) {
                ((VoucherDetailsActivity) context).cancelProgress();
            } else if (module == 32) {
                SignUpActivity.dismissProgressDialog();
            }
    }
    /**
     * The parameter hides the static field, and processResultError passes the restored static
     * module. Module 34 calls reqProfileIsNew on MainActivity. Module 2 calls goNext on whichever
     * of three login or sign-up screens is the context, or the static MainActivity.doNext with an
     * empty argument. Any other value does nothing.
     */
    public void byPassMethod(int module) {
        if(module==34){
            ((MainActivity)context).reqProfileIsNew();
        }
        else if(module==2){
            if (context instanceof LoginActivity) ((LoginActivity) context).goNext();
            else if (context instanceof SignUpActivity) ((SignUpActivity) context).goNext();
            else if (context instanceof MainActivity) MainActivity.doNext("");
            else if (context instanceof LoginOTPActivity) ((LoginOTPActivity) context).goNext();
        }
    }
    public void forcedLogout() {
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainActivity in the task
        // instead of stacking a new copy on top. BaseActivity.logout then runs on the current
        // screen, so context must be a BaseActivity.
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        ((BaseActivity) context).logout(context);
    }
    /**
     * The one-argument form keeps the current screen open after OK.
     */
    protected void showAlertDialog(String message) {
        showAlertDialog(message, false);
    }
    protected void showAlertDialog(String message, boolean backPage) {
        // Builds a title-less dialog from dialog_title_msg_ok. The layout's title view is hidden,
        // so only the message and its OK button are shown.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_title_msg_ok);
        TextView mTitle = dialog.findViewById(R.id.mTitle);
        TextView mMessage = dialog.findViewById(R.id.mMessage);
        TextView mOK = dialog.findViewById(R.id.mOK);
        mTitle.setVisibility(View.GONE);
        mMessage.setText(message);
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // With backPage true, OK finishes the activity the dialog was shown over; each
                // caller that passes true expects the user to go back a page.
                if (backPage) ((Activity)context).finish();
            }
        });
        try {
            // Shown only while the BaseActivity is not finishing. Exceptions from show are caught
            // and logged under the displayUseVoucherDialog tag instead of being thrown.
            if (!((BaseActivity)context).isFinishing()) dialog.show();
        } catch (Exception e) {
            Log.e("displayUseVoucherDialog", e.getMessage());
        }
        // A transparent window background and the width from BaseActivity.getDialogWidth are
        // applied to the window after the show attempt.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(((BaseActivity)context).getDialogWidth(),ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    protected void showLogoutActivitiesAlertDialog(String message) {
        // Non-cancellable, so OK is the only way out, and it runs forcedLogout. Width and a 16 dp
        // message size are set after show, when android.R.id.message exists; that step is skipped
        // if the view is not found. Nothing is shown while the activity is finishing.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                forcedLogout();
            }
        });
        AlertDialog alertDialog = builder.create();
        if (!((BaseActivity)context).isFinishing()) {
            alertDialog.show();
            Utilities.applyDialogWidth(alertDialog,context);
            TextView textView = alertDialog.findViewById(android.R.id.message);
            if (textView!=null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            }
        }
    }

    protected void showLogoutAlertDialog(String message) {
        // Same build as showLogoutActivitiesAlertDialog, but OK only calls logout on the context
        // without restarting MainActivity. processResultError uses it for codes 30 and 94 from a
        // MainActivity context.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((BaseActivity)context).logout(context);
            }
        });
        AlertDialog alertDialog = builder.create();
        if (!((BaseActivity)context).isFinishing()) {
            alertDialog.show();
            Utilities.applyDialogWidth(alertDialog,context);
            TextView textView = alertDialog.findViewById(android.R.id.message);
            if (textView!=null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            }
        }
    }

    /**
     * Parses json and returns the ResponseCode field through toString, so a numeric value 5 comes
     * back as "5". If parsing fails or the key is missing, JSONObject throws, the stack trace is
     * printed and the method returns its initial value.
     */
    private static String extractResponseCode(String json) {
        String responseCode = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            responseCode = jsonObject.get("ResponseCode").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseCode;
    }
}
