/*
 * Turns a module number and its encrypted text into a reply string, or starts a receipt call whose
 * answer comes back later. The Bundle form of processRequest does a blocking HTTP round trip on
 * the caller's thread, so it must run off the main thread, and it writes the result into the
 * Bundle it was given. The Activity form queues a Volley request through the shared RestAPI. On
 * the main thread it then closes the optional progress dialog and calls back into the screen. Both
 * receipt paths read one reply shape: a RESPONSE array whose first entry holds ResponseCode, "00"
 * on success, plus a receiptData array.
 */
package com.ixbevan.lms.mobile.services;

import static com.ixbevan.lms.mobile.services.ServiceConstant.*;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.model.Receipt;
import com.ixbevan.lms.mobile.model.Transaction;
import com.ixbevan.lms.mobile.ui.general.HistoryActivity;
import com.ixbevan.lms.mobile.ui.general.UploadActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Sends a module's request to the member API: an HTTP POST of the "EnData" text to
 * base + "MemberWS/" + the module's action. The reply text, JSON that DataResult reads, goes into
 * the same Bundle as "result". When no reply can be had, "result" holds a client code in the same
 * JSON: 101 no network or server not reachable, 103 time-out, 104 other connection failure, 102 a
 * reply that is not such JSON, 99 anything else (also a module without an action). Modules 58 and
 * 59 go to the receipt API instead and answer through callbacks of the calling screen.
 */
public class QueryService {

    private static final String TAG = "QueryService";
    private static final String DEFAULT_BASE = "https://ws.member-service.example/MemberWS/";
    private static final String RECEIPT_LIST = "api/ReceiptUpload/GetReceiptList";

    public static Bundle processRequest(Bundle bundle, Context context) {
        // Fills "result" in the caller's own Bundle and returns that same Bundle. A Bundle without
        // "command" reads as 0, which has no action, so it gets {"resultCode":99} without any
        // network call.
        bundle.putString("result", send(bundle.getInt("command"), bundle.getString("EnData")));
        return bundle;
    }

    private static String send(int module, String enData) {
        String action = action(module);
        // Unknown modules stop here, before any connection is opened.
        if (action == null) {
            return error(99);
        }
        // When the system property lms.api.base is set, it replaces the default address and
        // "MemberWS/" is appended, so the property must end with a slash. For example, a base "B/"
        // with module 1 gives "B/MemberWS/" followed by the login action.
        String base = System.getProperty("lms.api.base");
        HttpURLConnection connection = null;
        try {
            URL url = new URL((base == null ? DEFAULT_BASE : base + "MemberWS/") + action);
            connection = (HttpURLConnection) url.openConnection();
            // Waiting over 15 s to connect, or over 30 s between reads, throws
            // SocketTimeoutException, which is reported as 103.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            // Closing the output stream before reading finishes the request body; a null EnData is
            // sent as an empty body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write((enData == null ? "" : enData).getBytes(StandardCharsets.UTF_8));
            }
            // For an error status, HttpURLConnection throws an IOException here, so such replies
            // end as 104 rather than being passed on.
            String reply = read(connection.getInputStream());
            // Parsed only as a check. A reply that is not a JSON object, or that has no integer
            // resultCode, throws JSONException and becomes 102, so every string returned by send
            // carries a resultCode.
            new JSONObject(reply).getInt("resultCode");
            return reply;
        } catch (UnknownHostException | ConnectException | NoRouteToHostException e) {
            return error(101);
        } catch (SocketTimeoutException e) {
            return error(103);
        } catch (IOException e) {
            return error(104);
        } catch (JSONException e) {
            return error(102);
        } catch (Exception e) {
            Log.e(TAG, "module " + module, e);
            return error(99);
        } finally {
            // Runs on every path; connection is still null when building the URL or opening it
            // failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Collects all bytes before decoding them as UTF-8, so a multi-byte character split across two
     * 8192-byte reads is not garbled. The try closes the stream even when a read fails.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds a reply with the same shape as the server's, so DataResult reads failures like
     * answers; for example, error(103) gives {"resultCode":103}.
     */
    private static String error(int code) {
        return "{\"resultCode\":" + code + "}";
    }

    /**
     * Maps module numbers to action names. Numbers with no case, among them 58 and 59, return
     * null, and send then answers 99.
     */
    private static String action(int module) {
        switch (module) {
            case 1: return ACTION_PROFILE_LOGIN;
            case 2: return ACTION_REGISTER_MOBILE_ID;
            case 4: return ACTION_PROFILE_FORGOT_PWD;
            case 5: return ACTION_USER_CARD_GET_LIST;
            case 6: return ACTION_CARD_GET_LIST;
            case 8: return ACTION_OUTLET_LIST;
            case 9: return ACTION_OUTLET_DETAILS;
            case 10: return ACTION_USER_CARD_POINT_INQUIRY;
            case 11: return ACTION_REDEMPTION;
            case 14: return ACTION_GET_SINGLE_PROMO;
            case 15: return ACTION_USER_CARD_TRANSACTION;
            case 16: return ACTION_USER_CARD_TRANSACTION_REDEMPTION;
            case 17: return ACTION_USER_CARD_CHANGE_PIN;
            case 20: return ACTION_FEEDBACK;
            case 21: return ACTION_GET_CARD_TYPE_BY_CARD_NO;
            case 23: return ACTION_GET_NOTIFICATION_SENT;
            case 24: return ACTION_CHANGE_PASSWORD;
            case 25: return ACTION_PROMO_LIST_GET;
            case 26: return ACTION_GET_VOUCHER_LIST_BY_CARD;
            case 27: return ACTION_GET_SINGLE_VOUCHER;
            case 28: return ACTION_GENERATE_VOUCHER_OTP;
            case 29: return ACTION_GET_VOUCHER_LOG;
            case 32: return ACTION_SEND_REG_OTP;
            case 33: return ACTION_REG_OTP_CONFIRMATION;
            case 34: return ACTION_PLATFORM_UPDATE;
            case 35: return ACTION_GET_CATEGORIZE_MERCHANT_HQ;
            case 36: return ACTION_SEND_UPDATE_OTP;
            case 37: return ACTION_UPDATE_OTP_CONFIRMATION;
            case 38: return ACTION_USER_CARD_ADD_P;
            case 39: return ACTION_USER_CARD_ADD_V;
            case 40: return ACTION_PROFILE_GET_DETAILS;
            case 41: return ACTION_PROFILE_FORGOT_PIN;
            case 42: return ACTION_GET_CARD_REQUEST_LIST;
            case 43: return ACTION_GET_MERCHANT_HQ_CONTACT;
            case 44: return ACTION_PROFILE_IS_NEW;
            case 45: return ACTION_GET_ADDITIONAL_INFO_BY_CARD;
            case 46: return ACTION_UPDATE_ADDITIONAL_INFO_BY_CARD;
            case 47: return ACTION_GET_RACE_LIST;
            case 48: return ACTION_GET_OCCUPATION_LIST;
            case 49: return ACTION_GET_STATE_LIST;
            case 50: return ACTION_GET_COUNTRY_LIST;
            case 51: return ACTION_GET_GIFT_LIST_BY_CARD_NO;
            case 52: return ACTION_REDEEM_GIFT;
            case 53: return ACTION_SWIPE_REDEEM_VOUCHER;
            case 54: return ACTION_END_SWIPE_VOUCHER;
            case 55: return ACTION_GET_REFERRAL_BY_CARD_TYPE;
            case 56: return ACTION_DELETE_ACCOUNT;
            case 57: return ACTION_REDEMPTION_PIN_CHECK;
            case 60: return ACTION_GET_DISPLAY_NAME_BY_CLIENT;
            case 61: return ACTION_PROFILE_LOGIN_GET_OTP;
            case 62: return ACTION_PROFILE_LOGIN_BY_OTP;
            case 63: return ACTION_UPDATE_BIRTH_DATE;
            case 64: return ACTION_GET_SINGLE_GIFT_DETAILS;
            case 65: return ACTION_GET_HIGHLIGHT_PROMOTION;
            case 66: return ACTION_ACCOUNT_CHECK_PIN;
            case 67: return ACTION_ADD_RESERVATION;
            case 68: return ACTION_CANCEL_RESERVATION;
            case 69: return ACTION_GET_RESERVATION;
            case 70: return ACTION_GET_RESERVATION_TIMESLOT;
            case 71: return ACTION_GET_RESERVATION_DETAILS;
            case 72: return ACTION_GET_RESERVATION_OCCASION;
            case 73: return ACTION_GET_RESERVATION_OUTLET_LIST;
            default: return null;
        }
    }

    /**
     * 58: UploadActivity's receipt, POSTed to RECEIPT_REQUIRED; answers processRewardReturnResultData
     * or processResultError. 59: HistoryActivity's receipts, a GET of the receipt list with the
     * Bundle's keys as query (the caller gives them URL-ready); answers processTransactionReturnData,
     * null when the list cannot be had.
     */
    public static void processRequest(int command, Activity activity, Bundle bundle, boolean showProgress,
                                      boolean cancelable) {
        // An indeterminate dialog that the user may cancel when cancelable is true. It is null
        // when showProgress is false, which dismiss allows for.
        ProgressDialog progress = showProgress ? ProgressDialog.show(activity, activity.getString(R.string.loading),
                activity.getString(R.string.processing_data), true, cancelable) : null;
        RestAPI api = RestAPI.getInstance(activity.getApplication());
        // Command 58 needs an UploadActivity and any other command a HistoryActivity; the casts
        // throw ClassCastException for any other screen.
        if (command == 58) {
            UploadActivity upload = (UploadActivity) activity;
            JSONObject body = new JSONObject();
            // A missing Bundle value is null, and putting null removes the key, so that field is
            // simply absent from the body. A JSONException is only logged, and the request still
            // goes out.
            try {
                body.put("MemberLinkId", bundle.getString("memberLinkId"));
                body.put("ReceiptUserInputAmount", bundle.getString("receiptUserInputAmount"));
                body.put("base64image", bundle.getString("base64image"));
            } catch (JSONException e) {
                Log.e(TAG, "receipt upload", e);
            }
            api.RestRequest(activity, Request.Method.POST, ApiConfig.RECEIPT_REQUIRED.getUploadReceiptUrl(null),
                    ApiConfig.RECEIPT_REQUIRED, body, response -> {
                        dismiss(progress);
                        try {
                            // Success needs ResponseCode "00" in the first RESPONSE entry; the
                            // first receiptData entry then becomes the Receipt. Any missing array
                            // or key throws JSONException and shows the invalid-response message.
                            JSONObject status = response.getJSONArray(RESPONSE).getJSONObject(0);
                            if (status.getString("ResponseCode").equals("00")) {
                                upload.processRewardReturnResultData(processUploadReceiptResult(
                                        response.getJSONArray("receiptData").getJSONObject(0)));
                            } else {
                                upload.processResultError(status.getString("ResponseMessage"));
                            }
                        } catch (JSONException e) {
                            upload.processResultError(activity.getString(R.string.Invalid_response_please_try_again));
                        }
                    }, error -> {
                        dismiss(progress);
                        // HTTP error statuses arrive here too; errorMessage chooses the text.
                        upload.processResultError(errorMessage(activity, error));
                    });
        } else {
            HistoryActivity history = (HistoryActivity) activity;
            // The list address is the upload address with its UPLOAD_NEW_RECEIPT_V2 part replaced
            // by RECEIPT_LIST, so both share host and prefix.
            StringBuilder url = new StringBuilder(ApiConfig.RECEIPT_REQUIRED.getUploadReceiptUrl(null)
                    .replace(UPLOAD_NEW_RECEIPT_V2, RECEIPT_LIST));
            // The first key is joined with '?' and the rest with '&', in the Bundle's key order;
            // for example, keys a="1" and b="2" give ?a=1&b=2. Values are appended without
            // encoding, and a non-String value comes out as "null" because getString returns null
            // for it.
            char separator = '?';
            for (String key : bundle.keySet()) {
                url.append(separator).append(key).append('=').append(bundle.getString(key));
                separator = '&';
            }
            api.RestRequest(activity, Request.Method.GET, url.toString(), ApiConfig.RECEIPT_REQUIRED, null,
                    response -> {
                        dismiss(progress);
                        // receipts returns null on a non-"00" code or bad JSON. The screen
                        // therefore gets null for every failure, and a list, possibly empty, only
                        // on success.
                        history.processTransactionReturnData(receipts(response));
                    }, error -> {
                        dismiss(progress);
                        history.processTransactionReturnData(null);
                    });
        }
    }

    /**
     * Reads one receiptData entry of the receipt API: "SalesId" and "TotalFinalAmount".
     */
    public static Receipt processUploadReceiptResult(JSONObject receiptData) {
        // optString yields "" for an absent key, so a reply without these fields still gives a
        // Receipt.
        Receipt receipt = new Receipt();
        receipt.setSalesId(receiptData.optString(C_SALES_ID));
        receipt.setTotalFinalAmount(receiptData.optString(C_TOTAL_FINAL_AMOUNT));
        return receipt;
    }

    /**
     * Receipt rows become Transactions of type "4", as TransactionFragment and
     * ReceiptDisplayActivity read them. Null unless the reply's code is "00".
     */
    private static ArrayList<Transaction> receipts(JSONObject response) {
        try {
            // A code other than "00" ends here with null, not an empty list; an empty receiptData
            // gives an empty list.
            if (!response.getJSONArray(RESPONSE).getJSONObject(0).getString("ResponseCode").equals("00")) {
                return null;
            }
            JSONArray rows = response.getJSONArray("receiptData");
            ArrayList<Transaction> list = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Transaction t = new Transaction();
                t.setTrxType("4");
                t.setSalesId(row.optString(C_SALES_ID));
                t.setDate(row.optString(C_RECEIPT_DATE));
                t.setOutlet(row.optString(C_MERCHANT));
                t.setAmount(row.optString(C_TOTAL_FINAL_AMOUNT));
                t.setPoint(row.optString(C_TOTAL_POINT));
                t.setStatus(row.optString(C_STATUS));
                // Unlike the other fields, an absent reason stays null instead of "".
                t.setReason(row.optString(C_REASON, null));
                t.setImageUrl1(row.optString(C_IMAGE_URL_1));
                list.add(t);
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String errorMessage(Activity activity, VolleyError error) {
        // A reply with an error status carries a body, and its first RESPONSE entry's
        // ResponseMessage is shown. The generic message is shown instead when that body cannot be
        // read this way.
        if (error.networkResponse != null) {
            try {
                return new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8))
                        .getJSONArray(RESPONSE).getJSONObject(0).getString("ResponseMessage");
            } catch (Exception e) {
                return activity.getString(R.string.something_went_wrong);
            }
        }
        // With no reply at all, Volley's NetworkError (which NoConnectionError extends) and
        // TimeoutError mean the server was not reached.
        if (error instanceof NetworkError || error instanceof TimeoutError) {
            return activity.getString(R.string.Connection_to_server_is_unavailable);
        }
        return activity.getString(R.string.something_went_wrong);
    }

    private static void dismiss(ProgressDialog progress) {
        // Checks isShowing so a dialog already cancelled by the user is not dismissed again; null
        // means none was shown.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }
}
