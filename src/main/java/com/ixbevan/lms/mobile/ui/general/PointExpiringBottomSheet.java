/*
 * Shows a bottom sheet listing a card's expiring points, fetched with a GET request. newInstance
 * stores the card number and client ID as fragment arguments. onCreateView reads them, binds the
 * adapter to the shared expiredPointsList, builds a request bundle from the stored user profile
 * and sends the request. The response handler appends to that list and switches between the list
 * and an empty-state view, while failures reveal a reload icon that repeats the request. onStart
 * sizes the sheet to 70% of the screen height and rounds its top corners.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.PointExpiredModel;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.ApiConfig;
import com.ixbevan.lms.mobile.services.RestAPI;
import com.ixbevan.lms.mobile.ui.card.PointExpiredAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointExpiringBottomSheet extends BottomSheetDialogFragment {
    /**
     * newInstance writes and onCreateView reads under these keys, so both sides must use the same
     * constants.
     */
    private static final String ARG_CARD_NUMBER = "card_number";
    private static final String ARG_CLIENT_ID = "client_id";

    private String cardNo;
    private String clientId;

    private RecyclerView pointExpireRecycleView;
    private TextView emptyView;
    private ImageView reloadImage;
    private PointExpiredAdapter adapter;
    /**
     * The adapter holds this same list instance, so handleApiResponse appends to it and notifies
     * the adapter; reassigning the field would detach the data from the adapter.
     */
    private List<PointExpiredModel> expiredPointsList = new ArrayList<>();
    /**
     * Built once by prepareBundle and reused by every retry of callExpiredPointApi.
     */
    private Bundle bundle;


    /**
     * Values go into the arguments bundle rather than constructor fields, so they survive fragment
     * recreation.
     */
    public static PointExpiringBottomSheet newInstance(String cardNumber, String clientId) {
        PointExpiringBottomSheet fragment = new PointExpiringBottomSheet();
        Bundle args = new Bundle();
        args.putString(ARG_CARD_NUMBER, cardNumber);
        args.putString(ARG_CLIENT_ID, clientId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_point_expiring, container, false);

        pointExpireRecycleView = view.findViewById(R.id.pointExpireRecycleView);
        emptyView = view.findViewById(R.id.emptyView);
        reloadImage = view.findViewById(R.id.reloadImage);
        pointExpireRecycleView.setLayoutManager(new LinearLayoutManager(requireContext()));

        // Without arguments cardNo and clientId stay null and are copied as null into the request
        // bundle.
        if (getArguments() != null) {
            cardNo = getArguments().getString(ARG_CARD_NUMBER);
            clientId = getArguments().getString(ARG_CLIENT_ID);
        }
        // Order matters: the adapter must exist before a response can notify it, and prepareBundle
        // must run after the arguments are read because it copies cardNo and clientId.
        setupAdapter();
        prepareBundle();
        callExpiredPointApi();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // design_bottom_sheet is the Material container that holds the inflated layout; if it
        // isn't found, the null check skips sizing and styling.
        View bottomSheet = getDialog().findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);

            // Getting the screen height
            int screenHeight = getResources().getDisplayMetrics().heightPixels;

            // Calculating the desired height (70% of the screen height)
            int desiredHeight = (int) (screenHeight * 0.7f);

            // Setting the height of the bottom sheet
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            // Example: with heightPixels 2000 the sheet is 1400 px tall and peeks at 980 px.
            layoutParams.height = desiredHeight;

            bottomSheet.requestLayout();

            behavior.setFitToContents(true);

            // Peek at 70% of the sheet height
            behavior.setPeekHeight((int) (desiredHeight * 0.7f));

            // Apply corner radius for top-left and top-right corners only
            float cornerRadius = getResources().getDimension(R.dimen.bottom_sheet_corner_radius);

            // Create a MaterialShapeDrawable with rounded top corners
            MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable();
            shapeDrawable.setShapeAppearanceModel(shapeDrawable.getShapeAppearanceModel()
                    .toBuilder()
                    .setTopLeftCornerSize(cornerRadius)   // Top-left rounded
                    .setTopRightCornerSize(cornerRadius)  // Top-right rounded
                    .setBottomLeftCornerSize(0)           // No rounding for bottom-left
                    .setBottomRightCornerSize(0)          // No rounding for bottom-right
                    .build());

            // Set background for the bottom sheet with the rounded corners
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // getColor(int, Theme) exists only from API 23 (M), so on older devices no tint is
                // applied.
                shapeDrawable.setTint(getResources().getColor(android.R.color.white, null));  // Set background color
            }

            bottomSheet.setBackground(shapeDrawable);  // Apply the shape with rounded corners
        }
    }

    private void setupAdapter() {
        adapter = new PointExpiredAdapter(expiredPointsList);
        pointExpireRecycleView.setAdapter(adapter);
    }


    private void prepareBundle() {
        // Casts the application context to ApplicationClass; a null profile would throw on the
        // next line.
        UserProfile user = ((ApplicationClass) requireContext().getApplicationContext()).getUserProfile();
        bundle = new Bundle();
        bundle.putString("EmailMobileSocialID", user.getMobileNo());
        bundle.putString("userPsw", user.getPassword());
        bundle.putString("GUID", user.getGUID());
        bundle.putString("CardNo", cardNo);
        bundle.putString("ClientID", clientId);
    }

    /**
     * Copies every bundle entry into a JSON object and passes it to getFinalUrl to get the request
     * URL; the body argument is null, so the fields travel only through that call.
     */
    private void callExpiredPointApi() {
        final JSONObject params = new JSONObject();
        try {
            for (String key : bundle.keySet()) {
                params.put(key, bundle.getString(key));
            }
        } catch (JSONException e) {
            // Rethrown unchecked, so this would crash instead of reaching the error callback.
            throw new RuntimeException(e);
        }
        String finalURL = ApiConfig.POINT_EXPIRED_LIST.getFinalUrl(params);
        RestAPI.getInstance(requireActivity().getApplication()).RestRequest(requireActivity(),
                Request.Method.GET,
                finalURL,
                ApiConfig.POINT_EXPIRED_LIST,
                null,
                response
                        -> handleApiResponse(response.toString()), error
                -> {
                    // The alert appears only when the host is a BaseActivity, but the reload icon
                    // is shown either way; tapping it sends the same bundle again.
                    Log.e("EXPIRED_POINT_API", "Error: " + error.toString());
                    if (getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).displayErrorAlertDialog(getString(R.string.something_went_wrong));
                    }
                    reloadImage.setVisibility(View.VISIBLE);
                    reloadImage.setOnClickListener(view -> callExpiredPointApi());
                }
        );

    }

    /**
     * Expects an object with "responseCode" and, on success, "data.pointExpiryList"; only the code
     * "00" counts as success.
     */
    private void handleApiResponse(String response) {
        Log.d("EXPIRED_POINT_API", "Response: " + response);
        try {
            JSONObject responseJson = new JSONObject(response);
            String responseCode = responseJson.getString("responseCode");
            if (responseCode.equals("00")) {
                // Parses the full response string a second time to reach "data".
                JSONObject data = new JSONObject(response).getJSONObject("data");
                Log.d("EXPIRED_POINT", "DATA: " + new Gson().toJson(data));
                // Parse array of expired points
                JSONArray pointArray = data.getJSONArray("pointExpiryList");
                for (int i = 0; i < pointArray.length(); i++) {
                    JSONObject item = pointArray.getJSONObject(i);
                    PointExpiredModel model = new PointExpiredModel();
                    // optString and optInt return "" and 0 for missing fields, so an item without
                    // totalPointExpiry shows 0 points rather than failing.
                    model.setExpiringDate(item.optString("expiryDate"));
                    model.setExpiringPoint(item.optInt("totalPointExpiry"));
                    model.setExpiringDays(item.optInt("expiryDay"));
                    // Items are appended, so entries from any earlier successful call on this
                    // instance remain in the list.
                    expiredPointsList.add(model);
                }
                adapter.notifyDataSetChanged();
                reloadImage.setVisibility(View.GONE);
                // An empty pointExpiryList shows emptyView and hides the list.
                if (expiredPointsList.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    pointExpireRecycleView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    pointExpireRecycleView.setVisibility(View.VISIBLE);
                }
            } else {
                // Unlike the error callback, this branch shows the reload icon only when the host
                // is a BaseActivity.
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).displayErrorAlertDialog(getString(R.string.something_went_wrong));
                    reloadImage.setVisibility(View.VISIBLE);
                    reloadImage.setOnClickListener(view -> callExpiredPointApi());
                }
            }
        } catch (Exception e) {
            // Missing keys or wrong JSON types land here; a titled dialog is shown and the reload
            // icon keeps its current state.
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).displayTitleAlertCloseDialog(getString(R.string.something_went_wrong), getString(R.string.alert));
            }
        }
    }
}
