/*
 * Builds the account settings screen: once the layout is inflated, setupViews binds each menu row
 * to a handler that opens another activity, a web page in WebViewActivity, or a logout
 * confirmation. The host activity is kept in a static field set in onCreate. onCreateView and
 * promptLogout cast it to BaseActivity, and the other methods use it as a context or to reach the
 * application's UserProfile, so onCreate must run before any of them. The shown name comes from
 * the stored UserProfile and is set when the view is built and again in onResume.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.model.UserProfile;

public class AccountFragment extends Fragment{
    /**
     * Static, so the static promptLogout can use it; it holds the activity of whichever instance
     * ran onCreate last.
     */
    private static Activity activity = null;
    /**
     * Public and static, so it refers to the name view of whichever instance ran setupViews last.
     */
    public static TextView mName;

    private LinearLayout mProfileLayout, mAccDeletionLayout, mBiometricLayout, mFeedbackLayout, mFAQLayout, mTermOfUseLayout, mAboutLayout, mLogoutLayout, mLanguageLayout;
    private TextView mVersion, mCopyright;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. The host must be a BaseActivity, because
        // the next line casts it to call applyInsetsToFragment.
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        ((BaseActivity) activity).applyInsetsToFragment(view);
        setupViews(view);
        return view;
    }

    private void setupViews(View view) {
        mProfileLayout = (LinearLayout) view.findViewById(R.id.mProfileLayout);
        mBiometricLayout = (LinearLayout) view.findViewById(R.id.mBiometricLayout);
        mLanguageLayout = (LinearLayout) view.findViewById(R.id.mLanguageLayout);
        mFeedbackLayout = (LinearLayout) view.findViewById(R.id.mFeedbackLayout);
        mFAQLayout = (LinearLayout) view.findViewById(R.id.mFAQLayout);
        mTermOfUseLayout = (LinearLayout) view.findViewById(R.id.mTermOfUseLayout);
        mAboutLayout = (LinearLayout) view.findViewById(R.id.mAboutLayout);
        mAccDeletionLayout = (LinearLayout) view.findViewById(R.id.mAccDeletionLayout);
        mLogoutLayout = (LinearLayout) view.findViewById(R.id.mLogoutLayout);
        mName = (TextView) view.findViewById(R.id.mName);
        mVersion = (TextView) view.findViewById(R.id.mVersion);
        mCopyright = (TextView) view.findViewById(R.id.mCopyright);

        // The profile is read from the Application object, which must be an ApplicationClass. With
        // no profile, the name view keeps its layout text.
        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        if (userProfile != null) {
            // A null or empty profile name falls back to the email/mobile/social id. Comparing
            // case-insensitively with an empty string only tests for emptiness.
            if (userProfile.getProfileName() != null && !userProfile.getProfileName().equalsIgnoreCase("")) {
                mName.setText(userProfile.getProfileName());
            } else {
                mName.setText(userProfile.getEmailMobileSocialId()); }
        }

        mProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, EditProfileActivity.class);
                startActivity(intent);
            }
        });

        // The biometric row is shown only on Android 9 (API 28) and later. Below that it is GONE,
        // so its click handler cannot fire.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mBiometricLayout.setVisibility(View.VISIBLE);
        } else {
            mBiometricLayout.setVisibility(View.GONE);
        }
        mBiometricLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BiometricActivity.class);
                startActivity(intent);
            }
        });

        mLanguageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SettingsActivity.class);
                startActivity(intent);
            }
        });

        mFeedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FeedbackActivity.class);
                startActivity(intent);
            }
        });

        mFAQLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The FAQ, terms and about rows all go through showWebView, which only differs in
                // the address passed.
                showWebView("https://loyalty.example/faqs/");
            }
        });

        mTermOfUseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebView("https://loyalty.example/terms-and-conditions/?user");
            }
        });

        mAboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebView("https://loyalty.example/");
            }
        });

        mAccDeletionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AccountDeletionActivity.class);
                // Started through the activity, not the fragment, with request code 0, so the
                // result goes to the host activity's onActivityResult and not to this fragment.
                activity.startActivityForResult(intent, 0);
            }
        });

        mLogoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.preventMultiClick(view);
                promptLogout();
            }
        });

        // The version text is a formatted string resource filled with BaseActivity.getVersion for
        // the host activity.
        mVersion.setText(getString(R.string.version_, BaseActivity.getVersion(activity)));

        String year = CommonUtil.formatDate(CommonUtil.getCurrentDateTimestamp(), "yyyy");
        mCopyright.setText(getString(R.string.IxbeVan_copyright, year));
    }

    /**
     * The address travels under the extra key url, which WebViewActivity must read with the same
     * key.
     */
    private void showWebView(String val) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", val);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the name when returning, for example from EditProfileActivity. As in
        // setupViews, an empty or null profile name falls back to the email/mobile/social id.
        UserProfile userProfile = ((ApplicationClass) activity.getApplicationContext()).getUserProfile();
        String profileName = userProfile.getProfileName();
        mName.setText(profileName != null && !profileName.equals("") ? profileName : userProfile.getEmailMobileSocialId());
    }

    /**
     * Static, so it can be called without a fragment reference. It relies on the static activity
     * field, which onCreate must already have set. It builds a dialog with a bold baloo2_bold
     * title, where Yes dismisses and then calls BaseActivity.logout, and Cancel only dismisses.
     */
    public static void promptLogout() {
        String msg = activity.getString(R.string.logout_confirmation);
        try {
            Typeface typefaceBold = ResourcesCompat.getFont(activity, R.font.baloo2_bold);
            SpannableString ssTitle = new SpannableString(activity.getString(R.string.Logout));
            ssTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, ssTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // Both spans cover the whole title length with inclusive flags, so the bold style and
            // the custom font apply to every character.
            ssTitle.setSpan(new CustomTypefaceSpan("", typefaceBold), 0, ssTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
            // With setCancelable(false), back presses and outside touches do not close the dialog,
            // so the user must pick Yes or Cancel.
            builder.setTitle(ssTitle)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ((BaseActivity) activity).logout(activity);
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            // Called after show(), so the width is applied to a dialog that is already displayed.
            Utilities.applyDialogWidth(alert, activity);

            // Looked up after show(). If the dialog has no view with the standard message id, the
            // text keeps its default size.
            TextView message = (TextView) alert.findViewById(android.R.id.message);
            if (message != null) {
                message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
        } catch (Exception e) {
            // Any exception while loading the font or building or showing the dialog is only
            // logged under the tag displayAlertDialog, and no prompt appears.
            Log.e("displayAlertDialog", e.getMessage());
        }
    }
}
