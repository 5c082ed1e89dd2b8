package com.ixbevan.lms.mobile.ui.general;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.recaptcha.Recaptcha;
import com.google.android.recaptcha.RecaptchaTasksClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.CardBalance;
import com.ixbevan.lms.mobile.model.ReferralByCardType;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.orm.SugarContext;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 * The app's Application: starts the libraries (Sugar, Firebase, Facebook, reCAPTCHA) and holds the
 * signed-in member and the app's state. What a later launch reads back (the sign-in, the profile,
 * tokens, flags, dates, choices) is kept in SharedPreferences; the rest (the current card, the
 * point balance, the receipt photo, face captures) lives only as long as the process.
 */
public class ApplicationClass extends Application {

    private static final String TAG = "ApplicationClass";
    private static final String PREFS = "app_state";

    /** The card whose receipt or scan is being handled. */
    public static Card currentCard;
    /** Null until reCAPTCHA has handed over its client; sign-up then shows an error. */
    public static RecaptchaTasksClient recaptchaTasksClient;

    /** The receipt photo for UploadActivity: "Camera" with imageByte, or "Gallery" with imageUri. */
    public String photoSource = "";
    public byte[] imageByte;
    public Uri imageUri;
    public Bitmap rawBitmap;
    public String imageString = "";

    private SharedPreferences prefs;
    private final Gson gson = new Gson();
    private UserProfile userProfile;
    private CardBalance point;
    private boolean triggeredFromFirebase, loggingOut;
    private String appleAuthCode = "", faceData = "", leftFaceData = "", rightFaceData = "";

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SugarContext.init(this);
        startFirebase();
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
        } catch (RuntimeException e) {
            Log.e(TAG, "Facebook SDK not started", e);
        }
        try {
            Recaptcha.getTasksClient(this, getString(R.string.recaptcha_key))
                    .addOnSuccessListener(client -> recaptchaTasksClient = client)
                    .addOnFailureListener(e -> Log.e(TAG, "reCAPTCHA client not made", e));
        } catch (RuntimeException e) {
            Log.e(TAG, "reCAPTCHA not started", e);
        }
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }

    /** Firebase is set up from string resources, so no google-services file is needed. */
    private void startFirebase() {
        if (!FirebaseApp.getApps(this).isEmpty()) return;
        FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                .setApplicationId(getString(R.string.firebase_app_id))
                .setApiKey(getString(R.string.firebase_api_key))
                .setProjectId(getString(R.string.firebase_project_id))
                .build());
    }

    /** A square QR code of text, three quarters of the screen width wide. */
    public Bitmap TextToImageEncode(String text, Context context) throws WriterException {
        if (text == null || text.isEmpty()) throw new WriterException("Nothing to encode");
        int size = context.getResources().getDisplayMetrics().widthPixels * 3 / 4;
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        int width = matrix.getWidth(), height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** This installation's id: a UUID made on first use and again after logout clears it. */
    public String getImei() {
        String imei = prefs.getString("imei", "");
        if (imei.isEmpty()) {
            imei = UUID.randomUUID().toString();
            setImei(imei);
        }
        return imei;
    }

    public void setImei(String imei) {
        putString("imei", imei);
    }

    public UserProfile getUserProfile() {
        if (userProfile == null) {
            userProfile = gson.fromJson(prefs.getString("user_profile", null), UserProfile.class);
            if (userProfile == null) userProfile = new UserProfile();
        }
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
        putString("user_profile", gson.toJson(userProfile));
    }

    public boolean getLoginStatus() {
        return prefs.getBoolean("login_status", false);
    }

    public void setLoginStatus(boolean loggedIn) {
        prefs.edit().putBoolean("login_status", loggedIn).apply();
    }

    public String getFirebaseToken() {
        return prefs.getString("firebase_token", "");
    }

    public void setFirebaseToken(String token) {
        putString("firebase_token", token);
    }

    public String getHuaweiToken() {
        return prefs.getString("huawei_token", "");
    }

    public void setHuaweiToken(String token) {
        putString("huawei_token", token);
    }

    /** The push token the service registers: the Firebase one, else the Huawei one, else "". */
    public String getFinalToken() {
        String firebase = getFirebaseToken();
        return firebase.length() > 0 ? firebase : getHuaweiToken();
    }

    /** True on a Huawei device without Google Play services, or once an HMS token was taken. */
    public boolean isHuawei() {
        return prefs.getBoolean("is_huawei", "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS);
    }

    public void setIsHuawei(boolean huawei) {
        prefs.edit().putBoolean("is_huawei", huawei).apply();
    }

    /** 1 password, 2 Google, 3 Apple, 4 Facebook. */
    public int getLoginRegisterSource() {
        return prefs.getInt("login_register_source", 1);
    }

    public void setLoginRegisterSource(int source) {
        prefs.edit().putInt("login_register_source", source).apply();
    }

    public String getEmail() {
        return prefs.getString("email", "");
    }

    public void setEmail(String email) {
        putString("email", email);
    }

    public String getMobileNo() {
        return prefs.getString("mobile_no", "");
    }

    public void setMobileNo(String mobileNo) {
        putString("mobile_no", mobileNo);
    }

    public String getName() {
        return prefs.getString("name", "");
    }

    public void setName(String name) {
        putString("name", name);
    }

    public String getSocialID() {
        return prefs.getString("social_id", "");
    }

    public void setSocialID(String socialID) {
        putString("social_id", socialID);
    }

    public void setAppleAuthCode(String appleAuthCode) {
        this.appleAuthCode = appleAuthCode;
    }

    /** "true" once module 44 reports the profile complete. */
    public String getIsNew() {
        return prefs.getString("is_new", "false");
    }

    public void setIsNew(String isNew) {
        putString("is_new", isNew);
    }

    /** "true" once the member has a PIN. */
    public String getGPin() {
        return prefs.getString("g_pin", "false");
    }

    public void setGPin(String gPin) {
        putString("g_pin", gPin);
    }

    /** "yyyy-MM-dd". */
    public String getBirthDate() {
        return prefs.getString("birth_date", "");
    }

    public void setBirthDate(String birthDate) {
        putString("birth_date", birthDate);
    }

    /** "true" when the member may still change the birth date. */
    public String getBirthDateUpdate() {
        return prefs.getString("birth_date_update", "false");
    }

    public void setBirthDateUpdate(String birthDateUpdate) {
        putString("birth_date_update", birthDateUpdate);
    }

    /** When the profile was last fetched, sent with module 44; "" before the first fetch. */
    public String getLastUpdateDate() {
        return prefs.getString("last_update_date", "");
    }

    public void setLastUpdateDate(String lastUpdateDate) {
        putString("last_update_date", lastUpdateDate);
    }

    public int getNotificationCount() {
        return prefs.getInt("notification_count", 0);
    }

    public void setNotificationCount(int count) {
        prefs.edit().putInt("notification_count", count).apply();
    }

    public int getLastSelectedCard() {
        return prefs.getInt("last_selected_card", 0);
    }

    public void setLastSelectedCard(int position) {
        prefs.edit().putInt("last_selected_card", position).apply();
    }

    /** "English", "Bahasa Malaysia" or "Chinese". */
    public String getCurrentLanguage() {
        return prefs.getString("language", "English");
    }

    public void setLanguage(String language) {
        putString("language", language);
    }

    public void setEditProfileDialogStatus(boolean status) {
        prefs.edit().putBoolean("edit_profile_dialog", status).apply();
    }

    public void setShowReceiptTips(boolean show) {
        prefs.edit().putBoolean("show_receipt_tips", show).apply();
    }

    /** Whether the welcome dialog shows today; reset each new day by HomeFragment. */
    public boolean isShowDialog() {
        return prefs.getBoolean("show_dialog", true);
    }

    public void setShowDialog(boolean show) {
        prefs.edit().putBoolean("show_dialog", show).apply();
    }

    /** The "yyyyMMdd" day the welcome dialog was last closed. */
    public String getDialogDate() {
        return prefs.getString("dialog_date", "");
    }

    public void setDialogDate(String date) {
        putString("dialog_date", date);
    }

    /** The card types whose referral dialog was shown; null when none. */
    public ArrayList<ReferralByCardType> getShownReferral() {
        return gson.fromJson(prefs.getString("shown_referral", null),
                new TypeToken<ArrayList<ReferralByCardType>>() {}.getType());
    }

    public void setShownReferral(ArrayList<ReferralByCardType> shown) {
        putString("shown_referral", shown == null ? null : gson.toJson(shown));
    }

    public boolean getTriggeredFromFirebase() {
        return triggeredFromFirebase;
    }

    public void setTriggeredFromFirebase(boolean fromFirebase) {
        triggeredFromFirebase = fromFirebase;
    }

    public boolean isLoggingOut() {
        return loggingOut;
    }

    public void setIsLoggingOut(boolean loggingOut) {
        this.loggingOut = loggingOut;
    }

    public CardBalance getPoint() {
        return point;
    }

    public void setPoint(CardBalance point) {
        this.point = point;
    }

    /** Base64 face captures (front, left, right) waiting to be uploaded. */
    public String getFaceData() {
        return faceData;
    }

    public void setFaceData(String faceData) {
        this.faceData = faceData;
    }

    public String getLeftFaceData() {
        return leftFaceData;
    }

    public void setLeftFaceData(String leftFaceData) {
        this.leftFaceData = leftFaceData;
    }

    public String getRightFaceData() {
        return rightFaceData;
    }

    public void setRightFaceData(String rightFaceData) {
        this.rightFaceData = rightFaceData;
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
