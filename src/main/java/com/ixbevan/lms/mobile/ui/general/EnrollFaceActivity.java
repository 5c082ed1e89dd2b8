/*
 * Shows the signed-in member's profile photo and the face recognition enrollment status of one
 * card, and lets the member enroll or disenroll that card. Each time the screen starts it fetches
 * the member image, and a successful reply sends a second request for the card's enrollment
 * status. Together the two replies set hasProfileImage and isEnrolled. The enroll button reads
 * these two flags to pick a dialog: capture a photo first, enroll, or disenroll. Confirming a
 * dialog sets isEnrolled to the requested state before the enroll request goes out, and the
 * handlers restore the earlier value on a network error or a reply code other than 00.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CustomTypefaceSpan;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.ApiConfig;
import com.ixbevan.lms.mobile.services.RestAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrollFaceActivity extends BaseActivity {

    private Activity activity;
    /**
     * Replaced in onCreate by the intent extra, and sent as cardNo in the status and enroll
     * requests.
     */
    private String cardNumber = "";
    /**
     * Becomes true only after the image reply carries a non-empty image URL. The click listener
     * uses it to ask for a photo before enrolling, and the status handler uses it to decide
     * whether to show the enrollment state.
     */
    private boolean hasProfileImage = false;
    /**
     * Holds the server's cardFRStatus after the status reply. The dialogs also set it ahead of the
     * enroll request, so while a request is pending it holds the state the member asked for.
     */
    private boolean isEnrolled = false;

    TextView mEnrollStatus, mDescription;
    Button mEnrollBtn;
    ImageView mUserImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enroll_face);
        setDarkTextStatusBar();
        setupBackToolBar(this);

        // The extra's key is the text of a string resource, so the caller must store the card
        // number under that same text.
        cardNumber = getIntent().getStringExtra(getString(R.string.card_no));

        activity = this;
        mUserImage = findViewById(R.id.mUserImage);
        mEnrollBtn = findViewById(R.id.mEnrollBtn);
        mEnrollStatus = findViewById(R.id.mEnrollStatus);
        mDescription = findViewById(R.id.mDescription);

        // The button has three outcomes. With no profile image it offers photo capture. With an
        // image it offers disenroll when isEnrolled is true and enroll when it is false.
        mEnrollBtn.setOnClickListener(v -> {
            if(hasProfileImage) {
                if (isEnrolled) {
                    showDisEnrollDialog();
                } else {
                    showEnrollDialog();
                }
            } else {
                showEnrollWithGetImageDialog();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running the fetch in onStart repeats both requests every time the screen becomes
        // visible. After returning from the photo capture screen, the new image and the card
        // status are loaded again.
        reqMemberImageGet();
    }

    private void reqMemberImageGet() {

        ApplicationClass applicationclass;
        applicationclass = (ApplicationClass) getApplicationContext();
        UserProfile userProfile = applicationclass.getUserProfile();

        JSONObject params = new JSONObject();
        try {
            // The fields come from the profile held by the application object. A JSONException is
            // only logged, so the request is still sent with whichever keys were added.
            params.put("emailMobileSocialID", userProfile.getEmailMobileSocialId());
            params.put("userPsw", userProfile.getPassword());
            params.put("guid", userProfile.getGUID());

        } catch(JSONException e) {
            Log.e("Facial_Recognition", "EditProfileActivity -> error 1: " +e);
        }

        // These parameters go only to getFinalUrl, and the request body is null, so the profile
        // fields reach the server through the URL.
        String url = ApiConfig.MEMBER_IMAGE_GET.getFinalUrl(params);
        RestAPI.getInstance(activity.getApplication()).RestRequest(activity, Request.Method.GET, url,
                ApiConfig.MEMBER_IMAGE_GET, null,
                (@NonNull JSONObject response) -> handleGetImageSuccess(response.toString()),
                error -> Log.e("Facial_Recognition", "EnrollFaceActivity -> error 1: " + error.toString())
        );

    }

    public void handleGetImageSuccess(String response) {
        try {
            JSONObject statusMessage = new JSONObject(response);
            String status = statusMessage.getString("responseCode");
            // Only the reply code 00 counts as success, and only then is the image read and the
            // status request sent.
            if (status.equals("00")) {
                // The status request is sent before this method reads the image and sets
                // hasProfileImage. The status handler checks that flag before it updates the badge
                // and button.
                reqMemberCardFREnrollStatusGet();
                try {
                    JSONObject myResponse = new JSONObject(response);
                    JSONObject data = myResponse.getJSONObject("data");
                    // A JSON null image becomes the empty string. For example, data
                    // {"memberImage": null} gives "", which takes the Incomplete branch below.
                    String memberImage = JSONObject.NULL.equals(data.get("memberImage")) ? "" : data.get("memberImage").toString();
                    if(memberImage != null && !memberImage.isEmpty()) {
                        hasProfileImage = true;
                        Glide.with(this)
                                .load(memberImage)
                                .transform(new CircleCrop())
                                .into(mUserImage);
                    } else {
                        // Without an image, hasProfileImage stays false, so the status reply
                        // leaves this Incomplete badge in place and the button offers photo
                        // capture.
                        mEnrollStatus.setText("Incomplete");
                        mEnrollStatus.setBackground(getResources().getDrawable(
                                R.drawable.rounded_background_card_status_gray, null));
                    }
                } catch (JSONException e) {
                }
            }
            else {
                // A failed image reply marks the badge Incomplete and skips the status request, so
                // isEnrolled keeps whatever value it already had.
                mEnrollStatus.setText("Incomplete");
                mEnrollStatus.setBackground(getResources().getDrawable(
                        R.drawable.rounded_background_card_status_gray, null));
            }

        } catch (Exception e) {
            // This is reached by any other failure, such as a reply that is not JSON or has no
            // responseCode. Each of these shows the generic alert.
            displayTitleAlertCloseDialog(getString(R.string.something_went_wrong), getString(R.string.alert));
        }
    }


    /**
     * Posts the card number with enable true to enroll or false to disenroll. Because getFinalUrl
     * gets null here, the parameters travel in the POST body.
     */
    private void reqMemberCardFREnroll(boolean enable) {

        ApplicationClass applicationclass;
        applicationclass = (ApplicationClass) getApplicationContext();
        UserProfile userProfile = applicationclass.getUserProfile();

        JSONObject params = new JSONObject();
        try {
            params.put("emailMobileSocialID", userProfile.getEmailMobileSocialId());
            params.put("userPsw", userProfile.getPassword());
            params.put("guid", userProfile.getGUID());
            params.put("cardNo", cardNumber);
            params.put("enable", enable);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiConfig.MEMBER_CARD_FR_ENROLL.getFinalUrl(null);
        RestAPI.getInstance(getApplication()).RestRequest(this, Request.Method.POST, url,
                ApiConfig.MEMBER_CARD_FR_ENROLL, params,
                (@NonNull JSONObject response) -> handleCardFREnrollSuccess(response.toString()),
                error -> {
                    // The dialog already set isEnrolled to enable, so negating enable puts back
                    // the value it had before the request.
                    isEnrolled = !enable;
                    Log.e("Facial_Recognition", "EnrollFaceActivity -> error x1: " + error.toString());
                }
        );

    }

    public void handleCardFREnrollSuccess(String response) {
        try {
            JSONObject statusMessage = new JSONObject(response);
            String status = statusMessage.getString("responseCode");
            if (status.equals("00")) {
                // The dialog already set isEnrolled to the requested state, so this shows the
                // state the server has just accepted.
                updateEnrollStatusUI(isEnrolled);

            } else {
                // Reverts the early change. For example, a confirmed enroll sets isEnrolled to
                // true, and a reply code of 01 turns it back to false. The badge and button were
                // never changed, so they still show the earlier state.
                isEnrolled = !isEnrolled;
                displayTitleAlertCloseDialog(getString(R.string.something_went_wrong), getString(R.string.alert));
            }
        } catch (Exception e) {
            // A reply that cannot be parsed is only logged, and isEnrolled keeps the requested
            // value.
            Log.e("Facial_Recognition", "EnrollFaceActivity -> error x2: " + e);
        }
    }



    /**
     * Sends the same profile fields as the image request plus cardNo, all in the URL of a GET.
     */
    private void reqMemberCardFREnrollStatusGet() {

        ApplicationClass applicationclass;
        applicationclass = (ApplicationClass) getApplicationContext();
        UserProfile userProfile = applicationclass.getUserProfile();

        JSONObject params = new JSONObject();
        try {
            params.put("emailMobileSocialID", userProfile.getEmailMobileSocialId());
            params.put("userPsw", userProfile.getPassword());
            params.put("guid", userProfile.getGUID());
            params.put("cardNo", cardNumber);

        } catch(JSONException e) {
            Log.e("Facial_Recognition", "EnrollFaceActivity -> error y1: " +e);
        }

        String url = ApiConfig.MEMBER_CARD_FR_ENROLL_STATUS_GET.getFinalUrl(params);
        RestAPI.getInstance(activity.getApplication()).RestRequest(activity, Request.Method.GET, url,
                ApiConfig.MEMBER_CARD_FR_ENROLL_STATUS_GET, null,
                (@NonNull JSONObject response) -> handleGetCardFRStatusSuccess(response.toString()),
                error -> Log.e("Facial_Recognition", "EnrollFaceActivity -> error y2: " + error.toString())
        );

    }

    public void handleGetCardFRStatusSuccess(String response) {
        try {
            JSONObject statusMessage = new JSONObject(response);
            String status = statusMessage.getString("responseCode");
            if (status.equals("00")) {
                try {
                    JSONObject myResponse = new JSONObject(response);
                    JSONObject data = myResponse.getJSONObject("data");
                    // cardFRStatus must be a boolean inside data. If it is missing, the inner
                    // catch ignores the error and isEnrolled is left unchanged.
                    isEnrolled = data.getBoolean("cardFRStatus");
                    // The badge changes only when a photo exists, so a card enrolled on the server
                    // still shows Incomplete until an image is set.
                    if (hasProfileImage) updateEnrollStatusUI(isEnrolled);
                } catch (JSONException e) {
                }
            }
            else {
                // A status reply other than 00 only raises the alert, and the badge and flags stay
                // as they were.
                displayTitleAlertCloseDialog(getString(R.string.something_went_wrong), getString(R.string.alert));
            }

        } catch (Exception e) {
            Log.e("Facial_Recognition", "MainActivity -> error 3: " + e);
        }
    }

    /**
     * Maps the enrollment state onto the screen. True shows an Active badge and a gray Disenroll
     * button. False shows an Inactive badge and a yellow Enroll button.
     */
    private void updateEnrollStatusUI(Boolean enrolled) {
        if(enrolled) {
            mEnrollStatus.setText("Active");
            mEnrollStatus.setBackground(getResources().getDrawable(
                    R.drawable.rounded_background_card_status, null));
            mEnrollBtn.setText("Disenroll");
            mEnrollBtn.setHighlightColor(getResources().getColor(R.color.gray_400));
            mEnrollBtn.setBackgroundColor(getResources().getColor(R.color.gray_600));
        }
        else {
            mEnrollStatus.setText("Inactive");
            mEnrollStatus.setBackground(getResources().getDrawable(
                    R.drawable.rounded_background_card_status_gray, null));
            mEnrollBtn.setText("Enroll");
            mEnrollBtn.setBackgroundColor(getResources().getColor(R.color.colorHCYellow));
            mEnrollBtn.setHighlightColor(getResources().getColor(R.color.colorHCShadow));
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so the member must answer yes or no.
     * Only yes sends a request.
     */
    private void showEnrollDialog(){
        Typeface font = ResourcesCompat.getFont(activity, R.font.baloo2_bold);

        SpannableString title = new SpannableString("Confirm Enrollment");
        // Both spans cover the whole title, giving it a bold style and the baloo2_bold font.
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        title.setSpan(new CustomTypefaceSpan("", font), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
        builder.setTitle(title)
                .setMessage("Do you want to enroll?")
                .setCancelable(false)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The flag is set before the request so that the reply handlers can read
                        // the requested state and reverse it on failure.
                        isEnrolled = true;
                        reqMemberCardFREnroll(true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Answering yes only opens FaceDetectionActivity and sends no enroll request. The member has
     * to press the button again after onStart has reloaded the image.
     */
    private void showEnrollWithGetImageDialog(){
        Typeface font = ResourcesCompat.getFont(activity, R.font.baloo2_bold);

        SpannableString title = new SpannableString("Profile Image Required");
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        title.setSpan(new CustomTypefaceSpan("", font), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
        builder.setTitle(title)
                .setMessage("You need to set up or capture your profile image before you can enroll. " +
                        "Do you want to proceed?")
                .setCancelable(false)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent myIntent = new Intent(activity, FaceDetectionActivity.class);
                        activity.startActivity(myIntent);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Mirrors the enroll dialog: yes sets isEnrolled to false and posts enable=false.
     */
    private void showDisEnrollDialog(){
        Typeface font = ResourcesCompat.getFont(activity, R.font.baloo2_bold);

        SpannableString title = new SpannableString("Confirm Disenrollment");
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        title.setSpan(new CustomTypefaceSpan("", font), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
        builder.setTitle(title)
                .setMessage("Are you sure you want to disenroll?")
                .setCancelable(false)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        isEnrolled = false;
                        reqMemberCardFREnroll(false);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

}
