/*
 * Shows one stamp campaign: its name, status line, terms, banner image and a grid of sticker
 * slots. onCreate reads the extras StampActivity sent, binds views, copies the identifiers into a
 * request JSON and fetches the campaign detail. The status text and request parameters live in
 * static fields, so they are shared by every instance and overwritten by each launch. On success
 * handleApiResponse fills the text and stores the stamp counts, then loadStampSticker builds the
 * grid from those counts once the flexbox has been laid out.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.Utilities;
import com.ixbevan.lms.mobile.helper.showImageDialog;
import com.ixbevan.lms.mobile.services.ApiConfig;
import com.ixbevan.lms.mobile.services.RestAPI;
import com.google.android.flexbox.FlexboxLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class StampDetailActivity extends BaseActivity {

    // UI
    private Toolbar toolbar;
    private TextView mTitle, stampDetailName, stampTnC, stampDetailStatusTextView;
    private FlexboxLayout stampFlexBox;
    private ImageView stampDetailImage;
    private ScrollView mScrollView;
    private FrameLayout mTopBanner;
    /**
     * Static, so each initBundle call overwrites the values left by any earlier instance.
     */
    private static String stampCollectedOn, stampStatus;
    private static Boolean stampIsValid;
    private static int stampCurrentPoint, stampTotalPoint;

    // Data
    private String stampImageUrl;
    private Bundle bundle;
    /**
     * Static and reused: each getQueryParams call overwrites the same seven keys.
     */
    private static final JSONObject jsonObject = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp_detail);
        setDarkTextStatusBar();
        initBundle();
        setupView();
        getQueryParams();
        loadStampDetail();
    }

    private void initBundle() {
        bundle = getIntent().getExtras();
        // Without extras an empty bundle is used, so the string reads yield null and stampIsValid
        // becomes false.
        if(bundle == null) bundle = new Bundle();
        stampCollectedOn = bundle.getString("voucherCollectedDate");
        stampIsValid = bundle.getBoolean("stampIsValid");
        stampStatus = bundle.getString("CampaignStatus");
    }

    private void setupView(){
        findViewById(R.id.mBackWhite).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        // Setup Views
        toolbar = findViewById(R.id.toolbar);
        mTitle = findViewById(R.id.mTitle);
        mScrollView = findViewById(R.id.mScrollView);
        stampDetailImage = findViewById(R.id.stampDetailImage);
        stampDetailName = findViewById(R.id.stampDetailName);
        stampTnC = findViewById(R.id.stampTnC);
        stampDetailStatusTextView = findViewById(R.id.stampDetailStatusTextView);
        stampFlexBox = findViewById(R.id.stampFlexBox);
        mTopBanner = findViewById(R.id.mTopBanner);

        // The title starts fully transparent; Utilities.manageToolbarOnScroll controls it
        // afterwards.
        mTitle.setAlpha(0f);

        Utilities.manageToolbarOnScroll(mScrollView, mTopBanner, toolbar, mTitle);

        stampDetailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // stampImageUrl is read at click time, so the dialog gets the URL set by the
                // latest successful response, or null before one arrives.
                showImageDialog imageDialog = showImageDialog.newInstance(stampImageUrl);
                imageDialog.show(getSupportFragmentManager(), "image_dialog");
            }
        });
    }

    private void getQueryParams(){
        try {
            jsonObject.put("EmailMobileSocialID", bundle.getString("EmailMobileSocialID"));
            jsonObject.put("userPsw", bundle.getString("userPsw"));
            jsonObject.put("GUID", bundle.getString("GUID"));
            jsonObject.put("CardNo", bundle.getString("CardNo"));
            jsonObject.put("ClientID", bundle.getString("ClientID"));
            jsonObject.put("CampaignEventID", bundle.getString("CampaignEventID"));
            // Status is forwarded as the string StampActivity stored.
            jsonObject.put("CampaignStatus", bundle.getString("CampaignStatus"));

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void loadStampDetail(){
        String url = ApiConfig.STAMP_DETAIL.getFinalUrl(jsonObject);

        RestAPI.getInstance(getApplication()).RestRequest(this, 0, url, ApiConfig.STAMP_DETAIL, null,
                response -> handleApiResponse(response.toString()),
                error -> {
                    Log.e("STAMP_API_DETAIL", "Error: " + error.toString());
                    displayTitleAlertCloseDialog(getString(R.string.something_went_wrong), getString(R.string.alert));
                });
    }

    private void handleApiResponse(String responseStr){
        try {
            if(new JSONObject(responseStr).getString("responseCode").equals("00")){
                JSONObject data = new JSONObject(responseStr).getJSONObject("data");
                String stampName =  data.getString("campaignName");

                mTitle.setText(stampName);
                stampDetailName.setText(stampName);

                // Codes 97, 98 and 99 pick fixed texts; any other code shows a date. Example:
                // status 5 with stampIsValid true formats valid_until with campaignEndDate; with
                // false it uses the collected date from the extras. A null or non-numeric status
                // throws and reaches the generic alert below.
                if(Integer.parseInt(stampStatus) == 97) {
                    stampDetailStatusTextView.setText(R.string.full_redeem);
                } else if(Integer.parseInt(stampStatus) == 98) {
                    stampDetailStatusTextView.setText(R.string.stamp_redeem_limit_reach);
                } else if(Integer.parseInt(stampStatus) == 99) {
                    stampDetailStatusTextView.setText(R.string.expired);
                } else {
                    stampDetailStatusTextView.setText(stampDetailStatusTextView.getContext().getString(
                            stampIsValid ? R.string.valid_until : R.string.stamp_collected_on_text,
                            stampIsValid ? data.getString("campaignEndDate") : stampCollectedOn));
                }


                stampTnC.setText(data.getString("campaignTnC"));
                stampImageUrl = data.getString("campaignImg");
                // These counts must be set before loadStampSticker, whose layout listener reads
                // them.
                stampCurrentPoint = data.getInt("currentStamp");
                stampTotalPoint = data.getInt("totalStampRequired");

                Glide.with(this)
                        .load(stampImageUrl)
                        .placeholder(R.drawable.exclamation)
                        .error(R.drawable.exclamation)
                        .into(stampDetailImage);

                loadStampSticker(data.getString("stampImg"));
            } else {
                displayTitleAlertCloseDialog(getString(R.string.invalid_campaign_status), getString(R.string.alert));
            }
        } catch (Exception e) {
            // Catches every failure, including JSON and number parsing, and shows one generic
            // alert.
            displayTitleAlertCloseDialog(getString(R.string.something_went_wrong), getString(R.string.alert));
        }
    }


    private void loadStampSticker(String stampImg){
        // The flexbox width is not known until layout, so sizing waits for a global layout pass
        // and the listener removes itself to build the grid once.
        stampFlexBox.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Remove listener so it doesn't fire repeatedly
                stampFlexBox.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Four stickers per row, separated by three margins
                int totalWidth = stampFlexBox.getWidth();
                int horizontalMargin = dpToPx(8);
                // Four squares and three gaps fill the width. Example: width 1080 px at density
                // 2.75 gives an 8 dp margin of 22 px and item size (1080 - 66) / 4 = 253 px.
                int itemSize = (totalWidth - (horizontalMargin * 3)) / 4;

                // One slot per required stamp; the first stampCurrentPoint slots are filled.
                for (int i = 0; i < stampTotalPoint; i++) {
                    View itemView = getLayoutInflater().inflate(R.layout.stamp_detail_sticker_card, stampFlexBox, false);

                    FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(itemSize, itemSize);

                    // Every fourth item (i = 3, 7, ...) ends a row and gets no right margin, so
                    // exactly four fit per row.
                    if ((i + 1) % 4 != 0) {
                        params.rightMargin = horizontalMargin;
                    }
                    params.bottomMargin = horizontalMargin;

                    itemView.setLayoutParams(params);

                    ImageView stampDetailSticker = itemView.findViewById(R.id.stamp_detail_sticker);
                    CardView stampStickerBox = itemView.findViewById(R.id.stampStickerBox);

                    // Collected slots get a transparent card and the sticker image; the rest have
                    // their image cleared and keep the layout's card background.
                    if(i < stampCurrentPoint){
                        stampStickerBox.setCardBackgroundColor(Color.TRANSPARENT);

                        Glide.with(itemView)
                                .load(stampImg)
                                .placeholder(R.drawable.exclamation)
                                .error(R.drawable.exclamation)
                                .into(stampDetailSticker);

                    } else {
                        stampDetailSticker.setImageDrawable(null);
                    }

                    stampFlexBox.addView(itemView);
                }
            }
        });
    }

    private int dpToPx(int dp) {
        // Casting truncates, so fractional pixel values round down.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

}
