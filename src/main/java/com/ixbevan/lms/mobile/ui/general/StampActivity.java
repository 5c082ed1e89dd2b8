/*
 * Shows the user's stamp campaigns in two tabbed lists, valid and completed, loaded from the
 * stamp-list endpoint. onCreate binds views, swipe-to-refresh, adapters and tabs, then builds a
 * request bundle from the launching Intent and the application's user profile before calling the
 * API, so that order matters. parseStampList refills the list handed to each adapter at
 * construction and then notifies that adapter, and updatePlaceholder shows the empty message for
 * whichever tab is current. Tapping an item adds campaign fields to the same bundle and opens
 * StampDetailActivity with it; pull-to-refresh empties both lists and repeats the request.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CustomSwipeToRefresh;
import com.ixbevan.lms.mobile.helper.DividerItemDecoration;
import com.ixbevan.lms.mobile.model.StampModel;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.ApiConfig;
import com.ixbevan.lms.mobile.services.RestAPI;
import com.ixbevan.lms.mobile.ui.card.StampAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampActivity extends BaseActivity {

    //UI
    private CustomSwipeToRefresh swipeRefreshLayout;
    private TabLayout stampTabLayout;
    private RecyclerView stampValidListRV, stampCompletedListRV;
    private TextView noStampText;
    /**
     * Tab position: 0 is the valid list and 1 the completed list; updatePlaceholder only tests
     * these two values.
     */
    private int currentTab = 0;

    // Data
    private Bundle bundle;
    /**
     * Backing lists for the two adapters; each is cleared and refilled in place, never replaced.
     */
    private final List<StampModel> validStamp = new ArrayList<>();
    private final List<StampModel> completedStamp = new ArrayList<>();
    private StampAdapter stampValidAdapter, stampCompletedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp);
        setDarkTextStatusBar();

        setupViews();
        setupSwipeRefresh();
        // Must run after setupViews, which creates the RecyclerViews the adapters are set on.
        setupAdapters();
        setupTabs();
        prepareBundle();
        callStampApi();
    }

    private void setupViews() {
        findViewById(R.id.mBackWhite).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        ((TextView) findViewById(R.id.mTitle)).setText(R.string.stamp);

        stampTabLayout = findViewById(R.id.stampTabLayout);
        stampValidListRV = findViewById(R.id.stampValidListRV);
        stampCompletedListRV = findViewById(R.id.stampCompletedListRV);
        noStampText = findViewById(R.id.noStampText);

        stampValidListRV.setLayoutManager(new LinearLayoutManager(this));
        stampCompletedListRV.setLayoutManager(new LinearLayoutManager(this));

        stampValidListRV.addItemDecoration(new DividerItemDecoration(this, R.drawable.recycler_divider));
        stampCompletedListRV.addItemDecoration(new DividerItemDecoration(this, R.drawable.recycler_divider));

        // Ensure initial state
        stampValidListRV.setVisibility(View.VISIBLE);
        // Matches the default currentTab of 0, so the valid list shows before any tab event fires.
        stampCompletedListRV.setVisibility(View.GONE);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout = findViewById(R.id.mSwipeContainer);
        swipeRefreshLayout.setOnRefreshListener(this::refreshPage);
    }

    private void setupAdapters() {
        // Both adapters share openStampDetail as their click callback; the boolean argument is
        // true only for the valid list.
        stampValidAdapter = new StampAdapter(validStamp, true, this::openStampDetail);
        stampCompletedAdapter = new StampAdapter(completedStamp, false, this::openStampDetail);

        stampValidListRV.setAdapter(stampValidAdapter);
        stampCompletedListRV.setAdapter(stampCompletedAdapter);
    }

    private void setupTabs() {
        stampTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTab = tab.getPosition();

                // Show/hide RecyclerView based on tab
                if (currentTab == 0) {
                    stampValidListRV.setVisibility(View.VISIBLE);
                    stampCompletedListRV.setVisibility(View.GONE);
                } else {
                    stampValidListRV.setVisibility(View.GONE);
                    stampCompletedListRV.setVisibility(View.VISIBLE);
                }

                // Lists may differ in size, so the empty message is recomputed on every tab
                // switch.
                updatePlaceholder();
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    private void prepareBundle() {
        Intent intent = getIntent();
        // Card number and client ID arrive as Intent extras keyed by string resources rather than
        // literals.
        String cardNo = intent.getStringExtra(getString(R.string.card_no));
        String clientID = intent.getStringExtra(getString(R.string.client_id));
        // Requires the app's Application to be ApplicationClass, otherwise this cast throws.
        UserProfile user = ((ApplicationClass) getApplicationContext()).getUserProfile();

        bundle = new Bundle();
        // The mobile number is sent under the EmailMobileSocialID key.
        bundle.putString("EmailMobileSocialID", user.getMobileNo());
        bundle.putString("userPsw", user.getPassword());
        bundle.putString("GUID", user.getGUID());
        bundle.putString("CardNo", cardNo);
        bundle.putString("ClientID", clientID);
    }

    private void openStampDetail(String campaignID, int stampStatus, String stampCollectedDate, Boolean stampIsValid) {
        bundle.putString("CampaignEventID", campaignID);
        bundle.putString("CampaignStatus", String.valueOf(stampStatus));
        bundle.putString("voucherCollectedDate", stampCollectedDate);
        // putBoolean takes a primitive, so a null stampIsValid would throw when unboxed here.
        bundle.putBoolean("stampIsValid", stampIsValid);

        Intent intent = new Intent(this, StampDetailActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void callStampApi() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Copies every bundle entry into the request JSON as a string; a JSONException is
            // rethrown unchecked and crashes the screen.
            for (String key : bundle.keySet()) jsonObject.put(key, bundle.getString(key));
        } catch (JSONException e) { throw new RuntimeException(e); }

        // ApiConfig derives the request URL from these parameters.
        String url = ApiConfig.STAMP_LIST.getFinalUrl(jsonObject);

        RestAPI.getInstance(getApplication()).RestRequest(
                this, 0, url, ApiConfig.STAMP_LIST, null,
                response -> handleApiResponse(response.toString()),
                error -> {
                    // On failure the spinner stops and the empty message reflects whatever the
                    // lists already hold.
                    Log.e("StampAPI", "Error: " + error.toString());
                    swipeRefreshLayout.setRefreshing(false);
                    updatePlaceholder();
                }
        );
    }

    private void handleApiResponse(String responseStr) {
        try {
            // "00" marks success; the response text is parsed separately for the code and for each
            // array.
            if (new JSONObject(responseStr).getString("responseCode").equals("00")) {
                JSONArray validArray = new JSONObject(responseStr).getJSONObject("data").getJSONArray("stampCampaignEventValidList");
                JSONArray completedArray = new JSONObject(responseStr).getJSONObject("data").getJSONArray("stampCampaignEventCompletedList");

                parseStampList(validArray, validStamp, stampValidAdapter);
                parseStampList(completedArray, completedStamp, stampCompletedAdapter);

                updatePlaceholder();
            } else {
                // Any other code shows an alert and leaves both lists as they were.
                displayErrorAlertDialog(getString(R.string.invalid_merchant));
            }
        } catch (JSONException e) {
            // Malformed JSON crashes the activity, but the finally block still stops the refresh
            // spinner first.
            throw new RuntimeException(e);
        } finally {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void parseStampList(JSONArray array, List<StampModel> list, StampAdapter adapter) throws JSONException {
        // Clearing first keeps repeated loads from appending duplicates.
        list.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            StampModel stampModel = new StampModel();
            stampModel.setStampId(jsonObject.getString("campaignEventID"));
            stampModel.setStampStatus(jsonObject.getInt("campaignStatus"));
            stampModel.setStampImage(jsonObject.getString("campaignImg"));
            stampModel.setStampChop(jsonObject.getString("stampImg"));
            stampModel.setStampName(jsonObject.getString("campaignName"));
            // Only campaignDesc tolerates null (it becomes ""); any other missing key throws and
            // aborts the whole parse.
            stampModel.setStampDescription(jsonObject.isNull("campaignDesc") ? "" : jsonObject.getString("campaignDesc"));
            stampModel.setStampExpiryDate(jsonObject.getString("campaignEndDate"));
            stampModel.setStampCollectPoint(jsonObject.getString("currentStamp"));
            stampModel.setStampFinalPoint(jsonObject.getString("totalStampRequired"));
            stampModel.setStampCollectedDate(jsonObject.getString("voucherCollectedDate"));
            list.add(stampModel);
        }
        adapter.notifyDataSetChanged();
    }

    private void updatePlaceholder() {
        // Example: on tab 1 with three valid and zero completed stamps, the message is shown even
        // though the hidden valid list has items.
        if ((currentTab == 0 && validStamp.isEmpty()) ||
                (currentTab == 1 && completedStamp.isEmpty())) {
            noStampText.setVisibility(View.VISIBLE);
        } else {
            noStampText.setVisibility(View.GONE);
        }
    }

    private void refreshPage() {
        // Lists empty on screen immediately; the placeholder is only updated once the response or
        // error arrives.
        validStamp.clear();
        completedStamp.clear();
        stampValidAdapter.notifyDataSetChanged();
        stampCompletedAdapter.notifyDataSetChanged();
        callStampApi();
    }
}
