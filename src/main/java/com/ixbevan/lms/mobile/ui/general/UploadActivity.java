/*
 * Shows a receipt photo taken with the camera or picked from the gallery, lets the user rotate it,
 * and uploads it with an amount the user enters. A camera photo is decoded from theApp.imageByte,
 * and a gallery photo is loaded from theApp.imageUri. Either way the result lands in rawBitmap,
 * which ConvertTask turns into a Base64 JPEG stored in theApp.imageString. The amount popup
 * validates the input, and reqUploadReceipt then encrypts the card number and amount. It hands
 * them to the static UploadListener when one is set, otherwise it sends them through QueryService.
 * The static activity field lets the static tip-dialog helpers reach the running instance.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CameraUtils;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.helper.NonSwipingViewPager;
import com.ixbevan.lms.mobile.model.Receipt;
import com.ixbevan.lms.mobile.services.MobileAppEncryption;
import com.ixbevan.lms.mobile.services.QueryService;

import faranjit.currency.edittext.CurrencyEditText;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class UploadActivity extends BaseActivity implements ReceiptTip1Fragment.OnFragmentInteractionListener,
                                                            ReceiptTip2Fragment.OnFragmentInteractionListener {

    private static final String TAG = "Upload";
    private String amount;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Static so that showDialog, dismissDialog and the nested dialog fragment can reach the
     * current instance; onDestroy clears it only when it still points at the instance being
     * destroyed.
     */
    private static Activity activity;
    /**
     * Set by ShowReceiptTipsDialog when its view is built and cleared in onDestroy.
     */
    private static Dialog tipDialog;
    private ApplicationClass theApp;
    private ImageView mImage, mBack, mRotate;
    private CurrencyEditText mAmount;
    /**
     * The image that is shown, rotated and uploaded; it stays null until a gallery load or
     * ProcessRawBitmap fills it.
     */
    private Bitmap rawBitmap;
    private Button uploadButton;
    private Receipt receipt;
    private int angle = 0;

    // Listener for data ready
    private static UploadListener listener;

    private TextView mShowTips;

    /**
     * Static, so the listener outlives any one activity instance until onDestroy clears it; when
     * it is null, reqUploadReceipt falls back to QueryService.
     */
    public static void setListener(UploadListener l) {
        listener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_upload);

        activity = this;

        theApp = (ApplicationClass) getApplication();
        // A switch on a null String throws NullPointerException, so photoSource must be set before
        // this activity starts; with any value other than the two cases, no views are bound here.
        switch (theApp.photoSource) {
            case "Camera":
                setupViews();
                // The camera bytes are decoded off the UI thread, and ConvertTask is started only
                // after that decode finishes.
                new ProcessRawBitmap().execute();
                break;
            case "Gallery":
                setupViews();
                break;
        }
        // Assigned after the views are set up; onDestroy relies on it being non-null.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    private void setupViews() {

        mImage = (ImageView) findViewById(R.id.mImage);
        uploadButton = (Button) findViewById(R.id.uploadButton);
        mBack = (ImageView) findViewById(R.id.mBackWhite);
        mRotate = findViewById(R.id.mRotate);
        mShowTips = findViewById(R.id.mShowTips);

        // Only gallery photos load here; camera photos are filled in by ProcessRawBitmap. The
        // 384x512 target matches the size ProcessRawBitmap samples camera images down to.
        if(theApp.photoSource.equalsIgnoreCase("Gallery")){
            Glide.with(this)
                    .asBitmap()
                    .load(theApp.imageUri)
                    .into(new SimpleTarget<Bitmap>(384,512) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            mImage.setImageBitmap(resource);
                            // rawBitmap stays null until this callback fires, which is why the
                            // upload button checks for null.
                            rawBitmap = resource;
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });
        }

        mShowTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });

        mRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click turns the already rotated rawBitmap a quarter turn more. angle keeps
                // the running total, never reset or wrapped.
                angle = angle + 90;
                rawBitmap = CameraUtils.rotate(rawBitmap, 90);
                mImage.setImageBitmap(rawBitmap);
            }
        });

        uploadButton.requestFocus();

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventMultiClick(view);
                // Guards against an upload before any image has been loaded or decoded.
                if (rawBitmap == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The conversion runs off the UI thread while the amount popup is open;
                // reqUploadReceipt reads whatever theApp.imageString holds when the amount is
                // confirmed.
                new ConvertTask().execute();
                showUploadPopup();

            }
        });

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UploadActivity.this, CameraActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        });

        // Hardware back behaves like the on-screen back arrow: it reopens CameraActivity and
        // finishes this screen.
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent intent = new Intent(UploadActivity.this, CameraActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        });
    }

    private void showUploadPopup() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_upload_popup);

        Button button = (Button) dialog.findViewById(R.id.confirmButton);
        // mAmount is bound only when this popup is built, so checkInput must not run before
        // showUploadPopup.
        mAmount = (CurrencyEditText) dialog.findViewById(R.id.mAmount);
        mAmount.setSelection(mAmount.getText().length());

        // Moves the caret back to the end after each key, so typing always appends to the currency
        // text.
        mAmount.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                mAmount.setSelection(mAmount.getText().length());
                return false;
            }
        });

        mAmount.setSelection(mAmount.getText().length());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventMultiClick(view);
                // The dialog stays open while the input is invalid, so the user can fix the amount
                // shown with its error.
                if (checkInput()) {
                    dialog.dismiss();
                    reqUploadReceipt();
                }
            }
        });
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Validates the popup's amount and leaves the normalised string in the amount field for
     * reqUploadReceipt. Empty text fails first. The text is then re-parsed through
     * getCurrencyDouble and formatted by CommonUtil, and a ParseException fails it. A lone "."
     * fails, and so does any value equal to zero. For example, "0.00" gives a BigDecimal whose
     * compareTo with ZERO is 0, so it is rejected.
     */
    private boolean checkInput() {
        boolean result = true;
        amount = mAmount.getText().toString();

        if (amount.length() == 0) {
            CommonUtil.setErrorWithCustomStyle(mAmount, getString(R.string.blank_receipt_amount));
            result = false;
        }
        if (result) {
            try {
                amount = CommonUtil.formatBigDecimalDisplay(String.valueOf(mAmount.getCurrencyDouble()));
            } catch (ParseException e) {
                e.printStackTrace();
                CommonUtil.setErrorWithCustomStyle(mAmount, getString(R.string.err_invalid_amount));
                result = false;
            }
        }
        if (result && amount.equalsIgnoreCase(".")) {
            CommonUtil.setErrorWithCustomStyle(mAmount, getString(R.string.err_invalid_amount));
            result = false;
        }
        // compareTo ignores scale, so "0", "0.0" and "0.00" are all treated as zero here.
        if (result && new BigDecimal(amount).compareTo(BigDecimal.ZERO) == 0) {
            CommonUtil.setErrorWithCustomStyle(mAmount, getString(R.string.err_invalid_amount));
            result = false;
        }
        return result;
    }

    public static void showDialog() {
        // Relies on the static activity reference; the tag "dialogFragment" is the one
        // dismissDialog looks up.
        new ShowReceiptTipsDialog().show(((UploadActivity) activity).getSupportFragmentManager(), "dialogFragment");
    }

    private static void dismissDialog() {
        // Finds the tips dialog by the tag used in showDialog and dismisses it if it is attached.
        Fragment prev = ((UploadActivity) activity).
                getSupportFragmentManager().findFragmentByTag("dialogFragment");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // commit writes synchronously, so the saved receipt amount is blanked before the activity
        // is gone.
        editor = sharedPreferences.edit();
        editor.putString(getString(R.string.receipt_amount), "");
        editor.commit();

        // Release listener reference
        listener = null;

        // Another UploadActivity may already have replaced the static reference, so only this
        // instance's own reference is cleared.
        if (activity == this) {
            activity = null;
        }
        tipDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Re-inflates the layout and binds the listeners again on every resume, then restarts
            // the Base64 conversion. ConvertTask swallows its own exceptions, so a null rawBitmap
            // here leaves theApp.imageString unchanged.
            setContentView(R.layout.activity_upload);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            setupViews();

            sharedPreferences.getString(getString(R.string.receipt_amount), "");
            new ConvertTask().execute();
        } catch (Exception e) {
            // Any failure while rebuilding the screen is reported as a generic toast whose text is
            // sized to 16 dp by the span.
            int fontSize = 16;
            AbsoluteSizeSpan abss = new AbsoluteSizeSpan(fontSize, true);
            SpannableString spannableString = new SpannableString(getString(R.string.something_went_wrong));
            spannableString.setSpan(abss, 0, spannableString.length(), 0);
            Toast toast = Toast.makeText(getApplicationContext(), spannableString, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // Dummy
    }

    // AsyncTask to Process Raw Bitmap
    private class ProcessRawBitmap extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // onPostExecute already runs on the UI thread, so runOnUiThread executes this Runnable
            // at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Glide.with(UploadActivity.this).load(rawBitmap)
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.loading_big)
                                    .dontAnimate()
                                    .error(R.drawable.loading_big)
                                    .fitCenter())
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(mImage);
                }
            });
            // Started only now, so the Base64 string is built from the decoded and rotated camera
            // bitmap.
            new ConvertTask().execute();
        }

        @Override
        protected Void doInBackground(Void... v) {
            // Initializing all variables required to process
            byte[] theByte = theApp.imageByte;
            Bitmap mBitmap;
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this pass reads only the image dimensions into
            // bitmapOptions and allocates no pixels.
            BitmapFactory.decodeByteArray(theByte, 0, theByte.length, bitmapOptions);

            // Define sample size
            bitmapOptions.inSampleSize = CameraUtils.calculateInSampleSize(bitmapOptions, 384, 512);
            // The second decode uses the computed sample size to load a reduced bitmap near
            // 384x512 rather than the full-size photo.
            bitmapOptions.inJustDecodeBounds = false;

            // Bitmap to compress and resize
            mBitmap = BitmapFactory.decodeByteArray(theByte, 0, theByte.length, bitmapOptions);

            int rotate = 0;

            Display display = getWindowManager().getDefaultDisplay();
            // Maps the display rotation to a rotation angle for the decoded image: ROTATION_0
            // gives 90, ROTATION_90 gives 0, ROTATION_180 gives 270 and ROTATION_270 gives 180. On
            // a phone held upright, for example, the decoded image is turned 90 degrees.
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    rotate = 90;
                    break;
                case Surface.ROTATION_90:
                    break;
                case Surface.ROTATION_180:
                    rotate = 270;
                    break;
                case Surface.ROTATION_270:
                    rotate = 180;
                    break;
            }

            rawBitmap = mBitmap;
            rawBitmap = CameraUtils.rotate(rawBitmap, rotate);
            // The rotated bitmap is shared through theApp, and rawBitmap is then read back from
            // it, so both point to the same image.
            theApp.rawBitmap = rawBitmap;

            rawBitmap = theApp.rawBitmap;
            return null;
        }
    }

    public class ConvertTask extends AsyncTask<String, Void, String> {

        /**
         * Stays empty if compression or encoding throws, and the empty string is then what
         * doInBackground returns.
         */
        private String imageString = "";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Re-encodes the bitmap as JPEG at quality 100. NO_WRAP keeps the Base64 output on
                // one line with no line breaks.
                rawBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                imageString = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                // Set the bitmapString to app class
                theApp.imageString = imageString;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return imageString;
        }

        @Override
        protected void onPostExecute(String rawBase64) {
            // Logs the whole Base64 string under a tag taken from a string resource.
            Log.e(getString(R.string.image_string), imageString);
        }
    }

    private void reqUpload() {

        // convert string to encrypt string

        Bundle bundle = new Bundle();

        String dataString = "1" + "|" + ApplicationClass.currentCard.getCardNo() + "|" + amount;

        String encryptedData = "";

        try {
            encryptedData = MobileAppEncryption.EncryptWS(dataString);

        } catch (Exception ex) {

        }

        bundle.putString("image1", theApp.imageString);
        bundle.putString("image2", "");
        bundle.putString("image3", "");
        bundle.putString("EnData", encryptedData);
    }

    private void reqUploadReceipt() {
        Bundle bundle = new Bundle();
        String encryptedData = "";
        String encryptedDataAmount = "";

        try {
            // The card number and amount are encrypted separately. If EncryptWS throws, the one
            // that failed and any not yet reached stay as empty strings.
            encryptedData = MobileAppEncryption.EncryptWS(ApplicationClass.currentCard.getCardNo());
            encryptedDataAmount = MobileAppEncryption.EncryptWS(amount);
        } catch (Exception ex) {

        }
        Log.d(TAG, "reqUploadReceipt: " + theApp.imageString);

        // With a listener set, the data goes to it and this activity closes. Without one, the
        // request goes through QueryService and the screen stays open for the result.
        if (listener != null) {
            String base64Image = theApp.imageString; // This should be your base64 image string
            String memberLinkId = encryptedData;      // Your form data value
            // This local shadows the amount field and holds the encrypted amount, not the plain
            // one checkInput left behind.
            String amount = encryptedDataAmount;      // Your form data value

            // Call the listener method to process data
            listener.onDataReady(base64Image, memberLinkId, amount);

            // Clears the shared image state once the listener has it, so a later upload does not
            // reuse this photo.
            theApp.rawBitmap = null;
            theApp.imageString = "";

            Log.d("API_DEBUG_CARD_DEBUG", "The listener have passed data to the new API for check in");

            finish();
        }
        else{
            Log.d("CARD_DEBUG", "The previous API for check in is being access");

            // The same three values the listener receives, under the request's own key names:
            // encrypted card number, encrypted amount and the Base64 image.
            bundle.putString("memberLinkId", encryptedData);
            bundle.putString("receiptUserInputAmount", encryptedDataAmount);
            bundle.putString("base64image", theApp.imageString);

            QueryService.processRequest(58, this, bundle, true, false);
        }
    }

    /**
     * Public entry that shows the success popup for the given Receipt.
     */
    public void processRewardReturnResultData(Receipt receipt) {
        displaySuccessPopup(receipt);
    }

    private void displaySuccessPopup(Receipt receipt) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_upload_success_popup);
        // Cannot be cancelled by back or an outside tap, so the close button is the only way out
        // and it always runs the cleanup below.
        dialog.setCancelable(false);

        ImageView gifImageView = dialog.findViewById(R.id.gifImageView);
        TextView mID = (TextView) dialog.findViewById(R.id.mRewardID);
        TextView mAmount = (TextView) dialog.findViewById(R.id.mAmount);
        Button mButton = (Button) dialog.findViewById(R.id.mClose);

        Glide.with(this).asBitmap()
                .load(R.drawable.checkmark)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(gifImageView);

        mID.setText(receipt.getSalesId());
        // Builds HTML so that only the formatted total amount is shown in bold between the
        // thank-you text and the receipt label.
        mAmount.setText(Html.fromHtml(getString(R.string.thank_you_submit) + " <b>" + getString(R.string.amount, receipt.getTotalFinalAmount()) + "</b> " + getString(R.string.receipt)));
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Clears the shared bitmap and Base64 string before finishing, so the next upload
                // starts from nothing.
                theApp.rawBitmap = null;
                theApp.imageString = "";
                finish();
                Intent finishIntent = new Intent(getString(R.string.action_finish));
                // setPackage limits the finish broadcast to receivers inside this app's own
                // package.
                finishIntent.setPackage(activity.getPackageName());
                sendBroadcast(finishIntent);
            }
        });

        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Public entry that shows an error alert with the given message.
     */
    public void processResultError(String message) {
        displayErrorAlertDialog(message);
    }

    /**
     * Two-page tips dialog. The pager buttons move between the pages, and closing goes through the
     * static dismissDialog, which finds this fragment by its tag.
     */
    public static class ShowReceiptTipsDialog extends DialogFragment {

        public NonSwipingViewPager addTipPager;
        private ScrollingPagerIndicator indicator;
        private Button mComfirm, mCancel;
        private CheckBox mDoNotShow;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.dialog_receipt_tips, container, false);
            addTipPager = v.findViewById(R.id.addTipPager);
            indicator = v.findViewById(R.id.indicator);
            mDoNotShow = v.findViewById(R.id.mDoNotShow);
            mComfirm = v.findViewById(R.id.mConfirm);
            mCancel = v.findViewById(R.id.mCancel);

            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible tip page in the resumed
            // state.
            ReceiptTipPagerAdapter receiptTipPagerAdapter = new ReceiptTipPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            receiptTipPagerAdapter.addFragment(new ReceiptTip1Fragment());
            receiptTipPagerAdapter.addFragment(new ReceiptTip2Fragment());

            addTipPager.setAdapter(receiptTipPagerAdapter);
            indicator.attachToPager(addTipPager);

            if (receiptTipPagerAdapter.getCount() == 1) {
                indicator.setVisibility(View.GONE);
                mComfirm.setText(getString(R.string.confirm));
            }

            addTipPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Relabels the buttons for the selected page: page 0 shows Next and Close, and
                    // page 1 shows Previous and Close.
                    if (position == 0) {
                        if (receiptTipPagerAdapter.getCount() > 1) {
                            mComfirm.setText(getString(R.string.next));
                            mCancel.setText(getString(R.string.close));
                        }
                    } else if (position == 1) {
                        mCancel.setText(getString(R.string.previous));
                        mComfirm.setText(getString(R.string.close));
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            mDoNotShow.setVisibility(View.GONE);

            // On page 0 the confirm button moves forward to page 1; on page 1 it closes the
            // dialog.
            mComfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (addTipPager.getCurrentItem() == 0) {
                        setCurrentItem(1);
                    } else if (addTipPager.getCurrentItem() == 1) {
                        dismissDialog();
                    }
                }
            });

            // On page 0 the cancel button closes the dialog; on any later page it steps back one
            // page.
            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (addTipPager.getCurrentItem() == 0) {
                        dismissDialog();
                    } else if (addTipPager.getCurrentItem() > 0) {
                        setCurrentItem(addTipPager.getCurrentItem() - 1);
                    }
                }
            });

            // The dialog is also stored in the outer static field so onDestroy can clear it.
            tipDialog = getDialog();
            tipDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            tipDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            tipDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With both flags set, neither back nor a tap outside closes the tips; only the
            // buttons do.
            this.setCancelable(false);
            tipDialog.setCanceledOnTouchOutside(false);

            return v;
        }

        @Override
        public void show(@NonNull FragmentManager manager, @Nullable String tag) {
            // commitAllowingStateLoss lets the dialog be added even after the activity's state has
            // been saved. An IllegalStateException is only logged, so the tips may simply not
            // appear.
            try {
                FragmentTransaction fragmentTransaction = manager.beginTransaction();
                fragmentTransaction.add(this, tag);
                fragmentTransaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                Log.d("RECEIPTTIPSDIALOGFRAG", "Exception", e);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (getDialog() != null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                // Reads screen metrics through the outer static activity, so it must still be set
                // when the dialog starts.
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                int height = displayMetrics.heightPixels;
                int width = (int) (displayMetrics.widthPixels * .95);
                // Sizes the dialog to 95% of the screen width and 90% of its height; a 1080x2340
                // screen gives 1026x2106 pixels.
                getDialog().getWindow().setLayout(width, (int) (height * 0.9));
            }
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }

        /**
         * List-backed pager adapter: pages appear in the order addFragment is called, and getItem
         * expects a position below getCount.
         */
        private static class ReceiptTipPagerAdapter extends FragmentPagerAdapter {

            List<Fragment> mFragmentList = new ArrayList<>();

            public ReceiptTipPagerAdapter(FragmentManager fm, int behavior) {
                super(fm, behavior);
            }

            @Override
            @NonNull
            public Fragment getItem(int position) {
                return mFragmentList.get(position);
            }

            public void addFragment(Fragment fragment) {
                mFragmentList.add(fragment);
            }

            @Override
            public int getCount() {
                return mFragmentList.size();
            }
        }

        /**
         * Moves the pager to the given page, which fires onPageSelected and so updates the button
         * labels.
         */
        public void setCurrentItem(int position) {
            addTipPager.setCurrentItem(position);
        }
    }

    // Define the listener interface
    public interface UploadListener {
        /**
         * Receives the Base64 JPEG, the encrypted card number passed as memberLinkId, and the
         * encrypted amount.
         */
        void onDataReady(String base64Image, String memberLinkId, String amount);
    }

}
