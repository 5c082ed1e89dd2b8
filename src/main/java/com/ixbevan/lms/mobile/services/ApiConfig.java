/*
 * Builds full request URLs for the app's server endpoints. Each constant holds a relative path,
 * and the two methods join it to a base address and then add query parameters through
 * Utilities.appendQueryParamsToFinalUrl. When the system property lms.api.base is set it replaces
 * both built-in bases, with "MemberAPI/" or "ReceiptAPI/" added after it, so one property moves
 * both services to another host.
 */
package com.ixbevan.lms.mobile.services;

import com.ixbevan.lms.mobile.helper.Utilities;

import org.json.JSONObject;

public enum ApiConfig {

    STAMP_LIST("api/Campaign/GetStampCampaignList"),
    STAMP_DETAIL("api/Campaign/GetStampCampaignDetail"),
    DIRECT_CHECK_IN("api/Campaign/ScanCheckInCampaign"),
    RECEIPT_REQUIRED("api/ReceiptUpload/UploadNewReceiptV2"),
    MEMBER_IMAGE_UPDATE("api/Member/MemberImageUpdate"),
    MEMBER_IMAGE_GET("api/Member/MemberImageGet"),
    MEMBER_CARD_FR_ENROLL_STATUS_GET("api/Member/MemberCardFREnrollStatusGet"),
    MEMBER_CARD_FR_ENROLL("api/Member/MemberCardFREnroll"),
    GET_CLIENT_PACKAGE("api/ClientPackage/GetClientPackage"),
    POINT_EXPIRED_LIST("api/Member/MemberPointExpiryList")
    ;

    private static final String BASE_URL_GENERAL = "https://api.member-service.example/MemberAPI/";
    private static final String BASE_URL_RECEIPT_REQUIRED = "https://www.receipt-service.example/ReceiptAPI/";

    /**
     * Path relative to the chosen base, starting with "api/" and without a leading slash.
     */
    private final String endpoint;

    ApiConfig(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * The property value is joined directly, so it must end with a slash. For example, base "B/"
     * and STAMP_LIST give "B/MemberAPI/api/Campaign/GetStampCampaignList" before the query is
     * added.
     */
    public String getFinalUrl(JSONObject queryParam) {
        String base = System.getProperty("lms.api.base");
        String finalUrl = (base == null ? BASE_URL_GENERAL : base + "MemberAPI/") + endpoint;

        finalUrl = Utilities.appendQueryParamsToFinalUrl(finalUrl, queryParam);
        return finalUrl;
    }

    /**
     * Same joining as getFinalUrl but under the receipt base. It can be called on any constant,
     * though only the receipt path matches that service's prefix.
     */
    public String getUploadReceiptUrl(JSONObject queryParam) {
        String base = System.getProperty("lms.api.base");
        String finalUrl = (base == null ? BASE_URL_RECEIPT_REQUIRED : base + "ReceiptAPI/") + endpoint;
        finalUrl = Utilities.appendQueryParamsToFinalUrl(finalUrl, queryParam);
        return finalUrl;
    }
}
