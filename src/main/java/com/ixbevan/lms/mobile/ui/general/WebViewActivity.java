/*
 * Displays a web page inside the app from the "url" intent extra, with its own back, forward,
 * close and overflow-menu controls. MyCustomWebViewClient decides for each link whether the
 * WebView loads it or another app gets it. onReceivedError records failures in errorUrl and
 * errorMsg, which onPageFinished then reads to swap the page for an error view. Navigations
 * started from the toolbar, the menu or a link show the progress overlay, and onPageFinished hides
 * it again. inputUrl is overwritten with each finished page's URL, so the menu's open, copy and
 * share actions act on the page now shown.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.ixbevan.lms.mobile.R;

public class WebViewActivity extends BaseActivity {
    private WebView webView;
    private ImageView mForwardButton, mBackButton, mCloseButton, mThreeDots;
    private TextView mUrlTitle, mErrorMsg;
    private String inputUrl;
    private ProgressBar mProgress;
    private RelativeLayout mProgressLayout;
    private LinearLayout errorView;
    private Button mGoBackButton;
    private PopupMenu popupMenu;

    /**
     * Set when the current main-frame load failed. It is cleared whenever a new navigation starts,
     * and onPageFinished reads it to choose between the page and the error view.
     */
    private boolean errorUrl = false;
    /**
     * Text shown in mErrorMsg. It changes only when an error is recorded, so it can still hold
     * text from an earlier failure.
     */
    private String errorMsg = "";

    private PackageManager pm;
    /**
     * Result of the last check for the app-gallery store package.
     */
    private boolean isInstalled;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        pm = getPackageManager();

        Intent intent = getIntent();
        inputUrl = intent.getStringExtra("url");

        webView = findViewById(R.id.webView);
        mForwardButton = findViewById(R.id.mForwardButton);
        mBackButton = findViewById(R.id.mBackButton);
        mCloseButton = findViewById(R.id.mCloseButton);
        mThreeDots = findViewById(R.id.mThreeDots);
        mUrlTitle = findViewById(R.id.mUrlTitle);
        mProgress = findViewById(R.id.mProgress);
        mProgressLayout = findViewById(R.id.mProgressLayout);
        // Raises the progress overlay above its sibling views so it covers the WebView while a
        // page loads.
        mProgressLayout.bringToFront();
        errorView = findViewById(R.id.errorView);
        mGoBackButton = findViewById(R.id.mGoBackButton);
        mErrorMsg = findViewById(R.id.mErrorMsg);

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are enabled for pages that need them. Zoom and the wide
        // viewport let desktop-width pages be scaled, and multiple windows are turned off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new MyCustomWebViewClient());

        // A missing or empty URL never reaches the WebView; the error view is shown at once and
        // the spinner is hidden.
        if (inputUrl != null && !inputUrl.equalsIgnoreCase("")) {
            webView.loadUrl(inputUrl);
        } else {
            webView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            errorMsg = "An Error happened while loading website. Please try again.";
            mErrorMsg.setText(errorMsg);
            mProgressLayout.setVisibility(View.GONE);
        }

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    // Going back starts a new load, so the error flag is cleared and the overlay
                    // stays up until onPageFinished.
                    errorUrl = false;
                    mProgressLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                    mForwardButton.setEnabled(true);
                    errorUrl = false;
                    mProgressLayout.setVisibility(View.VISIBLE);
                } else {
                    // With no forward history, onPageFinished also makes this button invisible.
                    mForwardButton.setEnabled(false);
                }
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports RESULT_CANCELED to the caller.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // The wrapper applies PopupMenuTextStyle to the popup's items without changing the
        // activity's theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuTextStyle);
        popupMenu = new PopupMenu(ctw, mThreeDots);
        popupMenu.inflate(R.menu.menu_webview);
        mThreeDots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.openWith:
                        // Uses inputUrl, which by now holds the last finished page's URL, and lets
                        // the user pick an external app to view it.
                        Uri uri = Uri.parse(inputUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        Intent chooser = Intent.createChooser(intent, "Open With");
                        startActivity(chooser);
                        break;

                    case R.id.copy:
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", inputUrl);
                        clipboard.setPrimaryClip(clip);
                        // The toast text is sized to 16 for its whole length; true makes that size
                        // density-independent.
                        AbsoluteSizeSpan textSize = new AbsoluteSizeSpan(16, true);
                        SpannableString copiedMsg = new SpannableString(getString(R.string.copied_to_clipboard));
                        copiedMsg.setSpan(textSize, 0, copiedMsg.length(), 0);
                        Toast.makeText(getApplicationContext(), copiedMsg, Toast.LENGTH_LONG).show();
                        break;

                    case R.id.share:
                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, inputUrl);
                        startActivity(Intent.createChooser(sharingIntent, "Share"));
                        break;

                    case R.id.refresh:
                        webView.reload();
                        mProgressLayout.setVisibility(View.VISIBLE);
                        break;
                }
                // Returning true marks every item click as handled, including ids not listed
                // above.
                return true;
            }
        });

        mGoBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no history left, the error view's button closes the screen instead.
                if (webView.canGoBack()) {
                    webView.goBack();
                    errorUrl = false;
                    mProgressLayout.setVisibility(View.VISIBLE);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        // Handle the back button event
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // While history exists, the system back action walks back through the WebView
                // before the activity is left.
                if (webView.canGoBack()) {
                    webView.goBack();
                    errorUrl = false;
                    mProgressLayout.setVisibility(View.VISIBLE);
                } else {
                    setEnabled(false);  // Disable callback to prevent infinite loop
                    getOnBackPressedDispatcher().onBackPressed();  // Trigger default back behavior
                    setEnabled(true);  // Re-enable the callback
                }
            }
        });
    }

    private class MyCustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            errorUrl = false;
            mProgressLayout.setVisibility(View.VISIBLE);
            // && binds tighter than ||, so the WebView loads the URL itself (returns false) when
            // the URL is null, or when it is http or https and contains none of the five listed
            // hosts. Other schemes and the listed hosts fall through to the handling below; for
            // example, "tel:123" and an https store link both go there.
            if (url == null || (url.startsWith("http://") || url.startsWith("https://")) && !(url.contains("apps.apple.com") || url.contains("www.instagram.com") || url.contains("play.google.com") || url.contains("appgallery") || url.contains("facebook.com"))) {
                return false;
            } else {
                // The WebView will not load these URLs itself, so the overlay shown above is
                // hidden at once.
                mProgressLayout.setVisibility(View.GONE);
                // The app-gallery host is checked first. It is handled whether or not the store
                // app is installed, and true is returned so the WebView stays on the current page.
                if (url.contains("appgallery")) {
                    //check for huawei app
                    isInstalled = isAppInstalled("com.huawei.appmarket", pm);
                    // If the store package is installed, it gets a direct detail intent; otherwise
                    // the store's web page opens in an external viewer. Exceptions from either
                    // launch are only printed.
                    if (isInstalled) {
                        try {
                            Intent launchIntent = new Intent("com.huawei.appmarket.appmarket.intent.action.AppDetail.withid");
                            launchIntent.setPackage("com.huawei.appmarket");
                            launchIntent.putExtra("appId", "YOUR_APPGALLERY_APP_ID");
                            startActivity(launchIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Intent launchIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://appgallery.huawei.com/#/app/YOUR_APPGALLERY_APP_ID"));
                            startActivity(launchIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
                if (url.contains("play.google.com")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                } else if (url.contains("www.instagram.com")) {
                    // Social-media links here and in the next branch first target their own app
                    // package. If starting that throws, for example when the app is absent, the
                    // plain URL is opened with any viewer instead.
                    Uri uri = Uri.parse(url);
                    Intent instIntent = new Intent(Intent.ACTION_VIEW, uri);
                    instIntent.setPackage("com.instagram.android");
                    try {
                        startActivity(instIntent);
                        return true;
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                } else if (url.contains("facebook.com")) {
                    try {
                        // The page URL is wrapped in the app's own scheme so the app opens it in
                        // its web modal.
                        String FACEBOOK_URL = "fb://facewebmodal/f?href=" + url;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL));
                        intent.setPackage("com.facebook.katana");
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                } else {
                    // Any other non-web scheme is offered to other apps. If starting it throws,
                    // the load is flagged as failed, and returning false lets the WebView attempt
                    // it, so onPageFinished shows the error view.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (Exception ex) {
                        handleForErrorWebView(view, ex.toString());
                        return false;
                    }
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Keeps inputUrl in step with the page actually shown, including after redirects.
            inputUrl = url;
            mUrlTitle.setText(view.getTitle());
            // The back and forward buttons use INVISIBLE rather than GONE, so the toolbar layout
            // does not shift as history changes.
            if (webView.canGoForward()) {
                mForwardButton.setVisibility(View.VISIBLE);
            } else {
                mForwardButton.setVisibility(View.INVISIBLE);
            }
            if (webView.canGoBack()) {
                mBackButton.setVisibility(View.VISIBLE);
            } else {
                mBackButton.setVisibility(View.INVISIBLE);
            }

            // Reads the flag set during this load by onReceivedError or handleForErrorWebView. On
            // error, both the page and the forward button are hidden.
            if (!errorUrl) {
                errorView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            } else {
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                mForwardButton.setVisibility(View.INVISIBLE);
                mErrorMsg.setText(errorMsg);
            }

            mProgressLayout.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Failures of subresources such as images or scripts are ignored; only the main
                // document can switch to the error view.
                if (!request.isForMainFrame()) return;
                // A description containing URL_SCHEME gets a message asking the user to install an
                // app. ERR_BLOCKED_BY_ORB and ERR_FAILED leave the page visible, and any other
                // description is shown after an "Error: " prefix.
                if (error.getDescription().toString().contains("URL_SCHEME")) {
                    errorMsg = "You are required to install the app in order to proceed";
                    errorUrl = true;
                } else if (error.getDescription().toString().contains("ERR_BLOCKED_BY_ORB") || error.getDescription().toString().contains("ERR_FAILED")) {
                    errorUrl = false;
                } else {
                    errorMsg = "Error: " + error.getDescription().toString() + ".\nAn Error happened while loading website. Please try again.";
                    errorUrl = true;
                }
            } else {
                // Below API 23, any error marks the load as failed and uses the generic message.
                errorMsg = "An Error happened while loading website. Please try again.";
                errorUrl = true;
            }
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, which becomes
     * false; flags of 0 request no extra data.
     */
    private boolean isAppInstalled(String packageName, PackageManager pm) {
        boolean installed;
        try {
            pm.getApplicationInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Only flags the load as failed; the text shown is whatever errorMsg currently holds.
     */
    private void handleForErrorWebView(WebView webView, String message) {
        errorUrl = true;
    }



}
